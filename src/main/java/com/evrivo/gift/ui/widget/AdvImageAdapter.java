/*
 * Feeds a Gallery with full-size, center-cropped image views for a list of URLs, repeating that
 * list so the adapter reports a fixed 30 items whenever at least one URL exists. getView maps each
 * virtual position back into the list, reuses recycled views through a Holder tag, and loads
 * images asynchronously with BitmapUtils using one cached display config.
 */
package com.evrivo.gift.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.tools.StrUtil;
import com.evrivo.gift.ui.widget.image.RecyclingImageView;

import java.util.ArrayList;

public class AdvImageAdapter extends BaseAdapter {

	private Context mContext;

	private BitmapUtils utils = null;

	private ArrayList<String> imgUrls;

	private BitmapDisplayConfig config;// 图片显示配置

	public AdvImageAdapter(Context c, ArrayList<String> imgUrls) {
		this.mContext = c;
		this.imgUrls = imgUrls;
		utils = new BitmapUtils(c);
	}

	@Override
	public int getCount() {
		// Any non-empty list reports 30 positions so a short list cycles. An empty or null list
		// reports 0, so the adapter shows nothing and getView's modulo is not reached.
		return getDataCount() > 0 ? 30 : 0;
	}

	public int getDataCount() {
		return imgUrls != null ? imgUrls.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return imgUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Folds the virtual position into the real list; for example, with 4 URLs, position 9
		// becomes 9 % 4 = 1, the second URL.
		position = position % getDataCount();
		View v = convertView;
		Holder holder = null;
		if (v == null) {
			RecyclingImageView imageView = new RecyclingImageView(mContext);
			Gallery.LayoutParams params = new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			v = imageView;
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder = new Holder();
			holder.iv = imageView;
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}
		if (!StrUtil.isNull(imgUrls.get(position)))
			utils.display(holder.iv, imgUrls.get(position),
					getImgConfig(R.drawable.icon_loading_default));
		return v;
	}

	private class Holder {
		ImageView iv;
	}

	/**
	 * 图片的配置
	 */
	public BitmapDisplayConfig getImgConfig(int drawId) {
		// Built on the first call only; later calls return the same config even if they pass
		// another drawId. The one drawable serves as both the loading image and the failure image.
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable draw = mContext.getResources().getDrawable(drawId);
			config.setLoadingDrawable(draw);
			config.setLoadFailedDrawable(draw);
		}
		return config;
	}

	/**
	 * 更新数据
	 */
	public void refreshData(ArrayList<String> imgUrls) {
		// Replaces the list reference outright, and getCount follows the new size on the next
		// layout pass.
		this.imgUrls = imgUrls;
		this.notifyDataSetChanged();
	}
}
