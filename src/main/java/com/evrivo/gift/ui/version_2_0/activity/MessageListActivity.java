/*
 * Shows a paged list of messages of one type, which is refreshed by pulling down and extended by
 * pulling up. Each request builds a JSON body with the member, device, type and page number,
 * encrypts it with Des3, URL-encodes it and sends it on a background thread through
 * RequestRunnable. The result comes back to myHandler on the main thread. The handler replaces or
 * appends rows in listData, which the adapter shares. It then decides whether another page can be
 * pulled and reports the outcome to the refresh layout. isloadMore, pageNo and refreshLayoutStatus
 * carry state from the trigger methods to the handler.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.annotation.SuppressLint;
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

public class MessageListActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener{

	private ArrayList<HashMap<String, Object>> listData;
	private MessageListAdapter adapter;
	private PullableListView lv_pull;
	private PullToRefreshLayout refreshLayout;
	/**
	 * Set before every request, and read by the handler to choose between clearing and appending,
	 * and between the refresh and the load-more finish call.
	 */
	private boolean isloadMore;
	private int pageNo = 0; // 分页加载页号
	/**
	 * 0 after a successful response and 1 after a failure; it is passed to the layout's finish
	 * call. For an empty response or an unknown message code it keeps its previous value.
	 */
	private int refreshLayoutStatus = 1;
	private String typeId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_message_list);

	}
	@Override
	@SuppressLint("NewApi")
	protected void setViewOrDate() {
		setupBaseView();
		refreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		lv_pull = ((PullableListView) findViewById(R.id.lv_pullable));
		refreshLayout.setOnRefreshListener(this);
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				setTitleText(bundle.getString("typeName", ""));
				typeId = bundle.getString("typeId");
			}else{
				typeId = "";
				setTitleText("消息");
			}
		}
		listData = new ArrayList<HashMap<String,Object>>();
		// The adapter holds this same list instance, so clearing or filling listData and then
		// calling notifyDataSetChanged updates the rows on screen.
		adapter = new MessageListAdapter(act, listData);
		lv_pull.setAdapter(adapter);
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		// When offline, no request is made and the no-message placeholder is shown at once.
		if(connectNet){
			startDataThread();
		}else{
			setNetVisable(lv_pull, R.string.no_message, false, connectNet, false);
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isloadMore = false;
		// Only the page counter is reset here; the old rows stay on screen until a successful
		// response clears them.
		pageNo = 0;
		startDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isloadMore = true;
		// The page is advanced before the request. If the request fails, the handler steps it
		// back: a pull for page 2 that fails leaves pageNo at 1, so the next pull asks for page 2
		// again.
		pageNo += 1;
		startDataThread();
	}
	//消息列表请求
	private void startDataThread() {
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("typeId", typeId);
			jo.put("status", "0");
			jo.put("pageNo", pageNo);
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(
					Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The dialog is closed at the start of the handler for every message code.
			showDialog();
			new Thread(new RequestRunnable(myHandler, "http://api.example/api/member/message_list",
					mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			dismisDialog();
			switch (msg.what) {
			// Code 17 carries the response text. A returnCode of "0" takes the success path, and
			// any other code shows returnDesc.
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						if ("0".equals(contentMap.get("returnCode")
										.toString())) {
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
									.get("LIST");
							// A refresh replaces the rows, while a load-more appends them to the
							// rows already shown.
							if(!isloadMore){
								listData.clear();
							}
							if (list != null) {
								listData.addAll(list);
							}
							adapter.notifyDataSetChanged();
							// The placeholder appears only when a refresh returns an empty list. A
							// null list or a load-more hides it.
							if (null != list && list.size() < 1 && !isloadMore) {
								setNetVisable(refreshLayout, R.string.no_message
										, true,
										connectNet, false);
							} else {
								setNetVisable(refreshLayout, R.string.no_message
										, false,
										connectNet, false);
							}
							// A page with fewer than 20 rows is treated as the last one, so
							// pulling up is disabled. For example, 13 rows disable it and 20 rows
							// keep it enabled. A null list also enables it.
							if(list != null && list.size() <20){
								lv_pull.canUp = false;
							}else{
								lv_pull.canUp = true;
							}

							refreshLayoutStatus = 0;
						} else {
							String returnDesc = (String) contentMap
									.get("returnDesc");
							refreshLayoutStatus = 1;
							if (returnDesc != null) {
								showMsg(returnDesc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
						refreshLayoutStatus = 1;
					}
				}
				break;
			case 18:
				String failureMsg = (String) msg.obj;
				showMsg(failureMsg);
				refreshLayoutStatus = 1;
				break;
			case 19:
				showMsg(R.string.request_error_server);
				refreshLayoutStatus = 1;
				break;
			case 20:
				String errorNetMsg = (String) msg.obj;
				showMsg(errorNetMsg);
				refreshLayoutStatus = 1;
				break;
			default:
				break;
			}
			// This runs after every message code, so the layout's refreshing or loading indicator
			// always stops.
			if(isloadMore){
				if(refreshLayoutStatus != 0){
					pageNo--;
				}
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			}else{
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}

		};
	};
	/**
	 * Each row is a map read from the response; getView reads its "createTime" and "content"
	 * entries.
	 */
	private class MessageListAdapter extends GiftBaseAdapter{
		private ArrayList<HashMap<String,Object>> data;
		protected MessageListAdapter(BaseActivity act,ArrayList<HashMap<String,Object>> data) {
			super(act);
			this.data = data;
		}
		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when there is none to reuse. The holder stored in
			// the tag saves the findViewById lookups on recycled rows.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_message_list, null);
				holder.tv_wish_info = (TextView) convertView.findViewById(R.id.tv_wish_info);
				holder.tv_wish_date = (TextView) convertView.findViewById(R.id.tv_wish_date);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_wish_date.setText(data.get(position).get("createTime").toString());
			holder.tv_wish_info.setText(data.get(position).get("content").toString());
			return convertView;
		}
		private class ViewHolder{
			private TextView tv_wish_info;
			private TextView tv_wish_date;
		}

	}
}
