/*
 * Shows a grid of label entries, each a map with a name and an image URL, and lets the user mark
 * at most one of them. The chosen position lives in selectIndex, where -1 means none. Each cell's
 * click listener toggles that value and calls notifyDataSetChanged, so every visible cell redraws
 * its check mark. Images load through BitmapUtils with a placeholder config cached by getConfig.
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

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalityGridViewAdapter extends BaseAdapter {

	/**
	 * Public, so the hosting screen can read or preset the chosen position; only one position can
	 * match it, so at most one cell shows iv_select.
	 */
	public int selectIndex = -1;
	private BitmapUtils bitmapUtils;
	private ArrayList<HashMap<String, Object>> personalityList;
	private Context mContext;
	private BitmapDisplayConfig config;

	public PersonalityGridViewAdapter(Context context,
			ArrayList<HashMap<String, Object>> arrayList) {
		bitmapUtils = new BitmapUtils(context);
		mContext = context;
		personalityList = arrayList;
	}

	@Override
	public int getCount() {
		return personalityList == null ? 0 : personalityList.size();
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
					R.layout.adapter_gridview_personality, null, false);
			viewHolder.giv = (ImageView) convertView.findViewById(R.id.iv);
			viewHolder.tv_labelName = (TextView) convertView
					.findViewById(R.id.tv_labelName);
			viewHolder.iv_select = (ImageView) convertView
					.findViewById(R.id.iv_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GViewHolder) convertView.getTag();

		}
		// Each map needs non-null "childName" and "childImgUrl" values, because toString is called
		// on both.
		viewHolder.tv_labelName.setText(personalityList.get(position)
				.get("childName").toString());

		// Both branches set visibility because a recycled cell may still carry the mark from an
		// earlier position.
		if (selectIndex == position) {
			viewHolder.iv_select.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_select.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(personalityList.get(position).get("childImgUrl")
				.toString())) {
			bitmapUtils.display(viewHolder.giv, personalityList.get(position)
					.get("childImgUrl").toString(),
					getConfig(R.drawable.bg_green_circle));
		} else {
			viewHolder.giv.setImageResource(R.drawable.bg_green_circle);
		}

		// Tapping the selected item clears the selection, otherwise selects it
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectIndex == position) {
					selectIndex = -1;
				} else {
					selectIndex = position;
				}
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	public static class GViewHolder {
		private ImageView giv, iv_select;
		private TextView tv_labelName;
	}

	/**
	 * Built on the first call and cached, so only the first imgId passed takes effect.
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
