/*
 * Shows a paged gift list that the user can switch between a list view and a grid view, and opens
 * other screens from the toolbar buttons and from item taps. setViewOrDate binds the views and
 * listeners, then initData loads page 1. Each load builds a JSON request, encrypts it with Des3,
 * URL-encodes it and posts it on a background thread through RequestRunnable. The reply comes back
 * to myHandler on the thread that created it. Scrolling to the bottom of the list bumps pageNo and
 * repeats the request while the list reports more data.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.adapter.GvChooseAdapter;
import com.evrivo.gift.ui.adapter.LvChooseAdapter;
import com.evrivo.gift.ui.widget.DropDownListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼物选择
 * 
 */
public class GiftChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/** 控件 */
	private TextView tv_search;
	private DropDownListView lv_choose_gift;
	private GridView gv_choose_gift;
	private LinearLayout ll_gridview;
	private Button btn_block;
	private TextView tv_category, tv_label, tv_sort;

	/** 适配器 */
	private LvChooseAdapter lv_adapter;
	private GvChooseAdapter gv_adapter;

	/** 数据集 */
	private ArrayList<String> listData;
	/**
	 * Read when the view mode is toggled, so the newly shown list or grid scrolls to this
	 * position.
	 */
	private int adapterSelectIndex;// listView和gridView共用选中下标
	/**
	 * 1-based page number sent with every request; the bottom listener increments it, so the
	 * second load asks for page 2.
	 */
	private int pageNo = 1;
	private boolean isDropDown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_gift_choose);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();

		tv_search = (TextView) findViewById(R.id.tv_search);
		lv_choose_gift = (DropDownListView) findViewById(R.id.lv_choose_gift);
		gv_choose_gift = (GridView) findViewById(R.id.gv_choose_gift);
		ll_gridview = (LinearLayout) findViewById(R.id.ll_gridview);
		tv_category = (TextView) findViewById(R.id.tv_category);
		tv_label = (TextView) findViewById(R.id.tv_label);
		tv_sort = (TextView) findViewById(R.id.tv_sort);

		btn_block = (Button) findViewById(R.id.btn_block);
		btn_block.setOnClickListener(this);
		findViewById(R.id.btn_select).setOnClickListener(this);
		findViewById(R.id.btn_cart).setOnClickListener(this);
		findViewById(R.id.ll_search).setOnClickListener(this);
		tv_category.setOnClickListener(this);
		tv_label.setOnClickListener(this);
		tv_sort.setOnClickListener(this);
		tv_search.setOnClickListener(this);

		lv_choose_gift.setOnItemClickListener(this);
		gv_choose_gift.setOnItemClickListener(this);
		initData();
	}

	/**
	 * 初始化界面
	 */
	private void initData() {
		// Fires when the drop-down list reaches its bottom; it loads the next page only while
		// isHasMore() is true, so no request is sent once the list is exhausted.
		lv_choose_gift.setOnBottomListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lv_choose_gift.isHasMore()) {
					pageNo++;
					isDropDown = false;
					startDataThread();
				}
			}
		});
		// Initial load of page 1.
		startDataThread();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_cart:
			NextPage(ShopCartActivity.class, false);
			break;
		case R.id.btn_block:
			// The grid's container being GONE means list mode is active, so this branch switches
			// to grid mode and the else branch switches back. The button background swaps to the
			// icon for the other mode.
			if (ll_gridview.getVisibility() == View.GONE) {
				lv_choose_gift.setVisibility(View.GONE);
				ll_gridview.setVisibility(View.VISIBLE);
				btn_block.setBackgroundResource(R.drawable.nav_top_list);
				// The grid adapter is created the first time grid mode is shown and reused on
				// later toggles.
				if (gv_adapter == null) {
					gv_adapter = new GvChooseAdapter(act);
					gv_choose_gift.setAdapter(gv_adapter);
				}
				gv_choose_gift.setSelection(adapterSelectIndex);
			} else {
				btn_block.setBackgroundResource(R.drawable.nav_top_block);
				lv_choose_gift.setVisibility(View.VISIBLE);
				ll_gridview.setVisibility(View.GONE);
				lv_choose_gift.setSelection(adapterSelectIndex);
			}
			break;
		case R.id.btn_select:
			NextPage(GoodsFilterActivity.class, false);
			break;
		case R.id.tv_search:
			NextPage(SearchActivity.class, false);
			break;
		// The three tabs only change text colours: the tapped one turns red and the other two go
		// back to the normal colour. No reload is triggered here.
		case R.id.tv_category:
			tv_category.setTextColor(res.getColor(R.color.font_red_personal));
			tv_label.setTextColor(res.getColor(R.color.font_home_act));
			tv_sort.setTextColor(res.getColor(R.color.font_home_act));
			break;
		case R.id.tv_label:
			tv_category.setTextColor(res.getColor(R.color.font_home_act));
			tv_label.setTextColor(res.getColor(R.color.font_red_personal));
			tv_sort.setTextColor(res.getColor(R.color.font_home_act));
			break;
		case R.id.tv_sort:
			tv_category.setTextColor(res.getColor(R.color.font_home_act));
			tv_label.setTextColor(res.getColor(R.color.font_home_act));
			tv_sort.setTextColor(res.getColor(R.color.font_red_personal));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every item opens the same details screen; position and id are not passed on.
		NextPage(GoodsDetailsActivity.class, false);
	}

	/**
	 * Runs on the thread that created the activity, so views can be touched here. The loading
	 * dialog is dismissed before any message code is examined.
	 */
	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			switch (msg.what) {
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					// A what of 17 carries the response text, which is decoded only when
					// non-empty.
					HashMap<String, Object> map = (HashMap<String, Object>) HRDJsonParser.decode(data);
				}
				break;
			case 20:
				String net = (String) msg.obj;
				showMsg(net);
				break;
			case 19:
				showMsg(R.string.request_error_server);
				break;
			case 18:
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			}
		}
	};

	/**
	 * 商品列表
	 */
	private void startDataThread() {
		// Request payload is memberId, device info and pageNo, sent as the encrypted "param" field
		// together with the plain "origin" and "version" fields.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("pageNo", pageNo);
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The dialog is shown before the thread starts; myHandler dismisses it when any
			// message arrives.
			showDialog();
			new Thread(new RequestRunnable(myHandler, "http://shop.example/api/goods/list", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
