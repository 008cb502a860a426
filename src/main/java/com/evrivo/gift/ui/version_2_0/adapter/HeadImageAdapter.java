/*
 * Shows one circular head image per row map. The image is loaded from its URL by BitmapUtils, and
 * bg_green_circle serves as the loading, failure and empty-URL image. Rows are recycled through
 * GViewHolder tags, and getCount returns 0 for a null list.
 */
package com.evrivo.gift.ui.version_2_0.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.ui.version_2_0.widget.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each row map must hold favourHeadImg, read with toString.
 */
public class HeadImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, Object>> list;
	private BitmapDisplayConfig config;
	private BitmapUtils bitmapUtils;
    public int selectIndex = -1;
	public HeadImageAdapter(Context context,
			ArrayList<HashMap<String, Object>> list) {
		 bitmapUtils = new BitmapUtils(context);
		 this.mContext = context;
		 this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null, so callers must read the list directly to get a row's data.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GViewHolder gViewHolder;
		// Inflates with no parent, so the layout's root parameters are not applied.
		if (convertView == null) {
			gViewHolder = new GViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_wish_head_image, null, false);
			gViewHolder.civ_head_image = (CircleImageView) convertView.findViewById(R.id.civ_head_image);
			convertView.setTag(gViewHolder);
		} else {
			gViewHolder = (GViewHolder) convertView.getTag();
		}

		// An empty URL skips the network load and shows the placeholder. A missing key throws on
		// toString.
		if (!TextUtils.isEmpty(list.get(position).get("favourHeadImg")
				.toString())) {
			bitmapUtils.display(gViewHolder.civ_head_image,
					 list.get(position).get("favourHeadImg").toString(),
					getConfig(R.drawable.bg_green_circle));
		} else {
			gViewHolder.civ_head_image.setImageResource(R.drawable.bg_green_circle);
		}

		return convertView;
	}

	public static class GViewHolder {
		private CircleImageView civ_head_image;
	}

	/**
	 * Created on first use and reused, so the first imgId passed decides the placeholder for all
	 * rows.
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
}
