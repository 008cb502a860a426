/*
 * Binds wish-wall records to ListView rows showing author, wish text, counts, praise state, a
 * relative time, a multitudinous badge and two images, and wires three per-row actions. Adding a
 * wish and commenting start activities with extras copied from the row's map; praising does no
 * work here but posts a WHAT_WISHWALL message with the row position to the handler the caller
 * passed in. Rows are recycled through a ViewHolder in the view tag, and thumbnails and avatars
 * each use their own lazily built BitmapDisplayConfig.
 */
package com.evrivo.gift.ui.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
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
import com.evrivo.gift.ui.activity.WishByCameraActivity;
import com.evrivo.gift.ui.activity.WishCommentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 许愿墙页面的listView的适配器
 */
public class WishWallAdapter extends BaseAdapter{
	/**
	 * Sent as Message.what on praise clicks so the caller's handler can recognise these messages.
	 */
	public static final int WHAT_WISHWALL=51;

	private FragmentActivity act;
	protected LayoutInflater layoutInflater;
	private ArrayList<HashMap<String,Object>> listData;
	//异步加载图片的
	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig config;
	private BitmapDisplayConfig config2;
	
	/**
	 * Supplied by the caller; this adapter only posts to it and never handles its messages.
	 */
	private Handler myHandler;
	
	public WishWallAdapter(FragmentActivity act,ArrayList<HashMap<String,Object>> listData,Handler myHandler){
		this.act=act;
		layoutInflater=act.getLayoutInflater();//作用与inflater一样，都是LayoutInflater加载器
		this.listData=listData;
		bitmapUtils = new BitmapUtils(act);
		this.myHandler=myHandler;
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
		if(convertView==null){
			holder=new ViewHolder();
			// Child views are looked up only when a row is first inflated; recycled rows reuse the
			// holder from the tag.
			convertView=layoutInflater.inflate(R.layout.adapter_wish_wall, null);
			holder.tv_userName=(TextView) convertView.findViewById(R.id.tv_userName);
			holder.tv_wishDate=(TextView) convertView.findViewById(R.id.tv_wishDate);
			holder.tv_praise_count=(TextView) convertView.findViewById(R.id.tv_praise_count);
			holder.tv_comment_count=(TextView) convertView.findViewById(R.id.tv_comment_count);
			
			holder.iv_head=(ImageView) convertView.findViewById(R.id.iv_head);
			
			holder.iv_wish_img=(ImageView) convertView.findViewById(R.id.iv_wish_img);
			holder.tv_wish_content=(TextView) convertView.findViewById(R.id.tv_wishContent);
			holder.iv_multitudinous=(ImageView) convertView.findViewById(R.id.iv_multitudinous);
			
			holder.ll_addWish=(LinearLayout) convertView.findViewById(R.id.ll_addWish);
			holder.ll_comment=(LinearLayout) convertView.findViewById(R.id.ll_comment);
			holder.ll_praise=(LinearLayout) convertView.findViewById(R.id.ll_praise);
			
			holder.iv_praise=(ImageView) convertView.findViewById(R.id.iv_praise);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		//显示数据
		holder.tv_wish_content.setText(listData.get(position).get("wishTxt").toString());
		// These keys are read outside any try, so a missing one throws NullPointerException from
		// getView.
		holder.tv_comment_count.setText(listData.get(position).get("commentCount").toString());
		holder.tv_praise_count.setText(listData.get(position).get("favourCount").toString());
		holder.tv_userName.setText(listData.get(position).get("nickName").toString());
		//是否已点赞
		String isFavour=listData.get(position).get("isFavour").toString();
		// Both icons are set because a recycled row may still show the previous row's praise
		// state.
		if(isFavour!=null&&isFavour.equals("1")){
			holder.iv_praise.setImageResource(R.drawable.icon_wish_praise_selected);
		}else{
			holder.iv_praise.setImageResource(R.drawable.icon_wish_praise);
		}
		// Reading, parsing and formatting share one try, so a missing time key or a string not in
		// yyyy-MM-dd HH:mm:ss leaves the date blank instead of failing the row.
		try{
			//设置是发布于 还是 更新于   ---- 取最新时间
			String createTime=listData.get(position).get("createTime").toString();
			String lastUpdateTime=listData.get(position).get("lastUpdateTime").toString();
			String txt="发布于";
			String wishTime=createTime;
			// The update label and the later time are used whenever the two strings differ in any
			// character.
			if(!createTime.equals(lastUpdateTime)){
				txt="更新于";
				wishTime=lastUpdateTime;
			}
			// A new formatter per call, which reads the server time in the device's default time
			// zone.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long wishTimeMillis=sdf.parse(wishTime).getTime();
			long curTimeMillis=System.currentTimeMillis();
			long plusTime=curTimeMillis-wishTimeMillis;
			
			// Under one minute the text has no prefix. Each band divides by its own unit and
			// truncates: 90 minutes = 5,400,000 ms fails the hour check, falls in the day band and
			// shows the prefix with 1 hour.
			if(plusTime<1*1000*60){
				holder.tv_wishDate.setText("1分钟前");
			}else if(plusTime<60*1000*60){//1小时内
				holder.tv_wishDate.setText(txt+(int)(plusTime/(1000*60))+"分钟前");
			}else if(plusTime<24*60*1000*60){//1天
				holder.tv_wishDate.setText(txt+(int)(plusTime/(1000*60*60))+"小时前");
			}else if(plusTime<7*24*60*1000*60){//1周
				holder.tv_wishDate.setText(txt+(int)(plusTime/(24*60*1000*60))+"天前");
			}else if(plusTime<30*24*60*1000*60l){//1月
				holder.tv_wishDate.setText(txt+(int)(plusTime/(7*24*60*1000*60))+"周前");
			}else{
				holder.tv_wishDate.setText(txt+(int)(plusTime/(30*24*60*1000*60l))+"月前");
			}
		}catch (Exception e){
			holder.tv_wishDate.setText("");
			e.printStackTrace();
		}
		String status=listData.get(position).get("status").toString();
		// Only the exact value "0" hides the badge; INVISIBLE keeps its space so the row layout
		// does not shift.
		if(listData.get(position).get("isMultitudinous").toString().equals("0")){//不是众愿
			holder.iv_multitudinous.setVisibility(View.INVISIBLE);
		}else{//众愿
			holder.iv_multitudinous.setVisibility(View.VISIBLE);
			if(status.equals("3")||status.equals("4")){//失败
				holder.iv_multitudinous.setImageResource(R.drawable.icon_raise_fail);
			}else if(status.equals("1")){
				holder.iv_multitudinous.setImageResource(R.drawable.icon_raise_complete);
			}else{
				holder.iv_multitudinous.setImageResource(R.drawable.icon_raiseing);
			}
		}
		//异步加载图片
		if(!TextUtils.isEmpty(listData.get(position).get("thumbImg").toString())){
			bitmapUtils.display(holder.iv_wish_img, listData.get(position).get("thumbImg").toString(),
					getConfig(R.drawable.icon_loading_default_wishwall));
		}else{
			// Clearing the image stops a recycled row from keeping the previous row's picture.
			holder.iv_wish_img.setImageDrawable(null);
		}
		// An empty headImg shows the default head drawable directly, the same one getHeadConfig
		// uses while loading or on failure.
		if(!TextUtils.isEmpty(listData.get(position).get("headImg").toString())){
			bitmapUtils.display(holder.iv_head, listData.get(position).get("headImg").toString(),
					getHeadConfig(R.drawable.icon_quan_head));
		}else{
			holder.iv_head.setImageResource(R.drawable.icon_quan_head);
		}
		//点击事件
		holder.ll_addWish.setOnClickListener(new View.OnClickListener() {
			// The position captured here is the one bound in this getView call; listeners are
			// replaced on every bind, so a recycled row never acts on its old position.
			public void onClick(View v) {
				Intent intent=new Intent(act,WishByCameraActivity.class);
				Bundle bundle=new Bundle();
				// Values are read from the list at click time, not bind time, and a missing key
				// such as price throws NullPointerException inside the click.
				bundle.putString("fromWishId", listData.get(position).get("wishId").toString());
				bundle.putString("type", listData.get(position).get("type").toString());
				bundle.putString("wishTxt", listData.get(position).get("wishTxt").toString());
				bundle.putString("price", listData.get(position).get("price").toString());
				bundle.putBoolean("addOtherWish", true);
				bundle.putString("thumbImg", listData.get(position).get("thumbImg").toString());
				intent.putExtras(bundle);
				act.startActivity(intent);
			}
		});
		holder.ll_comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(act,WishCommentActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("wishId", listData.get(position).get("wishId").toString());
				intent.putExtras(bundle);
				act.startActivity(intent);
			}
		});
		holder.ll_praise.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//交给handler处理点赞事件
				Message msg=myHandler.obtainMessage(WHAT_WISHWALL);
				// arg1 carries the row index; nothing else about the row is sent.
				msg.arg1=position;
				myHandler.sendMessage(msg);
			}
		});
		return convertView;
	}
	private class ViewHolder{
		private TextView tv_userName,tv_wishDate,tv_praise_count,tv_wish_content,tv_comment_count;
		private ImageView iv_wish_img,iv_multitudinous,iv_head,iv_praise;
		private LinearLayout ll_addWish,ll_comment,ll_praise;
	}
	
	/**
	 * Like getHeadConfig, built on the first call and cached, so imgId matters only the first
	 * time; thumbnails and avatars keep separate configs so each keeps its own placeholder.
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
	public BitmapDisplayConfig getHeadConfig(int imgId) {
        if (config2 == null) {
        	config2 = new BitmapDisplayConfig();
        	Drawable defaultDraw=act.getResources().getDrawable(imgId); 
        	config2.setLoadingDrawable(defaultDraw);
        	config2.setLoadFailedDrawable(defaultDraw);
        }
        return config2;
    }
}
