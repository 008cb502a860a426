/*
 * Forwards a gift already stored in the user's box to an app friend. The gift's giftReceiverId and
 * an isGiftDetails flag come from the launching Intent. Tapping the friends row opens
 * FriendsSelectActivity for a result, and startSendThread sends the chosen memberId at once on a
 * background RequestRunnable. The reply arrives in myHandler, which on success opens
 * SendSuccessActivity and passes isGiftDetails through.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SendSuccessActivity;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝箱中的礼物转送给App好友
 */
public class StorageSendFriendsActivity extends BaseActivity {

	/**
	 * Request code checked in onActivityResult to recognise the friend picker's result.
	 */
	private static final int SELECT_FRIEND = 1;
	/**
	 * Only passed on to the success page; false when the Intent lacks it.
	 */
	private boolean isGiftDetails;
	/**
	 * Sent as is; when the Intent lacks it, it stays null, and JSONObject.put with null drops the
	 * key from the request.
	 */
	private String giftReceiverId;

	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Closed before the switch, so every message ends the loading dialog.
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (contentMap != null) {
						// returnCode "0" opens the success page with tag 1; any other code shows
						// returnDesc, if it has one.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							bundle = new Bundle();
							bundle.putInt("tag", 1);
							bundle.putBoolean("isGiftDetails", isGiftDetails);
							NextPage(SendSuccessActivity.class, bundle, true);
						} else {
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
			// Cases 18 and 20 show the text in msg.obj and 19 a fixed resource; any other code
			// only closes the dialog.
			case 18:
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 19:
				showMsg(R.string.error_server);
				break;
			case 20:
				String net = (String) msg.obj;
				showMsg(net);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_storage_send_friends);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("赠送好友");
		findViewById(R.id.rl_app_friends).setOnClickListener(this);
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				isGiftDetails = bundle.getBoolean("isGiftDetails", false);
				giftReceiverId = bundle.getString("giftReceiverId");
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_app_friends:
			NextPageForResult(FriendsSelectActivity.class, SELECT_FRIEND);
			break;
		}
	}

	/**
	 * Needs the matching request, result 153 and non-null data; friendInfo is read straight from
	 * the extras, and a null map is ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_FRIEND && resultCode == 153 && data != null) {
			HashMap<String, Object> friendInfo = (HashMap<String, Object>) data.getSerializableExtra("friendInfo");
			if (friendInfo != null) {
				startSendThread(friendInfo.get("memberId").toString());
			}
		}
	}

	/**
	 * 转送礼物
	 */
	public void startSendThread(String friendId) {
		// Puts member, giftReceiverId, friend and device in JSON, then Des3 and URL encoding; any
		// exception only prints a stack trace.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("giftReceiverId", giftReceiverId);
			jo.put("friendId", friendId);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showCommitLoadingDialog("正在赠送...");
			new Thread(new RequestRunnable(myHandler, "http://shop.example/api/gifts/forward", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
