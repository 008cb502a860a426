/*
 * After payment, lets the user give the ordered gift in one of three ways. The order and product
 * maps come from the launching Intent and fill the header. Choosing an app friend returns through
 * onActivityResult with request 0 and calls sendThread with that friend's id at once. Choosing a
 * platform (request 1) runs sharePlatform, which opens an SMS or mail composer or posts through
 * the Umeng controller. "To address" calls sendThread with the user's own id, and myHandler uses
 * isToAddress to open either the gift details or the success page.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.GiftDetailsActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SendSuccessActivity;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * @Description: 支付成功后赠送礼物：送给App好友、通过平台分享、或寄到地址
 */
public class SendFriendsActivity extends BaseActivity {

    private TextView tv_friendName, tv_platform;
    private HashMap<String, Object> orderInfo;
    private HashMap<String, Object> productInfo;
    /**
     * Starts empty; it is passed to FriendsSelectActivity and replaced by the chosen friend's
     * memberId.
     */
    private String friendId = "";
    /**
     * 0 until a platform is chosen; sharePlatform reads 2 as SMS, 3 as mail, 4 as QQ and anything
     * else as WeChat.
     */
    private int platformTag;
    /** 寄到地址：礼物先放入自己的宝箱 */
    private boolean isToAddress;
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_send_friends);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        setTitleText("赠送礼物");
        // The back arrow is hidden, so the right-hand "完成" text, handled as tv_right in onClick,
        // is the way out.
        iv_back.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("完成");

        tv_friendName = (TextView) findViewById(R.id.tv_friendName);
        tv_platform = (TextView) findViewById(R.id.tv_platform);
        findViewById(R.id.rl_send_friends).setOnClickListener(this);
        findViewById(R.id.rl_orther_friends).setOnClickListener(this);
        findViewById(R.id.rl_address_info).setOnClickListener(this);

        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                // Unchecked casts; if the extras lack either map it stays null and its header
                // fields are left unfilled.
                orderInfo = (HashMap<String, Object>) bundle.getSerializable("orderInfo");
                productInfo = (HashMap<String, Object>) bundle.getSerializable("productInfo");
            }
        }
        if (orderInfo != null) {
            ((TextView) findViewById(R.id.tv_product_count)).setText("X " + orderInfo.get("count").toString());
        }
        if (productInfo != null) {
            ((TextView) findViewById(R.id.tv_product_name)).setText(productInfo.get("productName").toString());
            // Only the first picture's "normal" URL is shown; an empty or missing list leaves the
            // image view as laid out.
            ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) productInfo.get("productPicList");
            if (picList != null && picList.size() > 0) {
                new BitmapUtils(mContext).display((ImageView) findViewById(R.id.iv_product_img),
                        picList.get(0).get("normal").toString(), getImgConfig(R.drawable.icon_loading_default));
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_right:
                finish();
                break;
            case R.id.rl_send_friends:
                bundle = new Bundle();
                bundle.putString("appFriendId", friendId);
                // Request code 0 routes the result to the friend branch of onActivityResult.
                NextPageForResult(FriendsSelectActivity.class, bundle, 0);
                break;
            case R.id.rl_orther_friends:
                bundle = new Bundle();
                bundle.putInt("platformTag", platformTag);
                // Request code 1 routes the result to the platform branch of onActivityResult.
                NextPageForResult(PlatformActivity.class, bundle, 1);
                break;
            case R.id.rl_address_info:
                isToAddress = true;
                // Sends to the user's own member id, and the flag is set first so the reply leads
                // to gift details.
                sendThread(Preferences.getString(Preferences.Key.MEMBERID));
                break;
            default:
                break;
        }
    }

    /**
     * Only result code 153 with extras is handled; any other result is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != 153 || data == null || data.getExtras() == null) {
            return;
        }
        if (requestCode == 0) {
            HashMap<String, Object> friendInfo = (HashMap<String, Object>) data.getExtras().getSerializable("friendInfo");
            if (friendInfo != null) {
                friendId = friendInfo.get("memberId").toString();
                Object name = friendInfo.get("noteName");
                // The name prefers noteName and falls back to nickName when it is null or empty;
                // String.valueOf shows "null" if both are missing.
                if (name == null || TextUtils.isEmpty(name.toString())) {
                    name = friendInfo.get("nickName");
                }
                tv_friendName.setText(String.valueOf(name));
                isToAddress = false;
                // The gift is sent as soon as a friend is picked, with isToAddress cleared so the
                // reply leads to the success page.
                sendThread(friendId);
            }
        } else if (requestCode == 1) {
            platformTag = data.getExtras().getInt("platformTag");
            // Choosing a platform starts the share at once.
            sharePlatform();
        }
    }

    /** 通过平台把礼物告诉好友 */
    private void sharePlatform() {
        // The product name is empty when productInfo is null.
        String productName = productInfo == null ? "" : productInfo.get("productName").toString();
        String text = "我送了你一份礼物：" + productName + "，快来礼物App领取吧";
        // SMS and mail use ACTION_SENDTO with no recipient, so the user fills it in; neither
        // reports back, so only the Umeng branch reaches SendSuccessActivity.
        if (platformTag == 2) {
            tv_platform.setText("短信");
            Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            sms.putExtra("sms_body", text);
            startActivity(sms);
        } else if (platformTag == 3) {
            tv_platform.setText("邮件");
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            mail.putExtra(Intent.EXTRA_SUBJECT, "礼物");
            mail.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(mail);
        } else {
            tv_platform.setText(platformTag == 4 ? "QQ" : "微信");
            mController.setShareContent(text);
            // Tag 4 posts to QQ and anything else to WeChat, matching the label set just above.
            mController.postShare(this, platformTag == 4 ? SHARE_MEDIA.QQ : SHARE_MEDIA.WEIXIN,
                    new SocializeListeners.SnsPostListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                            if (eCode == 200) {
                                bundle = new Bundle();
                                // The platform share passes tag 2, while the direct send in
                                // myHandler passes tag 1.
                                bundle.putInt("tag", 2);
                                NextPage(SendSuccessActivity.class, bundle, true);
                            } else {
                                showMsg("分享失败");
                            }
                        }
                    });
        }
    }

    /** 把已支付订单的礼物送给好友（送给自己即放入自己的宝箱） */
    private void sendThread(String receiverId) {
        // Puts member, device, orderId, orderNo and receiver in JSON, then Des3 and URL encoding;
        // if orderInfo is null the exception is caught here, and nothing is sent and no dialog is
        // shown.
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            jo.put("orderId", orderInfo.get("orderId").toString());
            jo.put("orderNo", orderInfo.get("orderNo").toString());
            jo.put("friendId", receiverId);
            MyLog.d(jo.toString());
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            // Closed at the top of myHandler.handleMessage.
            showCommitLoadingDialog("正在赠送...");
            new Thread(new RequestRunnable(myHandler, "http://shop.example/api/giftorder/send", mContext, params)).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closed for every message before its case is examined.
            dismissCommitLoadingDialog();
            switch (msg.what) {
                case 17:
                    String data = msg.obj.toString();
                    if (!TextUtils.isEmpty(data)) {
                        MyLog.d(data);
                        HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
                        if (contentMap != null) {
                            if ("0".equals(contentMap.get("returnCode").toString())) {
                                bundle = new Bundle();
                                // isToAddress holds the value from the most recent sendThread
                                // call.
                                if (isToAddress) {
                                    // 礼物已放入自己的宝箱，从礼物详情填写地址配送
                                    HashMap<String, Object> giftInfo = new HashMap<>();
                                    // giftId is read from the reply; a missing key throws here.
                                    giftInfo.put("giftId", contentMap.get("giftId").toString());
                                    giftInfo.put("giftReceiverId", contentMap.get("giftId").toString());
                                    bundle.putSerializable("data", (Serializable) giftInfo);
                                    NextPage(GiftDetailsActivity.class, bundle, true);
                                } else {
                                    bundle.putInt("tag", 1);
                                    NextPage(SendSuccessActivity.class, bundle, true);
                                }
                            } else {
                                String desc = (String) contentMap.get("returnDesc");
                                if (desc != null) {
                                    showMsg(desc);
                                }
                            }
                        } else {
                            // A reply the parser could not turn into a map gets the generic
                            // network-error text.
                            showMsg(R.string.request_error_net);
                        }
                    }
                    break;
                case 19:
                    // Codes without a case here, such as 18, only close the dialog.
                    showMsg(R.string.request_error_server);
                    break;
                case 20:
                    showMsg((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
}
