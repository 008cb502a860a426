/*
 * Shows a share screen for a wish and sends its text, link, title and image to WeChat, WeChat
 * Moments, QQ or Sina Weibo through the Umeng social SDK. setViewOrDate reads the share data from
 * the launching intent, then setShareContent registers one content object per platform on the
 * shared mController. A click picks the target platform into shareMedia, registers the WeChat or
 * QQ handler if needed, and posts the share. SMS and email go through system intents instead. For
 * goods, the screen also offers to start a raise.
 */
package com.evrivo.gift.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.evrivo.gift.R;

public class WishShareActivity extends BaseActivity {
	/**
	 * Comes from the "isGoods" extra and decides whether the initiate-raise button is visible.
	 */
	private boolean isGoods;
	/**
	 * Comes from the "isRaise" extra; when true, the hint text is replaced with a request to share
	 * quickly so friends can complete payment.
	 */
	private boolean isRaise;
	private String wishId;
	private String productPrice;
	private TextView tv_weixin, tv_weixin_circle, tv_sina, tv_qq;
	private Button btn_initiate_raise;
	private String shareTxt = "";
	private String wishUrl = "";
	private String wishImg = "";
	private String shareTitle = "";
	public static final String DESCRIPTOR = "com.zzwl.share";
	/**
	 * The single SDK service for this screen; it holds every platform's share content and the
	 * registered handlers, and it also resolves SSO callbacks in onActivityResult.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);
	/**
	 * Set by onClick before each post, and read by postShare and doOauth.
	 */
	private SHARE_MEDIA shareMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_wish_share);
		// Turns on the SDK's log output while this screen is in use.
		Log.LOG = true;
	}

	@SuppressLint("NewApi")
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("发布并分享");
		iv_back.setVisibility(android.view.View.GONE);
		tv_left.setText("关闭");
		tv_left.setVisibility(android.view.View.VISIBLE);
		tv_weixin = (TextView) findViewById(R.id.tv_weixin);
		tv_weixin_circle = (TextView) findViewById(R.id.tv_weixin_circle);
		tv_qq = (TextView) findViewById(R.id.tv_qq);
		tv_sina = (TextView) findViewById(R.id.tv_sina);
		btn_initiate_raise = (Button) findViewById(R.id.btn_initiate_raise);
		btn_initiate_raise.setOnClickListener(this);
		tv_weixin.setOnClickListener(this);
		tv_weixin_circle.setOnClickListener(this);
		tv_sina.setOnClickListener(this);
		tv_qq.setOnClickListener(this);
		intent = getIntent();
		if (intent != null) {
			// Bundle.getString returns null for a missing key, so a missing extra replaces the
			// empty-string default with null rather than keeping "".
			bundle = intent.getExtras();
			if (bundle != null) {
				shareTxt = bundle.getString("shareTxt");
				wishUrl = bundle.getString("wishUrl");
				wishImg = bundle.getString("wishImg");
				shareTitle = bundle.getString("shareTitle");
				isGoods = bundle.getBoolean("isGoods", false);
				isRaise = bundle.getBoolean("isRaise", false);
				wishId = bundle.getString("wishId");
				productPrice = bundle.getString("productPrice", "");
				// Covers both a missing and an empty title, so the platforms always get the app
				// name as a title instead of nothing.
				if (TextUtils.isEmpty(shareTitle)) {
					shareTitle = res.getString(R.string.app_name);
				}
			}
		}
		// Must run after the extras are read, because each platform's content object copies the
		// field values as they are at this point.
		setShareContent();
		if (isGoods) {
			btn_initiate_raise.setVisibility(android.view.View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
			// between goods and other wishes.
			btn_initiate_raise.setVisibility(android.view.View.INVISIBLE);
		}
		if (isRaise) {
			((TextView) findViewById(R.id.tv_ts)).setText("请及时分享给朋友，为你完成支付");
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The close, SMS, email and raise cases return early. The platform cases break out of the
		// switch so they reach the postShare call below with the shareMedia they just set.
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			return;
		case R.id.tv_weixin:
			shareMedia = SHARE_MEDIA.WEIXIN;
			addWXPlatform();
			break;
		case R.id.tv_weixin_circle:
			shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
			addWXPlatform();
			break;
		case R.id.tv_sina:
			// Sina needs no handler registration here; its content was already set in
			// setShareContent.
			shareMedia = SHARE_MEDIA.SINA;
			break;
		case R.id.tv_qq:
			shareMedia = SHARE_MEDIA.QQ;
			addQQPlatform();
			break;
		case R.id.tv_sms: {
			Uri uri = Uri.parse("smsto:");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", shareTxt + ",  " + wishUrl);
			startActivity(it);
			return;
		}
		case R.id.tv_email: {
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setType("plain/text");
			String emailSubject = shareTitle;
			String emailBody = shareTxt + ",  " + wishUrl;
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
			email.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
			startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
			return;
		}
		case R.id.btn_initiate_raise:
			bundle = new Bundle();
			// A null id or price is left out of the bundle instead of being stored as a null
			// value.
			if (wishId != null) {
				bundle.putString("wishId", wishId);
			}
			if (productPrice != null) {
				bundle.putString("productPrice", productPrice);
			}
			NextPage(InitiateRaiseActivity.class, bundle, true);
			return;
		}

		// The SDK picks the content registered for shareMedia in setShareContent; both callbacks
		// are empty, so success or failure is not reported to the user.
		mController.postShare(this, shareMedia, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
			}
		});

	}

	private void setShareContent() {
		// One image object, built from the wishImg URL or path, is shared by every platform's
		// content.
		UMImage wishImage = new UMImage(this, wishImg);
		// QQ空间
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(shareTxt);
		qzone.setTargetUrl(wishUrl);
		qzone.setTitle(shareTitle);
		qzone.setShareImage(wishImage);
		mController.setShareMedia(qzone);
		// QQ
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setTitle(shareTitle);
		qqShareContent.setShareImage(wishImage);
		qqShareContent.setTargetUrl(wishUrl);
		qqShareContent.setShareContent(shareTxt);
		mController.setShareMedia(qqShareContent);
		// 微信
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(shareTxt);
		weixinContent.setTargetUrl(wishUrl);
		weixinContent.setTitle(shareTitle);
		weixinContent.setShareImage(wishImage);
		mController.setShareMedia(weixinContent);
		// 朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(shareTxt);
		circleMedia.setTargetUrl(wishUrl);
		circleMedia.setTitle(shareTitle);
		circleMedia.setShareImage(wishImage);
		mController.setShareMedia(circleMedia);
		// 短信
		SmsShareContent sms = new SmsShareContent();
		// SMS, mail and Sina have no separate target-URL field used here, so the link is appended
		// to the body text; Sina uses only spaces as the separator.
		sms.setShareContent(shareTxt + ",  " + wishUrl);
		sms.setShareImage(wishImage);
		mController.setShareMedia(sms);
		// 邮件分享
		MailShareContent mail = new MailShareContent();
		mail.setShareContent(shareTxt + ",  " + wishUrl);
		mail.setTitle(shareTitle);
		mail.setShareImage(wishImage);
		mController.setShareMedia(mail);

		// 新浪微博
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareContent(shareTxt + "  " + wishUrl);
		sinaContent.setTargetUrl(wishUrl);
		sinaContent.setShareImage(wishImage);
		mController.setShareMedia(sinaContent);
	}

	/**
	 * 添加微信平台分享
	 */
	private void addWXPlatform() {
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(mContext, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		// A handler is built and registered on every WeChat click, not once per screen.
		wxHandler.addToSocialSDK();
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(mContext, "YOUR_WX_APP_ID",
				"YOUR_WX_APP_SECRET");
		// The second handler targets Moments, so both the chat and the Moments share can be
		// posted.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	/**
	 * 添加QQ平台分享
	 */
	private void addQQPlatform() {
		// 添加QQ平台
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// SSO logins run in another app and return here. The handler registered for this request
		// code finishes the authorization, and results with no matching handler are ignored.
		UMSsoHandler ssoHandle = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandle != null) {
			ssoHandle.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 判断是否授权，未授权则先进行授权，授权成功后分享。
	 */
	private void doOauth() {
		// If the platform is already authorized, this only shows a toast and posts nothing.
		// Otherwise it runs authorization first and posts once that completes.
		if (OauthHelper.isAuthenticated(mContext, shareMedia)) {
			Toast.makeText(mContext, "新浪平台已经授权.", Toast.LENGTH_SHORT).show();
		} else {
			mController.doOauthVerify(mContext, shareMedia,
					new SocializeListeners.UMAuthListener() {
						@Override
						public void onComplete(Bundle value,
								SHARE_MEDIA platform) {
							mController.postShare(WishShareActivity.this,
									shareMedia, new SocializeListeners.SnsPostListener() {

										@Override
										public void onStart() {
										}

										@Override
										public void onComplete(
												SHARE_MEDIA platform,
												int eCode,
												SocializeEntity entity) {
											// Only result code 200 is treated as success; other
											// codes show nothing.
											if (eCode == 200) {
												Toast.makeText(mContext, "分享成功.",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
						}

						@Override
						public void onError(SocializeException e,
								SHARE_MEDIA platform) {
						}

						@Override
						public void onCancel(SHARE_MEDIA platform) {
						}

						@Override
						public void onStart(SHARE_MEDIA platform) {
						}
					});
		}
	}

}
