/*
 * Fills a list with content rows built from maps holding title, startTime and picPath. Each row
 * shows the title, and getTime turns the start time into 今天, 昨天 or a yyyy-MM-dd date. The picture
 * is loaded by xUtils BitmapUtils with one lazily built display config. Rows are recycled through
 * GViewHolder tags, and getCount returns 0 for a null list.
 */
package com.evrivo.gift.ui.version_2_0.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.tools.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ContentAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, Object>> contentList;
	private BitmapDisplayConfig config;
	private BitmapUtils bitmapUtils;
	@SuppressWarnings("unused")
	private Handler myHandler;
	public ContentAdapter(Context context,ArrayList<HashMap<String, Object>> contentList){
		 bitmapUtils = new BitmapUtils(context);
		 this.mContext = context;
		 this.contentList = contentList;
	}
	@Override
	public int getCount() {
		return contentList == null ? 0 : contentList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's map as is, with no bounds check.
		return contentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GViewHolder gViewHolder;
		if (convertView == null) {
			gViewHolder = new GViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_content, null, false);
			gViewHolder.iv_content = (ImageView) convertView
					.findViewById(R.id.iv_content);
			gViewHolder.tv_content_destripe = (TextView) convertView
					.findViewById(R.id.tv_content_descripe);
			gViewHolder.tv_content_time = (TextView) convertView
					.findViewById(R.id.tv_content_time);

			convertView.setTag(gViewHolder);
		} else {
			gViewHolder = (GViewHolder) convertView.getTag();
		}
		gViewHolder.tv_content_destripe
				.setText(contentList.get(position).get("title").toString());
		gViewHolder.tv_content_time.setText(getTime(contentList.get(position)
				.get("startTime").toString()));
		// An empty picPath shows the default drawable directly. A missing key throws on toString.
		if (!TextUtils.isEmpty(contentList.get(position).get("picPath")
				.toString())) {
			bitmapUtils.display(gViewHolder.iv_content,
					contentList.get(position).get("picPath").toString(),
					getConfig(R.drawable.icon_loading_default));
		} else {
			gViewHolder.iv_content.setImageResource(R.drawable.icon_loading_default);
		}

		return convertView;
	}

	public static class GViewHolder {
		private ImageView iv_content;
		private TextView tv_content_destripe;
		private TextView tv_content_time;
	}

	/**
	 * Builds the config once and caches it, so later calls keep the first drawable whatever imgId
	 * they pass. The same drawable serves as both the loading image and the failure image.
	 */
	public BitmapDisplayConfig getConfig(int imgId){
		if (config == null) {
		config = new BitmapDisplayConfig();
		Drawable defaultDraw = mContext.getResources().getDrawable(imgId);
			config.setLoadingDrawable(defaultDraw);// 默认背景图片
			config.setLoadFailedDrawable(defaultDraw);// 加载失败图片
		}
		return config;
	}
	
	private String getTime(String dateStr){
		// startTime must match yyyy-MM-dd HH:mm:ss to be parsed.
		Date date = DateUtil.stringToDate(dateStr, "yyyy-MM-dd HH:mm:ss");
		String todySDF = "今天";
		String yesterDaySDF = "昨天";
		String otherSDF = "yyyy-MM-dd";
		SimpleDateFormat sfd = null;
		String time = "";
		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setTime(date);
		
		Date now = new Date();
		Calendar targetCalendar = Calendar.getInstance();
		targetCalendar.setTime(now);
		// Today means same year and same day of year, compared in the device's default time zone.
		if(dateCalendar.get(Calendar.YEAR)==targetCalendar.get(Calendar.YEAR)&&dateCalendar.get(Calendar.DAY_OF_YEAR)==targetCalendar.get(Calendar.DAY_OF_YEAR)){
			time = todySDF;
		}else if(dateCalendar.get(Calendar.YEAR)==targetCalendar.get(Calendar.YEAR)&&targetCalendar.get(Calendar.DAY_OF_YEAR)-dateCalendar.get(Calendar.DAY_OF_YEAR)==1){
			time = yesterDaySDF;
		}else{
			// The format uses the default locale and is rebuilt on each call.
			sfd = new SimpleDateFormat(otherSDF);
			time = sfd.format(date);
		}
		
		return time;
	}
}
