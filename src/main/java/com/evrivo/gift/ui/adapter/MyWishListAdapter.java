/*
 * Binds wish records, each a HashMap with string-readable values, to ListView rows showing wish
 * text, counts, an image and, for multitudinous wishes, a paid/total progress bar. getView
 * recycles rows through a ViewHolder kept in the row tag, colours the background from status, and
 * passes the parsed counts to setRaiseProgress, which maps the rounded ratio to one of eleven bar
 * drawables per status group. Images load through one BitmapUtils using the config that getConfig
 * builds lazily.
 */
package com.evrivo.gift.ui.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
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
import com.evrivo.gift.tools.MyLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的许愿页面的listView的适配器
 */
public class MyWishListAdapter extends BaseAdapter{
	private FragmentActivity act;
	protected LayoutInflater layoutInflater;
	/**
	 * The caller's list object itself is kept, not a copy, so rows show whatever the caller has
	 * put in it once the adapter is notified.
	 */
	private ArrayList<HashMap<String,Object>> listData;
	//异步加载图片的
	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig config;
	
	public MyWishListAdapter(FragmentActivity act,ArrayList<HashMap<String,Object>> listData){
		this.act=act;
		layoutInflater=act.getLayoutInflater();//作用与inflater一样，都是LayoutInflater加载器
		this.listData=listData;
		bitmapUtils = new BitmapUtils(act);
	}
	public int getCount() {
		return listData==null?0:listData.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// New rows inflate the layout once and cache their child views in a ViewHolder stored as
		// the tag; recycled rows reuse that holder, so findViewById runs only on creation.
		if(convertView==null){
			holder=new ViewHolder();
			convertView=layoutInflater.inflate(R.layout.adapter_my_wishlist, null);
			holder.tv_praise_count=(TextView) convertView.findViewById(R.id.tv_praise_count);
			holder.tv_comment_count=(TextView) convertView.findViewById(R.id.tv_comment_count);
			holder.tv_eager=(TextView) convertView.findViewById(R.id.tv_eager);
			holder.tv_wish_content=(TextView) convertView.findViewById(R.id.tv_wish_content);
			holder.iv_wish=(ImageView) convertView.findViewById(R.id.iv_wish);
			holder.iv_raise_progress=(ImageView) convertView.findViewById(R.id.iv_raise_progress);
			holder.tv_raise_progress=(TextView) convertView.findViewById(R.id.tv_raise_progress);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// These three keys are read outside any try, so a row map missing type, isMultitudinous or
		// status throws NullPointerException from getView.
		String type=listData.get(position).get("type").toString();
		String isMultitudinous=listData.get(position).get("isMultitudinous").toString();
		MyLog.e("-----isMultitudinous----", isMultitudinous);
		String status=listData.get(position).get("status").toString();
		// Both branches set a colour because convertView may be a recycled row that still carries
		// the other background.
		if(status.equals("3")){
			convertView.setBackgroundResource(R.color.lignt_gray);
		}else{
			convertView.setBackgroundResource(R.color.white);
		}
		// Only the exact string "true" shows the progress views; any other value hides them, which
		// also resets what a recycled row showed.
		if(isMultitudinous.equals("true")){
			holder.iv_raise_progress.setVisibility(View.VISIBLE);
			holder.tv_raise_progress.setVisibility(View.VISIBLE);
			try{
				// Unparsable or missing counts and a zero total all end in the catch below: with
				// Count 0 the double ratio is infinite or NaN, which the BigDecimal in
				// setRaiseProgress rejects.
				int payCount=Integer.parseInt(listData.get(position).get("multitudinousCounted").toString());
				int Count=Integer.parseInt(listData.get(position).get("multitudinousCount").toString());
				holder.tv_raise_progress.setText(payCount+"/"+Count);
				//设置进度图
				setRaiseProgress(holder.iv_raise_progress,status,payCount,Count);
			}catch (Exception e) {
				e.printStackTrace();
				holder.iv_raise_progress.setVisibility(View.GONE);
				holder.tv_raise_progress.setVisibility(View.GONE);
			}
		}else{
			holder.iv_raise_progress.setVisibility(View.GONE);
			holder.tv_raise_progress.setVisibility(View.GONE);
		}
		// Type "5" gets a fixed header drawable and no eager text; every other type shows eager
		// with a leading space and loads thumbImg.
		if(type.equals("5")){
			holder.tv_eager.setVisibility(View.GONE);
			holder.iv_wish.setImageResource(R.drawable.header);
		}else{
			holder.tv_eager.setVisibility(View.VISIBLE);
			String eager=listData.get(position).get("eager").toString();
			holder.tv_eager.setText(" "+eager);
			// Types other than "1" pass thumbImg to BitmapUtils as it is; only type "1" checks for
			// an empty thumbImg and shows the no-picture drawable instead.
			if(!type.equals("1")){
				bitmapUtils.display(holder.iv_wish, listData.get(position).get("thumbImg").toString(),
						getConfig(R.drawable.icon_loading_default));
			}else{
				if(TextUtils.isEmpty(listData.get(position).get("thumbImg").toString())){
					holder.iv_wish.setImageResource(R.drawable.icon_wish_nopic);
				}else{
					bitmapUtils.display(holder.iv_wish, listData.get(position).get("thumbImg").toString(),
							getConfig(R.drawable.icon_loading_default));
				}
			}
		}
		holder.tv_wish_content.setText(listData.get(position).get("wishTxt").toString());
		holder.tv_comment_count.setText(" "+listData.get(position).get("commentCount").toString());
		holder.tv_praise_count.setText(" "+listData.get(position).get("favourCount").toString());
		
		return convertView;
	}
	/**
	 * Builds the config on the first call only, using imgId as both the loading and the failed
	 * placeholder; later calls return that same config whatever imgId they pass.
	 */
	public BitmapDisplayConfig getConfig(int imgId) {
        if (config == null) {
        	config = new BitmapDisplayConfig();
        	Drawable defaultDraw=act.getResources().getDrawable(imgId); 
        	config.setLoadingDrawable(defaultDraw);
        	config.setLoadFailedDrawable(defaultDraw);
        }
        return config;
    }
	private class ViewHolder{
		private TextView tv_praise_count,tv_comment_count,tv_eager,tv_wish_content,tv_raise_progress;
		private ImageView iv_wish,iv_raise_progress;
	}
	private void setRaiseProgress(ImageView iv,String status,int payCount,int Count){
		// The cast makes the division fractional; integer division would give 0 for every partly
		// paid wish.
		double scale=(double)payCount/Count;
		BigDecimal b = new BigDecimal(scale);
		// Rounding half up to two places happens before the tenths thresholds, so 12/125 = 0.096
		// becomes 0.10 and picks _1 rather than the empty bar, while 3/7 = 0.4286 becomes 0.43 and
		// picks _4.
		double result = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		if(status.equals("4")||status.equals("3")){//未成功
			// Zero paid gives the empty bar and payCount at or above Count gives the full _10 bar
			// before the ratio is checked, so an overpaid wish never falls through to _9; 19/20 =
			// 0.95 does reach the else and gets _9.
			if(payCount==0){
				iv.setImageResource(R.drawable.icon_wish_bar_fail);
			}else if(payCount>=Count){
				iv.setImageResource(R.drawable.icon_wish_bar_fail_10);
			}else if(result<0.1){
				iv.setImageResource(R.drawable.icon_wish_bar_fail);
			}else if(result<0.2){
				iv.setImageResource(R.drawable.icon_wish_bar_fail_1);
			}else if(result<0.3){
				iv.setImageResource(R.drawable.icon_wish_bar_fail_2);
			}else if(result<0.4){
				iv.setImageResource(R.drawable.icon_wish_bar_fail_3);
			}else if(result<0.5){
				iv.setImageResource(R.drawable.icon_wish_bar_fail_4);
			}else if(result<0.6){
				iv.setImageResource(R.drawable.icon_wish_bar_fail_5);
			}else if(result<0.7){
				iv.setImageResource(R.drawable.icon_wish_bar_fail_6);
			}else if(result<0.8){
				iv.setImageResource(R.drawable.icon_wish_bar_fail_7);
			}else if(result<0.9){
				iv.setImageResource(R.drawable.icon_wish_bar_fail_8);
			}else{
				iv.setImageResource(R.drawable.icon_wish_bar_fail_9);
			}
		}else{//成功
			// Same thresholds as the branch above, applied to the non-fail drawable set.
			if(payCount==0){
				iv.setImageResource(R.drawable.icon_wish_bar);
			}else if(payCount>=Count){
				iv.setImageResource(R.drawable.icon_wish_bar_10);
			}else if(result<0.1){
				iv.setImageResource(R.drawable.icon_wish_bar);
			}else if(result<0.2){
				iv.setImageResource(R.drawable.icon_wish_bar_1);
			}else if(result<0.3){
				iv.setImageResource(R.drawable.icon_wish_bar_2);
			}else if(result<0.4){
				iv.setImageResource(R.drawable.icon_wish_bar_3);
			}else if(result<0.5){
				iv.setImageResource(R.drawable.icon_wish_bar_4);
			}else if(result<0.6){
				iv.setImageResource(R.drawable.icon_wish_bar_5);
			}else if(result<0.7){
				iv.setImageResource(R.drawable.icon_wish_bar_6);
			}else if(result<0.8){
				iv.setImageResource(R.drawable.icon_wish_bar_7);
			}else if(result<0.9){
				iv.setImageResource(R.drawable.icon_wish_bar_8);
			}else{
				iv.setImageResource(R.drawable.icon_wish_bar_9);
			}
		}
	}
}
