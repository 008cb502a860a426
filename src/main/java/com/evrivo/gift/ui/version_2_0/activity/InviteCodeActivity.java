/*
 * Shows the user's invite code and lets them share it. The code is first read from the INVITECODE
 * preference for instant display, then refreshed if the network is up. A background
 * RequestRunnable sends the request, and its reply reaches myHandler on the main thread, where a
 * returned code replaces the field, the preference and the label. The share button does nothing
 * until inviteCode is non-empty; it then offers three platforms in the order of PLATFORMS, and
 * share() posts content built from the current code through the Umeng controller.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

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
import com.evrivo.gift.ui.activity.BaseActivity;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**我的邀请码：显示并分享邀请码
 * @ClassName: InviteCodeActivity
 */
public class InviteCodeActivity extends BaseActivity {
	private TextView tv_invite_code;
	/**
	 * Read by the handler, onClick and share(); while null or empty, sharing is blocked.
	 */
	private String inviteCode;
	private String shareUrl = "http://gift.example/about.html";
	/**
	 * The one Umeng controller for this activity; each share() call replaces the media content it
	 * holds.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);
	/**
	 * Order must match the dialog items: which 0, 1 and 2 map to WEIXIN, WEIXIN_CIRCLE and SINA.
	 */
	private static final SHARE_MEDIA[] PLATFORMS = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_invite_code);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("邀请获积分");
		tv_invite_code = (TextView) findViewById(R.id.tv_invite_code);
		findViewById(R.id.btn_share).setOnClickListener(this);
		inviteCode = Preferences.getString(Preferences.Key.INVITECODE);
		// The cached code is shown at once, and a later network reply may overwrite it.
		if (!TextUtils.isEmpty(inviteCode)) {
			tv_invite_code.setText(inviteCode);
		}
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		// Without a network no request is made, so the label keeps the cached code, or nothing.
		if (connectNet) {
			getDataThread();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_share) {
			if (TextUtils.isEmpty(inviteCode)) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("分享邀请码");
			builder.setItems(new String[] { "微信好友", "微信朋友圈", "新浪微博" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// which comes from a three-item list, so it stays within the three-entry
					// PLATFORMS.
					share(PLATFORMS[which]);
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Puts memberId and deviceNo in JSON, encrypts it with Des3, URL-encodes it as UTF-8, and
	 * sends it as "param" with origin and version.
	 */
	public void getDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			// The request runs off the main thread and reports back only through myHandler.
			new Thread(new RequestRunnable(myHandler, "http://service.example/api/member/detail", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Closed before the switch, so every message, even one with no matching case, ends the
			// loading dialog.
			dismisDialog();
			switch (msg.what) {
			// This case carries the response body in msg.obj; an empty body is ignored without a
			// message.
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> dataMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (dataMap != null) {
						// returnCode "0" takes the success path; a reply without inviteCode keeps
						// the current value.
						if ("0".equals(dataMap.get("returnCode").toString())) {
							if (dataMap.get("inviteCode") != null) {
								inviteCode = dataMap.get("inviteCode").toString();
								Preferences.putString(Preferences.Key.INVITECODE, inviteCode);
								tv_invite_code.setText(inviteCode);
							}
						} else {
							// Any other returnCode shows the server's returnDesc, if it has one.
							String returnDesc = (String) dataMap.get("returnDesc");
							if (returnDesc != null) {
								showMsg(returnDesc);
							}
						}
					} else {
						// A body the parser could not turn into a map gets the generic
						// network-error text.
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 18:
				// Cases 18 and 20 show the text carried in msg.obj, while 19 shows a fixed string
				// resource.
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

	//按当前邀请码设置分享内容并分享到所选平台
	private void share(SHARE_MEDIA platform) {
		// inviteCode is read at share time, so a code refreshed by the network is the one shared.
		String shareTxt = "我在用心愿礼物，注册时填写我的邀请码" + inviteCode + "，一起送心意！";
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(shareTxt);
		weixinContent.setTargetUrl(shareUrl);
		weixinContent.setTitle(res.getString(R.string.app_name));
		// Content for all three platforms is set on every call whatever the target; postShare then
		// uses the one for platform.
		mController.setShareMedia(weixinContent);
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(shareTxt);
		circleMedia.setTargetUrl(shareUrl);
		// The circle item uses the whole share text as its title.
		circleMedia.setTitle(shareTxt);
		mController.setShareMedia(circleMedia);
		SinaShareContent sinaContent = new SinaShareContent();
		// The Sina text has the link appended to it.
		sinaContent.setShareContent(shareTxt + "  " + shareUrl);
		sinaContent.setTargetUrl(shareUrl);
		mController.setShareMedia(sinaContent);
		// The WeChat handlers are registered with the SDK only for a WeChat target: one for
		// friends and one flagged for the circle.
		if (platform != SHARE_MEDIA.SINA) {
			UMWXHandler wxHandler = new UMWXHandler(mContext, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
			wxHandler.addToSocialSDK();
			UMWXHandler wxCircleHandler = new UMWXHandler(mContext, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK();
		}
		mController.postShare(this, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Only eCode 200 gives feedback; any other outcome shows nothing.
				if (eCode == 200) {
					showMsg("分享成功");
				}
			}
		});
	}
}
