/*
 * Shows a row of image tiles with at most one selected. The selected position loads its imgUrl,
 * other positions load imgUnselectUrl, and an empty URL falls back to icon_loading_default.
 * onClickChangeIndex toggles the selection and redraws every row, so each tile swaps between its
 * two images. Rows are recycled through ViewHolder tags, and getCount returns 0 for null data.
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

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HorizontalScrollViewAdapter extends BaseAdapter {
	private Context mContext;
	private BitmapDisplayConfig config;
	private BitmapUtils bitmapUtils;
    /**
     * -1 means no tile is selected. It is public, so callers can read or preset it.
     */
    public int selectIndex = -1;
	private LayoutInflater mInflater;
	/**
	 * Public, so an owner can replace or edit the items and then call notifyDataSetChanged.
	 */
	public ArrayList<HashMap<String, Object>> mDatas;
	public HorizontalScrollViewAdapter(Context context,
			ArrayList<HashMap<String, Object>> mDatas) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mDatas = mDatas;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Passing the parent with attachToRoot false applies the layout's own size parameters
			// without adding the view twice.
			convertView = mInflater.inflate(
					R.layout.adapter_goods_type_list, parent, false);

			viewHolder.mImg = (ImageView) convertView.findViewById(R.id.iv_goods_type);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The image choice depends only on selectIndex, so every bind redraws the state after a
		// selection change.
		if (selectIndex == position) {
            if (!TextUtils.isEmpty(mDatas.get(position).get("imgUrl").toString())) {
				bitmapUtils.display(viewHolder.mImg,
						mDatas.get(position).get("imgUrl").toString(),
						getConfig(R.drawable.icon_loading_default));
			} else {
				viewHolder.mImg.setImageResource(R.drawable.icon_loading_default);
			}
		} else {
			if (!TextUtils.isEmpty(mDatas.get(position).get("imgUnselectUrl")
					.toString())) {
				bitmapUtils.display(viewHolder.mImg,
						mDatas.get(position).get("imgUnselectUrl").toString(),
						getConfig(R.drawable.icon_loading_default));
			} else {
				viewHolder.mImg.setImageResource(R.drawable.icon_loading_default);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView mImg;
	}

	/**
	 * Tapping the selected tile clears it; tapping another selects it. For example, with
	 * selectIndex 2, tapping 2 gives -1 and tapping 4 gives 4. notifyDataSetChanged then rebinds
	 * the rows so the old tile shows its unselected image.
	 */
	public void onClickChangeIndex(int position) {
		if (selectIndex == position) {

            selectIndex = -1;

        } else {

            selectIndex = position;
        }

		notifyDataSetChanged();
    }

	/**
	 * Cached after the first call; the same drawable is used as both the loading image and the
	 * failure image.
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
