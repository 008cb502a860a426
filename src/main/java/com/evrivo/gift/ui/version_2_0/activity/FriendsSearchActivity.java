/*
 * Screen for adding friends. It searches a user by mobile number, asks for confirmation, then
 * sends a friend request; it also opens the contacts screen or shares an invitation through the
 * Umeng social SDK. The search and the add request share one sender, startDataThread, and one
 * handler. isAdd tells the handler which of the two requests a successful reply answers, so it is
 * set just before each request goes out. Share content is registered once at setup; the WeChat
 * handlers are added before each WeChat share.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.AddFriendsActivity;
import com.evrivo.gift.ui.activity.BaseActivity;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**添加好友界面：按手机号搜索用户并发送好友请求，通讯录好友，邀请微信/朋友圈/微博好友
 * @ClassName: FriendsSearchActivity
 */
public class FriendsSearchActivity extends BaseActivity {
	private EditText et_searchTxt;//手机号
	/**
	 * Set right before each request and read when its reply arrives.
	 */
	private boolean isAdd;//true:发送好友请求 false:搜索
	private String shareTxt = "我在用心愿礼物，快来加我为好友吧！";
	private String shareUrl = "http://gift.example/about.html";
	/**
	 * Holds the share content registered in setShareContent and performs the posts.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_friends_search);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("添加好友");
		et_searchTxt = (EditText) findViewById(R.id.et_searchTxt);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.rl_contacts).setOnClickListener(this);
		findViewById(R.id.rl_wechat).setOnClickListener(this);
		findViewById(R.id.rl_wechat_circle).setOnClickListener(this);
		findViewById(R.id.rl_sina).setOnClickListener(this);
		// Registers the content for every platform once, before any share row can be tapped.
		setShareContent();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_search:
			String mobile = et_searchTxt.getText().toString().trim();
			// A number that is empty after trimming gets a prompt, and no request is sent.
			if (TextUtils.isEmpty(mobile)) {
				showMsg("请输入手机号");
				return;
			}
			JSONObject jo = new JSONObject();
			try {
				jo.put("mobile", mobile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			isAdd = false;
			startDataThread("http://api.example/api/member/searchByMobile", jo);
			break;
		case R.id.rl_contacts:
			NextPage(AddFriendsActivity.class, false);
			break;
		case R.id.rl_wechat:
			// WeChat handlers are registered on each tap, before posting; the Sina share skips
			// this step.
			addWXPlatform();
			share(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.rl_wechat_circle:
			addWXPlatform();
			share(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.rl_sina:
			share(SHARE_MEDIA.SINA);
			break;
		default:
			break;
		}
	}

	//搜索到用户后确认发送好友请求
	protected void addDialog(final HashMap<String, Object> member) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// member is the search reply itself, so its nickName, mobile and memberId come from the
		// server.
		builder.setTitle(member.get("nickName").toString());
		builder.setMessage("添加" + member.get("mobile") + "为好友?");
		builder.setPositiveButton("添加", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				JSONObject jo = new JSONObject();
				try {
					jo.put("friendId", member.get("memberId").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Set before the thread starts, so the reply is handled as an add rather than a
				// search.
				isAdd = true;
				startDataThread("http://api.example/api/memberFriends/add", jo);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Adds memberId and deviceNo to the caller's JSON object, then sends it DES3-encoded and
	 * URL-encoded in "param", with origin "2" and the app version; the reply goes to myHandler.
	 */
	public void startDataThread(String url, JSONObject jo) {
		try {
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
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
			// 17 carries the response body, 18 and 20 carry message strings, and 19 means a server
			// error.
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> dataMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (dataMap != null) {
						if ("0".equals(dataMap.get("returnCode").toString())) {
							if (isAdd) {
								// Cleared so that the next reply is handled as a search again.
								isAdd = false;
								showMsg("好友请求已发送");
							} else if ("1".equals(dataMap.get("isFriend"))) {
								showMsg("对方已是您的好友");
							} else {
								addDialog(dataMap);
							}
						} else {
							String returnDesc = (String) dataMap.get("returnDesc");
							if (returnDesc != null) {
								showMsg(returnDesc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 18:
				String failureMsg = (String) msg.obj;
				showMsg(failureMsg);
				break;
			case 19:
				showMsg(R.string.error_server);
				break;
			case 20:
				String errorNetMsg = (String) msg.obj;
				showMsg(errorNetMsg);
				break;
			default:
				break;
			}
		};
	};

	//邀请内容(微信、朋友圈、新浪微博)
	private void setShareContent() {
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(shareTxt);
		weixinContent.setTargetUrl(shareUrl);
		// The WeChat card uses the app name as its title, while the Moments card uses the
		// invitation text.
		weixinContent.setTitle(res.getString(R.string.app_name));
		mController.setShareMedia(weixinContent);
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(shareTxt);
		circleMedia.setTargetUrl(shareUrl);
		circleMedia.setTitle(shareTxt);
		mController.setShareMedia(circleMedia);
		SinaShareContent sinaContent = new SinaShareContent();
		// The link is also added to the Sina text itself.
		sinaContent.setShareContent(shareTxt + "  " + shareUrl);
		sinaContent.setTargetUrl(shareUrl);
		mController.setShareMedia(sinaContent);
	}

	private void addWXPlatform() {
		UMWXHandler wxHandler = new UMWXHandler(mContext, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		wxHandler.addToSocialSDK();
		UMWXHandler wxCircleHandler = new UMWXHandler(mContext, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		// The second handler is marked for Moments, so WeChat chats and Moments each get their own
		// handler.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	private void share(SHARE_MEDIA platform) {
		mController.postShare(this, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Only code 200 shows a message; other result codes end silently.
				if (eCode == 200) {
					showMsg("分享成功");
				}
			}
		});
	}
}
