/*
 * Hosts a web page inside a WebView and lets that page start a social share. setViewOrDate
 * configures the WebView, exposes InJavaScript to page scripts and loads the URL passed in the
 * intent with the member id appended. When the page calls shareCoupon, the share fields are
 * stored, content is built for QQ, WeChat, WeChat moments and Weibo, and a message to myHandler
 * shows the share popup on the main thread. Taps on the popup come back to onClick, which picks
 * the target platform and posts the share, while back presses walk the WebView history before
 * closing.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.evrivo.gift.R;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;

public class RedEnvelopesWebActivity extends BaseActivity {
	
	/**
	 * Share board, null until the first share request, then built once and reused for later
	 * requests.
	 */
	private PopupWindow pop;
	private WebView wv_envelopes;
	private static final int SHAREWHAT = 0x11;
	/**
	 * Written by shareCoupon from page script and read by setShareContent straight after, so they
	 * always hold the latest values the page sent.
	 */
	private String shareUrl,shareImgUrl,shareTitle,shareContent;
	//友盟分享
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	/**
	 * Target chosen in onClick just before posting; the WeChat and QQ branches set it and then
	 * rely on the shared postShare call at the end of onClick.
	 */
	private SHARE_MEDIA shareMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_red_envelopes);
	}

	@Override
	protected void setViewOrDate() {
		TextView tv_title = (TextView) findViewById(R.id.tv_titleName);
		tv_title.setText("红包");
		wv_envelopes = (WebView) findViewById(R.id.wv_red_envelopes);
		findViewById(R.id.iv_back).setOnClickListener(this);
		WebSettings wSet = wv_envelopes.getSettings();
		// Page scripts reach InJavaScript through the global name giftMall, e.g.
		// giftMall.shareCoupon(url, img, title, text); only methods annotated with
		// JavascriptInterface are visible to them.
		wv_envelopes.addJavascriptInterface(new InJavaScript(),"giftMall");
		wSet.setJavaScriptEnabled(true); 
		wv_envelopes.setHorizontalScrollBarEnabled(false);// 水平滚动条
		wv_envelopes.setVerticalScrollBarEnabled(false);// 垂直滚动条
		// 0 is a fully transparent color, so the layout behind shows through until the page
		// paints.
		wv_envelopes.setBackgroundColor(0);
		wv_envelopes.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.e("----onJsAlert-----", "-------onJsAlert-------");
				return super.onJsAlert(view, url, message, result);
			}
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				Log.e("----onJsConfirm-----", "-------onJsConfirm-------");
				return super.onJsConfirm(view, url, message, result);
			}
		});
		wv_envelopes.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.e("----onPageStarted-----", "-------onPageStarted-------");
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.e("----onPageFinished-----", "-------onPageFinished-------");
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns the default, so links load inside this same WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null){
				// The name extra replaces the default title, and without a url extra nothing is
				// loaded.
				String name = bundle.getString("name");
				String url = bundle.getString("url");
				if (name != null) {
					tv_title.setText(name);
				}
				// The member id is joined with '&', so the URL is expected to carry a query string
				// already; e.g. page?a=1 becomes page?a=1&memberId=42.
				if (url != null) {
					//加载页面
					wv_envelopes.loadUrl(url+"&memberId="+Preferences.getString(Preferences.Key.MEMBERID));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back arrow first steps back through page history and closes the activity only when
		// none is left.
		case R.id.iv_back:
			//返回
			if(wv_envelopes.canGoBack()){
				wv_envelopes.goBack();
			}else{
				finish();
			}
			return;
		// The WeChat, moments and QQ cases register their platform handler and break to the common
		// postShare below, while Weibo and cancel return on their own.
		case R.id.tv_weixin:
			//分享到微信好友
			shareMedia = SHARE_MEDIA.WEIXIN;
			addWXPlatform();
			break;
		case R.id.tv_weixin_circle:
			//分享到微信朋友圈
			shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
			addWXPlatform();
			break;
		case R.id.tv_sina:
			//分享到微博
			shareMedia = SHARE_MEDIA.SINA;
			// Weibo posts here with its own listener, which reports completion without checking
			// the result code, then returns to skip the common post.
			mController.postShare(this, shareMedia, new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                    Toast.makeText(mContext, "开始分享", Toast.LENGTH_SHORT).show();
                }
                
                @Override
                public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                    Toast.makeText(mContext, "分享完成", Toast.LENGTH_SHORT ).show();
                }
			});
			return;
		case R.id.tv_qq:
			//分享到qq
			shareMedia = SHARE_MEDIA.QQ;
			addQQPlatform();
			
			break;
		// Cancel only closes the popup if it is open and never posts.
		case R.id.tv_cancel:
			//取消
			if(pop != null && pop.isShowing())
			{
				pop.dismiss();
			}
			return;
		}
		// Shared post for WeChat, moments and QQ: eCode 200 shows success, any other code is shown
		// in the message, with -101 labelled as not authorised; e.g. eCode 40002 shows
		// 分享失败[40002].
		mController.postShare(this, shareMedia, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
				Toast.makeText(mContext, "开始分享.", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				if (eCode == 200) {
					Toast.makeText(mContext, "分享成功.", Toast.LENGTH_SHORT).show();
				} else {
					String eMsg = "";
					if (eCode == -101) {
						eMsg = "没有授权";
					}
					Toast.makeText(mContext,"分享失败[" + eCode + "] " + eMsg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/*
	 * js调用java方法
	 */
	class InJavaScript{
		@JavascriptInterface
		public void shareCoupon(String shareUrl, String shareImg,String shareTitle,String shareContent){
			MyLog.e("----分享----");
			RedEnvelopesWebActivity.this.shareUrl = shareUrl;
			RedEnvelopesWebActivity.this.shareImgUrl = shareImg;
			RedEnvelopesWebActivity.this.shareTitle = shareTitle;
			RedEnvelopesWebActivity.this.shareContent = shareContent;
			//设置分享内容
			setShareContent();
			myHandler.sendEmptyMessage(SHAREWHAT);
		}
		
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// The hardware back key mirrors the back arrow: it is consumed while the page has history,
		// otherwise default handling runs.
		if((keyCode == KeyEvent.KEYCODE_BACK)&&(wv_envelopes.canGoBack())){
			wv_envelopes.goBack();
			b = true;
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; it is the hop
	 * that lets shareCoupon show UI, and other message codes are ignored.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHAREWHAT:
				showSharePop();
			    break;
			}
		}
	};
	private void showSharePop(){
		// Built once: inflate the share layout, route all five buttons to onClick, span the full
		// width and wrap the content height.
		if(pop == null){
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
	        // Black at alpha 50 of 255 gives a light dim behind the board.
	        ColorDrawable dw = new ColorDrawable(Color.argb(50, 0, 0, 0));   
	        pop.setBackgroundDrawable(dw);
		}
		// Anchored to the view with id main, pinned bottom centre with no offset.
		pop.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	}


	private void setShareContent() {
		//配置SSO
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		
		// One image, loaded from the page's image URL, is shared by all four content objects.
		UMImage shareImg = new UMImage(this, shareImgUrl);
		// 设置QQ分享内容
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
		
		// 微信圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(shareContent);
		circleMedia.setTargetUrl(shareUrl);
		circleMedia.setTitle(shareTitle);
		circleMedia.setShareImage(shareImg);
		mController.setShareMedia(circleMedia);

		// 新浪微博
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareContent(shareContent);
		sinaContent.setTargetUrl(shareUrl);
		sinaContent.setShareImage(shareImg);
		mController.setShareMedia(sinaContent);

	}

	/**
	 * Registers two WeChat handlers with the same credentials, the second flagged for moments, so
	 * both targets are available; it runs on each WeChat or moments tap.
	 */
	private void addWXPlatform() {
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId,appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	/**
	 * Registers QQ sign-on with the share SDK on each QQ tap, before the common postShare.
	 */
	private void addQQPlatform(){
		// 添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
