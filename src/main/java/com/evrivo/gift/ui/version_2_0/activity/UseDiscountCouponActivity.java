/*
 * Lists the coupons passed in the "discountList" extra and hands the user's choice back to the
 * calling screen through BackPage. Tapping a row sends its position as "index"; tapping tv_no_use
 * sends -1. In both cases the bundle and 0 are passed to BackPage. The inner adapter draws each
 * coupon map, choosing its background and condition line from voucherAttr. The pull-to-refresh
 * callbacks do nothing.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 使用优惠券的页面
 */
public class UseDiscountCouponActivity extends BaseActivity implements  PullToRefreshLayout.OnRefreshListener {

	private TextView tv_no_use;
	private PullableListView lv_pull;
	private UseDiscountCouponAdapter adapter;
	private PullToRefreshLayout refreshLayout;
	/**
	 * Stays null when the intent or its extras are missing; the adapter then reports zero rows.
	 */
	private ArrayList<HashMap<String, Object>> listData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载界面
		init(R.layout.activity_use_discount_coupon);
	}

	@SuppressLint("NewApi")
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		refreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		lv_pull = (PullableListView) findViewById(R.id.lv_pullable);
		tv_no_use = (TextView)findViewById(R.id.tv_no_use);
		tv_no_use.setOnClickListener(this);
		// intent and bundle are inherited fields, so the later row clicks overwrite the same
		// bundle field.
		intent = getIntent();
		if (intent!=null){
			bundle = intent.getExtras();
			if (bundle!=null){
				// Unchecked cast. Each map needs voucherAttr, voucherName, validStart, validEnd
				// and useScopeDesc, plus voucherMeetAmount when voucherAttr is "0".
				listData = (ArrayList<HashMap<String, Object>>)bundle.getSerializable("discountList");
			}
		}
		setTitleText("我的优惠券");
		adapter = new UseDiscountCouponAdapter(act, listData);
		lv_pull.setAdapter(adapter);
		lv_pull.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A fresh bundle per click carries only the tapped position; for example, the
				// third coupon returns index 2.
				bundle = new Bundle();
				bundle.putInt("index",position);
				BackPage(bundle, 0);
			}
		});



		// 判断网络状况
		connectNet = DeviceInfo.CheckNetworkState(mContext);


	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()){
			case R.id.tv_no_use:
				bundle = new Bundle();
				// -1 is the value that tells the caller no coupon was picked.
				bundle.putInt("index",-1);
				BackPage(bundle, 0);
				break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

	}

	/**
	 * Binds the activity's coupon list to rows. It reuses inflated rows through ViewHolder tags
	 * and returns a count of 0 when the list is null.
	 */
	private class UseDiscountCouponAdapter extends GiftBaseAdapter {

		private ArrayList<HashMap<String, Object>> data;
		public int selectIndex = -1;
		protected UseDiscountCouponAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> data) {
			super(act);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated and its views are looked up once. Recycled rows take the
			// cached holder from the tag.
			if (convertView == null){
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_discount_coupon, null);
				holder.ll_discount_coupon = (LinearLayout)convertView.findViewById(R.id.ll_discount_coupon);
				holder.iv_selected = (ImageView)convertView.findViewById(R.id.iv_selected);
				holder.tv_condation_description = (TextView)convertView.findViewById(R.id.tv_condation_description);
				holder.tv_discount_description = (TextView)convertView.findViewById(R.id.tv_discount_description);
				holder.tv_start_time = (TextView)convertView.findViewById(R.id.tv_start_time);
				holder.tv_end_time = (TextView)convertView.findViewById(R.id.tv_end_time);
				holder.tv_use_condation = (TextView)convertView.findViewById(R.id.tv_use_condation);

				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// voucherAttr "0" draws the voucher style with a threshold line; for example,
			// voucherMeetAmount 100 shows "满100元使用". Any other value draws the cash style.
			// Visibility is set in both branches because a recycled row keeps the previous row's
			// state.
			if(("0").equals(data.get(position).get("voucherAttr").toString())){
				/* 代金券  */
				holder.ll_discount_coupon.setBackgroundResource(R.drawable.bg_discount_coupon);
				holder.tv_condation_description.setVisibility(View.VISIBLE);
				holder.tv_condation_description.setText("满"+data.get(position).get("voucherMeetAmount").toString()+"元使用");
			}else{
				/* 现金券 */
				holder.ll_discount_coupon.setBackgroundResource(R.drawable.bg_cash_coupon);
				holder.tv_condation_description.setVisibility(View.GONE);
			}
			// Each value is read with toString, so a missing key throws a NullPointerException
			// while the row is drawn.
			holder.tv_discount_description.setText(data.get(position).get("voucherName").toString());
			holder.tv_start_time.setText(data.get(position).get("validStart").toString());
			holder.tv_end_time.setText(data.get(position).get("validEnd").toString());
			holder.tv_use_condation.setText(data.get(position).get("useScopeDesc").toString());


			return  convertView;
		}

		private class ViewHolder{

			private TextView tv_discount_description;
			private LinearLayout ll_discount_coupon;
			private ImageView iv_selected;
			private TextView tv_condation_description;
			private TextView tv_start_time;
			private TextView tv_end_time;
			private TextView tv_use_condation;
		}
	}
}
