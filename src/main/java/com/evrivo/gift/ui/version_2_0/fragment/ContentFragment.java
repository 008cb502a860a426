/*
 * Shows a pull-to-refresh recommendation screen with a banner carousel above a content list, both
 * inside one scroll view. A refresh, either on resume or from a pull, first requests banners. When
 * the banner reply arrives, the handler starts the content list at page 0, so the two requests run
 * one after the other. Each request sends an encrypted JSON body on a new thread, and its reply
 * comes back through myHandler. The shared flags isGetBanner and isloadMore tell the handler which
 * reply arrived and whether to clear or append. More pages load from a pull-up or from a finger
 * release at the scroll bottom.
 */
package com.evrivo.gift.ui.version_2_0.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.ContentDetailActivity;
import com.evrivo.gift.ui.fragment.BaseFragment;
import com.evrivo.gift.ui.version_2_0.adapter.ContentAdapter;
import com.evrivo.gift.ui.version_2_0.adapter.ImagePagerAdapter;
import com.evrivo.gift.ui.version_2_0.widget.CircleFlowIndicator;
import com.evrivo.gift.ui.version_2_0.widget.ViewFlow;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableScrollView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener, View.OnTouchListener {

	private PullToRefreshLayout refreshLayout;
	private ImageView iv_back;// 返回按钮
	private TextView tv_titleName;// 标题
	private ArrayList<HashMap<String, Object>> listData;// 数据源
	private ArrayList<String> urlImageList;
	private LinearLayout ll_psv;
	private PullableScrollView sv_pullable;
	private ListView lv_content;// 列表
	private ContentAdapter adapter;// 适配器
	/**
	 * refreshLayoutStatus is passed to refreshFinish or loadmoreFinish; the handler sets it to 1
	 * on every message and to 0 only when returnCode is "0". contentPageNo is a zero-based page
	 * index: reset to 0 on refresh and after banners arrive, and incremented on each load-more.
	 */
	private int refreshLayoutStatus = 1, contentPageNo;// 刷新状态
	private ViewFlow mViewFlow;// 图片轮播
	private CircleFlowIndicator mFlowIndicator;// 轮播条
	/**
	 * When true the handler appends rows and calls loadmoreFinish; when false it clears listData
	 * and bannerList first and calls refreshFinish.
	 */
	private boolean isloadMore;// 是否加载更多
	/**
	 * isGetBanner is set true by getBannerDataThread and false by startDataThread, and the handler
	 * reads it to route the reply. isLastPage stays null until the first content reply, and
	 * onTouch loads more only when it is exactly FALSE.
	 */
	private Boolean isGetBanner, isLastPage;
	private ArrayList<HashMap<String, Object>> bannerList;
	/**
	 * urlList and bannerIdList match urlImageList index by index, one entry per banner.
	 */
	private ArrayList<String> urlList, bannerIdList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_content, container, false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViewOrData();
	}

	@Override
	public void onResume() {
		super.onResume();
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		// The click-to-retry view is shown only when offline with an empty list; if rows already
		// exist, the banner request is started even without a network.
		if (!connectNet && listData != null && listData.size() < 1) {
			showLoadingDialog();
			setNetVisable(refreshLayout, R.string.please_click_screen, true, connectNet, false);
		} else {
			setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, false);
			isloadMore = false;
			getBannerDataThread("http://gift.example/api/banner/list");
		}
		// The list height is re-measured so the whole list lies inside the scroll view, the list
		// is made non-focusable, and the scroll view returns to the top.
		ContentFragment.setListViewHeightBasedOnChildren(lv_content);
		lv_content.setFocusable(false);
		sv_pullable.scrollTo(0, 0);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViewOrData() {
		// 左侧
		iv_back = (ImageView) findViewById(R.id.iv_back);// 返回按钮
		iv_back.setVisibility(View.INVISIBLE);
		// 标题
		tv_titleName = (TextView) findViewById(R.id.tv_titleName);
		tv_titleName.setText("推荐");
		// 刷新控件
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		// 列表
		listData = new ArrayList<HashMap<String, Object>>();
		bannerList = new ArrayList<HashMap<String, Object>>();
		adapter = new ContentAdapter(mContext, listData);
		ll_psv = (LinearLayout) findViewById(R.id.ll_psv);
		sv_pullable = (PullableScrollView) findViewById(R.id.sv_pullable);
		sv_pullable.canUp = false;
		sv_pullable.setOnTouchListener(this);// 监听滚动事件
		lv_content = (ListView) findViewById(R.id.lv_pullable);
		lv_content.setAdapter(adapter);// 数据源
		ContentFragment.setListViewHeightBasedOnChildren(lv_content);
		lv_content.setFocusable(false);
		sv_pullable.scrollTo(0, 0);
		// 轮播
		mViewFlow = (ViewFlow) findViewById(R.id.viewflow);
		mFlowIndicator = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		// 列表点击事件
		lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				intent = new Intent(mContext, ContentDetailActivity.class);
				Bundle bundle = new Bundle();
				// Each row map must hold all seven keys with non-null values, since toString on a
				// missing value throws a NullPointerException here.
				bundle.putString("contentId", listData.get(position).get("contentId").toString());
				bundle.putString("url", listData.get(position).get("url").toString());
				bundle.putString("hasShare", listData.get(position).get("hasShare").toString());
				bundle.putString("shareTitle", listData.get(position).get("shareTitle").toString());
				bundle.putString("shareImgUrl", listData.get(position).get("shareImgUrl").toString());
				bundle.putString("shareContent", listData.get(position).get("shareContent").toString());
				bundle.putString("shareUrl", listData.get(position).get("shareUrl").toString());
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.clickView:// 点击屏幕
			// 判断是否有网络连接
			connectNet = DeviceInfo.CheckNetworkState(mContext);
			// A retry requests content at the current contentPageNo, not banners, and does nothing
			// while offline.
			if (connectNet) {
				setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, true);
				startDataThread("http://gift.example/api/content/list", contentPageNo);
			}
			break;
		default:

			break;

		}
	}

	// 刷新
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A pull resets paging and restarts the chain from the banner request.
		isloadMore = false;
		contentPageNo = 0;
		getBannerDataThread("http://gift.example/api/banner/list");
	}

	// 加载更多
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isloadMore = true;
		contentPageNo += 1;
		startDataThread("http://gift.example/api/content/list", contentPageNo);
	}

	// 开启获取数据的线程
	public void startDataThread(String url, int no) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("pageNo", no);
			jo.put("categoryId", 0);
			jo.put("labelId", 0);
			// Clearing the flag makes the handler treat the next reply as content rows.
			isGetBanner = false;
			MyLog.d(jo.toString());
			// The JSON text is encrypted with Des3, then URL-encoded as UTF-8, and sent as "param"
			// together with origin "2" and the app version name.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The loading dialog opened here is closed by myHandler on any message it receives.
			showLoadingDialog();
			new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getBannerDataThread(String url) {
		try {
			isGetBanner = true;
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			// The banner body sends pageNo as the string "0", while content requests send an int.
			jo.put("pageNo", "0");
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showLoadingDialog();
			new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Measures every row with measure(0, 0), which is an unspecified spec in both dimensions, sums
	 * their heights, and adds one divider between each pair of rows. For example, 3 rows of 100 px
	 * with a 2 px divider give 300 + 2 × 2 = 304. The list is laid out at full height, so the
	 * enclosing scroll view does the scrolling.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);

	}

	private void initBanner(ArrayList<String> urlImageList) {
		// Sets up a looping carousel with a side buffer equal to the real image count and a 4500
		// ms auto-advance. The start position is the count × 1000, for example 3 images give 3000,
		// a multiple of the count far from zero.
		mViewFlow.setAdapter(new ImagePagerAdapter(mContext, urlImageList, urlList, bannerIdList).setInfiniteLoop(true));
		mViewFlow.setmSideBuffer(urlImageList.size()); // 实际图片张数
		mViewFlow.setFlowIndicator(mFlowIndicator);
		mViewFlow.setTimeSpan(4500L);
		mViewFlow.setSelection(urlImageList.size() * 1000); // 设置初始位置
		mViewFlow.startAutoFlowTimer(); // 启动自动播放
	}

	// 数据返回
	private Handler myHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Every reply closes the dialog and marks the finish status as failed (1) until a
			// successful returnCode sets it to 0.
			dismissLoadingDialog();
			refreshLayoutStatus = 1;
			HashMap<String, Object> maps;
			String returnDesc = "";
			switch (msg.what) {
			case 17:// 获取数据成功时
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					maps = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (maps != null) {
						if ("0".equals(maps.get("returnCode").toString())) {
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) maps.get("LIST");
							// This clearing also runs on a banner reply, so listData is emptied
							// before the chained content request refills it.
							if (!isloadMore) {
								listData.clear();
								bannerList.clear();
							} // 清空
							if (isGetBanner) {
								isGetBanner = false;
								// The three banner lists are built from picPath, url and bannerId;
								// an empty or missing banner list hides the banner container
								// instead.
								if (list != null && list.size() > 0) {
									bannerList.addAll(list);
									urlImageList = new ArrayList<String>();
									urlList = new ArrayList<String>();
									urlImageList = new ArrayList<String>();
									bannerIdList = new ArrayList<String>();
									for (int i = 0; i < bannerList.size(); i++) {
										urlImageList.add(bannerList.get(i).get("picPath").toString());
										urlList.add(bannerList.get(i).get("url").toString());
										bannerIdList.add(bannerList.get(i).get("bannerId").toString());
									}
									initBanner(urlImageList);
								} else {
									findViewById(R.id.ll_banner).setVisibility(View.GONE);
								}
								// startDataThread clears isGetBanner, and isloadMore is still
								// false, so the following content reply takes the content branch
								// and clears the list again before adding rows.
								contentPageNo = 0;
								startDataThread("http://gift.example/api/content/list", contentPageNo);
							} else {
								// Pages hold 20 rows: a reply of 7 rows marks the last page, 20
								// rows allows more, and a null list counts as not the last page.
								if (list == null || list.size() >= 20) {
									isLastPage = false;
								} else {
									isLastPage = true;
								}
								if (list != null)
									listData.addAll(list);
								adapter.notifyDataSetChanged();// 刷新
								// Rows changed, so the list height is measured again to fit them.
								ContentFragment.setListViewHeightBasedOnChildren(lv_content);
								lv_content.setFocusable(false);
								sv_pullable.scrollTo(0, 0);
							}
							refreshLayoutStatus = 0;
						} else {
							// A non-zero returnCode shows returnDesc only when the server sent
							// one.
							returnDesc = (String) maps.get("returnDesc");
							if (returnDesc != null)
								showMsg(returnDesc);
						}
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
			// Codes 18 and 20 show the message text carried in msg.obj, and code 19 shows a fixed
			// server-error string.
			case 18:// 获取数据失败时
				returnDesc = (String) msg.obj;
				showMsg(returnDesc);
				break;
			case 20:// 网络未连接时
				returnDesc = (String) msg.obj;
				showMsg(returnDesc);
				break;
			case 19:// 服务器错误时
				showMsg(R.string.request_error_server);
				break;
			}

			// After a banner reply this finish call also runs, before the chained content reply
			// arrives.
			if (isloadMore) {
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			} else {
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}
		}
	};

	// 滑动到底部时加载更多
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The bottom is reached when scrollY equals the content height minus the viewport height;
		// for example, 2000 − 800 gives 1200. The check runs on finger release, and returning
		// false lets the scroll view still handle the touch.
		if (event.getAction() == MotionEvent.ACTION_UP && sv_pullable.getScrollY() == (ll_psv.getHeight() - sv_pullable.getHeight())) {
			if (Boolean.FALSE.equals(isLastPage)) {
				isloadMore = true;
				contentPageNo += 1;
				startDataThread("http://gift.example/api/content/list", contentPageNo);
			}
		}
		return false;
	}
}
