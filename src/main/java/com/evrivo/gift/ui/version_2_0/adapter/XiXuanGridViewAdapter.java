/*
 * Shows a grid of labels, each with the text of its map's "name" entry and an image loaded from
 * "imgUrl" through xUtils BitmapUtils. The cell whose position equals the public selectIndex is
 * highlighted green. No click listener is set here, so selectIndex is read on each bind but
 * changes only from outside. A change shows on screen only once the grid rebinds its cells. Views
 * are recycled through a holder kept in the view tag.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;

import java.util.ArrayList;
import java.util.HashMap;

public class XiXuanGridViewAdapter extends BaseAdapter{

	private BitmapUtils bitmapUtils;

	private BitmapDisplayConfig config;

	private Context mContext;
	/*数据源*/
	private ArrayList<HashMap<String, Object>> list;

	/**
	 * -1 means no selection. A value outside the list's positions highlights nothing.
	 */
	public int selectIndex = -1;//用来记录选中的位置

	public XiXuanGridViewAdapter(Context ctx, ArrayList<HashMap<String, Object>> inputList) {
		bitmapUtils = new BitmapUtils(ctx);
		XiXuanGridViewAdapter.this.mContext = ctx;
		this.list = inputList;
	}

	@Override
	public int getCount() {
		// A null list counts as an empty grid.
		return null == list ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public static class GViewHolder{
		private TextView tv_labelName;
		private ImageView giv;
		private LinearLayout ll_label;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		final GViewHolder holder ;
		if(view == null){
			holder = new GViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.adapter_gridview_xixuan, null,false); 
			holder.giv = (ImageView) view.findViewById(R.id.iv_xixuan_label);
			holder.tv_labelName = (TextView) view.findViewById(R.id.tv_labelName);
			holder.ll_label = (LinearLayout) view.findViewById(R.id.ll_label);
			// Storing the holder in the tag avoids repeating the three lookups when the view is
			// reused.
			view.setTag(holder);
		}else{
			holder = (GViewHolder) view.getTag();
		}

		// A map without "name" makes toString throw a NullPointerException.
		holder.tv_labelName.setText(list.get(position).get("name").toString());
		// An empty "imgUrl" string shows the placeholder at once instead of loading. If the key is
		// missing, toString throws.
		if(!TextUtils.isEmpty(list.get(position).get("imgUrl").toString())){
			bitmapUtils.display(holder.giv, list.get(position).get("imgUrl").toString(), getConfig(R.drawable.icon_loading_default));
		} else {
			holder.giv.setImageResource(R.drawable.icon_loading_default);
		}
		// Every colour is set in both branches, because a recycled view still carries the colours
		// of the cell it showed before.
		if(selectIndex == position){
			holder.ll_label.setBackgroundColor(mContext.getResources().getColor(R.color.word_green));
			holder.tv_labelName.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.tv_labelName.setBackgroundColor(mContext.getResources().getColor(R.color.word_green));
		}else{
			holder.ll_label.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			holder.tv_labelName.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			holder.tv_labelName.setTextColor(mContext.getResources().getColor(R.color.word_content));
		}

		return view;
	}

	/**
	 * 获取配置对象
	 */
	public BitmapDisplayConfig getConfig(int res) {
		// Made on the first call only, so the first res chosen is used for all later calls. Its
		// drawable is shown both while loading and when a load fails.
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable drawable =  mContext.getResources().getDrawable(res);
			config.setLoadingDrawable(drawable);
			config.setLoadFailedDrawable(drawable);
		}
		return config;
	}
}
