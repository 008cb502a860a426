/*
 * Draws GoodsInfo items in a list. Each row shows the name, the ￥-prefixed market price formatted
 * by TypeConversionTools, the show count, a collected or not-collected icon, and a thumbnail
 * loaded by BitmapUtils. Tapping a row's collect area posts message 153 with the row position as
 * arg1 to the Handler supplied by the owner, which does the actual collect toggle. Rows are
 * recycled through ViewHolder tags.
 */
package com.evrivo.gift.ui.version_2_0.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import com.evrivo.gift.model.GoodsInfo;
import com.evrivo.gift.tools.TypeConversionTools;

import java.util.ArrayList;

public class GoodsListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<GoodsInfo> mInfos;
	private BitmapDisplayConfig config;
	private BitmapUtils bitmapUtils;
	/**
	 * Must be non-null before any collect area is tapped, since the click posts to it directly.
	 */
	private Handler myHandler;
	
	public GoodsListAdapter(Context context,ArrayList<GoodsInfo> mInfos,Handler handler){
		super();
		mContext = context;
		this.mInfos = mInfos;
		this.myHandler = handler;
		
		bitmapUtils = new BitmapUtils(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null){
			// Inflates from the parent's context rather than mContext.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_goods_list, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.siv_goods);
			holder.tv_goodsTitle = (TextView) convertView.findViewById(R.id.tv_goodsTitle);
			holder.tv_collect_count = (TextView) convertView.findViewById(R.id.tv_collect_count);
			holder.tv_goodsPrice = (TextView) convertView.findViewById(R.id.tv_goodsPrice);
			holder.iv_isCollect = (ImageView) convertView.findViewById(R.id.iv_isCollect);
			holder.ll_collect = (LinearLayout) convertView.findViewById(R.id.ll_collect);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		GoodsInfo goodsInfo = mInfos.get(position);
		holder.tv_goodsTitle.setText(goodsInfo.getGoodsName());
		holder.tv_goodsPrice.setText("￥"+TypeConversionTools.DoubleToStringSmart(Double.valueOf(goodsInfo.getMarketPrice())));
		// Appending "" forces the String overload of setText; an int passed alone would be read as
		// a resource id.
		holder.tv_collect_count.setText(goodsInfo.getShowNum()+"");
		// Only the exact string "1" shows the collected icon; null or any other value shows the
		// not-collected one.
		holder.iv_isCollect.setImageResource("1".equals(goodsInfo.getIsCollect()) ? R.drawable.icon_collect_ssmall
				: R.drawable.icon_collection_small_no);
		// 收藏/取消收藏交给列表的 handler (153, arg1 = 行)
		holder.ll_collect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// what = 153, arg1 = the row position, arg2 unused (0).
				myHandler.obtainMessage(153, position, 0).sendToTarget();
			}
		});
		// An empty or null thumbnail URL shows the loading drawable without starting a load.
		if(!TextUtils.isEmpty(goodsInfo.getThumbWeb())) {
			bitmapUtils.display(holder.imageView, goodsInfo.getThumbWeb(),getConfig(R.drawable.icon_loading_default));
		} else {
			holder.imageView.setImageResource(R.drawable.icon_loading_default);
		}
		
		return convertView;
	}

	class ViewHolder{
		/**商品主图片*/
		private ImageView imageView;
		/**商品名称*/
		private TextView tv_goodsTitle;
		/**收藏数量**/
		private TextView tv_collect_count;
		/**商品单价**/
		private TextView tv_goodsPrice;
		/**点赞图标**/
		private ImageView iv_isCollect;
		/**点赞部分**/
		private LinearLayout ll_collect;
		
		
	}

	@Override
	public int getCount() {
		return mInfos == null ? 0 : mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Built once and cached; any later imgId is ignored. The drawable serves as both the loading
	 * image and the failure image.
	 */
	public BitmapDisplayConfig getConfig(int imgId) {
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable defaultDraw = mContext.getResources().getDrawable(imgId);
			config.setLoadingDrawable(defaultDraw);// 默认背景图片
			config.setLoadFailedDrawable(defaultDraw);// 加载失败图片
		}
		return config;
	}

}
