/*
 * Shows the member's collected goods in a pull-to-refresh grid and lets the user remove several of
 * them at once. Both list loads and removals go through startDataThread, which builds a JSON body,
 * encrypts it with Des3, URL-encodes it and runs a RequestRunnable on a new thread; the reply
 * comes back to myHandler. The flags isDelete and isloadMore are shared by the click handlers, the
 * request builder and the handler, and they decide both which body is sent and how the reply is
 * read. The inner adapter holds the selected goods ids, which item taps toggle and the removal
 * request sends.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.model.GoodsInfo;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableGridView;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {
	private PullableGridView goods_pullable;
	private PullToRefreshLayout refreshLayout;
	private GoodsCollectListAdapter adapter;
	private ArrayList<GoodsInfo> goodsList;
	private RelativeLayout rl_bottom;
	private Button btn_cancel;
	/**
	 * True while the grid is in edit mode: taps toggle selection instead of opening details, the
	 * bottom bar is shown, and requests carry goodsIds instead of a page number.
	 */
	private boolean isDelete;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_collect);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("收藏");
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText("编辑");
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		goods_pullable = (PullableGridView) findViewById(R.id.gv_pullable);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		refreshLayout.setOnRefreshListener(this);
		// Both listeners go to this activity's onClick override, which first passes the view on to
		// the base class.
		btn_cancel.setOnClickListener(this);
		tv_right.setOnClickListener(this);
		
		goodsList = new ArrayList<GoodsInfo>();
		adapter = new GoodsCollectListAdapter(mContext, goodsList);
		goods_pullable.setAdapter(adapter);
		goods_pullable.canPull = false;
		goods_pullable.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is the key of the adapter's selection map, so tapping the same item twice
				// in edit mode unselects it.
				String goodsId = goodsList.get(position).getId();
				if(isDelete){
					if(adapter.goodsIds.containsKey(goodsId)){
						adapter.goodsIds.remove(goodsId);
					}else{
						adapter.goodsIds.put(goodsId, position);
					}
					//更改选择样式
					adapter.notifyDataSetChanged();
				}else{
					// Outside edit mode the tap opens the goods details, passing the item's id and
					// promotion flag.
					intent = new Intent(mContext, GoodsDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("goodsId", goodsList.get(position).getId());
					bundle.putBoolean("isPromotions", goodsList.get(position).isPromotions());
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs every time the activity resumes, not only on creation; without a network it shows
		// the click-to-retry state and sends nothing.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			// Resetting pageNo and isloadMore makes the reply replace the list rather than append
			// to it.
			pageNo = 0;
			isloadMore = false;
			startDataThread("http://api.example/api/goods/list_1.2");
		} else {
			setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet,false);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_cancel:
			// startDataThread sends the goodsIds body here when isDelete is set and no load-more
			// is marked.
			startDataThread("http://api.example/api/goods/batch_cancel_collect");
			break;
		case R.id.tv_right:
			// Entering and leaving edit mode both clear the selection, so each edit session starts
			// empty; the grid is redrawn to show or hide the select icons.
			if(isDelete){
				isDelete = false;
				tv_right.setText("编辑");
				rl_bottom.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				adapter.goodsIds.clear();
			}else{
				isDelete = true;
				tv_right.setText("完成");
				rl_bottom.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				adapter.goodsIds.clear();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * pageNo is the zero-based page of the last list request; refreshLayoutStatus goes to the
	 * refresh layout's finish calls, set to 0 on a parsed success and 1 on every failure path.
	 */
	private int pageNo = 0, refreshLayoutStatus = 1;
	private boolean isloadMore;
	/**
	 * With isDelete set and isloadMore clear, the body holds the selected ids as a JSON array in
	 * the key set's iteration order, e.g. two selected items give a two-element goodsIds;
	 * otherwise it holds pageNo and isMine 1. The JSON text is encrypted, URL-encoded as UTF-8 and
	 * sent as param along with origin 2 and the app version name. An exception while building the
	 * body is only printed, and no request starts.
	 */
	public void startDataThread(String url) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));//会员id
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			if(isDelete && !isloadMore){
				JSONArray ja = new JSONArray();
				Set<String> idsSet = adapter.goodsIds.keySet();
				for(String id : idsSet){
					ja.put(id);
				}
				jo.put("goodsIds", ja);
			}else{
				jo.put("pageNo", pageNo);//页码
				jo.put("isMine", "1");//是否是收藏的，1收藏
			}
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Both dialogs are dismissed at the top of myHandler, whichever one was shown.
			if(isDelete){
				showCommitLoadingDialog("取消收藏中...");
			}else{
				showDialog();
			}
			new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A pull-down restarts from page 0, and the reply replaces the list.
		pageNo = 0;
		isloadMore= false;
		startDataThread("http://api.example/api/goods/list_1.2");
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The page is advanced before the request; myHandler steps it back if the load fails.
		pageNo++;
		isloadMore = true;
		startDataThread("http://api.example/api/goods/list_1.2");
	}
	
	/**
	 * An inner class, so getView can read the activity's isDelete and goodsList; mInfos is the
	 * same list object as goodsList, passed in by the constructor.
	 */
	public class GoodsCollectListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<GoodsInfo> mInfos;
		private BitmapUtils bitmapUtils;
		/**
		 * Maps each selected goods id to its position when tapped; only the keys are read, for the
		 * check icon and the removal request.
		 */
		public HashMap<String ,Integer> goodsIds;
		private BitmapDisplayConfig config;

		public GoodsCollectListAdapter(Context context, ArrayList<GoodsInfo> mInfos) {
			this.mContext = context;
			this.mInfos = mInfos;
			bitmapUtils = new BitmapUtils(context);
			goodsIds = new HashMap<String, Integer>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
			// when no convertView is offered.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_goods_list, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.siv_goods);
				holder.tv_goodsTitle = (TextView) convertView.findViewById(R.id.tv_goodsTitle);
				holder.tv_collect_count = (TextView) convertView.findViewById(R.id.tv_collect_count);
				holder.tv_goodsPrice = (TextView) convertView.findViewById(R.id.tv_goodsPrice);
				holder.iv_isCollect = (ImageView) convertView.findViewById(R.id.iv_isCollect);
				holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GoodsInfo goodsInfo = mInfos.get(position);
			// In edit mode each row shows a check icon whose state comes from the selection map;
			// outside it the icon is INVISIBLE, so the row keeps its size.
			if(isDelete){
				holder.iv_select.setVisibility(View.VISIBLE);
				String id = goodsList.get(position).getId();
				if(goodsIds.containsKey(id)){
					holder.iv_select.setImageResource(R.drawable.icon_send_select);
				}else{
					holder.iv_select.setImageResource(R.drawable.icon_send_select_no);
				}
			}else{
				holder.iv_select.setVisibility(View.INVISIBLE);
			}
			holder.tv_goodsTitle.setText(goodsInfo.getGoodsName());
			// The market price is rounded half up to a whole number, e.g. 99.5 shows as ￥100 and
			// 99.4 as ￥99.
			holder.tv_goodsPrice.setText("￥" + new BigDecimal(goodsInfo.getMarketPrice()).setScale(0, BigDecimal.ROUND_HALF_UP));
			holder.tv_collect_count.setText(goodsInfo.getCollectCount()+"");
			// An empty thumbnail url skips the network load and shows the default image directly.
			if (!TextUtils.isEmpty(goodsInfo.getThumbWeb())) {
				bitmapUtils.display(holder.imageView, goodsInfo.getThumbWeb(), getConfig(R.drawable.icon_loading_default_finding));
			} else {
				holder.imageView.setImageResource(R.drawable.icon_loading_default_finding);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return mInfos == null ? 0 : mInfos.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mInfos.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		class ViewHolder {
			private ImageView imageView;// 商品图片
			private TextView tv_goodsTitle;// 商品标题
			private TextView tv_goodsPrice;// 商品价格
			private TextView tv_collect_count;// 收藏数
			private ImageView iv_isCollect; // 是否收藏
			private ImageView iv_select; // 是否操作选择
		}
		
		/**
		 * The config is built once from the first imgId passed and reused for later calls whatever
		 * id they pass; one drawable serves as both the loading and the failure image.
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
	
	/**
	 * Built with the constructing thread's looper, so replies posted from the request thread are
	 * handled on the UI thread.
	 */
	private Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			dismissCommitLoadingDialog();
			switch(msg.what){
			case 17:// 请求成功
				String mResult = msg.obj.toString();
				if (mResult == null) {
					break;
				}
				try {
					MyLog.d(mResult);
					JSONObject jo = new JSONObject(mResult);
					if ("0".equals(jo.getString("returnCode"))) {
						// A removal reply is recognised by the same flags the request was built
						// with; on success it leaves edit mode and drops the selected items
						// locally rather than reloading.
						if(isDelete && !isloadMore){
							isDelete = false;
							rl_bottom.setVisibility(View.GONE);
							tv_right.setText("编辑");
							showMsg("取消收藏成功！");
							// 从后往前删除，避免下标错位
							for(int p = goodsList.size() - 1; p >= 0; p--){
								if(adapter.goodsIds.containsKey(goodsList.get(p).getId())){
									goodsList.remove(p);
								}
							}
							adapter.notifyDataSetChanged();
							adapter.goodsIds.clear();
							// Returning here skips the refresh-layout finish call and the flag
							// reset at the end of this method.
							return;
						}
						
						// Each LIST entry holds an isCollect string beside a goods object.
						// Nullable text fields fall back to "" and flags to false, but the numeric
						// fields are read directly, so a missing one throws JSONException and
						// marks the request failed.
						JSONArray ja = jo.getJSONArray("LIST");
						JSONObject joo;
						List<GoodsInfo> goodsInfos = new ArrayList<GoodsInfo>();
						for (int i = 0; i < ja.length(); i++) {
							GoodsInfo goodsInfo = new GoodsInfo();
							joo = ja.getJSONObject(i).getJSONObject("goods");
							goodsInfo.setIsCollect(ja.getJSONObject(i).getString("isCollect"));
							goodsInfo.setApplaudCount(joo.getInt("applaudCount"));
							goodsInfo.setBuyCount(joo.getInt("buyCount"));
							goodsInfo.setCategoryName(joo.isNull("categoryName") ? "" : joo.getString("categoryName"));
							goodsInfo.setCollectCount(joo.getInt("collectCount"));
							goodsInfo.setGoodsName(joo.isNull("goodsName") ? "" : joo.getString("goodsName"));
							goodsInfo.setId(joo.isNull("id") ? "" : joo.getString("id"));
							goodsInfo.setCheckStatus(joo.getInt("checkStatus"));
							goodsInfo.setHot(joo.isNull("isHot") ? false : joo.getBoolean("isHot"));
							goodsInfo.setNew(joo.isNull("isNew") ? false : joo.getBoolean("isNew"));
							goodsInfo.setPrivilege(joo.isNull("isPrivilege") ? false : joo.getBoolean("isPrivilege"));
							goodsInfo.setPromotions(joo.isNull("isPromotions") ? false : joo.getBoolean("isPromotions"));
							goodsInfo.setRecommend(joo.isNull("isRecommend") ? false : joo.getBoolean("isRecommend"));
							goodsInfo.setSell(joo.isNull("isSell") ? false : joo.getBoolean("isSell"));
							goodsInfo.setMarketPrice(joo.getDouble("marketPrice"));
							goodsInfo.setMobileImgHeight(joo.getInt("mobileImgHeight"));
							goodsInfo.setMobileImgWidth(joo.getInt("mobileImgWidth"));
							goodsInfo.setPriceDate(joo.isNull("priceDate") ? "" : joo.getString("priceDate"));
							goodsInfo.setSellCount(joo.getInt("sellCount"));
							goodsInfo.setSellPrice(joo.getInt("sellPrice"));
							goodsInfo.setThumbMobile(joo.isNull("thumbMobile") ? "" : joo.getString("thumbMobile"));
							goodsInfo.setThumbWeb(joo.isNull("thumbWeb") ? "" : joo.getString("thumbWeb"));
							goodsInfo.setTitle(joo.isNull("title") ? "" : joo.getString("title"));
							goodsInfo.setValidDay(joo.isNull("validDay") ? "" : joo.getString("validDay"));
							goodsInfo.setViewCount(joo.getInt("viewCount"));
							goodsInfo.setWebImgHeight(joo.getInt("webImgHeight"));
							goodsInfo.setWebImgWidth(joo.getInt("webImgWidth"));
							goodsInfo.setWishCount(joo.getInt("wishCount"));
							
							goodsInfos.add(goodsInfo);
						}
						// A first-page reply replaces the list and a load-more reply appends to
						// it; an empty first page shows the no-collect hint.
						if(!isloadMore) goodsList.clear(); 
						if(goodsInfos.size()>0)goodsList.addAll(goodsInfos);
						adapter.notifyDataSetChanged();
						if(goodsInfos != null && goodsInfos.size() < 1 && !isloadMore){
							setNetVisable(refreshLayout, R.string.no_collect, true, connectNet,false);
						}else{
							setNetVisable(refreshLayout, R.string.no_collect, false, connectNet,false);
						}
						// For example, a page of 20 items keeps pull-up enabled, while a page of 7
						// disables it.
						if(goodsInfos != null && goodsInfos.size() < 20){//没有更多数据加载
							goods_pullable.canUp = false;
						}else{
							goods_pullable.canUp = true;
						}
						refreshLayoutStatus = 0;
					} else {
						// Any non-zero returnCode shows the server's description and counts as a
						// failure.
						String desc = (String) jo.get("returnDesc");
						refreshLayoutStatus = 1;
						if (desc != null) {
							showMsg(desc);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refreshLayoutStatus = 1;
				}
				break;
			case 18:// 请求失败
				String mResultError = (String) msg.obj;
				showMsg(mResultError);
				refreshLayoutStatus = 1;
				break;
			case 19:// 服务器内部错误
				showMsg(R.string.request_error_server);
				refreshLayoutStatus = 1;
				break;

			case 20:// 网络连接错误
				String net = (String) msg.obj;
				showMsg(net);
				refreshLayoutStatus = 1;
				break;
			}
			// A failed load-more steps pageNo back so the next pull-up asks for the same page;
			// e.g. onLoadMore raises it from 1 to 2, the load fails, and it returns to 1.
			if(isloadMore){
				if(refreshLayoutStatus == 1) pageNo--;
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			}else{
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}
			// Any removal reply that did not succeed also leaves edit mode and drops the
			// selection, so the user must select again.
			if(isDelete && !isloadMore){
				rl_bottom.setVisibility(View.GONE);
				tv_right.setText("编辑");
				adapter.notifyDataSetChanged();
				adapter.goodsIds.clear();
				isDelete = false;
			
			}
			// Cleared so the next reply counts as a first-page load unless onLoadMore sets it
			// again.
			isloadMore = false;
		}
		
	};
}
