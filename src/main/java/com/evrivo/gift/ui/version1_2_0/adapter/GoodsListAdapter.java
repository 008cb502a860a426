/*
 * Binds a list of GoodsInfo records to rows that show a thumbnail, title, rounded price, collect
 * count and a collected or not-collected icon. getView inflates a row once, keeps its child views
 * in a ViewHolder stored in the row's tag, and refills them from the record at that position on
 * every call. Remote thumbnails load through one BitmapUtils, using a placeholder config that
 * getConfig builds once.
 */
package com.evrivo.gift.ui.version1_2_0.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.evrivo.gift.model.GoodsInfo;

import java.math.BigDecimal;
import java.util.ArrayList;

public class GoodsListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Stored by reference, not copied, so getCount and getView read whatever the caller's list
	 * holds at the time.
	 */
	private ArrayList<GoodsInfo> mInfos;
	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig config;

	public GoodsListAdapter(Context context, ArrayList<GoodsInfo> mInfos) {
		this.mContext = context;
		this.mInfos = mInfos;
		bitmapUtils = new BitmapUtils(context);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// With no recycled row, the layout is inflated and its views are looked up once; a
		// recycled row reuses the holder from its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_goods_list, null);
			viewHolder = new ViewHolder();

			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.siv_goods);
			viewHolder.tv_goodsTitle = (TextView) convertView
					.findViewById(R.id.tv_goodsTitle);
			viewHolder.tv_collect_count = (TextView) convertView
					.findViewById(R.id.tv_collect_count);
			viewHolder.tv_goodsPrice = (TextView) convertView
					.findViewById(R.id.tv_goodsPrice);
			viewHolder.iv_isCollect = (ImageView) convertView
					.findViewById(R.id.iv_isCollect);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every field below is set on each call because a recycled row still shows the values of
		// the record it last displayed.
		final GoodsInfo mGoodsInfo = mInfos.get(position);// 公用数据源
		// Only the exact string "0" means not collected, and any other value shows the collected
		// icon; getIsCollect must not return null, or equals throws.
		if (mGoodsInfo.getIsCollect()
				.equals("0")) {
			viewHolder.iv_isCollect
					.setImageResource(R.drawable.icon_collection_small_no);
		} else {
			viewHolder.iv_isCollect
					.setImageResource(R.drawable.icon_collect_ssmall);
		}

		viewHolder.tv_goodsTitle.setText(mGoodsInfo.getTitle());

		// Rounds the market price to whole units, half up, so 12.5 shows as ￥13 and 12.49 as ￥12.
		viewHolder.tv_goodsPrice.setText("￥"
				+ new BigDecimal(mGoodsInfo.getMarketPrice()).setScale(
						0, BigDecimal.ROUND_HALF_UP));

		// Appending an empty string gives a String, so setText never treats the count as a
		// resource id.
		viewHolder.tv_collect_count.setText(mGoodsInfo.getCollectCount() + "");

		// A null or empty URL skips loading and shows the placeholder at once.
		if (!TextUtils.isEmpty(mGoodsInfo.getThumbWeb())) {
			bitmapUtils.display(viewHolder.imageView,
					mGoodsInfo.getThumbWeb(),
					getConfig(R.drawable.icon_loading_default_finding));
		} else {
			viewHolder.imageView
					.setImageResource(R.drawable.icon_loading_default_finding);
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return mInfos == null ? 0 : mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class ViewHolder {
		private TextView tv_collect_count, tv_goodsTitle, tv_goodsPrice;
		private ImageView imageView, iv_isCollect;

	}

	/**
	 * The config is built on the first call and cached, so later calls return it whatever imgId
	 * they pass; the same drawable serves while loading and on failure.
	 */
	public BitmapDisplayConfig getConfig(int imgId) {
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable defaultDraw = mContext.getResources().getDrawable(imgId);
			config.setLoadingDrawable(defaultDraw);
			config.setLoadFailedDrawable(defaultDraw);
		}
		return config;
	}

}
