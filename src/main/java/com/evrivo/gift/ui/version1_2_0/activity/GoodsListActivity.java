/*
 * Shows a pageable grid of shop goods fetched from the server and lets the user filter them
 * through a separate screening screen. The opening intent may preset labels, a title and, when
 * isLabelData is set, the price, category, promotion and sort filters. startDataThread turns the
 * current filter fields and pageNo into a request and runs it on a background thread. myHandler
 * receives the result on the UI thread and parses it into goodsList, which the grid adapter
 * displays. The pull-to-refresh layout starts each request: a refresh loads page 0 and replaces
 * the list, while a load-more fetches the next page and appends it.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.evrivo.gift.R;
import com.evrivo.gift.model.GoodsInfo;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.FinderScreeningActivity;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.ui.version1_2_0.adapter.GoodsListAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableGridView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表
 *
 */
public class GoodsListActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {

	private PullToRefreshLayout refreshLayout;
	private PullableGridView goods_pullable;
	private GoodsListAdapter adapter;

	/**
	 * The same list instance is handed to the adapter, so myHandler changes it in place and then
	 * calls notifyDataSetChanged; the item click handler indexes it by grid position.
	 */
	private ArrayList<GoodsInfo> goodsList;
	/**
	 * Label names are sent to the server as "typeName"; labelIds is only forwarded to the
	 * screening screen in onClick.
	 */
	private ArrayList<String> labelNames;
	private ArrayList<String> labelIds;
	/**
	 * isloadMore decides whether a response is appended or replaces the list, and whether
	 * loadmoreFinish or refreshFinish closes the pull layout.
	 */
	private boolean isloadMore, isLabelData;
	private int pageNo = 0;
	/**
	 * 0 after a successful response and 1 after any failure; the value is handed to the pull
	 * layout's finish call.
	 */
	private int refreshLayoutStatus = 1;
	/**
	 * A value of -1 means "not set": isMine, isPromotions and sortTag are only added to the
	 * request when they are greater than 0.
	 */
	private int isPromotions = -1;
	private int isHot = -1;
	private int isNew= -1;
	private int isRecommend= -1;
	private int isPrivilege= -1;

	/**
	 * An empty price bound is left out of the request, while categoryId is always sent.
	 */
	private String categoryId = "";
	private String downprice = "";
	private String upprice = "";


	private int isMine = -1;
	private int sortTag = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_goodslist);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("商城");
		ib_right.setVisibility(View.VISIBLE);
		ib_right.setImageResource(R.drawable.icon_screening);
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				String name = bundle.getString("name");
				String labelId = bundle.getString("labelId");
				ArrayList<String> nameList = bundle.getStringArrayList("nameList");
				ArrayList<String> labelIdList = bundle.getStringArrayList("labelIds");
				// Single-label extras are read first and list extras after them, so when both are
				// present the list values win and the title becomes the
				// personalised-recommendation text.
				if(name!=null){
					labelNames = new ArrayList<String>();
					labelNames.add(name);
					setTitleText(name);
				}
				if(labelId!=null){
					labelIds = new ArrayList<String>();
					labelIds.add(labelId);

				}
				if(nameList!=null){
					labelNames = new ArrayList<String>();
					labelNames.addAll(nameList);
					setTitleText("个性推荐");
				}
				if(labelIdList!=null){
					labelIds = new ArrayList<String>();
					labelIds.addAll(labelIdList);
				}

				isLabelData = bundle.getBoolean("isLabelData",false);

				// Filter values are taken from the extras only when isLabelData is true; a missing
				// int extra reads as 0, which is not greater than 0, so that filter is not sent.
				if(isLabelData)
				{
					upprice=bundle.getString("upprice");
					downprice=bundle.getString("downprice");
					categoryId=bundle.getString("categoryId");
					isMine=bundle.getInt("isMine");
					isPromotions=bundle.getInt("isPromotions");
					sortTag=bundle.getInt("sortTag");
				}
			}
		}
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		goods_pullable = (PullableGridView) findViewById(R.id.gv_pullable);
		// The adapter is bound before the first request so that myHandler can fill goodsList and
		// refresh the grid.
		refreshLayout.setOnRefreshListener(this);
		goodsList = new ArrayList<>();
		adapter = new GoodsListAdapter(mContext, goodsList);
		goods_pullable.setAdapter(adapter);
		goods_pullable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				intent = new Intent(mContext, GoodsDetailsActivity.class);
				Bundle bundle = new Bundle();
				// The tapped item's id and promotion flag go to the detail screen.
				bundle.putString("goodsId", goodsList.get(position).getId());
				bundle.putBoolean("isPromotions", goodsList.get(position).isPromotions());
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		// Without a network connection no request is made, and a tap-to-retry prompt is shown over
		// the refresh layout instead.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			startDataThread();
		} else {
			setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 102 carries the filters chosen on the screening screen; resultCode is
			// not checked, so any non-null data reloads from page 0 and replaces the list.
			case 102:
				if (data != null) {
					Bundle bundle = data.getExtras();
					upprice=bundle.getString("upprice");
					downprice=bundle.getString("downprice");
					categoryId=bundle.getString("categoryId");
					isMine=bundle.getInt("isMine");
					isPromotions=bundle.getInt("isPromotions");
					sortTag=bundle.getInt("sortTag");
					isloadMore=false;
					pageNo=0;
					startDataThread();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			// Passes the current filters and labelIds to the screening screen, and clears
			// isLabelData so that screen does not treat them as label data.
			case R.id.ib_top_right:
				Bundle bundle=new Bundle();
				bundle.putInt("isMine",isMine);
				bundle.putInt("isPromotions",isPromotions);
				bundle.putString("categoryId",categoryId);
				bundle.putInt("sortTag",sortTag);

				bundle.putString("downprice",downprice);
				bundle.putString("upprice",upprice);

				bundle.putStringArrayList("labelIds", labelIds);

				isLabelData=false;
				bundle.putBoolean("isLabelData",isLabelData);
				intent = new Intent(mContext, FinderScreeningActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 102);
				break;
		}
	}

	/**
	 * Created during field setup on the UI thread, so it is bound to the main looper and
	 * handleMessage may touch views.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Closes the progress dialog that startDataThread opened, whatever the outcome.
			dismisDialog();
			switch (msg.what) {
				// Code 17 carries the response body as JSON text.
				case 17:
					String json = msg.obj.toString();
					if (json != null) {
						try {
							MyLog.d(json);
							JSONObject jo = new JSONObject(json);
							if ("0".equals(jo.getString("returnCode"))) {
								JSONArray ja=jo.getJSONArray("LIST");
								List<GoodsInfo> goodsInfos = new ArrayList<>();
								for (int i = 0 ; i < ja.length() ; i ++){
									GoodsInfo goodsInfo = new GoodsInfo();
									// Each entry holds "isCollect" beside a nested "goods" object,
									// and the goods fields are read from that nested object.
									JSONObject joo=ja.getJSONObject(i).getJSONObject("goods");
									goodsInfo.setIsCollect(ja.getJSONObject(i).getString("isCollect"));
									// Fields read with getInt, getDouble or getBoolean without an
									// isNull check must be present; if one is missing, a
									// JSONException drops the whole page and marks the request as
									// failed.
									goodsInfo.setApplaudCount(joo.getInt("applaudCount"));
									goodsInfo.setBuyCount(joo.getInt("buyCount"));
									// Nullable string fields fall back to "", and nullable boolean
									// flags below fall back to false.
									goodsInfo.setCategoryName(joo.isNull("categoryName") ? "" : joo.getString("categoryName"));
									goodsInfo.setCollectCount(joo.getInt("collectCount"));
									goodsInfo.setGoodsName(joo.isNull("goodsName") ? "" : joo.getString("goodsName"));
									goodsInfo.setId(joo.isNull("id") ? "" : joo.getString("id"));
									goodsInfo.setCheckStatus(joo.getInt("checkStatus"));
									goodsInfo.setHot(joo.isNull("isHot") ? false :joo.getBoolean("isHot"));
									goodsInfo.setNew(joo.isNull("isNew") ? false :joo.getBoolean("isNew"));
									goodsInfo.setPrivilege(joo.isNull("isPrivilege") ? false :joo.getBoolean("isPrivilege"));
									goodsInfo.setPromotions(joo.isNull("isPromotions") ? false :joo.getBoolean("isPromotions"));
									goodsInfo.setRecommend(joo.isNull("isRecommend") ? false :joo.getBoolean("isRecommend"));
									goodsInfo.setSell(joo.isNull("isSell") ? false :joo.getBoolean("isSell"));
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
								// A refresh clears the old items before adding new ones, so page 0
								// replaces the list and later pages extend it.
								if (!isloadMore) {
									goodsList.clear();
								}
								if (goodsInfos.size() > 0) {
									goodsList.addAll(goodsInfos);
								}
								adapter.notifyDataSetChanged();
								// The no-data view is shown only when a refresh returns nothing;
								// an empty load-more page keeps the items already loaded.
								if (goodsInfos != null	&& goodsInfos.size() < 1 && !isloadMore) {
									setNetVisable(refreshLayout, R.string.no_data, true, connectNet, false);
								} else {
									setNetVisable(refreshLayout, R.string.no_data, false, connectNet, false);
								}
								// A page shorter than 20 items is taken as the last one. For
								// example, 12 items sets canUp false so the grid stops pulling up,
								// and 20 items allows another load-more.
								if (goodsInfos != null && goodsInfos.size() < 20) {
									goods_pullable.canUp = false;
								} else {
									goods_pullable.canUp = true;
								}
								refreshLayoutStatus = 0;
							} else {
								// Any returnCode other than "0" is a failure, and returnDesc is
								// shown to the user if present.
								String desc = jo.isNull("returnDesc") ? null : jo.getString("returnDesc");
								refreshLayoutStatus = 1;
								if (desc != null) {
									showMsg(desc);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							refreshLayoutStatus = 1;
						}
					}
					break;
				// Codes 18 and 20 carry a message string to show; code 19 shows the generic
				// server-error text.
				case 18:
					String failure = (String) msg.obj;
					showMsg(failure);
					refreshLayoutStatus = 1;
					break;
				case 19:
					showMsg(R.string.request_error_server);
					refreshLayoutStatus = 1;
					break;
				case 20:
					String net = (String) msg.obj;
					showMsg(net);
					refreshLayoutStatus = 1;
					break;
				default:
					break;
			}
			// A failed load-more rolls pageNo back so the next pull asks for the same page again.
			// For example, pageNo 2 becomes 3 in onLoadMore, the request fails, and pageNo returns
			// to 2.
			if (isloadMore) {
				if (refreshLayoutStatus == 1) {
					pageNo = pageNo - 1;
				}
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			} else {
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}
		}

	};

	/**
	 * Builds the request from the current filter fields and pageNo, passes the JSON through
	 * Des3.encode, URL-encodes the result as UTF-8, and starts RequestRunnable on a new thread
	 * that reports back to myHandler.
	 */
	public void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("pageNo", pageNo);
			// Only positive values are sent, so the -1 defaults and 0 from missing extras add no
			// filter.
			if(isMine>0){
				jo.put("isMine",isMine);
			}
			if(isPromotions>0){
				jo.put("isPromotions",isPromotions);
			}
			jo.put("categoryId",categoryId);
			// The single sort tag is sent wrapped in a one-element array under "sort".
			if(sortTag>0){
				JSONArray ja=new JSONArray();
				ja.put(sortTag);
				jo.put("sort",ja);
			}
			if (labelNames!=null&&labelNames.size()>0){
				JSONArray ja=new JSONArray();
				for(int i=0;i<labelNames.size();i++){
					ja.put(labelNames.get(i));
				}
				jo.put("typeName",ja);
			}
			if(!TextUtils.isEmpty(downprice)){
				jo.put("downPrice",downprice);
			}
			if(!TextUtils.isEmpty(upprice)){
				jo.put("upPrice",upprice);
			}

			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			// The encoded JSON travels in "param", together with a fixed origin and the app
			// version name.
			HashMap<String, String> params = new HashMap<>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			new Thread(new RequestRunnable(myHandler, "http://api.example/api/goods/list_1.2", mContext, params)).start();
		} catch (JSONException e) {
			// On an exception no request is sent and myHandler receives no message.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Pull-down always reloads page 0 and replaces the list.
		pageNo = 0;
		isloadMore = false;
		startDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// pageNo is advanced before the request, and myHandler moves it back if the request fails.
		pageNo = pageNo + 1;
		isloadMore = true;
		startDataThread();
	}
}
