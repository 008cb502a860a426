/*
 * Shows the signed-in member's wish list, reloads it from the server on resume, on pull-to-refresh
 * and on retry, and deletes a wish after a long press and a confirm dialog. Both the list request
 * and the delete request run a RequestRunnable on a new thread, and each reply comes back to the
 * one myHandler. The handler uses the shared isDelete and index fields to tell the two kinds of
 * reply apart, so the dialog sets them before it starts the delete request. onActivityCreated
 * builds lv and listData before onResume sends its first request, and the handler relies on both.
 * The fragment also starts the app-wide Baidu LocationClient and puts the title TextView on
 * GiftApp.
 */
package com.evrivo.gift.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.WishDetailsActivity;
import com.evrivo.gift.ui.adapter.MyWishListAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
	
	private final String mPageName = "HomeFragment";
	private MyWishListAdapter adapter;
	private PullToRefreshListView lv;
	private ArrayList<HashMap<String, Object>> listData;
	/**
	 * Index in listData of the row picked for deletion; the long-click listener sets it and the
	 * handler reads it when a delete succeeds.
	 */
	private int index;
	/**
	 * Set to true when a delete request starts; while true, a success reply removes one row
	 * instead of replacing the list.
	 */
	private boolean isDelete = false;
	
	/** 定位相关 */
	public LocationClient mLocationClient;
	/**定位监听器**/
	public GiftApp.MyLocationListener mMyLocationListener;
		
	/**
	 * Location mode and coordinate type that initLocation applies to the client.
	 */
	private LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String coordinateType = "gcj02";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_home, container, false);
		return fragmentView;
	}


	@Override
	public void onResume() {
		super.onResume();
		MyLog.e("HomeFragment-OnResume", "HomeFragment");
		if (connectNet) {
			startDataThread();
			
		} else {
			setNetVisable(lv, R.string.please_click_screen, false, connectNet, true);
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
	}

	/**
	 * Reuses the client held by GiftApp, so these options change that shared client; initLocation
	 * runs before start so the first request already uses them.
	 */
	private void startLBS(){
		// 百度地图定位
		mLocationClient = GiftApp.getApp().mLocationClient;
		initLocation();
		mLocationClient.start();
	}
	private void initLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(locationMode);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
		option.setCoorType(coordinateType);//可选，默认gcj02，设置返回的定位结果坐标系
		// A nonzero span gives repeated location requests every 6000 ms instead of a single fix.
		int span = 6000;
		option.setScanSpan(span);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
		option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
		mLocationClient.setLocOption(option);
	}
	
	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_titleName);
		tv_title.setText("礼我吧");
		findViewById(R.id.iv_back).setVisibility(View.GONE);
		//设置地址信息
		GiftApp.getApp().mLocationResult = tv_title;
		startLBS();
	}

	private void initData() {
		listData = new ArrayList<HashMap<String,Object>>();
		lv = (PullToRefreshListView) findViewById(R.id.lv_dream);
		adapter = new MyWishListAdapter(mContext, listData);
		lv.setAdapter(adapter);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The list positions are one ahead of listData, as in the click listener: position
				// 3 maps to listData index 2.
				index = position-1;
				dialog(index);
				return true;
			}
		});
		
		lv.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				startDataThread();
			}
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				intent = new Intent(mContext, WishDetailsActivity.class);
				Bundle bundle = new Bundle();
				// The wish's id goes to the details screen, and isMine is always true because this
				// list holds only the member's own wishes.
				bundle.putString("wishId", listData.get(position-1).get("wishId").toString());
				bundle.putBoolean("isMine", true);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		
		// isFirst lets the empty-list placeholder show only for the first empty reply; the network
		// state read here decides whether onResume sends a request.
		isFirst = true;
		connectNet = DeviceInfo.CheckNetworkState(mContext);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry view: runs only if the network is now up, then hides the prompt and reloads.
		case R.id.clickView:
			connectNet = DeviceInfo.CheckNetworkState(mContext);
			if (connectNet) {
				showLoadingDialog();
				setNetVisable(lv, R.string.please_click_screen, false, connectNet, true);
				startDataThread();
			}
			break;

		default:
			break;
		}
	}
	
	/**启动请求线程**/
	public void startDataThread() {
		// The JSON with memberId and deviceNo is passed through Des3.encode and then URL-encoded
		// as UTF-8 into "param". The version name and origin "2" go in their own fields.
		// Exceptions are only logged, and then no request is sent.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(getActivity()));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The reply reaches myHandler, whose no-argument constructor binds it to the looper of
			// the thread that built the fragment.
			new Thread(new RequestRunnable(myHandler, "http://server.example/api/memberWish/list", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles replies to both list and delete requests; the message codes used are 17 to 20.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message code, so the loading dialog and the refresh header always
			// end.
			dismissLoadingDialog();
			lv.onRefreshComplete();
			
			switch (msg.what) {
				// 请求成功
				case 17:
					String data = msg.obj.toString();
					if (!TextUtils.isEmpty(data)) {
						MyLog.d(data);
						@SuppressWarnings("unchecked")
						HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
						if (contentMap != null) {
							// Code "0" means success; any other code only shows returnDesc if
							// there is one.
							String returnCode = contentMap.get("returnCode").toString();
							if ("0".equals(returnCode)) {
								// A successful delete removes only the stored index locally and
								// does not reload the list.
								if (isDelete) {
									listData.remove(index);
									//显示空
									if (listData != null && listData.size() == 0) {
										setNetVisable(lv, R.string.please_create_wish, true, connectNet, true);
									}
								} else {
									@SuppressWarnings("unchecked")
									ArrayList<HashMap<String, Object>> resultedList = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
									// A list reply replaces the contents, so the list is cleared
									// before addAll to avoid duplicate rows.
									listData.clear();
									if (resultedList != null && resultedList.size() > 0) {
										listData.addAll(resultedList);
										
										//显示网络
										setNetVisable(lv, R.string.please_create_wish, false, connectNet, true);
									} else {
										if (isFirst) {
											isFirst = false;
											//显示空
											setNetVisable(lv, R.string.please_create_wish, true, connectNet, true);
										}
									}
								} 
								// Runs after either the delete or the reload branch so the
								// ListView redraws from listData.
								adapter.notifyDataSetChanged();
								if (isDelete) {
									String returnDesc = (String) contentMap.get("returnDesc");
									if (returnDesc != null) {
										showMsg(returnDesc);
									}
								}
								// Reset so the next success message is treated as a list reply.
								isDelete = false;
							} else {
								if (isDelete) {
									String returnDesc = (String) contentMap.get("returnDesc");
									if (returnDesc != null) {
										showMsg(returnDesc);
									}
								} else {
									String returnDesc = (String) contentMap.get("returnDesc");
									if (returnDesc != null) {
										showMsg(returnDesc);
									}
								}
							}
						} else {
							// A null decode result means the body could not be parsed; a server
							// error message is shown.
							isDelete = false;
							showMsg(R.string.request_error_server);
						}
					} else {
						isDelete = false;
						showMsg(R.string.request_error_net);
					}
					break;
				// Codes 18 and 20 show the text carried in msg.obj, and code 19 shows a fixed
				// string.
				case 18:
					String failure = (String) msg.obj;
					showMsg(failure);
					break;
				case 19:
					showMsg(R.string.server_error);
					break;
				case 20:
					String net = (String) msg.obj;
					showMsg(net);
					break;
			}
		}
	};

	/**
	 * On confirm, builds the same encoded parameters as the list request plus the wishId of
	 * listData at position.
	 */
	protected void dialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("是否删除该心愿？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					JSONObject jo = new JSONObject();
					jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
					jo.put("deviceNo", DeviceInfo.getInfo(mContext));
					jo.put("wishId", listData.get(position).get("wishId").toString());
					MyLog.d(jo.toString());
					String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("param", joDes);
					params.put("origin", "2");
					params.put("version", DeviceInfo.getVersionName(mContext));
					// Set before the thread starts, so the reply can never reach the handler
					// before the flag is true.
					isDelete = true;
					showLoadingDialog();
					new Thread(new RequestRunnable(myHandler, "http://server.example/api/memberWish/delete", mContext, params)).start();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Cancel only closes the dialog; index keeps its value but isDelete stays false.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	
}
