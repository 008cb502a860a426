/*
 * Shows the signed-in member's profile (name, signature, sent and received counts, head image) and
 * three unread badges, all drawn from values cached in Preferences. Two request methods,
 * getDataThread for the profile and startDataThread for message counts, run RequestRunnable on new
 * threads, and both report back through the single myHandler. The handler tells the two replies
 * apart by the friendsCounted key, writes the result to Preferences and then redraws badges or
 * calls setData. The isFirstGetMessageNum flag skips the count request on the onResume that
 * follows a profile request. A receiver registered in onActivityCreated and removed in
 * onDestroyView redraws the badges on broadcast; the host must be HomeActivity_2_0, whose
 * badge_personal is cast to and updated.
 */
package com.evrivo.gift.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.evrivo.gift.ui.version_2_0.activity.FriendsSearchActivity;
import com.evrivo.gift.ui.version_2_0.activity.GiftRecordsActivity;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;
import com.evrivo.gift.ui.version_2_0.activity.InviteCodeActivity;
import com.evrivo.gift.ui.version_2_0.activity.MyMessageActivity;
import com.evrivo.gift.ui.version_2_0.widget.BadgeView;
import com.evrivo.gift.ui.version_2_0.widget.CircleImageView;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableScrollView;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Des:我的(个人中心)
 */
public class MyFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {

    /**
     * Action the ReceiveBroadCast listens for; a sender may add the boolean extra isBottomButton
     * to pick cached redraw over a new count request.
     */
    public static final String BROADCAST_ACTION = "com.evrivo.gift.notifyNum";
    /**
     * Only used as log text in onResume.
     */
    private final String mPageName = "PersonalFragment";

    /**
     * Built on the first getHeadConfig call and reused after that, so the first image id passed in
     * stays its loading and failure drawable.
     */
    private BitmapDisplayConfig config;

    /**
     * Shared by both request methods; every reply from a RequestRunnable thread arrives here.
     */
    private Handler myHandler;
    /**
     * 个人信息
     */
    private HashMap<String, Object> perInfo;

    /**
     * Shows the cached sendCount; tv_gift_receive below shows receiveCount.
     */
    private TextView tv_gift_send;

    private TextView tv_gift_receive;
    /**
     * 是否网络请求获取消息变更数量（false：不获取）
     */
    private boolean isGetMessageNum;
    /**
     * 为true时onResume不网络请求获取消息变更数量
     */
    private boolean isFirstGetMessageNum;
    /**
     * 接收到的广播
     */
    private ReceiveBroadCast receiveBroadCast;
    /**
     * Last isBottomButton extra read by the receiver; a null intent leaves the previous value in
     * place.
     */
    private boolean isBottomButton;

    /**
     * Attached in initView to the friends icon; shows friendsCounted plus newFriendsCount.
     */
    private BadgeView badge_friends;

    /**
     * Attached in initView to the storage icon; shows giftCount alone.
     */
    private BadgeView badge_gift;

    private PullToRefreshLayout refreshLayout;

    private TextView tv_userName;

    private TextView tv_userSignature;

    private CircleImageView iv_head;

    private PullableScrollView sv_pullable;

    public MyFragment() {
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment,
        // so handleMessage and its view updates run there rather than on the request threads.
        myHandler = new Handler() {
            // Message codes as handled here: 17 carries the response text in obj, 18 and 20 carry
            // a message string to show, and 19 shows a fixed server-error text.
            @Override
            public synchronized void handleMessage(Message msg) {
                // Runs for every message, so the dialog opened by getDataThread closes on success
                // and failure alike; count replies hit it too, though startDataThread opens none.
                dismissLoadingDialog();
                switch (msg.what) {
                    case 17:
                        // The refresh is closed with 0 on the response path and with 1 on the
                        // failure codes below.
                        refreshLayout.refreshFinish(0);
                        String data = msg.obj.toString();
                        // An empty body only ends the refresh and dialog; nothing is parsed or
                        // shown.
                        if (!TextUtils.isEmpty(data)) {
                            MyLog.d(data);

                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> contentMap =
                                    (HashMap<String, Object>) HRDJsonParser.decode(data);
                            if (contentMap != null) {
                                String errro_code = contentMap
                                        .get("returnCode")
                                        .toString();
                                // 0：成功
                                if ("0".equals(errro_code)) {

                                    // Both requests answer through this handler; only the count
                                    // reply is handled as having friendsCounted, so its presence
                                    // picks the badge branch over the profile branch.
                                    if (contentMap.containsKey("friendsCounted")) {
                                        isGetMessageNum = false;
                                        // Cleared so the next onResume will ask for counts again.
                                        isFirstGetMessageNum = false;

                                        // All three numbers are parsed before anything is stored,
                                        // so a missing key (NullPointerException) or non-numeric
                                        // value lands in the catch and leaves the stored counts
                                        // and badges as they were.
                                        try {
                                            int friendsMessageNum =
                                                    Integer.parseInt(contentMap.get("friendsCounted").toString());
                                            int newFriendsMessageNum = Integer.parseInt(contentMap.get("newFriendsCount").toString());
                                            int giftMessageNum = Integer.parseInt(contentMap.get("giftCount").toString());
                                            Preferences.putInt(Preferences.Key.FRIENDSMESSAGENUM, friendsMessageNum);
                                            Preferences.putInt(Preferences.Key.NEWFRIENDSMESSAGENUM, newFriendsMessageNum);
                                            Preferences.putInt(Preferences.Key.GIFTMESSAGENUM, giftMessageNum);
                                            HomeActivity_2_0 homeActivity = (HomeActivity_2_0) getActivity();
                                            // Example: friendsCounted 2, newFriendsCount 1,
                                            // giftCount 3 gives 6 on the host badge, 3 on the gift
                                            // badge and 3 on the friends badge; a badge whose sum
                                            // is 0 is hidden instead.
                                            if ((giftMessageNum + newFriendsMessageNum + friendsMessageNum) == 0) {
                                                if (homeActivity.badge_personal.isShown()) {
                                                    homeActivity.badge_personal.hide();
                                                }
                                            } else {
                                                if (!homeActivity.badge_personal.isShown()) {
                                                    homeActivity.badge_personal.show();
                                                }
                                                homeActivity.badge_personal.setText("" + (friendsMessageNum + newFriendsMessageNum + giftMessageNum));
                                            }
                                            if (giftMessageNum == 0) {
                                                if (badge_gift.isShown()) {
                                                    badge_gift.hide();
                                                }
                                            } else {
                                                if (!badge_gift.isShown()) {
                                                    badge_gift.show();
                                                }
                                                badge_gift.setText("" + giftMessageNum);
                                            }
                                            if ((friendsMessageNum + newFriendsMessageNum) == 0) {
                                                if (badge_friends.isShown()) {
                                                    badge_friends.hide();
                                                }
                                            } else {
                                                if (!badge_friends.isShown()) {
                                                    badge_friends.show();
                                                }
                                                badge_friends.setText("" + (friendsMessageNum + newFriendsMessageNum));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Ends here so a count reply never reaches the profile
                                        // fields below, which it is not read for.
                                        return;
                                    }
                                    // Kept for onClick, which passes it to PersonalCenterActivity
                                    // as the info extra.
                                    perInfo = contentMap;

                                    // 把用户名称保存一下
                                    Preferences.putString("userName", perInfo
                                            .get("nickName")
                                            .toString());
                                    Preferences.putString("sign", perInfo
                                            .get("sign").toString());
                                    Preferences.putString("sendCount", perInfo
                                            .get("sendCount").toString());
                                    Preferences.putString("receiveCount", perInfo
                                            .get("receiveCount").toString());
                                    // Unlike the other fields this one is stored under a
                                    // Preferences.Key constant.
                                    Preferences.putString(Preferences.Key.ISBINDWX, contentMap
                                            .get("isBindWX").toString());
                                    Preferences.putString("mobileNum",
                                            contentMap.get("mobile").toString());

                                    Preferences.putString("headImg", perInfo
                                            .get("headImg").toString());

                                    // Redraws from Preferences, which now hold the values just
                                    // written, instead of reading contentMap directly.
                                    setData();

                                } else {

                                    // Shown only when the server supplied a description; otherwise
                                    // a failed returnCode is silent.
                                    String returnDesc = (String) contentMap
                                            .get("returnDesc");
                                    if (returnDesc != null) {
                                        showMsg(returnDesc);
                                    }
                                }
                            } else {

                                // decode returned null, so the body could not be read as the
                                // expected map.
                                showMsg(R.string.request_error_net);
                            }
                        }
                        break;
                    case 18:
                        refreshLayout.refreshFinish(1);
                        String failure = (String) msg.obj;
                        showMsg(failure);
                        break;
                    case 19:
                        refreshLayout.refreshFinish(1);
                        showMsg(R.string.error_server);
                        break;
                    case 20:
                        refreshLayout.refreshFinish(1);
                        String net = (String) msg.obj;
                        showMsg(net);
                        break;
                    default:
                        break;
                }
            }
        };
    }


    /**
     * Adds nothing beyond the base onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds it to container.
        fragmentView = inflater.inflate(R.layout.fragment_personal, container,
                false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views and badges must exist before the receiver is registered, because onReceive may
        // update badge_gift and badge_friends.
        initView();
        //注册接收广播
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION);
        // Registered on mContext, and paired with unregisterReceiver in onDestroyView.
        mContext.registerReceiver(receiveBroadCast, intentFilter);
    }

    private void initView() {
        findViewById(R.id.head_view).setBackgroundColor(mContext.getResources().getColor(R.color.app_bg_2_0));
        tv_userName = (TextView) findViewById(R.id.tv_userName);
        tv_userSignature = (TextView) findViewById(R.id.tv_userSignature);
        iv_head = (CircleImageView) findViewById(R.id.iv_head);
        tv_gift_send = (TextView) findViewById(R.id.tv_gift_send);

        tv_gift_receive = (TextView) findViewById(R.id.tv_gift_receive);

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);

        sv_pullable = (PullableScrollView) findViewById(R.id.sv_pullable);

        findViewById(R.id.ll_personal_wallet).setOnClickListener(this);
        findViewById(R.id.ll_personal_warehouse).setOnClickListener(this);
        findViewById(R.id.ll_personal_orders).setOnClickListener(this);
        findViewById(R.id.rl_personal_friends).setOnClickListener(this);
        findViewById(R.id.rl_add_friend).setOnClickListener(this);
        findViewById(R.id.ll_personal_setting).setOnClickListener(this);
        findViewById(R.id.rl_personal).setOnClickListener(this);

        findViewById(R.id.ll_gift_receive).setOnClickListener(this);
        findViewById(R.id.ll_gift_send).setOnClickListener(this);
        findViewById(R.id.ll_personal_conllection).setOnClickListener(this);
        findViewById(R.id.ll_personal_invite).setOnClickListener(this);
        findViewById(R.id.ll_personal_msg).setOnClickListener(this);

        // Makes the first onResume skip the count request, as getDataThread below is already
        // fetching the profile.
        isFirstGetMessageNum = true;
        refreshLayout.setOnRefreshListener(this);
        sv_pullable.canUp = false;

        ImageView icon_friend = (ImageView) findViewById(R.id.icon_my_friend);
        ImageView icon_storage = (ImageView) findViewById(R.id.icon_my_storage);

        // Each BadgeView is tied to its icon view; size 11 text in the top-right corner.
        badge_friends = new BadgeView(mContext, icon_friend);
        badge_friends.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        badge_friends.setTextSize(11);
        badge_gift = new BadgeView(mContext, icon_storage);
        badge_gift.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        badge_gift.setTextSize(11);
        // First profile load; it also sets isFirstGetMessageNum and shows the loading dialog.
        getDataThread();
    }

    @Override
    public void onResume() {
        super.onResume();

        MyLog.e("PersonalFragment-OnResume", mPageName);

        // Cached values are drawn at once, before any reply, so the page is filled even offline.
        setData();

        // Count request runs on every resume except the first one after a profile request;
        // example: initView sets the flag true, first resume skips, the next resume fetches
        // counts.
        if (!isFirstGetMessageNum) {
            startDataThread("http://service.example/api/member/getMessageCount");
        }

        // Cleared after the check so only one resume is skipped.
        isFirstGetMessageNum = false;
    }

    /**
     * Draws all profile text, head image and badges from Preferences only; it is called from
     * onResume and after a profile reply.
     */
    private synchronized void setData() {
        // 设置名称
        tv_userName.setText(Preferences.getString("userName"));
        tv_userSignature.setText(Preferences.getString("sign"));
        tv_gift_send.setText(Preferences.getString("sendCount"));
        tv_gift_receive.setText(Preferences.getString("receiveCount"));

        String headUrl = Preferences.getString("headImg");
        // A null URL skips loading and leaves whatever the image view already shows.
        if (headUrl != null) {
            // A new BitmapUtils is made on each call; the shared config from getHeadConfig
            // supplies the placeholder.
            BitmapUtils bitmapUtils = new BitmapUtils(mContext);
            bitmapUtils.display(iv_head, headUrl, getHeadConfig(R.drawable.icon_quan_head));
        }

        int friendsMessageNum = Preferences.getInt(Preferences.Key.FRIENDSMESSAGENUM);
        int newFriendsMessageNum = Preferences.getInt(Preferences.Key.NEWFRIENDSMESSAGENUM);
        int giftMessageNum = Preferences.getInt(Preferences.Key.GIFTMESSAGENUM);
        // Cast requires the fragment to be hosted by HomeActivity_2_0, which owns badge_personal.
        HomeActivity_2_0 homeActivity = (HomeActivity_2_0) getActivity();
        // Same badge rules as the count reply in handleMessage, applied to the stored counts.
        if ((giftMessageNum + newFriendsMessageNum + friendsMessageNum) == 0) {
            if (homeActivity.badge_personal.isShown()) {
                homeActivity.badge_personal.hide();
            }
        } else {
            if (!homeActivity.badge_personal.isShown()) {
                homeActivity.badge_personal.show();
            }
            homeActivity.badge_personal.setText("" + (friendsMessageNum + newFriendsMessageNum + giftMessageNum));
        }
        if (giftMessageNum == 0) {
            if (badge_gift.isShown()) {
                badge_gift.hide();
            }
        } else {
            if (!badge_gift.isShown()) {
                badge_gift.show();
            }
            badge_gift.setText("" + giftMessageNum);
        }
        if ((friendsMessageNum + newFriendsMessageNum) == 0) {
            if (badge_friends.isShown()) {
                badge_friends.hide();
            }
        } else {
            if (!badge_friends.isShown()) {
                badge_friends.show();
            }
            badge_friends.setText("" + (friendsMessageNum + newFriendsMessageNum));
        }
    }

    @Override
    public void onPause() {
        // Adds nothing beyond the base onPause.
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The null check and reset stop a second unregister, which would throw
        // IllegalArgumentException for an unknown receiver.
        if (receiveBroadCast != null) {
            mContext.unregisterReceiver(receiveBroadCast);
            receiveBroadCast = null;
        }
        super.onDestroyView();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Switches on the result code, not the request code, so any activity started for result
        // that returns 52 triggers a profile reload.
        switch (resultCode) {

            case 52:
                getDataThread();
                isGetMessageNum = false;
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Stays null for targets that need no extras.
        Bundle bundle = null;
        switch (v.getId()) {
            case R.id.rl_personal:
                intent = new Intent(mContext, PersonalCenterActivity.class);
                bundle = new Bundle();
                // perInfo is null until a profile reply succeeds, so the info extra can be null if
                // tapped early.
                bundle.putSerializable("info", perInfo);
                intent.putExtras(bundle);
                // Request code 51; the reply is matched in onActivityResult by result code 52
                // only.
                startActivityForResult(intent, 51);
                break;

            case R.id.ll_gift_receive:
                bundle = new Bundle();
                // Same target as ll_gift_send; status 1 here and 2 there select which records it
                // opens with.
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
            case R.id.rl_add_friend:  //添加好友
                intent = new Intent(mContext, FriendsSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_personal_friends: // 好友
                intent = new Intent(mContext, FriendsActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_personal_warehouse: // 礼品仓库

                intent = new Intent(mContext, GiftHouseActivity.class);
                startActivity(intent);

                break;
            case R.id.ll_personal_orders: // 我的订单
                intent = new Intent(mContext, MyOrderListActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_personal_wallet:  //钱包
                intent = new Intent(mContext, MyAccountActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_personal_conllection: //收藏
                intent = new Intent(mContext, CollectActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_personal_invite: //邀请获积分
                intent = new Intent(mContext, InviteCodeActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_personal_msg:  //我的消息
                intent = new Intent(mContext, MyMessageActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_personal_setting:  //设置
                intent = new Intent(mContext, SettingActivity.class);
                // CLEAR_TOP, and the host activity is stored on the GiftApp instance before the
                // settings screen opens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                GiftApp.getApp().homeActivity = getActivity();
                startActivity(intent);
                break;
            default:
                break;
        }

    }


    public BitmapDisplayConfig getHeadConfig(int imgId) {
        // Only the first call builds the config; a later call with a different imgId still returns
        // the drawable from the first.
        if (config == null) {
            config = new BitmapDisplayConfig();

            Drawable defaultDraw = mContext.getResources().getDrawable(
                    imgId);
            config.setLoadingDrawable(defaultDraw);
            // One drawable serves both while loading and after a failed load.
            config.setLoadFailedDrawable(defaultDraw);

        }
        return config;
    }

    /**
     * 网络请求获取个人信息并改变数据
     */
    public void getDataThread() {
        // Builds JSON with memberId and deviceNo, encrypts it with Des3, URL-encodes it as UTF-8
        // and sends it as param with origin 2 and the app version. The reply reaches myHandler as
        // code 17 and takes the profile branch.
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));

            MyLog.d(jo.toString());

            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version",
                    DeviceInfo.getVersionName(mContext));

            // Opened only once all parameters are built, so a failure above leaves no dialog open.
            showLoadingDialog();
            isGetMessageNum = false;
            // Set before the thread starts so the handler and the next onResume see it; the
            // following resume then skips the count request.
            isFirstGetMessageNum = true;

            // 启动网络请求的线程
            new Thread(new RequestRunnable(myHandler, "http://service.example/api/member/detail",
                    mContext, params)).start();

        } catch (JSONException e) {
            // Any failure is only printed; no request is sent and the refresh layout is not
            // finished.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 网络请求获取消息变更数量
     */
    public void startDataThread(String url) {
        // Same encoding as getDataThread but with only memberId in the JSON and no loading dialog;
        // the url is passed in, and both callers here use the message-count address.
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            MyLog.d(jo.toString());

            String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
                    "utf-8");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version",
                    DeviceInfo.getVersionName(mContext));

            // Set before the thread starts; the count branch of the handler clears it again.
            isGetMessageNum = true;

            // 启动网络请求的线程
            new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-down reloads the full profile; handleMessage ends the refresh when a reply arrives.
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        getDataThread();
    }

    /**
     * Nothing is loaded on pull-up.
     */
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

    }


    /**
     * Inner class, so it reads and writes the fragment's fields and badges directly.
     */
    class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                isBottomButton = intent.getBooleanExtra("isBottomButton", false);
            }

            // Without the extra, or with it false, fresh counts are requested; with true, the
            // badges are redrawn from the stored counts without a request.
            if (!isBottomButton) {
                startDataThread("http://service.example/api/member/getMessageCount");
            } else {
                int friendsMessageNum = Preferences.getInt(Preferences.Key.FRIENDSMESSAGENUM);
                int newFriendsMessageNum = Preferences.getInt(Preferences.Key.NEWFRIENDSMESSAGENUM);
                int giftMessageNum = Preferences.getInt(Preferences.Key.GIFTMESSAGENUM);
                HomeActivity_2_0 homeActivity = (HomeActivity_2_0) getActivity();
                // Same badge rules as setData, for example stored counts 0, 0 and 0 hide all three
                // badges.
                if ((giftMessageNum + newFriendsMessageNum + friendsMessageNum) == 0) {
                    if (homeActivity.badge_personal.isShown()) {
                        homeActivity.badge_personal.hide();
                    }
                } else {
                    if (!homeActivity.badge_personal.isShown()) {
                        homeActivity.badge_personal.show();
                    }
                    homeActivity.badge_personal.setText("" + (friendsMessageNum + newFriendsMessageNum + giftMessageNum));
                }
                if (giftMessageNum == 0) {
                    if (badge_gift.isShown()) {
                        badge_gift.hide();
                    }
                } else {
                    if (!badge_gift.isShown()) {
                        badge_gift.show();
                    }
                    badge_gift.setText("" + giftMessageNum);
                }
                if ((friendsMessageNum + newFriendsMessageNum) == 0) {
                    if (badge_friends.isShown()) {
                        badge_friends.hide();
                    }
                } else {
                    if (!badge_friends.isShown()) {
                        badge_friends.show();
                    }
                    badge_friends.setText("" + (friendsMessageNum + newFriendsMessageNum));
                }
            }
        }
    }
}
