/*
 * Shows a paged waterfall of goods that can be filtered, refreshed and extended. Pull-to-refresh,
 * a result from the filter screen and a tap on the offline placeholder reset currentPage to 0 with
 * mType 1, while load-more increments currentPage with mType 2; each then calls startDataThread,
 * which builds an encrypted request and runs it on a background thread. myHandler reads mType to
 * decide whether parsed goods replace the adapter's list or are appended, steps currentPage back
 * when a load-more fails, and stops the matching list indicator. The filter fields persist between
 * requests, so every later page carries the last chosen filters.
 */
package com.evrivo.gift.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.model.GoodsInfo;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.FinderScreeningActivity;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.waterfall.bitmaputil.ImageFetcher;
import com.evrivo.gift.waterfall.view.PLA_AdapterView;
import com.evrivo.gift.waterfall.view.ScaleImageView;
import com.evrivo.gift.waterfall.view.XListView;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现页面
 */
public class FindingFragment extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener {
	private final String mPageName = "FindingFragment";
	private ImageButton ib_select;
	/**
	 * 1 means the reply replaces the list, 2 means it is appended; the handler reads the current
	 * value when the reply arrives rather than a value captured with the request.
	 */
	private int mType;
	private XListView lv_waterfall = null;
	private StaggeredAdapter adapter = null; // 自定义的装填器
	private ImageFetcher mImageFetcher;
	/**
	 * Zero-based page index sent as pageNo; advanced before a load-more request and stepped back
	 * if that request does not succeed.
	 */
	private int currentPage = 0;
	/**
	 * isMine, isPromotions and sortTag use -1 for not set; startDataThread sends them only when
	 * greater than 0.
	 */
	private int isMine = -1;
	private int isPromotions = -1;
	private int isHot = -1;
	private int isNew = -1;
	private int isRecommend = -1;
	private int isPrivilege = -1;
	/**
	 * Always sent, even when empty, whereas the two price bounds are sent only when non-empty.
	 */
	private String categoryId = "";
	private String downprice = "";
	private String upprice = "";
	private int sortTag = -1;
	private HashMap<String, String> params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored so BaseFragment.findViewById searches this layout rather than the whole activity.
		fragmentView = inflater.inflate(R.layout.fragment_finding, container, false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// super must run first so mContext is set before initView builds the ImageFetcher and
		// initData starts a request.
		super.onActivityCreated(savedInstanceState);
		// 页面初始化
		initView();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.e("FindingFragment-OnResume", "FindingFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 初始化页面控件
	 */
	private void initView() {
		((TextView) findViewById(R.id.tv_titleName)).setText("发现");
		findViewById(R.id.iv_back).setVisibility(View.GONE);
		ib_select = (ImageButton) findViewById(R.id.ib_top_right);
		ib_select.setVisibility(View.VISIBLE);
		ib_select.setImageResource(R.drawable.icon_quan_condition);
		ib_select.setOnClickListener(this);
		lv_waterfall = (XListView) findViewById(R.id.lv_waterfall);
		lv_waterfall.setPullLoadEnable(true);// 可以刷新和加载
		lv_waterfall.setXListViewListener(this);// 监听
		mImageFetcher = new ImageFetcher(mContext, 240);// 宽度
		mImageFetcher.setLoadingImage(R.drawable.icon_loading_default_finding);
	}

	/**
	 * 初始化页面数据
	 */
	private void initData() {
		mImageFetcher.setExitTasksEarly(false);
		adapter = new StaggeredAdapter(mContext, lv_waterfall);// 适配器，接口回掉实现
		lv_waterfall.setAdapter(adapter);
		lv_waterfall.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				intent = new Intent(mContext, GoodsDetailsActivity.class);
				Bundle bundle = new Bundle();
				// The click position is shifted down by one before indexing mInfos, so position 1
				// opens the first loaded item.
				bundle.putString("goodsId", adapter.mInfos.get(position - 1).getId());
				bundle.putBoolean("isPromotions", adapter.mInfos.get(position - 1).isPromotions());
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		// 检查是否连接网络
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		// 获取数据
		if (connectNet) {
			// Cleared the first time an empty non-append reply shows the no-data placeholder.
			isFirst = true;
			mType = 1;
			startDataThread();
		} else {
			setNetVisable(lv_waterfall, R.string.please_click_screen, false, connectNet, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_top_right:
				Bundle bundle = new Bundle();
				bundle.putInt("isMine", isMine);
				bundle.putInt("isPromotions", isPromotions);
				bundle.putString("categoryId", categoryId);
				bundle.putInt("sortTag", sortTag);
				bundle.putString("downprice", downprice);
				bundle.putString("upprice", upprice);
				intent = new Intent(getActivity(), FinderScreeningActivity.class);
				intent.putExtras(bundle);
				// Started through the host activity with request code 102, the code
				// onActivityResult matches below.
				mContext.startActivityForResult(intent, 102);
				break;
			case R.id.clickView:
				// 单击屏幕
				connectNet = DeviceInfo.CheckNetworkState(mContext);
				if (connectNet) {
					// Hides the offline placeholder and shows the list again before reloading page
					// 0.
					setNetVisable(lv_waterfall, R.string.please_click_screen, false, connectNet, false);
					// 加载数据
					currentPage = 0;
					mType = 1;
					startDataThread();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 102:
				// 从筛选页返回
				if (data != null) {
					Bundle bundle = data.getExtras();
					// 要传值到接口
					upprice = bundle.getString("upprice");
					downprice = bundle.getString("downprice");
					categoryId = bundle.getString("categoryId");
					isMine = bundle.getInt("isMine");
					isPromotions = bundle.getInt("isPromotions");
					sortTag = bundle.getInt("sortTag");
					mType = 1;
					currentPage = 0;
					startDataThread();
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 刷新数据的回调函数
	@Override
	public void onRefresh() {
		currentPage = 0;
		mType = 1;
		startDataThread();
	}

	// 加载更多的回调函数
	@Override
	public void onLoadMore() {
		// The page is advanced before the request; the handler decrements it again if the reply is
		// not a success.
		currentPage++;
		mType = 2;
		startDataThread();
	}

	/**
	 * 发现-数据请求
	 */
	public void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(getActivity()));
			jo.put("pageNo", currentPage);
			if (isMine > 0) {
				jo.put("isMine", isMine);
			}
			if (isPromotions > 0) {
				jo.put("isPromotions", isPromotions);
			}
			jo.put("categoryId", categoryId);
			if (sortTag > 0) {
				// The single sort key is wrapped in a one-element array, so sortTag 3 is sent as
				// "sort":[3].
				JSONArray ja = new JSONArray();
				ja.put(sortTag);
				jo.put("sort", ja);
			}
			if (!TextUtils.isEmpty(downprice)) {
				jo.put("downPrice", downprice);
			}
			if (!TextUtils.isEmpty(upprice)) {
				jo.put("upPrice", upprice);
			}
			MyLog.d(jo.toString());
			// The JSON text is encrypted with Des3 and then URL-encoded as UTF-8 to become the
			// "param" form value.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The network call runs on a new thread, and RequestRunnable is given myHandler, whose
			// handleMessage processes the reply codes below.
			new Thread(new RequestRunnable(myHandler, "http://shop.example/api/goods/list", mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用于处理发现请求
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message code before any branch.
			dismissLoadingDialog();
			switch (msg.what) {
				case 17:
					String json = msg.obj.toString();
					if (json != null) {
						try {
							MyLog.d(json);
							JSONObject jo = new JSONObject(json);
							// Only returnCode "0" is parsed; any other code shows returnDesc and
							// undoes a pending load-more page advance.
							if ("0".equals(jo.getString("returnCode"))) {
								JSONArray ja = jo.getJSONArray("LIST");
								List<GoodsInfo> goodsInfos = new ArrayList<GoodsInfo>();
								for (int i = 0; i < ja.length(); i++) {
									GoodsInfo goodsInfo = new GoodsInfo();
									// Each LIST entry carries isCollect at its top level and the
									// product fields under "goods"; nullable strings become "" and
									// nullable flags false, while numeric fields are read
									// directly, so a missing one throws JSONException and the
									// whole page is dropped.
									JSONObject joo = ja.getJSONObject(i).getJSONObject("goods");
									goodsInfo.setIsCollect(ja.getJSONObject(i).getString("isCollect"));
									goodsInfo.setApplaudCount(joo.getInt("applaudCount"));
									goodsInfo.setBuyCount(joo.getInt("buyCount"));
									goodsInfo.setCategoryName(joo.isNull("categoryName") ? "" : joo
											.getString("categoryName"));
									goodsInfo.setCollectCount(joo.getInt("collectCount"));
									goodsInfo.setGoodsName(joo.isNull("goodsName") ? "" : joo
											.getString("goodsName"));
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
									goodsInfo.setPriceDate(joo.isNull("priceDate") ? "" : joo
											.getString("priceDate"));
									goodsInfo.setSellCount(joo.getInt("sellCount"));
									goodsInfo.setSellPrice(joo.getInt("sellPrice"));
									goodsInfo.setThumbMobile(joo.isNull("thumbMobile") ? "" : joo
											.getString("thumbMobile"));
									goodsInfo.setThumbWeb(joo.isNull("thumbWeb") ? "" : joo
											.getString("thumbWeb"));
									goodsInfo.setTitle(joo.isNull("title") ? "" : joo.getString("title"));
									goodsInfo.setValidDay(joo.isNull("validDay") ? "" : joo
											.getString("validDay"));
									goodsInfo.setViewCount(joo.getInt("viewCount"));
									goodsInfo.setWebImgHeight(joo.getInt("webImgHeight"));
									goodsInfo.setWebImgWidth(joo.getInt("webImgWidth"));
									goodsInfo.setWishCount(joo.getInt("wishCount"));
									goodsInfos.add(goodsInfo);
								}
								// An empty refresh shows the no-data placeholder, while an empty
								// load-more leaves both the list and currentPage unchanged.
								if (goodsInfos == null || goodsInfos.size() == 0) {
									if (isFirst) {
										if (mType != 2) {
											isFirst = false;
											setNetVisable(lv_waterfall, R.string.no_data, true,
													connectNet, false);
										}
									} else {
										if (mType == 1) {
											setNetVisable(lv_waterfall, R.string.no_data, true,
													connectNet, false);
										}
									}
								} else {
									// A non-empty refresh hides the placeholder and replaces every
									// item, while a load-more appends to the end.
									if (mType == 1) {
										setNetVisable(lv_waterfall, R.string.no_data, false,
												connectNet, false);
										adapter.addItemTop(goodsInfos);
										adapter.notifyDataSetChanged();
									} else if (mType == 2) {
										adapter.addItemLast(goodsInfos);
										adapter.notifyDataSetChanged();
									}
								}
							} else {
								String desc = (String) jo.get("returnDesc");
								if (desc != null) {
									showMsg(desc);
								}
								if (mType == 2) {
									currentPage--;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				// Codes 18 and 20 show the string carried in msg.obj and 19 shows a fixed
				// server-error text; all three undo a load-more page advance.
				case 18:
					String failure = (String) msg.obj;
					showMsg(failure);
					if (mType == 2) {
						currentPage--;
					}
					break;
				case 19:
					showMsg(R.string.server_error);
					if (mType == 2) {
						currentPage--;
					}
					break;
				case 20:
					String net = (String) msg.obj;
					showMsg(net);
					if (mType == 2) {
						currentPage--;
					}
					break;
			}
			// Stops whichever indicator mType names after every message, success or not.
			if (mType == 1) {
				lv_waterfall.stopRefresh();
			} else if (mType == 2) {
				lv_waterfall.stopLoadMore();
			}
		};
	};

	/**
	 * 装填器规定接口的实现
	 */
	public class StaggeredAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Backing list for every row, edited in place by both addItemTop and addItemLast.
		 */
		private LinkedList<GoodsInfo> mInfos;
		private XListView mListView;

		public StaggeredAdapter(Context context, XListView xListView) {
			mContext = context;
			mInfos = new LinkedList<GoodsInfo>();
			mListView = xListView;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final GoodsInfo goodsInfo = mInfos.get(position);
			// A row is inflated only when no recycled view is passed in, and its child views are
			// cached in a ViewHolder tag that recycled rows reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.adapter_item_waterfall, null);
				ViewHolder holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView.findViewById(R.id.siv_goods);
				holder.tv_goodsTitle = (TextView) convertView.findViewById(R.id.tv_goodsTitle);
				holder.tv_addWish_count = (TextView) convertView.findViewById(R.id.tv_addWish_count);
				holder.tv_goodsPrice = (TextView) convertView.findViewById(R.id.tv_goodsPrice);
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.imageView.setImageWidth(goodsInfo.getWidth());
			// A zero webImgHeight falls back to a fixed image height of 200.
			if (goodsInfo.getWebImgHeight() == 0) {
				holder.imageView.setImageHeight(200);
			} else {
				holder.imageView.setImageHeight(goodsInfo.getWebImgHeight());
			}
			holder.tv_goodsTitle.setText(goodsInfo.getTitle());
			// setScale(0, 4) rounds marketPrice half-up to a whole number, so 99.5 shows as ￥100
			// and 99.4 as ￥99.
			holder.tv_goodsPrice.setText("￥" + new BigDecimal(goodsInfo.getMarketPrice()).setScale(0, 4));
			holder.tv_addWish_count.setText("" + goodsInfo.getWishCount());
			if (!TextUtils.isEmpty(goodsInfo.getThumbWeb())) {
				mImageFetcher.loadImage(goodsInfo.getThumbWeb(), holder.imageView);
			}
			return convertView;
		}

		class ViewHolder {
			private ScaleImageView imageView;
			private TextView tv_goodsTitle;
			private TextView tv_addWish_count;
			private TextView tv_goodsPrice;
		}

		@Override
		public int getCount() {
			return mInfos.size();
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
		 * Null or empty input leaves the list unchanged.
		 */
		public void addItemLast(List<GoodsInfo> datas) {
			if (datas != null && datas.size() > 0) {
				mInfos.addAll(datas);
			}
		}

		public void addItemTop(List<GoodsInfo> datas) {
			// Empty input keeps the current items rather than clearing them; non-empty input
			// replaces all of them.
			if (datas.size() > 0) {
				adapter.mInfos.clear();
				mInfos.addAll(datas);
			}
		}
	}
}
