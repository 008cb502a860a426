/*
 * Shows a grid of recommended activity images, each described by a map, and opens a target screen
 * when a cell is tapped. getView binds only the image and reuses the holder stored in the row tag.
 * It then sets a listener that chooses between a web page screen and a goods list screen from the
 * entry's activity type. Images load through BitmapUtils with a placeholder config that getConfig
 * builds once.
 */
package com.evrivo.gift.ui.version1_2_0.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.ui.version1_2_0.activity.GoodsListActivity;
import com.evrivo.gift.ui.version1_2_0.activity.RedEnvelopesWebActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 推荐Item
 *
 */
public class SpecialGridViewAdapter extends BaseAdapter {
	private BitmapUtils bitmapUtils;
	/**
	 * Each map needs non-null "childImgUrl", "childActivityType" and "childName", plus
	 * "childActivityUrl" for type "1" or "childId" otherwise, because toString is called on each.
	 */
	private ArrayList<HashMap<String, Object>> specialList;
	private Context mContext;
	private BitmapDisplayConfig config;

	public SpecialGridViewAdapter(Context context,
			ArrayList<HashMap<String, Object>> mSpecialList) {
		bitmapUtils = new BitmapUtils(context);
		mContext = context;
		specialList = mSpecialList;
	}

	@Override
	public int getCount() {
		return specialList == null ? 0 : specialList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		GViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new GViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_gridview_special, null, false);
			viewHolder.giv = (ImageView) convertView.findViewById(R.id.iv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GViewHolder) convertView.getTag();

		}
		// An empty URL skips loading and shows the placeholder directly.
		if (!TextUtils.isEmpty(specialList.get(position).get("childImgUrl")
				.toString())) {
			bitmapUtils.display(viewHolder.giv, specialList.get(position)
					.get("childImgUrl").toString(),
					getConfig(R.drawable.icon_loading_default_wishlist));
		} else {
			viewHolder.giv.setImageResource(R.drawable.icon_loading_default_wishlist);
		}

		// Set on every bind so the listener reads the map at this call's position, not the
		// position the recycled view last showed.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Activity type "1" opens a web page, otherwise the goods list
				if (specialList.get(position).get("childActivityType")
						.toString().equals("1")) {
					Intent mIntent = new Intent(mContext,
							RedEnvelopesWebActivity.class);
					Bundle bundle = new Bundle();
					// The web screen receives the entry name as "name" and the page address as
					// "url".
					bundle.putString("name",
							specialList.get(position).get("childName")
							.toString());
					bundle.putString("url", specialList.get(position)
							.get("childActivityUrl").toString());
					mIntent.putExtras(bundle);
					mContext.startActivity(mIntent);
				} else {
					Intent mIntent = new Intent(mContext,
							GoodsListActivity.class);
					Bundle bundle = new Bundle();
					// The goods list screen receives the same "name" extra, plus the entry's
					// childId under the key "labelId".
					bundle.putString("name",
							specialList.get(position).get("childName")
									.toString());
					bundle.putString("labelId",
							specialList.get(position).get("childId")
									.toString());
					mIntent.putExtras(bundle);
					mContext.startActivity(mIntent);
				}
			}
		});

		return convertView;
	}

	public static class GViewHolder {
		private ImageView giv;
	}

	/**
	 * The config is created on the first call and reused afterwards, so only the first imgId
	 * passed takes effect; that drawable shows both while loading and on failure.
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
