/*
 * Reads the province, city and district tables through the DBUtils singleton. Each row becomes a
 * LabelValueBean with the Chinese name (NAME_ZH) as label and the ID as value. A province's value
 * is the id passed to getAddressCity, and a city's value is the id for getAddressArea. Each method
 * returns an empty list when no rows match. It returns null only if an exception is thrown before
 * the list is created.
 */
package com.evrivo.gift.db;

import android.content.Context;
import android.database.Cursor;

import com.evrivo.gift.tools.MyLog;

import java.util.ArrayList;

public class ProvinceCityBusiness {

	private static final String TAG = "ProvinceCityBusiness";

	// 获取省份列表
	private static final String SQL_GET_PROVINCE = "select NAME_ZH,ID from CS_Province order by sort";
	// 根据省获取其下城市
	private static final String SQL_GET_CITY = "select NAME_ZH,ID from CS_City where PROVINCE_ID = ? order by sort";
	// 根据城市获取其下县级
	private static final String SQL_GET_AREA = "select NAME_ZH,ID from CS_District where CITY_ID = ?";

	// 获取省份
	public static ArrayList<LabelValueBean> getAddressProvice(Context context) {
		ArrayList<LabelValueBean> listProvince = null;
		Cursor cursor = null;
		try {
			// The cursor is already on row one from DBUtils.rawQuery; moveToFirst reads that row
			// and the moveToNext loop takes the rest, so three rows give one read here and two in
			// the loop.
			cursor = DBUtils.getInstance(context).rawQuery(SQL_GET_PROVINCE,
					null);
			listProvince = new ArrayList<LabelValueBean>();
			if (cursor != null && cursor.moveToFirst()) {
				LabelValueBean lab = new LabelValueBean();
				lab.label = cursor.getString(0);
				lab.value = cursor.getString(1);
				listProvince.add(lab);
			}
			// The cursor null check also covers a null cursor, where the list stays empty.
			while (cursor != null && cursor.moveToNext()) {
				LabelValueBean lab = new LabelValueBean();
				lab.label = cursor.getString(0);
				lab.value = cursor.getString(1);
				listProvince.add(lab);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (listProvince != null) {
			// Skipped when the list is null, since the exception path never created it.
			MyLog.e("省份数据size", listProvince.size() + "");
		}
		return listProvince;
	}

	// 获取城市
	public static ArrayList<LabelValueBean> getAddressCity(Context context,
			String id) {
		ArrayList<LabelValueBean> listCity = null;
		Cursor cursor = null;
		try {
			// The id is bound to the "?" in SQL_GET_CITY rather than joined into the text.
			cursor = DBUtils.getInstance(context).rawQuery(SQL_GET_CITY,
					new String[] { id });
			listCity = new ArrayList<LabelValueBean>();
			if (cursor != null && cursor.moveToFirst()) {
				LabelValueBean lab = new LabelValueBean();
				lab.label = cursor.getString(0);
				lab.value = cursor.getString(1);
				listCity.add(lab);
			}
			while (cursor != null && cursor.moveToNext()) {
				LabelValueBean lab = new LabelValueBean();
				lab.label = cursor.getString(0);
				lab.value = cursor.getString(1);
				listCity.add(lab);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (listCity != null) {
			MyLog.e("城市数据size", listCity.size() + "");
		}
		return listCity;
	}

	// 获取县区
	public static ArrayList<LabelValueBean> getAddressArea(Context context,
			String id) {
		ArrayList<LabelValueBean> listCity = null;
		Cursor cursor = null;
		try {
			// The district query has no ORDER BY, so rows come back in whatever order SQLite
			// returns them.
			cursor = DBUtils.getInstance(context).rawQuery(SQL_GET_AREA,
					new String[] { id });
			listCity = new ArrayList<LabelValueBean>();
			if (cursor != null && cursor.moveToFirst()) {
				LabelValueBean lab = new LabelValueBean();
				lab.label = cursor.getString(0);
				lab.value = cursor.getString(1);
				listCity.add(lab);
			}
			while (cursor != null && cursor.moveToNext()) {
				LabelValueBean lab = new LabelValueBean();
				lab.label = cursor.getString(0);
				lab.value = cursor.getString(1);
				listCity.add(lab);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (listCity != null) {
			// Reuses the city log tag for the district count.
			MyLog.e("城市数据size", listCity.size() + "");
		}
		return listCity;
	}

}
