/*
 * Binds a list of goods maps to grid cells showing picture, title and price. getView inflates a
 * cell once and keeps its three views in a GViewHolder tag, then rebinds the data on every call.
 * text() turns missing values into empty strings, and an empty image URL sets the default drawable
 * instead of starting a load. Images go through one BitmapUtils whose display config is built
 * lazily and reused.
 */
package com.evrivo.gift.ui.version_2_0.adapter;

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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 标签行的商品格子(图片、名称、价格),用在横向GridView上
 */
public class GridViewAdapter extends BaseAdapter {

	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig config;
	private Context mContext;
	/**
	 * Kept by reference; getCount treats null as empty, but getItem and getView read it without
	 * that check.
	 */
	private ArrayList<HashMap<String, Object>> goodsList;

	public GridViewAdapter(Context context, ArrayList<HashMap<String, Object>> goodsList) {
		bitmapUtils = new BitmapUtils(context);
		mContext = context;
		this.goodsList = goodsList;
	}

	@Override
	public int getCount() {
		return goodsList == null ? 0 : goodsList.size();
	}

	@Override
	public Object getItem(int position) {
		// No null or bounds check, unlike getCount.
		return goodsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GViewHolder holder;
		if (convertView == null) {
			holder = new GViewHolder();
			// Inflated with a null root, so the parent's layout params are not applied to the
			// cell's root.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_item_fragment_label, null, false);
			holder.iv_goodsImgs = (ImageView) convertView.findViewById(R.id.iv_goodsImgs);
			holder.tv_goodsTitle = (TextView) convertView.findViewById(R.id.tv_goodsTitle);
			holder.tv_goodsPrice = (TextView) convertView.findViewById(R.id.tv_goodsPrice);
			// The holder is kept as the view's tag so recycled cells skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (GViewHolder) convertView.getTag();
		}
		HashMap<String, Object> goods = goodsList.get(position);
		holder.tv_goodsTitle.setText(text(goods.get("title")));
		// Example: marketPrice 59 gives "￥59", and a missing price gives "￥" alone.
		holder.tv_goodsPrice.setText("￥" + text(goods.get("marketPrice")));
		String img = text(goods.get("thumbWeb"));
		// An empty URL sets the default drawable directly, so a recycled cell does not show the
		// previous goods' picture.
		if (!TextUtils.isEmpty(img)) {
			bitmapUtils.display(holder.iv_goodsImgs, img, getConfig(R.drawable.icon_loading_default_wishlist));
		} else {
			holder.iv_goodsImgs.setImageResource(R.drawable.icon_loading_default_wishlist);
		}
		return convertView;
	}

	private String text(Object o) {
		return o == null ? "" : o.toString();
	}

	public static class GViewHolder {
		private ImageView iv_goodsImgs;
		private TextView tv_goodsTitle, tv_goodsPrice;
	}

	/**
	 * Built on the first call and cached; later calls return it unchanged, whatever imgId they
	 * pass, and one drawable serves for both loading and failure.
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
