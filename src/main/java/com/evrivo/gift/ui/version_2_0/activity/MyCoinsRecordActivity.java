/*
 * Shows a member's coin records in a paged pull-to-refresh list, with tabs that switch between
 * spending and earning records. setViewOrDate wires the views and starts the first request.
 * startDataThread encrypts the query and runs the request on a background thread. myHandler
 * receives the result on the UI thread, fills the list that is shared with the adapter, and closes
 * the refresh or load-more gesture. The fields pageNo, isloadMore and coinsStatus carry the paging
 * and tab state between these calls.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCoinsRecordActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {

	private View line_all, line_spending, line_obtain;
	private TextView tv_all, tv_spending, tv_obtain;
	private ArrayList<HashMap<String, Object>> listData;
	/**
	 * Record type sent to the server as "type": "1" for earning (the default tab) and "2" for
	 * spending.
	 */
	private String coinsStatus = "1";
	/**
	 * pageNo is the zero-based page of the next request; refreshLayoutStatus is the result code
	 * passed to the finish call, 0 after a successful page and 1 after any failure.
	 */
	private int pageNo = 0, refreshLayoutStatus = 1;
	/**
	 * True while a pull-up load is in flight, so the response is appended instead of replacing the
	 * list and closed with loadmoreFinish rather than refreshFinish.
	 */
	private boolean isloadMore;
	private PullableListView lv_pull;
	private PullToRefreshLayout refreshLayout;
	private CoinsRecordAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_conins_record);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("礼豆记录");
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText("说明");

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		lv_pull = (PullableListView) findViewById(R.id.lv_pullable);
		tv_all = (TextView) findViewById(R.id.tv_all);
		tv_spending = (TextView) findViewById(R.id.tv_spending);
		tv_obtain = (TextView) findViewById(R.id.tv_obtain);
		line_all = findViewById(R.id.line_all);
		line_spending = findViewById(R.id.line_spending);
		line_obtain = findViewById(R.id.line_obtain);
		findViewById(R.id.rl_spending).setOnClickListener(this);
		findViewById(R.id.rl_obtain).setOnClickListener(this);
		refreshLayout.setOnRefreshListener(this);
		// The same list object goes to the adapter, so adding rows to listData and calling
		// notifyDataSetChanged is enough to redraw.
		listData = new ArrayList<HashMap<String, Object>>();
		adapter = new CoinsRecordAdapter(act, listData);
		lv_pull.setAdapter(adapter);

		// connectNet is checked only once here; when offline, no request is made and the refresh
		// layout shows the click-to-retry prompt instead.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			startDataThread(coinsStatus);
		} else {
			setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, false);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The reset happens before the switch, so every click goes back to the first page,
		// including the help link.
		pageNo = 0;
		switch (v.getId()) {
		case R.id.tv_right: // 说明
			bundle = new Bundle();
			bundle.putString("data", "http://shop.example/coin.html");
			bundle.putString("titleName", "使用帮助");
			NextPage(AppWebActivity.class, bundle, false);
			break;
		case R.id.rl_spending: // 消费
			isloadMore = false;
			coinsStatus = "2";

			tv_all.setTextColor(res.getColor(R.color.word_content));
			tv_spending.setTextColor(res.getColor(R.color.word_green));
			tv_obtain.setTextColor(res.getColor(R.color.word_content));

			line_all.setVisibility(View.GONE);
			line_spending.setVisibility(View.VISIBLE);
			line_obtain.setVisibility(View.GONE);

			startDataThread(coinsStatus);
			break;
		case R.id.rl_obtain: // 赚取
			isloadMore = false;
			coinsStatus = "1";

			tv_all.setTextColor(res.getColor(R.color.word_content));
			tv_spending.setTextColor(res.getColor(R.color.word_content));
			tv_obtain.setTextColor(res.getColor(R.color.word_green));

			line_all.setVisibility(View.GONE);
			line_spending.setVisibility(View.GONE);
			line_obtain.setVisibility(View.VISIBLE);

			startDataThread(coinsStatus);
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isloadMore = false;
		pageNo = 0;
		startDataThread(coinsStatus);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isloadMore = true;
		pageNo++;
		startDataThread(coinsStatus);
	}

	private class CoinsRecordAdapter extends GiftBaseAdapter {

		private ArrayList<HashMap<String, Object>> data;

		protected CoinsRecordAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> data) {
			super(act);
			this.data = data;
		}

		@Override
		public int getCount() {
			// Returns 0 while the list is null, so the ListView draws no rows.
			return data == null ? 0 : data.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_coins_record, null);
				holder.tv_buyInfo = (TextView) convertView.findViewById(R.id.tv_buyInfo);
				holder.tv_buyDate = (TextView) convertView.findViewById(R.id.tv_buyDate);
				holder.tv_coinsNum = (TextView) convertView.findViewById(R.id.tv_coinsNum);
				holder.v_line_top = convertView.findViewById(R.id.v_line_top);
				holder.v_line_divider = convertView.findViewById(R.id.v_line_divider);
				holder.v_line_bottom = convertView.findViewById(R.id.v_line_bottom);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows are read from the activity's listData, which is the same list as data. Type "2"
			// is drawn as a green deduction and anything else as a red gain, e.g. gold 30 shows
			// "-30" or "+30".
			if (listData.get(position).get("type").toString().equals("2")) {
				holder.tv_coinsNum.setTextColor(res.getColor(R.color.word_green));
				holder.tv_coinsNum.setText("-" + listData.get(position).get("gold").toString());
			} else {
				holder.tv_coinsNum.setTextColor(res.getColor(R.color.red));
				holder.tv_coinsNum.setText("+" + listData.get(position).get("gold").toString());
			}
			// Separator lines for three rows: row 0 shows only the top line, row 1 shows the
			// divider, and row 2 shows the divider and the bottom line.
			if (position == 0) {
				holder.v_line_top.setVisibility(View.VISIBLE);
			} else {
				holder.v_line_top.setVisibility(View.GONE);
			}
			if (listData.size() - 1 == position) {
				holder.v_line_bottom.setVisibility(View.VISIBLE);
			} else {
				holder.v_line_bottom.setVisibility(View.GONE);
			}
			if (position > 0 && position < listData.size()) {
				holder.v_line_divider.setVisibility(View.VISIBLE);
			} else {
				holder.v_line_divider.setVisibility(View.GONE);
			}
			holder.tv_buyInfo.setText(listData.get(position).get("descript").toString());
			holder.tv_buyDate.setText(listData.get(position).get("createTime").toString());
			return convertView;
		}

		private class ViewHolder {
			private TextView tv_buyInfo, tv_buyDate, tv_coinsNum;
			private View v_line_top, v_line_divider, v_line_bottom;
		}
	}

	@SuppressWarnings("unchecked")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The loading dialog is dismissed first, whatever the message code.
			dismisDialog();
			switch (msg.what) {
			case 17: // 数据获取成功
				String data = msg.obj.toString();
				// If the body is empty, parsing is skipped and the finish call below reuses the
				// refreshLayoutStatus left from the previous response.
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (contentMap != null) {
						String isOK = contentMap.get("returnCode").toString();
						if ("0".equals(isOK)) { // 数据获取成功
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
							// A refresh or tab switch clears the old rows; a load-more keeps them
							// and appends the new page.
							if (!isloadMore) {
								listData.clear();
							}
							if (list != null) {
								listData.addAll(list);
							}
							adapter.data = listData;
							adapter.notifyDataSetChanged();

							// The empty-data view appears only when a refresh returns an empty
							// list. An empty page from a load-more leaves the existing rows on
							// screen.
							if (list != null && list.size() < 1 && !isloadMore) { // 数据为空，且不是上拉加载更多
								setNetVisable(refreshLayout, R.string.no_data, true, connectNet, false);
							} else {
								setNetVisable(refreshLayout, R.string.no_data, false, connectNet, false);
							}

							// 上拉加载更多走网络获取数据，会判断是否还有更多数据
							if (list != null && list.size() < 20) { // 只有当返回数据小于20条的时候，认为没有更多数据
								// Pull-up is disabled when a page has fewer than 20 rows. For
								// example, a response with 12 rows marks the end, and a response
								// with 20 rows allows another pull.
								lv_pull.canUp = false;
							} else {
								lv_pull.canUp = true;
							}
							refreshLayoutStatus = 0;
						} else { // 数据获取失败
							String showMsg = (String) contentMap.get("returnDesc");
							refreshLayoutStatus = 1;
							if (showMsg != null) {
								showMsg(showMsg);
							}
						}
					} else { // 数据解析失败
						showMsg(R.string.request_error_net);
						refreshLayoutStatus = 1;
					}
				}
				break;
			case 18: // 失败
				String failMsg = (String) msg.obj;
				showMsg(failMsg);
				refreshLayoutStatus = 1;
				break;
			case 19: // 服务器错误
				showMsg(R.string.request_error_server);
				refreshLayoutStatus = 1;
				break;
			case 20: // 网络错误
				String netMsg = (String) msg.obj;
				showMsg(netMsg);
				refreshLayoutStatus = 1;
				break;
			}
			// A failed load-more rolls the page back, so the next pull asks for the same page
			// again. For example, page 2 becomes 3 in onLoadMore, and a failure returns it to 2.
			if (isloadMore) {
				if (refreshLayoutStatus == 1) {
					pageNo--;
				}
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			} else {
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}
		}
	};

	/**
	 * Builds the query from the member id, the record type, the current pageNo and the device
	 * info. The JSON is then Des3-encoded and URL-encoded as UTF-8 and sent as "param", together
	 * with origin and app version. RequestRunnable posts its result to myHandler with codes 17 to
	 * 20.
	 */
	private void startDataThread(String type) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("type", type);
			jo.put("pageNo", pageNo);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));

			MyLog.d(jo.toString());

			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The dialog opens only after encoding succeeds; myHandler closes it when the response
			// arrives.
			showDialog();
			new Thread(new RequestRunnable(myHandler, "http://shop.example/api/member/gold_record", mContext, params)).start();
		} catch (JSONException e) {
			// If building or encoding fails, the exception is only printed: no request starts and
			// the refresh layout is not finished.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
