package com.evrivo.gift.ui.version_2_0.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.ui.version_2_0.activity.AppWebActivity;

import java.util.ArrayList;

/**
 * Banner pages for ViewFlow. With setInfiniteLoop(true) it reports a huge count and wraps the
 * position by the real number of images. A tap opens the banner's url in AppWebActivity.
 */
public class ImagePagerAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> imageIdList;
	private ArrayList<String> linkUrlArray;
	private ArrayList<String> bannerIds;
	private int size;
	private boolean isInfiniteLoop;
	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig config;

	public ImagePagerAdapter(Context context, ArrayList<String> imageIdList, ArrayList<String> urllist,
			ArrayList<String> bannerIds) {
		this.context = context;
		this.imageIdList = imageIdList;
		this.linkUrlArray = urllist;
		this.bannerIds = bannerIds;
		this.size = imageIdList == null ? 0 : imageIdList.size();
		bitmapUtils = new BitmapUtils(context);
	}

	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}

	@Override
	public int getCount() {
		if (size == 0)
			return 0;
		return isInfiniteLoop ? Integer.MAX_VALUE : size;
	}

	private int getPosition(int position) {
		return isInfiniteLoop ? position % size : position;
	}

	@Override
	public Object getItem(int position) {
		return imageIdList.get(getPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return getPosition(position);
	}

	@Override
	public View getView(final int position, View view, ViewGroup container) {
		ImageView imageView;
		if (view instanceof ImageView) {
			imageView = (ImageView) view;
		} else {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		final int index = getPosition(position);
		bitmapUtils.display(imageView, imageIdList.get(index), getConfig());
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = linkUrlArray != null && index < linkUrlArray.size() ? linkUrlArray.get(index) : null;
				if (TextUtils.isEmpty(url))
					return;
				Bundle bundle = new Bundle();
				bundle.putString("data", url);
				bundle.putString("titleName", "活动详情");
				Intent intent = new Intent(context, AppWebActivity.class);
				intent.putExtras(bundle);
				if (!(context instanceof android.app.Activity))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		return imageView;
	}

	private BitmapDisplayConfig getConfig() {
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable draw = context.getResources().getDrawable(R.drawable.icon_loading_default);
			config.setLoadingDrawable(draw);
			config.setLoadFailedDrawable(draw);
		}
		return config;
	}
}
