/*
 * Shows the signed-in member's wishes of one kind in a pull-to-refresh list and opens a wish's
 * detail screen on tap. setViewOrDate reads the list kind from the launching intent, wires the
 * list to an adapter that shares listData, and starts the first request if the network is up.
 * onRefresh and onLoadMore set pageNo and isloadMore before startDataThread sends an encrypted
 * request on a background thread. myHandler takes the reply on the main thread, replaces or
 * appends rows, and tells the layout whether the refresh or load-more succeeded.
 */
package com.evrivo.gift.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.adapter.MyWishListAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * <li>心愿列表，包括我想要，我完成，我参与</li>
 * <li>
 * 关联心愿详情Activity</li>
 * </ul>
 */
public class MyWishListActivity extends BaseActivity implements
		PullToRefreshLayout.OnRefreshListener {
	private PullToRefreshLayout refreshLayout;
	private PullableListView lv_pull;
	private MyWishListAdapter adapter;
	/**
	 * The adapter holds this same list object, so the handler changes it in place with clear and
	 * addAll rather than assigning a new list.
	 */
	private ArrayList<HashMap<String, Object>> listData;

	/**
	 * type stays 0 when the extras lack "type". pageNo is zero-based; it goes up on each load-more
	 * and is stepped back when that load fails.
	 */
	private int type, pageNo = 0;
	private boolean isloadMore;
	private int no_data_hint;
	/**
	 * Passed to refreshFinish or loadmoreFinish. The handler sets 0 after a reply with returnCode
	 * "0" and 1 on every error branch.
	 */
	private int refreshLayoutStatus = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_wish_list);
	}

	protected void setViewOrDate() {
		setupBaseView();
		intent = getIntent();
		no_data_hint = R.string.no_data;
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				type = bundle.getInt("type", 0);
			}
			// For a type outside 1 to 3 the title stays empty and the generic no_data hint is
			// kept.
			String title = "";
			if (1 == type) {
				title = "我想要";
				no_data_hint = R.string.no_wish_want;
			} else if (2 == type) {
				title = "我完成";
				no_data_hint = R.string.no_wish_complete;
			} else if (3 == type) {
				title = "我参与";
				no_data_hint = R.string.no_wish_help;
			}
			setTitleText(title);
		}

		refreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		lv_pull = (PullableListView) findViewById(R.id.lv_pullable);
		lv_pull.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position indexes listData directly, and the detail screen is told the
				// wish is the user's own.
				intent = new Intent(mContext, WishDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("wishId", listData.get(position).get("wishId")
						.toString());
				bundle.putBoolean("isMine", true);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		refreshLayout.setOnRefreshListener(this);

		listData = new ArrayList<HashMap<String, Object>>();
		adapter = new MyWishListAdapter(act, listData);
		lv_pull.setAdapter(adapter);

		// Without a network no request is sent; the layout shows the please_click_screen prompt
		// instead of the list.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			startDataThread();
		} else {
			setNetVisable(refreshLayout, R.string.please_click_screen, false,
					connectNet, false);
		}
	}

	public void startDataThread() {
		try {
			// memberId is sent both as the caller and as queryMemberId, so the list is always the
			// user's own. pageNo and type are read from the fields, so callers set them first.
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("pageNo", pageNo);
			jo.put("queryMemberId",
					Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("type", type);
			MyLog.d(jo.toString());
			// The JSON is Des3-encrypted, then URL-encoded as UTF-8, and travels as the single
			// "param" value beside origin and version.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));

			new Thread(new RequestRunnable(myHandler,
					"http://service.example/api/memberWish/wishList",
					mContext, params)).start();
		} catch (JSONException e) {
			// A failure while building the request is only logged, and no message is posted to
			// myHandler.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			switch (msg.what) {
			case 17: {
				// A blank body leaves refreshLayoutStatus as it was, so the finish call below
				// reuses the previous status.
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
									.get("LIST");
							// A refresh replaces the rows; a load-more appends after them.
							if (!isloadMore) {
								listData.clear();
							}
							if (list != null) {
								listData.addAll(list);
							}
							adapter.notifyDataSetChanged();
							// The empty hint shows only when the first page has zero rows. A null
							// LIST takes the else branch and hides the hint.
							if (list != null && list.size() < 1 && !isloadMore) {
								setNetVisable(refreshLayout, no_data_hint,
										true, connectNet, false);
							} else {
								setNetVisable(refreshLayout, no_data_hint,
										false, connectNet, false);
							}
							// A page shorter than 20 rows counts as the last one, so pull-up is
							// disabled until onRefresh sets canUp again. With 35 wishes, page 0
							// returns 20 and page 1 returns 15, which turns pull-up off.
							if (list != null && list.size() < 20) {
								lv_pull.canUp = false;
							}
							refreshLayoutStatus = 0;
						} else {
							String desc = (String) contentMap.get("returnDesc");
							refreshLayoutStatus = 1;
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
						refreshLayoutStatus = 1;
					}
				}
				break;
			}

			case 18: {
				String failure = (String) msg.obj;
				showMsg(failure);
				refreshLayoutStatus = 1;
				break;
			}
			case 19: {
				showMsg(R.string.request_error_server);
				refreshLayoutStatus = 1;
				break;
			}
			case 20: {
				String net = (String) msg.obj;
				showMsg(net);
				refreshLayoutStatus = 1;
				break;
			}
			default:
				break;
			}
			// A failed load-more steps pageNo back so the next pull-up asks for the same page. If
			// page 2 fails, pageNo returns to 1 and the next onLoadMore requests 2 again.
			if (isloadMore) {
				if (refreshLayoutStatus != 0) {
					pageNo--;
				}
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			} else {
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}
		}
	};

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// 下拉刷新操作
		pageNo = 0;
		// Restarting at page 0 also re-enables the pull-up that a short page may have turned off.
		isloadMore = false;
		lv_pull.canUp = true;
		startDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// 加载操作
		pageNo++;
		// The page is advanced before the request; the handler undoes this if the request fails.
		isloadMore = true;
		startDataThread();
	}
}
