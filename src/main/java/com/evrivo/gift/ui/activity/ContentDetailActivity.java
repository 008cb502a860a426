/*
 * Shows an article in a WebView, with a share sheet and a collect toggle in the top bar.
 * setViewOrDate reads the content id, page url and share texts from extras. It prepares the share
 * contents when hasShare is "1", loads the page, and asks the collect endpoint for the current
 * state when a member id is stored. Collect requests run on a background thread and report to
 * myHandler, which updates isCollect and the icon. The share popup's items pick a platform,
 * register its handler when needed and post through mController.
 */
package com.evrivo.gift.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 内容详情：文章网页，分享，收藏
 */
public class ContentDetailActivity extends BaseActivity {

	private WebView wv_content_detail;
	private ImageButton ib_top_share, ib_top_collect;
	private PopupWindow pop;
	private String contentId, url, hasShare, shareTitle, shareImgUrl, shareContent, shareUrl;
	private boolean isCollect;
	// 友盟分享
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	private SHARE_MEDIA shareMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_content_detail);
	}

	/**
	 * JavaScript is on for the article page; a plain WebViewClient makes links open inside this
	 * WebView rather than in an external browser.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void setViewOrDate() {
		((TextView) findViewById(R.id.tv_titleName)).setText("内容详情");
		findViewById(R.id.iv_back).setOnClickListener(this);
		ib_top_share = (ImageButton) findViewById(R.id.ib_top_share);
		ib_top_share.setOnClickListener(this);
		ib_top_collect = (ImageButton) findViewById(R.id.ib_top_collect);
		ib_top_collect.setOnClickListener(this);
		wv_content_detail = (WebView) findViewById(R.id.wv_content_detail);
		WebSettings setting = wv_content_detail.getSettings();
		setting.setJavaScriptEnabled(true);
		wv_content_detail.setWebViewClient(new WebViewClient());
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				// An absent key leaves its field null.
				contentId = bundle.getString("contentId");
				url = bundle.getString("url");
				hasShare = bundle.getString("hasShare");
				shareTitle = bundle.getString("shareTitle");
				shareImgUrl = bundle.getString("shareImgUrl");
				shareContent = bundle.getString("shareContent");
				shareUrl = bundle.getString("shareUrl");
			}
		}
		// 不可分享的内容不显示分享按钮
		if ("1".equals(hasShare)) {
			ib_top_share.setVisibility(View.VISIBLE);
			setShareContent();
		} else {
			ib_top_share.setVisibility(View.GONE);
		}
		// An empty or missing url leaves the WebView blank.
		if (!TextUtils.isEmpty(url)) {
			wv_content_detail.loadUrl(url);
		}
		// 登录会员先查询收藏状态
		if (!TextUtils.isEmpty(Preferences.getString(Preferences.Key.MEMBERID))) {
			// A null type sends no "type" field, so this call only reads the collect state.
			startCollectThread(null);
		}
	}

	@Override
	public void onClick(View v) {
		// super.onClick is not called; back is handled here so it steps back through the page
		// history before closing.
		switch (v.getId()) {
		case R.id.iv_back:
			if (wv_content_detail.canGoBack()) {
				wv_content_detail.goBack();
			} else {
				finish();
			}
			// The top-bar cases and cancel return early; only the four platform cases fall through
			// to the share code after the switch.
			return;
		case R.id.ib_top_share:
			showSharePop();
			return;
		case R.id.ib_top_collect:
			// When isCollect is true this sends "0" (remove), otherwise "1" (add); the icon
			// changes only after the reply reaches myHandler.
			startCollectThread(isCollect ? "0" : "1");
			return;
		case R.id.tv_weixin:
			shareMedia = SHARE_MEDIA.WEIXIN;
			// The platform handlers are built and registered on each tap.
			addWXPlatform();
			break;
		case R.id.tv_weixin_circle:
			shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
			addWXPlatform();
			break;
		case R.id.tv_sina:
			// SINA gets no handler registration here, unlike the other three platforms.
			shareMedia = SHARE_MEDIA.SINA;
			break;
		case R.id.tv_qq:
			shareMedia = SHARE_MEDIA.QQ;
			addQQPlatform();
			break;
		case R.id.tv_cancel:
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			return;
		default:
			return;
		}
		// The sheet is closed before posting.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		mController.postShare(this, shareMedia, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
				Toast.makeText(mContext, "开始分享.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// 200 counts as success; -101 adds "没有授权", giving "分享失败[-101] 没有授权"; any other
				// code shows only its number.
				if (eCode == 200) {
					Toast.makeText(mContext, "分享成功.", Toast.LENGTH_SHORT).show();
				} else {
					String eMsg = "";
					if (eCode == -101) {
						eMsg = "没有授权";
					}
					Toast.makeText(mContext, "分享失败[" + eCode + "] " + eMsg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps through the page history first and returns true to consume the event;
		// only with no history does normal back handling close the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (wv_content_detail.canGoBack())) {
			wv_content_detail.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 收藏(type "1")或取消收藏("0")；type 为 null 时只查询收藏状态
	public void startCollectThread(String type) {
		// If building the request throws, the stack trace is printed and no dialog or request
		// follows, because showDialog comes after the encoding.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("contentId", contentId);
			if (type != null) {
				jo.put("type", type);
			}
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			new Thread(new RequestRunnable(myHandler, "http://gift.example/api/content/collect", mContext, params)).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler myHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Dismissed for every message code.
			dismisDialog();
			switch (msg.what) {
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> maps = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (maps != null) {
						// Only returnCode "0" updates the state; any other code leaves isCollect
						// and the icon unchanged.
						if ("0".equals(maps.get("returnCode").toString())) {
							// String.valueOf lets a Boolean true and the string "true" both count;
							// a missing value becomes "null" and reads as false.
							isCollect = "true".equals(String.valueOf(maps.get("isCollect")));
							ib_top_collect.setImageResource(isCollect ? R.drawable.icon_collect_ssmall
									: R.drawable.icon_collection_small_no);
						}
						// The description toast shows on success and failure alike.
						String returnDesc = (String) maps.get("returnDesc");
						if (returnDesc != null)
							showMsg(returnDesc);
					} else {
						// An empty body shows nothing, while a body that fails to decode shows the
						// network error.
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 18:
			// Codes 18 and 20 carry a ready-to-show message string in msg.obj.
			case 20:
				showMsg((String) msg.obj);
				break;
			case 19:
				showMsg(R.string.request_error_server);
				break;
			}
		}
	};

	private void showSharePop() {
		// The popup is built once and reused; its item clicks go to this activity's onClick.
		if (pop == null) {
			pop = new PopupWindow(mContext);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mMenuView = inflater.inflate(R.layout.layout_share_board, null);
			mMenuView.findViewById(R.id.tv_weixin).setOnClickListener(this);
			mMenuView.findViewById(R.id.tv_weixin_circle).setOnClickListener(this);
			mMenuView.findViewById(R.id.tv_sina).setOnClickListener(this);
			mMenuView.findViewById(R.id.tv_qq).setOnClickListener(this);
			mMenuView.findViewById(R.id.tv_cancel).setOnClickListener(this);
			pop.setContentView(mMenuView);
			pop.setWidth(LayoutParams.FILL_PARENT);
			pop.setHeight(LayoutParams.WRAP_CONTENT);
			pop.setFocusable(true);
			pop.setAnimationStyle(R.style.PopupAnimation);
			// Alpha 50 out of 255 over black gives a translucent dark background.
			ColorDrawable dw = new ColorDrawable(Color.argb(50, 0, 0, 0));
			pop.setBackgroundDrawable(dw);
		}
		// Anchored to rl_keyboardLayout at the bottom centre, full width and as tall as its
		// content.
		pop.showAtLocation(findViewById(R.id.rl_keyboardLayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void setShareContent() {
		// One UMImage is shared by all four platform contents.
		UMImage shareImg = new UMImage(this, shareImgUrl);
		// QQ
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setTitle(shareTitle);
		qqShareContent.setShareImage(shareImg);
		qqShareContent.setTargetUrl(shareUrl);
		qqShareContent.setShareContent(shareContent);
		mController.setShareMedia(qqShareContent);
		// 微信
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(shareContent);
		weixinContent.setTargetUrl(shareUrl);
		weixinContent.setTitle(shareTitle);
		weixinContent.setShareImage(shareImg);
		mController.setShareMedia(weixinContent);
		// 朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(shareContent);
		circleMedia.setTargetUrl(shareUrl);
		circleMedia.setTitle(shareTitle);
		circleMedia.setShareImage(shareImg);
		mController.setShareMedia(circleMedia);
		// 新浪微博
		SinaShareContent sinaContent = new SinaShareContent();
		// The Sina text carries the link itself, e.g. shareContent, two spaces, then shareUrl;
		// this content gets no title.
		sinaContent.setShareContent(shareContent + "  " + shareUrl);
		sinaContent.setTargetUrl(shareUrl);
		sinaContent.setShareImage(shareImg);
		mController.setShareMedia(sinaContent);
	}

	private void addWXPlatform() {
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.addToSocialSDK();
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		// The second handler, marked with setToCircle(true), registers the circle variant, so
		// WEIXIN and WEIXIN_CIRCLE each have a handler.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	private void addQQPlatform() {
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
	}
}
