/*
 * Shows a paged grid of goods under a horizontal strip of goods types, with a sort popup, a filter
 * screen button and a per-item collect toggle. Setup first requests the type list, with isTitle
 * set; the handler fills the strip, makes the first type the title and label, and then requests
 * goods page 0. Each request is built on the caller's thread, sent by a RequestRunnable on a new
 * thread, and answered through myHandler, which uses the isCollect and isTitle flags to decide
 * which request a reply belongs to. startDataThread reads the filter fields and pageNo on every
 * call, so a filter change must reset goodsList and pageNo before it calls that method. isloadMore
 * decides whether a goods reply replaces or appends rows, and which finish call the refresh layout
 * gets.
 */
package com.evrivo.gift.ui.version_2_0.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.model.GoodsInfo;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.ui.fragment.BaseFragment;
import com.evrivo.gift.ui.version_2_0.activity.FindScreenActivity;
import com.evrivo.gift.ui.version_2_0.adapter.GoodsListAdapter;
import com.evrivo.gift.ui.version_2_0.adapter.HorizontalScrollViewAdapter;
import com.evrivo.gift.ui.version_2_0.widget.MyHorizontalScrollView;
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
 * 商品列表Fragment
 * 
 */
@SuppressLint("HandlerLeak")
public class GoodGoodsFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {
	private ImageButton ib_top_right;
	private TextView tv_titleName;
	private ImageView iv_back;
	private TextView tv_left;
	private PullToRefreshLayout refreshLayout;
	private PullableGridView goods_pullable;
	/** 分页使用的页码 */
	private int pageNo = 0;
	/**
	 * Result passed to refreshFinish or loadmoreFinish: 0 after a goods list reply parsed with
	 * returnCode "0", 1 after any failure. During load-more, 1 also rolls pageNo back.
	 */
	private int refreshLayoutStatus = 1;
	/**
	 * Built lazily by showSharePop. The five sort TextViews below stay null until the popup is
	 * first shown.
	 */
	private PopupWindow pop;
	private TextView tv_default, tv_sales, tv_popular, tv_price_desc, tv_price_asc;
	/** 是否是查询促销商品 -1不是，1是 */
	private int isPromotions = -1;
	/** 商品分类id */
	private String categoryId = "";
	/** 商品价格区间 小值 */
	private String downprice = "";
	/** 商品价格区间 大值 */
	private String upprice = "";
	/** 是否属于我有（-1不传） */
	private int isMine = -1;
	/** 排序条件（-1不传）：1销量，2人气，3价格降序，4价格升序 */
	private int sortTag = -1;
	private MyHorizontalScrollView mhsv_goods_type;
	private BitmapUtils bitmapUtils;
	private HorizontalScrollViewAdapter goodsTypeListAdapter;
	/**
	 * Type entries from the type list reply, shared with goodsTypeListAdapter. Each map is read
	 * for "name" and "imgUrl".
	 */
	private ArrayList<HashMap<String, Object>> listData;
	/**
	 * Shared with GoodsListAdapter, so each change here must be followed by
	 * adapter.notifyDataSetChanged().
	 */
	private ArrayList<GoodsInfo> goodsList;
	private GoodsListAdapter adapter;
	/**
	 * True while the last pull was load-more. A goods reply then appends instead of replacing, and
	 * a failure rolls pageNo back.
	 */
	private boolean isloadMore;
	/** 搜索关键词 */
	private String keyWords = "";
	/**
	 * isCollect is true while a collect request is pending, so the next success reply is parsed as
	 * its result. isTitle stays true until a type list reply arrives.
	 */
	private boolean isCollect, isTitle;
	/**
	 * Cached by getConfig and reused for every type icon.
	 */
	private BitmapDisplayConfig config;
	/** 收藏成功的position */
	private int collectIndex;
	/**
	 * Sent as the "typeName" array. It holds the name of the selected type.
	 */
	private ArrayList<String> labelNames;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_good_goods, container, false);
		return fragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup runs here because it looks up views in the layout that onCreateView inflated.
		initViewOrData();
	}

	/**
	 * Wires the title bar, type strip and goods grid, then starts the type list request, or shows
	 * the retry prompt if there is no network.
	 */
	private void initViewOrData() {
		ib_top_right = (ImageButton) findViewById(R.id.ib_top_right);
		tv_titleName = (TextView) findViewById(R.id.tv_titleName);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_left = (TextView) findViewById(R.id.tv_left);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		goods_pullable = (PullableGridView) findViewById(R.id.gv_pullable);
		// The title bar shows a left "sort" text that opens the sort popup, and a right button
		// that opens the filter screen. The back arrow is hidden.
		ib_top_right.setVisibility(View.VISIBLE);
		iv_back.setVisibility(View.GONE);
		tv_left.setVisibility(View.VISIBLE);
		tv_left.setText("排序");
		
		refreshLayout.setOnRefreshListener(this);
		// The fragment itself handles these clicks; onClick dispatches them by view id.
		tv_left.setOnClickListener(this);
		ib_top_right.setOnClickListener(this);
		listData = new ArrayList<HashMap<String, Object>>();
		mhsv_goods_type = (MyHorizontalScrollView) findViewById(R.id.mhsv_goods_type);
		goodsTypeListAdapter = new HorizontalScrollViewAdapter(mContext, listData);
		bitmapUtils = new BitmapUtils(mContext);
		labelNames = new ArrayList<String>();
		// Selecting a type makes it the only label, resets paging and sort, and reloads the goods.
		mhsv_goods_type.setOnItemClickListener(new MyHorizontalScrollView.MyOnItemClickListener() {
			
			@Override
			public void onClick(View view, int position) {
				// Redraws the tapped item's icon with the shared config, which uses the default
				// loading drawable for loading and failure.
				bitmapUtils.display(view.findViewById(R.id.iv_goods_type), listData.get(position).get("imgUrl")
						.toString(), getConfig(R.drawable.icon_loading_default));
				tv_titleName.setText(listData.get(position).get("name").toString());
				labelNames.clear();
				labelNames.add(listData.get(position).get("name").toString());
				// Only a non-empty list is cleared and has pageNo reset to 0.
				if (goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				// sortTag leaves -1 only through popup clicks, so the sort views exist whenever
				// this branch runs. It puts the popup back on "default".
				if (-1 != sortTag) {
					sortTag = -1;
					tv_default.setTextColor(getResources().getColor(R.color.word_green));
					tv_sales.setTextColor(getResources().getColor(R.color.word_content));
					tv_popular.setTextColor(getResources().getColor(R.color.word_content));
					tv_price_desc.setTextColor(getResources().getColor(R.color.word_content));
					tv_price_asc.setTextColor(getResources().getColor(R.color.word_content));
				}
				startDataThread();
			}
		});
		goodsList = new ArrayList<GoodsInfo>();
		adapter = new GoodsListAdapter(mContext, goodsList, myHandler);
		goods_pullable.setAdapter(adapter);
		// Opens the detail screen with the tapped item's id and promotion flag.
		goods_pullable.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				intent = new Intent(mContext, GoodsDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("goodsId", goodsList.get(position).getId());
				bundle.putBoolean("isPromotions", goodsList.get(position).isPromotions());
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		// Set before the request starts, so the first success reply is parsed as the type list.
		isTitle = true;
		if (connectNet) {
			startDataThread("http://gift.zhizhiwangluo.net/api/goods/type_list_2.0");
		} else {
			// Shows the "please click screen" prompt. Tapping clickView re-checks the network and
			// retries through onClick.
			setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, false);
		}
	}

	/**
	 * Each sort option colours itself green and the others with the content colour, then sets
	 * sortTag and requests again. The list is cleared and pageNo reset only when the sort actually
	 * changes and the list has rows. For example, with sortTag 1, tapping price descending gives 1
	 * != 3, so the list is cleared, pageNo becomes 0, sortTag becomes 3, and page 0 is requested.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.ib_top_right:
				intent = new Intent(mContext, FindScreenActivity.class);
				Bundle label_bundle = new Bundle();
				// Tells FindScreenActivity to work with label data.
				label_bundle.putBoolean("isLabelData", true);
				intent.putExtras(label_bundle);
				startActivity(intent);
				break;
			case R.id.tv_left:
				showSharePop();
				break;
			case R.id.clickView:
				connectNet = DeviceInfo.CheckNetworkState(mContext);
				if (connectNet) {
					// Hides the prompt before retrying the type list.
					setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, true);
					startDataThread("http://gift.zhizhiwangluo.net/api/goods/type_list_2.0");
				}
				break;
			case R.id.tv_default:// 默认
				tv_default.setTextColor(getResources().getColor(R.color.word_green));
				tv_sales.setTextColor(getResources().getColor(R.color.word_content));
				tv_popular.setTextColor(getResources().getColor(R.color.word_content));
				tv_price_desc.setTextColor(getResources().getColor(R.color.word_content));
				tv_price_asc.setTextColor(getResources().getColor(R.color.word_content));
				// Tapping the current sort again keeps the rows and pageNo, so the current page is
				// requested again.
				if (sortTag != -1 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				sortTag = -1;
				startDataThread();
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				break;
			case R.id.tv_sales:// 销量
				tv_default.setTextColor(getResources().getColor(R.color.word_content));
				tv_sales.setTextColor(getResources().getColor(R.color.word_green));
				tv_popular.setTextColor(getResources().getColor(R.color.word_content));
				tv_price_desc.setTextColor(getResources().getColor(R.color.word_content));
				tv_price_asc.setTextColor(getResources().getColor(R.color.word_content));
				if (sortTag != 1 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				sortTag = 1;
				startDataThread();
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				break;
			case R.id.tv_popular:// 人气
				tv_default.setTextColor(getResources().getColor(R.color.word_content));
				tv_sales.setTextColor(getResources().getColor(R.color.word_content));
				tv_popular.setTextColor(getResources().getColor(R.color.word_green));
				tv_price_desc.setTextColor(getResources().getColor(R.color.word_content));
				tv_price_asc.setTextColor(getResources().getColor(R.color.word_content));
				if (sortTag != 2 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				sortTag = 2;
				startDataThread();
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				break;
			case R.id.tv_price_desc:// 价格降序
				tv_default.setTextColor(getResources().getColor(R.color.word_content));
				tv_sales.setTextColor(getResources().getColor(R.color.word_content));
				tv_popular.setTextColor(getResources().getColor(R.color.word_content));
				tv_price_desc.setTextColor(getResources().getColor(R.color.word_green));
				tv_price_asc.setTextColor(getResources().getColor(R.color.word_content));
				if (sortTag != 3 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				sortTag = 3;
				startDataThread();
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				break;
			case R.id.tv_price_asc:// 价格升序
				tv_default.setTextColor(getResources().getColor(R.color.word_content));
				tv_sales.setTextColor(getResources().getColor(R.color.word_content));
				tv_popular.setTextColor(getResources().getColor(R.color.word_content));
				tv_price_desc.setTextColor(getResources().getColor(R.color.word_content));
				tv_price_asc.setTextColor(getResources().getColor(R.color.word_green));
				if (sortTag != 4 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				sortTag = 4;
				startDataThread();
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				break;
			case R.id.tv_cancel:
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				break;
		}
	}
	/**
	 * Builds the goods list request from pageNo and the filter fields, then posts it with "param",
	 * "origin" and "version".
	 */
	public void startDataThread() {
		// 请求参数封装
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("pageNo", pageNo);// 分页页码
			// -1 means "not set", so isMine and isPromotions are sent only when positive.
			if (isMine > 0) {// 是否属于我有 值大于0时添加
				jo.put("isMine", isMine);
			}
			if (isPromotions > 0) {// 是否促销商品 值大于0时添加
				jo.put("isPromotions", isPromotions);
			}
			// categoryId is always sent, even when it is empty.
			jo.put("categoryId", categoryId);// 分类id
			// The sort is sent as a one-element array; for example, sortTag 3 gives "sort":[3].
			if (sortTag > 0) {// 排序条件 1销量，2人气，3价格降序，4价格升序（-1不传） 有值时添加
				JSONArray ja = new JSONArray();
				ja.put(sortTag);
				jo.put("sort", ja);
			}
			// For example, a selected type name N gives "typeName":["N"]. With no label, the key
			// is omitted.
			if (labelNames != null && labelNames.size() > 0) {
				JSONArray ja = new JSONArray();
				for (int i = 0; i < labelNames.size(); i++) {
					ja.put(labelNames.get(i));
				}
				jo.put("typeName", ja);
			}
			// 有值的条件添加
			if (!TextUtils.isEmpty(downprice)) {
				jo.put("downPrice", downprice);
			}
			if (!TextUtils.isEmpty(upprice)) {
				jo.put("upPrice", upprice);
			}
			if (!TextUtils.isEmpty(keyWords)) {
				jo.put("keyWords", keyWords);
			}
			MyLog.d(jo.toString());
			// The JSON text goes through Des3.encode first and is then URL-encoded as UTF-8.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Cleared before the thread starts, so the handler reads the reply as a goods list and
			// not as a collect result.
			isCollect = false;
			// Every handled message dismisses this dialog first.
			showLoadingDialog();
			new Thread(
					new RequestRunnable(myHandler, "http://gift.zhizhiwangluo.net/api/goods/list_1.2", mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/** 收藏或取消收藏 collectIndex 处的商品 */
	public void startCollectThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("goodsId", goodsList.get(collectIndex).getId());
			// Requests the opposite of the current state: type "0" when the item is collected
			// ("1"), otherwise "1".
			jo.put("type", goodsList.get(collectIndex).getIsCollect().equals("1") ? "0" : "1");
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Routes the reply to the collect branch, which flips the local state only if
			// returnCode is "0".
			isCollect = true;
			showLoadingDialog();
			new Thread(new RequestRunnable(myHandler, "http://gift.zhizhiwangluo.net/api/goods/collect", mContext, params)).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends only memberId and deviceNo to the given URL; here it loads the type list. It does not
	 * show the loading dialog or touch isCollect or isTitle, so the caller sets isTitle.
	 */
	public void startDataThread(String url) {
		// 请求参数封装
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Bound to the looper of the thread that created the fragment. Code 153 comes from the adapter
	 * with the row in arg1; 17 carries a reply body; 18 and 20 carry a message text; 19 is a
	 * server error.
	 */
	private Handler myHandler = new Handler() {
		public synchronized void handleMessage(Message msg) {
			// Dismisses the dialog even for 153, before startCollectThread shows it again.
			dismissLoadingDialog();
			JSONObject jo;
			switch (msg.what) {
				case 153:// 适配器点了收藏, arg1 = 行
					collectIndex = msg.arg1;
					startCollectThread();
					// Returning skips the finish calls at the end, since a collect tap is not a
					// pull.
					return;
				case 17:// 返回结果成功
					String json = msg.obj.toString();
					if (json != null) {
						try {
							MyLog.d(json);
							// Checked before isTitle, so a collect reply is never mistaken for a
							// type list.
							if (isCollect) {
								isCollect = false;
								@SuppressWarnings("unchecked")
								HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(json);
								// Local state changes only on success. For example, collectCount 5
								// with isCollect "1" becomes "0" with count 4.
								if (contentMap != null && "0".equals(contentMap.get("returnCode").toString())) {
									int collectNum = goodsList.get(collectIndex).getCollectCount();
									if (goodsList.get(collectIndex).getIsCollect().equals("1")) {// 原先是“已收藏” 现在是“未收藏”
										goodsList.get(collectIndex).setIsCollect("0");
										goodsList.get(collectIndex).setCollectCount(collectNum - 1);
									} else {// 原先是“未收藏”现在是“已收藏”
										goodsList.get(collectIndex).setIsCollect("1");
										goodsList.get(collectIndex).setCollectCount(collectNum + 1);
									}
									adapter.notifyDataSetChanged();
								}
								// Returns without finishing the refresh layout.
								return ;
							} else if (isTitle) {
								@SuppressWarnings("unchecked")
								HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(json);
								// Cleared even when decoding gives null, so later pulls do not
								// retry the type list.
								isTitle = false;
								if (contentMap != null) {
									@SuppressWarnings("unchecked")
									ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
											.get("LIST");
									listData.addAll(list);
									// Needs at least one type, because index 0 is read.
									tv_titleName.setText(listData.get(0).get("name").toString());
									mhsv_goods_type.initDatas(goodsTypeListAdapter);
									labelNames.add(listData.get(0).get("name").toString());
									startDataThread();
								}
								return ;
							}
						
							// The goods list reply path: each LIST element holds a "goods" object
							// plus "isCollect" and "showNumber" at element level.
							jo = new JSONObject(json);
							if ("0".equals(jo.getString("returnCode"))) {// 返回结果正确
								JSONArray ja = jo.getJSONArray("LIST");
								List<GoodsInfo> goodsInfos = new ArrayList<GoodsInfo>();
								for (int i = 0; i < ja.length(); i++) {
									GoodsInfo goodsInfo = new GoodsInfo();
									JSONObject joo = ja.getJSONObject(i).getJSONObject("goods");
									goodsInfo.setIsCollect(ja.getJSONObject(i).getString("isCollect"));
									goodsInfo.setApplaudCount(joo.getInt("applaudCount"));
									goodsInfo.setBuyCount(joo.getInt("buyCount"));
									// Nullable text and boolean fields fall back to "" or false.
									// The numeric fields use getInt or getDouble, so a missing one
									// throws JSONException, which the catch below turns into
									// status 1.
									goodsInfo.setCategoryName(joo.isNull("categoryName") ? "" : joo
											.getString("categoryName"));
									goodsInfo.setCollectCount(joo.getInt("collectCount"));
									goodsInfo.setGoodsName(joo.isNull("goodsName") ? "" : joo.getString("goodsName"));
									goodsInfo.setId(joo.isNull("id") ? "" : joo.getString("id"));
									goodsInfo.setCheckStatus(joo.getInt("checkStatus"));
									goodsInfo.setHot(joo.isNull("isHot") ? false : joo.getBoolean("isHot"));
									goodsInfo.setNew(joo.isNull("isNew") ? false : joo.getBoolean("isNew"));
									goodsInfo.setPrivilege(joo.isNull("isPrivilege") ? false : joo
											.getBoolean("isPrivilege"));
									goodsInfo.setPromotions(joo.isNull("isPromotions") ? false : joo
											.getBoolean("isPromotions"));
									goodsInfo.setRecommend(joo.isNull("isRecommend") ? false : joo
											.getBoolean("isRecommend"));
									goodsInfo.setSell(joo.isNull("isSell") ? false : joo.getBoolean("isSell"));
									goodsInfo.setMarketPrice(joo.getDouble("marketPrice"));
									goodsInfo.setMobileImgHeight(joo.getInt("mobileImgHeight"));
									goodsInfo.setMobileImgWidth(joo.getInt("mobileImgWidth"));
									goodsInfo.setPriceDate(joo.isNull("priceDate") ? "" : joo.getString("priceDate"));
									goodsInfo.setSellCount(joo.getInt("sellCount"));
									goodsInfo.setSellPrice(joo.getInt("sellPrice"));
									goodsInfo.setThumbMobile(joo.isNull("thumbMobile") ? "" : joo
											.getString("thumbMobile"));
									goodsInfo.setThumbWeb(joo.isNull("thumbWeb") ? "" : joo.getString("thumbWeb"));
									goodsInfo.setTitle(joo.isNull("title") ? "" : joo.getString("title"));
									goodsInfo.setValidDay(joo.isNull("validDay") ? "" : joo.getString("validDay"));
									goodsInfo.setViewCount(joo.getInt("viewCount"));
									goodsInfo.setWebImgHeight(joo.getInt("webImgHeight"));
									goodsInfo.setWebImgWidth(joo.getInt("webImgWidth"));
									goodsInfo.setWishCount(joo.getInt("wishCount"));
									goodsInfo.setShowNum(ja.getJSONObject(i).getInt("showNumber"));
									goodsInfos.add(goodsInfo);
								}
								// A refresh replaces the rows; a load-more appends the new page to
								// them.
								if (!isloadMore) {
									goodsList.clear();
								}
								if (goodsInfos.size() > 0) {
									goodsList.addAll(goodsInfos);
								}
								adapter.notifyDataSetChanged();
								// The empty-data prompt shows only for an empty first page. An
								// empty load-more page keeps the existing rows.
								if (goodsInfos != null && goodsInfos.size() < 1 && !isloadMore) {
									setNetVisable(refreshLayout, R.string.no_goods_data, true, connectNet, false);
								} else {
									setNetVisable(refreshLayout, R.string.no_goods_data, false, connectNet, false);
								}
								// A page with fewer than 20 items is taken as the last, so pull-up
								// is disabled. For example, 20 items set canUp to true and 7 set
								// it to false.
								if (goodsInfos != null && goodsInfos.size() < 20) {
									goods_pullable.canUp = false;
								} else {
									goods_pullable.canUp = true;
								}
								refreshLayoutStatus = 0;
								
							} else {
								// Any other returnCode shows the server's returnDesc and marks the
								// pull as failed.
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
					}
					break;
				case 18:
					String failure = (String) msg.obj;
					showMsg(failure);
					refreshLayoutStatus = 1;
					break;
				case 19:// 服务器异常
					showMsg(R.string.request_error_server);
					refreshLayoutStatus = 1;
					break;
				case 20:
					String net = (String) msg.obj;
					showMsg(net);
					refreshLayoutStatus = 1;
					break;
			}
			// This runs for every message that did not return early. For example, onLoadMore
			// raises pageNo from 2 to 3; if that reply fails, pageNo drops back to 2 so the next
			// pull asks for page 3 again.
			if (isloadMore) {
				if (refreshLayoutStatus != 0 && pageNo > 0) {
					pageNo--;
				}
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			} else {
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}
		};
	};
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		pageNo = 0;
		isloadMore = false;
		if (isTitle) {
			startDataThread("http://gift.zhizhiwangluo.net/api/goods/type_list_2.0");
			return;
		}
		startDataThread();
	}
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		pageNo++;
		isloadMore = true;
		startDataThread();
	}
	/** 排序PopupWindow */
	private void showSharePop() {
		if (pop == null) {
			pop = new PopupWindow(mContext);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mMenuView = inflater.inflate(R.layout.layout_order_by_board, null);
			tv_default = (TextView) mMenuView.findViewById(R.id.tv_default);
			tv_default.setOnClickListener(this);
			tv_sales = (TextView) mMenuView.findViewById(R.id.tv_sales);
			tv_sales.setOnClickListener(this);
			tv_popular = (TextView) mMenuView.findViewById(R.id.tv_popular);
			tv_popular.setOnClickListener(this);
			tv_price_desc = (TextView) mMenuView.findViewById(R.id.tv_price_desc);
			tv_price_desc.setOnClickListener(this);
			tv_price_asc = (TextView) mMenuView.findViewById(R.id.tv_price_asc);
			tv_price_asc.setOnClickListener(this);
			mMenuView.findViewById(R.id.tv_cancel).setOnClickListener(this);
			pop.setContentView(mMenuView);
			pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			pop.setFocusable(true);
			pop.setAnimationStyle(R.style.PopupAnimation);
			// Alpha 50 of 255 gives a light translucent black behind the options.
			ColorDrawable dw = new ColorDrawable(Color.argb(50, 0, 0, 0));
			pop.setBackgroundDrawable(dw);
		}
		// The popup is shown at the bottom centre, full width, over the window that holds
		// rl_keyboardLayout.
		pop.showAtLocation(findViewById(R.id.rl_keyboardLayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	/**
	 * Created once and then cached, so imgId is used only on the first call. The same drawable
	 * serves as both the loading and the failed image.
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
