/*
 * Shows a grid of text labels, one per map in the list, each taken from its "childName" entry.
 * Tapping a cell toggles it as the single selected cell: the click handler updates selectIndex and
 * calls notifyDataSetChanged, and the next pass through getView paints only that index green with
 * white text and every other cell white. Cells are recycled, and each keeps its view holder in its
 * tag.
 */
package com.evrivo.gift.ui.version_2_0.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;

import java.util.ArrayList;
import java.util.HashMap;

public class JingTiaoGridViewAdapter extends BaseAdapter{

	private BitmapUtils bitmapUtils;

	private BitmapDisplayConfig config;

	private Context mContext;
	/*数据源*/
	private ArrayList<HashMap<String, Object>> list;

	/**
	 * -1 means no selection. Any value outside 0..getCount()-1 also leaves every cell unselected,
	 * because getView compares it only with real positions.
	 */
	public int selectIndex = -1;//用来记录选中的位置

	public JingTiaoGridViewAdapter(Context ctx, ArrayList<HashMap<String, Object>> inputList) {
		bitmapUtils = new BitmapUtils(ctx);
		JingTiaoGridViewAdapter.this.mContext = ctx;
		this.list = inputList;
	}

	@Override
	public int getCount() {
		// A null list counts as an empty grid, so no cell is requested.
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
		private LinearLayout ll_labelName;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		final GViewHolder holder ;
		if(view == null){
			holder = new GViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.adapter_gridview_jingtiao, null,false); 
			holder.tv_labelName = (TextView) view.findViewById(R.id.tv_labelName);
			holder.ll_labelName = (LinearLayout) view.findViewById(R.id.ll_labelName);
			// Keeping the holder in the tag lets a recycled view skip the findViewById lookups.
			view.setTag(holder);
		}else{
			holder = (GViewHolder) view.getTag();
		}

		// A missing "childName" entry makes toString throw a NullPointerException.
		holder.tv_labelName.setText(list.get(position).get("childName").toString());
		
		// Both branches set all three colours because a recycled view keeps its old ones. For
		// example, a view that showed the selected cell 2 and is reused for cell 5 must be reset
		// to white.
		if(selectIndex == position){
			holder.ll_labelName.setBackgroundColor(mContext.getResources().getColor(R.color.word_green));
			holder.tv_labelName.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.tv_labelName.setBackgroundColor(mContext.getResources().getColor(R.color.word_green));
		}else{
			holder.ll_labelName.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			holder.tv_labelName.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			holder.tv_labelName.setTextColor(mContext.getResources().getColor(R.color.word_content));
		}
		
		// The listener is replaced on every bind, so it captures the position the view shows now.
		// If selectIndex is 3, tapping cell 3 sets it to -1, and tapping cell 4 sets it to 4; the
		// refresh then repaints both cells.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectIndex == position){
					selectIndex = -1;
				}else{
					selectIndex = position;
				}
				notifyDataSetChanged();
			}
		});

		return view;
	}

	/**
	 * 获取配置对象
	 */
	public BitmapDisplayConfig getConfig(int res) {
		// Built only on the first call, so the first res wins and later calls return the same
		// config whatever they pass. One drawable serves as both the loading image and the failure
		// image.
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable drawable =  mContext.getResources().getDrawable(res);
			config.setLoadingDrawable(drawable);
			config.setLoadFailedDrawable(drawable);
		}
		return config;
	}
}
