/*
 * Shows the signed-in member's profile on the "me" tab and opens other screens when its rows are
 * tapped. setData always draws the name, signature, gift counts and avatar from values stored in
 * Preferences. getDataThread fetches fresh values on a background thread. The reply comes back
 * through myHandler, which saves it to Preferences and calls setData again. A fetch starts when
 * the views are set up, on a pull-down refresh, and when a launched activity returns result code
 * 52.
 */
package com.evrivo.gift.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.FriendsActivity;
import com.evrivo.gift.ui.activity.GiftHouseActivity;
import com.evrivo.gift.ui.activity.MyAccountActivity;
import com.evrivo.gift.ui.activity.MyOrderListActivity;
import com.evrivo.gift.ui.activity.PersonalCenterActivity;
import com.evrivo.gift.ui.activity.SettingActivity;
import com.evrivo.gift.ui.version_2_0.activity.CollectActivity;
import com.evrivo.gift.ui.version_2_0.activity.GiftRecordsActivity;
import com.evrivo.gift.ui.version_2_0.activity.InviteCodeActivity;
import com.evrivo.gift.ui.version_2_0.activity.MyMessageActivity;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableScrollView;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends BaseFragment implements com.evrivo.gift.ui.widget.PullToRefreshLayout.OnRefreshListener {

	private TextView tv_userName, tv_userSignature, tv_gift_send, tv_gift_receive;
	private ImageView iv_head;
	private BitmapDisplayConfig config;
	private PullToRefreshLayout refreshLayout;
	private PullableScrollView sv_pullable;

	private static final String mPageName = "PersonalFragment";
	/**
	 * Holds the last decoded member-detail reply, even one with a non-zero returnCode. It stays
	 * null until a reply arrives, so the profile editor can receive null.
	 */
	private HashMap<String, Object> perInfo;
	
	



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_personal, container, false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs before onResume, so the views are bound here before setData first
		// uses them.
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_titleName)).setText("我");
		findViewById(R.id.iv_back).setVisibility(View.GONE);
		
		tv_userName = (TextView) findViewById(R.id.tv_userName);
		tv_userSignature = (TextView) findViewById(R.id.tv_userSignature);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		tv_gift_send = (TextView) findViewById(R.id.tv_gift_send);
		tv_gift_receive = (TextView) findViewById(R.id.tv_gift_receive);

		// 下拉刷新
		refreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		sv_pullable = (PullableScrollView) findViewById(R.id.sv_pullable);

		findViewById(R.id.ll_personal_wallet).setOnClickListener(this);
		findViewById(R.id.ll_personal_warehouse).setOnClickListener(this);
		findViewById(R.id.ll_personal_orders).setOnClickListener(this);
		findViewById(R.id.ll_personal_invite).setOnClickListener(this);
		findViewById(R.id.ll_personal_friends).setOnClickListener(this);
		findViewById(R.id.ll_personal_invite).setOnClickListener(this);
		findViewById(R.id.ll_personal_msg).setOnClickListener(this);
		findViewById(R.id.ll_personal_setting).setOnClickListener(this);

		findViewById(R.id.rl_personal).setOnClickListener(this);
		findViewById(R.id.ll_personal_conllection).setOnClickListener(this);
		findViewById(R.id.ll_gift_receive).setOnClickListener(this);
		findViewById(R.id.ll_gift_send).setOnClickListener(this);

		refreshLayout.setOnRefreshListener(this);
		// canUp is set to false, and onLoadMore below does nothing, so only the pull-down gesture
		// leads to a new fetch.
		sv_pullable.canUp = false;
		getDataThread();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.e("PersonalFragment-OnResume", mPageName);
		// Redraws from Preferences on every return to this screen, so values saved elsewhere
		// appear without a network call.
		setData();
	}

	private synchronized void setData(){
		tv_userName.setText(Preferences.getString("userName"));
		tv_userSignature.setText(Preferences.getString("sign"));
		tv_gift_send.setText(Preferences.getString("sendCount"));
		tv_gift_receive.setText(Preferences.getString("receiveCount"));
		String headUrl = Preferences.getString("headImg");
		// A missing avatar URL skips image loading, and the ImageView keeps whatever it already
		// shows.
		if (headUrl != null) {
			BitmapUtils bitmapUtils = new BitmapUtils(mContext);
			bitmapUtils.display(iv_head, headUrl, getHeadConfig(R.drawable.icon_quan_head));
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		// Result 52 triggers a refetch. The screen started with request code 51 in onClick is one
		// that can return it, but the switch tests only resultCode.
		case 52:
			getDataThread();
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = null;
		switch (v.getId()) {
		case R.id.ll_gift_receive:
			bundle = new Bundle();
			// GiftRecordsActivity receives status "1" for received gifts and "2" for sent gifts.
			bundle.putString("status", "1");
			intent = new Intent(mContext, GiftRecordsActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.ll_gift_send:
			bundle = new Bundle();
			bundle.putString("status", "2");
			intent = new Intent(mContext, GiftRecordsActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.rl_personal://更改我的资料
			intent = new Intent(mContext, PersonalCenterActivity.class);
			bundle = new Bundle();
			// Passes whatever perInfo holds when the tap happens, possibly null. The result of
			// this launch is handled in onActivityResult.
			bundle.putSerializable("info", perInfo);
			intent.putExtras(bundle);
			startActivityForResult(intent, 51);
			break;
		case R.id.ll_personal_wallet://我的钱包
			intent = new Intent(mContext, MyAccountActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_personal_warehouse://我的礼物仓库
			intent = new Intent(mContext, GiftHouseActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_personal_orders://我的订单
			intent = new Intent(mContext, MyOrderListActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_personal_conllection://我的收藏
			intent = new Intent(mContext, CollectActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_personal_friends://亲友圈
			intent = new Intent(mContext, FriendsActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_personal_invite://亲友邀请码好友
			intent = new Intent(mContext, InviteCodeActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_personal_msg://消息
			intent = new Intent(mContext, MyMessageActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_personal_setting://设置
			intent = new Intent(mContext, SettingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The current activity is stored in GiftApp before settings starts, and
			// FLAG_ACTIVITY_CLEAR_TOP is added to the intent.
			GiftApp.getApp().homeActivity=getActivity();
			startActivity(intent);
			break;
		}
	}

	
	/**
	 * The config is built only on the first call. Later calls return the cached object and ignore
	 * imgId, so the first drawable passed stays in use for both the loading image and the failure
	 * image.
	 */
	public BitmapDisplayConfig getHeadConfig(int imgId) {
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable defaultDraw = mContext.getResources().getDrawable(imgId);
			config.setLoadingDrawable(defaultDraw);
			config.setLoadFailedDrawable(defaultDraw);
		}
		return config;
	}

	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this fragment.
	 * RequestRunnable posts its outcome here, so the UI code below runs on that thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The loading dialog from getDataThread is closed before any branch, so it closes on
			// every outcome. The fetch, the failure messages and this code only use codes 17 to
			// 20.
			dismissLoadingDialog();
			switch (msg.what) {
			case 19:// server error
				// refreshFinish gets 1 on each failure and 0 on success, so the pull-down
				// indicator shows which outcome ended the refresh.
				refreshLayout.refreshFinish(1);
				showMsg(R.string.error_server);
				break;
			case 20:// network error
				refreshLayout.refreshFinish(1);
				String net = (String) msg.obj;
				showMsg(net);
				break;
			case 18:// request failed
				refreshLayout.refreshFinish(1);
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 17:// request succeeded
				refreshLayout.refreshFinish(0);
				String data = msg.obj.toString();
				// An empty body ends the refresh as a success but changes nothing else.
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					perInfo = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (perInfo != null) {
						// Only returnCode "0" saves the five profile fields to Preferences and
						// redraws. Any other code shows returnDesc if the reply has one.
						if ("0".equals(perInfo.get("returnCode").toString())) {
							Preferences.putString("userName", perInfo.get("nickName").toString());
							Preferences.putString("sign", perInfo.get("sign").toString());
							Preferences.putString("sendCount", perInfo.get("sendCount").toString());
							Preferences.putString("receiveCount", perInfo.get("receiveCount").toString());
							Preferences.putString("headImg", perInfo.get("headImg").toString());
							setData();
						} else {
							String desc = (String) perInfo.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						// A body that could not be decoded into a map is reported as a network
						// error.
						showMsg(R.string.request_error_net);
					}
				}
				break;

			default:
				break;
			}
		};
	};

	public void getDataThread() {
		try {
			JSONObject jo = new JSONObject();
			// The memberId and device info are wrapped in JSON and Des3-encoded. The result is
			// then URL-encoded as UTF-8 and sent as the single "param" field, beside the plain
			// origin and version fields.
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The dialog is shown only after encoding has succeeded. If JSON building or encoding
			// throws, the catch blocks only print the trace and no dialog is left open.
			showLoadingDialog();
			// Each call starts a new thread, so a refresh during a pending fetch sends a second
			// request, and both replies reach myHandler.
			new Thread(new RequestRunnable(myHandler, "http://api.example/api/member/detail", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		getDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// do nothing
	}

}
