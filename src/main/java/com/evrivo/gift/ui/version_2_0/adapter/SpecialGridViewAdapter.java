/*
 * Shows a grid of images, one per map in the list, loading each "childImgUrl" through xUtils
 * BitmapUtils with a shared placeholder. Tapping a cell reads the same map again and starts one of
 * two activities, chosen by its "childActivityType" entry. That map's values become the Intent
 * extras. Views are recycled through a holder kept in the view tag.
 */
package com.evrivo.gift.ui.version_2_0.adapter;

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
import com.evrivo.gift.ui.version_2_0.activity.GoodsListActivity;
import com.evrivo.gift.ui.version1_2_0.activity.RedEnvelopesWebActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SpecialGridViewAdapter extends BaseAdapter{

	private BitmapUtils bitmapUtils;

	private BitmapDisplayConfig config;

	private Context mContext;
	/*数据源*/
	private ArrayList<HashMap<String, Object>> specialList;

	public SpecialGridViewAdapter(Context ctx, ArrayList<HashMap<String, Object>> inputList) {
		bitmapUtils = new BitmapUtils(ctx);
		SpecialGridViewAdapter.this.mContext = ctx;
		this.specialList = inputList;
	}

	@Override
	public int getCount() {
		// A null list counts as an empty grid, so getView is never called for it.
		return (null == specialList) ? 0 : specialList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public static class GViewHolder{
		private ImageView giv;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		GViewHolder holder ;
		if(view == null){
			holder = new GViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.adapter_gridview_special, null, false); 
			holder.giv = (ImageView) view.findViewById(R.id.iv);
			// Caching the holder in the tag spares later binds the findViewById lookup.
			view.setTag(holder);
		}else{
			holder = (GViewHolder) view.getTag();
		}

		// An empty URL string sets the placeholder directly without starting a load. A missing
		// "childImgUrl" key makes toString throw.
		if(!TextUtils.isEmpty(specialList.get(position).get("childImgUrl").toString())){
			// getConfig supplies the same placeholder as both the loading image and the failure
			// image.
			bitmapUtils.display(holder.giv, specialList.get(position).get("childImgUrl").toString(), getConfig(R.drawable.icon_loading_default));
		} else {
			holder.giv.setImageResource(R.drawable.icon_loading_default);
		}
		
		// The listener looks up specialList at click time, so it reads whatever map sits at this
		// position when the tap happens.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the exact string "1" opens the web page, with "name" and "url" extras. Any
				// other value, such as "0" or "", opens the goods list, with "name" and "labelId"
				// extras; the "labelId" extra comes from "childId".
				if(specialList.get(position).get("childActivityType").toString().equals("1")){
					//跳转到红包页面
					Intent intent = new Intent(mContext,RedEnvelopesWebActivity.class);
					Bundle b = new Bundle();
					b.putString("name", specialList.get(position).get("childName").toString());
					b.putString("url", specialList.get(position).get("childActivityUrl").toString());
					intent.putExtras(b);
					mContext.startActivity(intent);
				}else{
					// 跳转到商品列表页面
					Intent intent = new Intent(mContext,GoodsListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", specialList.get(position).get("childName").toString());
					bundle.putString("labelId", specialList.get(position).get("childId").toString());
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
				
			}
		});
		return view;
	}

	/**
	 * 获取配置对象
	 */
	public BitmapDisplayConfig getConfig(int res) {
		// Created once. Later calls return the cached config even if they pass a different res.
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable drawable =  mContext.getResources().getDrawable(res);
			config.setLoadingDrawable(drawable);
			config.setLoadFailedDrawable(drawable);
		}
		return config;
	}

}
