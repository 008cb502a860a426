/*
 * Shows a paged grid of goods fetched from the server and lets the user sort, filter, refresh,
 * load more and toggle an item's collected state. Filter state lives in fields. It is filled from
 * the launch extras, from the screening screen's result (request 102) and from the sort popup.
 * startDataThread serialises that state to JSON, encodes it with Des3 and URL-encoding, and posts
 * it on a new thread whose replies reach myHandler. Collect taps arrive from the adapter as
 * message 153 and go out through startCollectThread. Their replies pass through collectHandler,
 * which raises isCollect so that myHandler treats the success reply as a collect result rather
 * than a list page.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.model.GoodsInfo;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.FinderScreeningActivity;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.ui.version_2_0.adapter.GoodsListAdapter;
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
 * 列表
 */
public class GoodsListActivity extends BaseActivity implements
PullToRefreshLayout.OnRefreshListener {

	private PullableGridView goods_pullable;
	private PullToRefreshLayout refreshLayout;
	private PopupWindow pop;
	private GoodsListAdapter adapter;
	private ArrayList<GoodsInfo> goodsList;
	private TextView tv_default, tv_sales, tv_popular, tv_price_desc,
	        tv_price_asc;
	/**
	 * isOnCreate is true from the end of setViewOrDate until the first onResume, so that resume
	 * does not repeat the initial load; isloadMore decides whether a successful page replaces
	 * goodsList or is appended to it.
	 */
	private boolean isOnCreate, isloadMore;
	/**
	 * When true, the price range, category and sort tag are taken from the launch extras as well
	 * as the labels.
	 */
	private boolean isLabelData;
	/**
	 * True only while collectHandler is delivering a message to myHandler, or until the success
	 * branch clears it.
	 */
	private boolean isCollect;
	/**
	 * pageNo is the zero-based page sent to the server; refreshLayoutStatus is passed to the
	 * refresh layout's finish calls, 0 after a parsed page and 1 after any failure; collectIndex
	 * is the goodsList position whose collect state is being toggled.
	 */
	private int pageNo = 0, refreshLayoutStatus = 1, collectIndex;
	/**
	 * A value of -1 (any value not above zero) keeps the filter out of the request entirely.
	 */
	private int isPromotions = -1, isHot = -1, isNew = -1, isRecommend = -1,
	        isPrivilege = -1;
	private String categoryId = "", downprice = "", upprice = "";
	/**
	 * sortTag -1 is the default order; 1 to 4 match the popup's sales, popularity, price
	 * high-to-low and price low-to-high entries.
	 */
	private int isMine = -1, sortTag = -1;
	private String keyWords = "";
	private ArrayList<String> labelNames;// 点击标签进来的时候名字
	private ArrayList<String> labelIds;// 点击点签进来的时候id
	private boolean isSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_goodslist);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();

		setTitleText("筛选结果");

		iv_back.setVisibility(View.GONE);
		tv_left.setVisibility(View.VISIBLE);
		tv_left.setText("排序");

		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText("取消");
		tv_right.setTextColor(getResources().getColor(R.color.word_green));

		// Extras are kept in the bundle field because onResume reads the search flag from it
		// later.
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				String name = bundle.getString("name");
				String labelId = bundle.getString("labelId");
				ArrayList<String> nameList = bundle
				        .getStringArrayList("nameList");
				ArrayList<String> labelIdList = bundle
				        .getStringArrayList("labelIds");
				// The single name and labelId are read first, and the list extras are applied
				// afterwards and replace them. For example, name "A" plus nameList ["B","C"]
				// leaves labelNames as ["B","C"], while the title still shows "A".
				if (name != null) {
					labelNames = new ArrayList<String>();
					labelNames.add(name);
					setTitleText(name);
				}
				if (labelId != null) {
					labelIds = new ArrayList<String>();
					labelIds.add(labelId);
				}
				if (nameList != null) {
					labelNames = new ArrayList<String>();
					labelNames.addAll(nameList);
				}
				if (labelIdList != null) {
					labelIds = new ArrayList<String>();
					labelIds.addAll(labelIdList);
				}
				// keyWords may become null here if the extra is absent; startDataThread skips it
				// in that case because TextUtils.isEmpty treats null as empty.
				keyWords = bundle.getString("keyWords");
				isLabelData = bundle.getBoolean("isLabelData", false);
				if (isLabelData) {
					MyLog.d("-------", "true");
					upprice = bundle.getString("upprice");
					downprice = bundle.getString("downprice");
					categoryId = bundle.getString("categoryId");
					sortTag = bundle.getInt("sortTag");
				}
			}
		}
		refreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		goods_pullable = ((PullableGridView) findViewById(R.id.gv_pullable));
		refreshLayout.setOnRefreshListener(this);
		goodsList = new ArrayList<GoodsInfo>();
		// The adapter is given myHandler so that it can post message 153 with the tapped item's
		// index when a collect control is used.
		adapter = new GoodsListAdapter(mContext, goodsList, myHandler);
		goods_pullable.setAdapter(adapter);
		goods_pullable
		        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        @Override
			        public void onItemClick(AdapterView<?> parent, View view,
			                int position, long id) {
				        // Opens the detail screen for the tapped item, passing its id and whether
				        // it is a promotion.
				        intent = new Intent(mContext,
				                GoodsDetailsActivity.class);
				        Bundle bundle = new Bundle();
				        bundle.putString("goodsId",
				                goodsList.get(position).getId());
				        bundle.putBoolean("isPromotions",
				                goodsList.get(position).isPromotions());
				        intent.putExtras(bundle);
				        mContext.startActivity(intent);
			        }
		        });
		// Marks that setup has already started a load, so the onResume that follows creation skips
		// its search reload.
		isOnCreate = true;
		// Without a network, no request is made, and the prompt view asks the user to tap the
		// screen instead.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			startDataThread();
		} else {
			setNetVisable(refreshLayout, R.string.please_click_screen, false,
			        connectNet, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the search flag and then clears it in the held bundle, so a later resume does not
		// reload again unless something sets it anew.
		if (bundle != null) {
			isSearch = bundle.getBoolean("isSearch", false);
			bundle.putBoolean("isSearch", false);
		}
		// Reloads from page 0 with the bundle's keywords only on resumes after the first, and only
		// when a search was flagged.
		if (!isOnCreate && isSearch) {
			keyWords = bundle.getString("keyWords");
			isSearch = false;
			isloadMore = false;
			pageNo = 0;
			connectNet = DeviceInfo.CheckNetworkState(mContext);
			if (connectNet) {
				startDataThread();
			} else {
				setNetVisable(refreshLayout, R.string.please_click_screen,
				        false, connectNet, false);
			}
		}
		isOnCreate = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 102, the screening screen started from onClick, is handled, and only when
		// data is non-null. The result code is not consulted.
		switch (requestCode) {
			case 102:
				if (data != null) {
					Bundle bundle = data.getExtras();
					upprice = bundle.getString("upprice");
					downprice = bundle.getString("downprice");
					categoryId = bundle.getString("categoryId");
					isMine = bundle.getInt("isMine");
					isPromotions = bundle.getInt("isPromotions");
					sortTag = bundle.getInt("sortTag");
					keyWords = bundle.getString("keyWords");
					isSearch = bundle.getBoolean("isSearch", false);

					// New filters invalidate the current pages, so the reply must replace
					// goodsList starting again from page 0.
					isloadMore = false;
					pageNo = 0;
					startDataThread();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends a toggle for the item at collectIndex, which myHandler sets from message 153 just
	 * before calling this.
	 */
	public void startCollectThread() {
		JSONObject jo;
		try {
			jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("goodsId", goodsList.get(collectIndex).getId());
			// The request type is the opposite of the item's current state. An item with isCollect
			// "1" sends type "0", and any other value sends "1". myHandler flips the local flag
			// and count only after the server returns returnCode "0".
			if (goodsList.get(collectIndex).getIsCollect().equals("1")) {
				jo.put("type", "0");
			} else {
				jo.put("type", "1");
			}
			jo.put("deviceNo", DeviceInfo.getInfo(act));
			MyLog.d(jo.toString());
			// The JSON is encrypted with Des3 and then URL-encoded as UTF-8, the same envelope
			// startDataThread uses. It travels as "param" next to origin "2" and the app version.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
			        "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			// Replies go to collectHandler, so the handler reads them as a collect result.
			new Thread(new RequestRunnable(collectHandler,
			        "http://shop.example/api/goods/collect",
			        mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.ib_top_right:
				// 跳转去筛选
				Bundle bundle = new Bundle();
				bundle.putInt("isMine", isMine);
				bundle.putInt("isPromotions", isPromotions);
				bundle.putString("categoryId", categoryId);
				bundle.putInt("sortTag", sortTag);
				bundle.putString("downprice", downprice);
				bundle.putString("upprice", upprice);
				bundle.putStringArrayList("labelIds", labelIds);
				// The flag is cleared on this screen too, not only in the extras sent.
				isLabelData = false;
				bundle.putBoolean("isLabelData", isLabelData);
				intent = new Intent(mContext, FinderScreeningActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 102);
				break;
			case R.id.tv_right:
				finish();
				break;
			case R.id.tv_left:
				showSharePop();
				break;
			// Each sort entry highlights itself in green and greys the other four. It then reloads
			// and closes the popup.
			case R.id.tv_default:// 默认
				tv_default.setTextColor(getResources()
				        .getColor(R.color.word_green));
				tv_sales.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_popular.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_price_desc.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_price_asc.setTextColor(getResources().getColor(
				        R.color.word_content));
				// The list is cleared and paging returns to page 0 only when the sort actually
				// changes and items are shown. Tapping the current sort again reloads without
				// clearing.
				if (sortTag != -1 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				// -1 keeps "sort" out of the request, so the server's default order applies.
				sortTag = -1;
				startDataThread();
				if (pop != null && pop.isShowing())
					pop.dismiss();
				break;
			case R.id.tv_sales:// 热卖
				tv_default.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_sales.setTextColor(getResources()
				        .getColor(R.color.word_green));
				tv_popular.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_price_desc.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_price_asc.setTextColor(getResources().getColor(
				        R.color.word_content));
				if (sortTag != 1 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				sortTag = 1;
				startDataThread();
				if (pop != null && pop.isShowing())
					pop.dismiss();
				break;
			case R.id.tv_popular:// 人气
				tv_default.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_sales.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_popular.setTextColor(getResources().getColor(
				        R.color.word_green));
				tv_price_desc.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_price_asc.setTextColor(getResources().getColor(
				        R.color.word_content));
				if (sortTag != 2 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				sortTag = 2;
				startDataThread();
				if (pop != null && pop.isShowing())
					pop.dismiss();
				break;
			case R.id.tv_price_desc:// 价格降序
				tv_default.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_sales.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_popular.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_price_desc.setTextColor(getResources().getColor(
				        R.color.word_green));
				tv_price_asc.setTextColor(getResources().getColor(
				        R.color.word_content));
				if (sortTag != 3 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				sortTag = 3;
				startDataThread();
				if (pop != null && pop.isShowing())
					pop.dismiss();
				break;
			case R.id.tv_price_asc:// 价格升序
				tv_default.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_sales.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_popular.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_price_desc.setTextColor(getResources().getColor(
				        R.color.word_content));
				tv_price_asc.setTextColor(getResources().getColor(
				        R.color.word_green));
				if (sortTag != 4 && goodsList != null && goodsList.size() > 0) {
					goodsList.clear();
					pageNo = 0;
				}
				sortTag = 4;
				startDataThread();
				if (pop != null && pop.isShowing())
					pop.dismiss();
				break;
			case R.id.tv_cancel:// 取消
				if (pop != null && pop.isShowing())
					pop.dismiss();
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the list request from the current filter fields and sends it on a new thread. The
	 * reply reaches myHandler, whose success branch reads isloadMore to replace or append.
	 */
	public void startDataThread() {
		JSONObject jo;
		try {
			jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			// pageNo is sent as is: 0 after a refresh or a filter change, and one higher for each
			// load-more.
			jo.put("pageNo", pageNo);
			if (isMine > 0) {
				jo.put("isMine", isMine);
			}
			if (isPromotions > 0) {
				jo.put("isPromotions", isPromotions);
			}
			jo.put("categoryId", categoryId);
			// The sort tag goes as a one-element array. For example, sortTag 3 yields "sort":[3].
			if (sortTag > 0) {
				JSONArray ja = new JSONArray();
				ja.put(sortTag);
				jo.put("sort", ja);
			}
			// Label names, not ids, are sent as the "typeName" array; labelIds is only forwarded
			// to the screening screen.
			if (labelNames != null && labelNames.size() > 0) {
				JSONArray ja = new JSONArray();
				for (int i = 0; i < labelNames.size(); i++) {
					ja.put(labelNames.get(i));
				}
				jo.put("typeName", ja);
			}
			// Prices and keywords are added only when non-empty, while categoryId is always put.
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
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
			        "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Reset so that a list reply arriving on myHandler is parsed as a page and not as a
			// collect result.
			isCollect = false;
			showDialog();
			new Thread(new RequestRunnable(myHandler,
			        "http://shop.example/api/goods/list_1.2",
			        mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A pull-down restarts from page 0 and replaces the list.
		pageNo = 0;
		isloadMore = false;
		startDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Advances the page before sending. If this load fails, myHandler steps pageNo back so the
		// same page is requested next time.
		pageNo++;
		isloadMore = true;
		startDataThread();
	}

	/**
	 * Handles replies for both requests. Codes 18, 19 and 20 are failures that show a message and
	 * mark the status as failed. Code 17 carries the response body, and code 153 comes from the
	 * adapter.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply closes the loading dialogs first, including the 153 case, which then
			// opens a new one through startCollectThread.
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
				case 20:
					String net = (String) msg.obj;
					showMsg(net);
					refreshLayoutStatus = 1;
					break;
				case 19:
					showMsg(R.string.request_error_server);
					refreshLayoutStatus = 1;
					break;
				case 18:
					String failure = (String) msg.obj;
					showMsg(failure);
					refreshLayoutStatus = 1;
					break;
				// arg1 is the adapter position of the tapped item. The method returns before the
				// refresh-layout finish at the end, because no load is pending.
				case 153:
					collectIndex = msg.arg1;
					startCollectThread();
					return;
				case 17:
					String json = msg.obj.toString();
					if (json != null) {
						try {
							MyLog.d(json);
							// Both the list request and the collect request report success as
							// message 17. isCollect is set by collectHandler only while a collect
							// reply is handled, so it decides how the reply is read.
							if (isCollect) {
								// Collect success flips the item's flag and moves its count by
								// one. For example, a collected item with count 5 becomes "0" with
								// count 4. This branch also returns without finishing the refresh
								// layout.
								isCollect = false;
								HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
								        .decode(json);
								if (contentMap != null
								        && "0".equals(contentMap
								                .get("returnCode")
								                .toString())) {
									int collectNum = goodsList
									        .get(collectIndex)
									        .getCollectCount();
									if (goodsList.get(collectIndex)
									        .getIsCollect().equals("1")) {
										goodsList.get(collectIndex)
										        .setIsCollect("0");
										goodsList
										        .get(collectIndex)
										        .setCollectCount(collectNum - 1);
									} else {
										goodsList.get(collectIndex)
										        .setIsCollect("1");
										goodsList.get(collectIndex)
										        .setCollectCount(collectNum + 1);
									}
									adapter.notifyDataSetChanged();
								}
								return;
							}
							// A list page holds "returnCode" and a "LIST" array. Each entry wraps
							// a "goods" object plus its own "isCollect" and "showNumber".
							JSONObject jo = new JSONObject(json);
							if ("0".equals(jo.getString("returnCode"))) {
								JSONArray ja = jo.getJSONArray("LIST");
								List<GoodsInfo> goodsInfos = new ArrayList<GoodsInfo>();
								for (int i = 0; i < ja.length(); i++) {
									GoodsInfo goodsInfo = new GoodsInfo();
									JSONObject joo = ja.getJSONObject(i)
									        .getJSONObject("goods");
									goodsInfo.setIsCollect(ja.getJSONObject(i)
									        .getString("isCollect"));
									goodsInfo.setApplaudCount(joo
									        .getInt("applaudCount"));
									goodsInfo
									        .setBuyCount(joo.getInt("buyCount"));
									// Nullable text fields fall back to "" and nullable booleans
									// to false. The numeric fields use getInt or getDouble, so a
									// missing number throws JSONException, which discards the
									// whole page with status 1.
									goodsInfo.setCategoryName(joo
									        .isNull("categoryName") ? "" : joo
									        .getString("categoryName"));
									goodsInfo.setCollectCount(joo
									        .getInt("collectCount"));
									goodsInfo.setGoodsName(joo
									        .isNull("goodsName") ? "" : joo
									        .getString("goodsName"));
									goodsInfo.setId(joo.isNull("id") ? "" : joo
									        .getString("id"));
									goodsInfo.setCheckStatus(joo
									        .getInt("checkStatus"));
									goodsInfo.setHot(joo.isNull("isHot") ? false
									        : joo.getBoolean("isHot"));
									goodsInfo.setNew(joo.isNull("isNew") ? false
									        : joo.getBoolean("isNew"));
									goodsInfo
									        .setPrivilege(joo
									                .isNull("isPrivilege") ? false
									                : joo.getBoolean("isPrivilege"));
									goodsInfo
									        .setPromotions(joo
									                .isNull("isPromotions") ? false
									                : joo.getBoolean("isPromotions"));
									goodsInfo
									        .setRecommend(joo
									                .isNull("isRecommend") ? false
									                : joo.getBoolean("isRecommend"));
									goodsInfo
									        .setSell(joo.isNull("isSell") ? false
									                : joo.getBoolean("isSell"));
									goodsInfo
									        .setMarketPrice(joo
									                .getDouble("marketPrice"));
									goodsInfo.setMobileImgHeight(joo
									        .getInt("mobileImgHeight"));
									goodsInfo.setMobileImgWidth(joo
									        .getInt("mobileImgWidth"));
									goodsInfo
									        .setPriceDate(joo
									                .isNull("priceDate") ? "" : joo
									                .getString("priceDate"));
									goodsInfo.setSellCount(joo
									        .getInt("sellCount"));
									goodsInfo.setSellPrice(joo
									        .getInt("sellPrice"));
									goodsInfo.setThumbMobile(joo
									        .isNull("thumbMobile") ? "" : joo
									        .getString("thumbMobile"));
									goodsInfo
									        .setThumbWeb(joo
									                .isNull("thumbWeb") ? ""
									                : joo.getString("thumbWeb"));
									goodsInfo.setTitle(joo.isNull("title") ? ""
									        : joo.getString("title"));
									goodsInfo
									        .setValidDay(joo
									                .isNull("validDay") ? "" : joo
									                .getString("validDay"));
									goodsInfo.setViewCount(joo
									        .getInt("viewCount"));
									goodsInfo.setWebImgHeight(joo
									        .getInt("webImgHeight"));
									goodsInfo.setWebImgWidth(joo
									        .getInt("webImgWidth"));
									goodsInfo.setWishCount(joo
									        .getInt("wishCount"));
									goodsInfo.setShowNum(ja.getJSONObject(i)
									        .getInt("showNumber"));
									goodsInfos.add(goodsInfo);
								}
								// A refresh or a new filter replaces the list, and a load-more
								// appends to it.
								if (!isloadMore) {
									goodsList.clear();
								}
								if (goodsInfos.size() > 0) {
									goodsList.addAll(goodsInfos);
								}
								adapter.notifyDataSetChanged();
								// The empty-data view is shown only when the first page comes back
								// empty; an empty load-more page just keeps the existing items.
								if ((goodsInfos != null && goodsInfos.size() < 1)
								        && !isloadMore) {
									setNetVisable(refreshLayout,
									        R.string.no_goods_data, true,
									        connectNet, false);
								} else {
									setNetVisable(refreshLayout,
									        R.string.no_goods_data, false,
									        connectNet, false);
								}
								// Fewer than 20 items is taken as the last page, so pulling up is
								// disabled. For example, 20 items keep canUp true, while 7 set it
								// to false.
								if (goodsInfos != null
								        && goodsInfos.size() < 20) {
									goods_pullable.canUp = false;
								} else {
									goods_pullable.canUp = true;
								}
								refreshLayoutStatus = 0;
							} else {
								// On a non-zero returnCode, the server's returnDesc is shown if
								// present, and the load counts as failed.
								String desc = (String) jo
								        .get("returnDesc");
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
			}
			// A failed load-more rewinds pageNo so that the next pull asks for the same page. For
			// example, page 2 fails, pageNo returns to 1, and the next onLoadMore requests 2
			// again. The rewind is skipped while isCollect is set, so a failed collect request
			// does not move the paging.
			if (isloadMore) {
				if (refreshLayoutStatus == 1 && !isCollect && pageNo > 0) {
					pageNo--;
				}
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			} else {
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}
		}
	};

	/**
	 * Wraps myHandler so that collect replies are parsed as collect results. isCollect is raised
	 * only for the duration of the delegated call.
	 */
	private Handler collectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isCollect = true;
			myHandler.handleMessage(msg);
			isCollect = false;
		}
	};

	/**
	 * The popup and its five sort views are built once, on the first call. Later calls only show
	 * it again, and the highlight is kept current by the sort cases in onClick.
	 */
	private void showSharePop() {
		if (pop == null) {
			pop = new PopupWindow(mContext);
			// 取得layout并展示
			View mMenuView = ((LayoutInflater) mContext
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			        .inflate(R.layout.layout_order_by_board, null);
			tv_default = (TextView) mMenuView.findViewById(R.id.tv_default);
			tv_default.setOnClickListener(this);
			tv_sales = (TextView) mMenuView.findViewById(R.id.tv_sales);
			tv_sales.setOnClickListener(this);
			tv_popular = (TextView) mMenuView.findViewById(R.id.tv_popular);
			tv_popular.setOnClickListener(this);
			tv_price_desc = (TextView) mMenuView
			        .findViewById(R.id.tv_price_desc);
			tv_price_desc.setOnClickListener(this);
			tv_price_asc = (TextView) mMenuView.findViewById(R.id.tv_price_asc);
			tv_price_asc.setOnClickListener(this);
			// Highlights the entry matching the sort in effect when the popup is first built,
			// which may come from the launch extras or a screening result.
			switch (sortTag) {
				case -1:
					tv_default.setTextColor(getResources().getColor(
					        R.color.word_green));
					tv_sales.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_popular.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_price_desc.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_price_asc.setTextColor(getResources().getColor(
					        R.color.word_content));
					break;
				case 1:// 热卖最多
					tv_default.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_sales.setTextColor(getResources().getColor(
					        R.color.word_green));
					tv_popular.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_price_desc.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_price_asc.setTextColor(getResources().getColor(
					        R.color.word_content));
					break;
				case 2:// 人气最高
					tv_default.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_sales.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_popular.setTextColor(getResources().getColor(
					        R.color.word_green));
					tv_price_desc.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_price_asc.setTextColor(getResources().getColor(
					        R.color.word_content));
					break;
				case 3:// 价格从高到低
					tv_default.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_sales.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_popular.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_price_desc.setTextColor(getResources().getColor(
					        R.color.word_green));
					tv_price_asc.setTextColor(getResources().getColor(
					        R.color.word_content));
					break;
				case 4:// 从低到高
					tv_default.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_sales.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_popular.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_price_desc.setTextColor(getResources().getColor(
					        R.color.word_content));
					tv_price_asc.setTextColor(getResources().getColor(
					        R.color.word_green));
					break;
				default:
					break;
			}
			mMenuView.findViewById(R.id.tv_cancel).setOnClickListener(this);
			// 设置弹出窗体的View
			pop.setContentView(mMenuView);
			// 设置弹出窗体的宽
			pop.setWidth(LayoutParams.FILL_PARENT);
			// 设置弹出窗体的高
			pop.setHeight(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			pop.setFocusable(true);
			// 设置弹出窗体动画效果
			pop.setAnimationStyle(R.style.PopupAnimation);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(Color.argb(50, 0, 0, 0));
			// 设置弹出窗体的背景
			pop.setBackgroundDrawable(dw);
		}
		// Shown anchored at the bottom of the rl_keyboardLayout view, centred horizontally.
		pop.showAtLocation(findViewById(R.id.rl_keyboardLayout), Gravity.BOTTOM
		        | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
}
