/*
 * Base class for the app's list adapters. It gives them a shared LayoutInflater and a helper that
 * builds image-loading configs from a drawable resource. Subclasses supply getCount and getView.
 */
package com.evrivo.gift.ui.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.evrivo.gift.ui.activity.BaseActivity;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * 列表Adapter基类
 */
public abstract class GiftBaseAdapter extends BaseAdapter {
	/**
	 * Used only by getConfig to look up drawable resources.
	 */
	private BaseActivity activity;
	protected LayoutInflater layoutInflater;

	public GiftBaseAdapter(BaseActivity act) {
		this.activity = act;
		this.layoutInflater = LayoutInflater.from(act);
	}

	@Override
	public Object getItem(int position) {
		// Always null; subclasses read rows from their own collections.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 图片加载配置：加载中和加载失败都显示该图片
	 */
	public BitmapDisplayConfig getConfig(int drawableId) {
		// The same drawable is set as both the loading and the load-failed placeholder.
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		Drawable defaultDraw = activity.getResources().getDrawable(drawableId);
		config.setLoadingDrawable(defaultDraw);
		config.setLoadFailedDrawable(defaultDraw);
		return config;
	}
}
