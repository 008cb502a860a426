/*
 * Lets the user attach a phone number to a third-party account: they request a verification code,
 * then send it to a login or a bind endpoint, chosen by the "type" extra. Each request is a
 * DES3-encrypted, URL-encoded JSON payload sent on a background thread through RequestRunnable.
 * Replies come back on myHandler, which uses the isUnionLogin and isUnionBind flags to tell which
 * request a reply answers. A successful code request starts MyRunnable, whose one-second ticks go
 * to the handler field, which counts recLen down and restores the button label at zero.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.message.PushAgent;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title:绑定手机号
 */
public class BindMobileActivity extends BaseActivity {
    private Button btn_getCode, btn_register;
    private EditText et_phoneNum, et_code,et_invite_code;
    /**
     * Seconds left in the code countdown; set to 60 on each code click and lowered by one per tick
     * in the handler field.
     */
    private int recLen;
    /**
     * isVerification is true from a code request until that request fails or the countdown ends;
     * it blocks repeat code clicks and keeps MyRunnable looping. isUnionLogin and isUnionBind mark
     * which request is outstanding so myHandler can route the reply.
     */
    private boolean isVerification, isNext, isUnionLogin, isUnionBind;
    /**
     * Kept so the back button and the end of the countdown can interrupt the countdown thread.
     */
    private Thread timeThread;
    /**
     * Third-party profile taken from the extras; the keys openid, unionid, headimgurl, nickname
     * and sex are read from it.
     */
    private Map<String, Object> wxInfo;
    /**
     * Request code given to BackPage when the screen closes after a successful login or bind.
     */
    private final int REQUESTCODE_BINDMOBILE = 88;

    private String type, mobileNum, code;
    /**
     * Values sent as unionType; the shown code passes only UNIONTYPE_WECHAT.
     */
    private final static String UNIONTYPE_WECHAT = "4", UNIONTYPE_QQ = "1", UNIONTYPE_SINA = "2", UNIONTYPE_MOBILENUM = "5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_bind_mobile);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        // Fetched before any request because its registration id is sent as deviceNo and
        // notifyCode.
        mPushAgent = PushAgent.getInstance(this);
        setTitleText("绑定手机");
        isVerification = false;
        isNext = false;
        btn_getCode = (Button) findViewById(R.id.btn_getCode);
        et_code = (EditText) findViewById(R.id.et_code);
        et_phoneNum = (EditText) findViewById(R.id.et_phoneNum);
        et_invite_code= (EditText) findViewById(R.id.et_invite_code);
        btn_register = (Button) findViewById(R.id.btn_next);
        btn_getCode.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        // When type is "0", submit uses the login endpoint; any other value, null included, uses
        // bind. If wxInfo stays null, submit does nothing.
        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                type = bundle.getString("type");
                wxInfo = (Map<String, Object>) bundle.getSerializable("wxInfo");
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // 获取验证码
            case R.id.btn_getCode:
                // Ignores clicks while a code request or countdown is pending; otherwise resets
                // the countdown to its full 60 before sending.
                if (!isVerification) {
                    isNext = false;
                    recLen = 60;
                    startGetCodeThread();
                }
                break;
            case R.id.btn_next:
                // The login path sends the full profile (avatar, nickname, gender); the bind path
                // sends only the ids.
                if ("0".equals(type)) {
                    startUnionLoginThread(wxInfo, UNIONTYPE_WECHAT);
                } else {
                    startUnionLoginBindThread(wxInfo, UNIONTYPE_WECHAT);
                }
                break;
            case R.id.tv_left:
                // Clearing the flag ends MyRunnable's loop, and the interrupt wakes it from its
                // sleep.
                isVerification = false;
                if (timeThread != null)
                    timeThread.interrupt();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void startGetCodeThread() {
        try {

            mobileNum = et_phoneNum.getText().toString();
            // The flag is set only after a non-empty number, so an empty field leaves the button
            // usable.
            if (TextUtils.isEmpty(mobileNum)) {
                showMsg("请填写手机号码！");
            } else {
                isVerification = true;
                JSONObject jo = new JSONObject();
                jo.put("mobile", mobileNum);
                jo.put("deviceNo",mPushAgent.getRegistrationId());
                MyLog.d(jo.toString());
                // The payload goes JSON, then Des3.encode, then URL-encoding in UTF-8, and is sent
                // as the single "param" field with origin "2" and the app version.
                String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
                HashMap<String, String> params = new HashMap<>();
                params.put("param", joDes);
                params.put("origin", "2");
                params.put("version", DeviceInfo.getVersionName(mContext));
                isNext = false;
                // Clearing both union flags makes myHandler treat the reply as a code reply and
                // start the countdown.
                isUnionBind = false;
                isUnionLogin = false;
                new Thread(new RequestRunnable(myHandler, "http://app-server.example/api/member/mobile/sendCode", mContext, params)).start();
            }
        } catch (JSONException e) {
            // Resets the guard on any failure so the user can try again.
            isVerification = false;
            e.printStackTrace();
        } catch (Exception e) {
            isVerification = false;
            e.printStackTrace();
        }
    }

    /**
     * 绑定手机号与第三方登录
     */
    @SuppressWarnings("unchecked")
    private void startUnionLoginBindThread(Map<String, Object> info, String type) {
        // A null profile makes submit a silent no-op.
        if (info != null) {
            try {

                JSONObject jo = new JSONObject();
                mobileNum = et_phoneNum.getText().toString();
                code = et_code.getText().toString();
                if (TextUtils.isEmpty(mobileNum)) {
                    showMsg("请填写手机号码！");
                } else if (TextUtils.isEmpty(code)) {
                    showMsg("请填写验证码！");
                } else {
                    // With no stored member id (an empty string), "0" is sent in its place.
                    jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID).equals("") ? "0" : Preferences.getString(Preferences.Key.MEMBERID));
                    jo.put("valiCode", code);
                    jo.put("mobile", mobileNum);
                    jo.put("invitationCode", et_invite_code.getText().toString());
                    // If the map has no entry for a key, get gives null and toString throws; the
                    // catch below logs it and no request is sent.
                    jo.put("token", info.get("openid").toString());
                    jo.put("unionId", info.get("unionid").toString());
                    jo.put("unionType", type);
                    jo.put("deviceNo", mPushAgent.getRegistrationId());
                    jo.put("device", DeviceInfo.getDeviceInfo(mContext));
                    jo.put("notifyCode", mPushAgent.getRegistrationId());
                    String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("param", joDes);
                    params.put("origin", "2");
                    params.put("version", DeviceInfo.getVersionName(mContext));
                    // myHandler dismisses this dialog on every reply, whatever its outcome.
                    showDialog();
                    // Routes the reply to the bind branch and clears the other flags so only one
                    // branch matches.
                    isUnionBind = true;
                    isNext = false;
                    isUnionLogin = false;
                    new Thread(new RequestRunnable(myHandler, "http://app-server.example/api/member/loginBindByUnion", mContext, params)).start();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 第三方登录
     */
    @SuppressWarnings("unchecked")
    private void startUnionLoginThread(Map<String, Object> info, String type) {
        if (info != null) {
            try {

                JSONObject jo = new JSONObject();
                mobileNum = et_phoneNum.getText().toString();
                code = et_code.getText().toString();
                if (TextUtils.isEmpty(mobileNum)) {
                    showMsg("请填写手机号码！");
                } else if (TextUtils.isEmpty(code)) {
                    showMsg("请填写验证码！");
                } else {
                    jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID).equals("") ? "0" : Preferences.getString(Preferences.Key.MEMBERID));
                    jo.put("mobile", mobileNum);
                    jo.put("valiCode", code);
                    jo.put("invitationCode", et_invite_code.getText().toString());
                    jo.put("token", info.get("openid").toString());
                    jo.put("unionId", info.get("unionid").toString());
                    jo.put("headImg", info.get("headimgurl").toString());
                    jo.put("unionType", type);
                    jo.put("nickName", info.get("nickname").toString());
                    jo.put("gender", info.get("sex").toString());
                    jo.put("device", DeviceInfo.getDeviceInfo(mContext));
                    jo.put("deviceNo",mPushAgent.getRegistrationId());//推送设备号
                    jo.put("notifyCode", mPushAgent.getRegistrationId());//推送设备号
                    String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("param", joDes);
                    params.put("origin", "2");
                    params.put("version", DeviceInfo.getVersionName(mContext));
                    showDialog();
                    // Only this flag is set here; myHandler checks it before isUnionBind.
                    isUnionLogin = true;
                    new Thread(new RequestRunnable(myHandler, "http://app-server.example/api/member/loginByUnion", mContext, params)).start();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created as a field of the activity, so replies are handled on the main thread. Both dialogs
     * are closed before any branching.
     */
    private Handler myHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message message) {
            dismisDialog();
            dismissCommitLoadingDialog();
            switch (message.what) {
                // 请求成功
                case 17:
                    // What 17 carries the reply text. HRDJsonParser decodes it into a map, and a
                    // returnCode of "0" means success.
                    String data = message.obj.toString();
                    if (!TextUtils.isEmpty(data)) {
                        MyLog.d(data);
                        HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
                        if (contentMap != null) {
                            if ("0".equals(contentMap.get("returnCode").toString())) {
                                // Login and bind succeed in the same way: they store the member
                                // id, nickname, avatar and mobile, turn on autoLogin, then return
                                // through BackPage with the incoming bundle.
                                if (isUnionLogin) {
                                    isUnionLogin = false;
                                    Preferences.putString(Preferences.Key.MEMBERID, contentMap.get("memberId").toString());
                                    Preferences.putString("userName", contentMap.get("nickName").toString());
                                    Preferences.putString("headImg", contentMap.get("headImg").toString());
                                    Preferences.putString("mobileNum", contentMap.get("mobile").toString());
                                    Preferences.putBoolean("autoLogin", true);
                                    BackPage(bundle, REQUESTCODE_BINDMOBILE);
                                } else if (isUnionBind) {
                                    isUnionBind = false;
                                    Preferences.putString(Preferences.Key.MEMBERID, contentMap.get("memberId").toString());
                                    Preferences.putString("userName", contentMap.get("nickName").toString());
                                    Preferences.putString("headImg", contentMap.get("headImg").toString());
                                    Preferences.putString("mobileNum", contentMap.get("mobile").toString());
                                    Preferences.putBoolean("autoLogin", true);
                                    BackPage(bundle, REQUESTCODE_BINDMOBILE);
                                } else {
                                    // With neither flag set, this is the reply to a code request,
                                    // so the countdown begins.
                                    btn_getCode.setText("60");
                                    timeThread = new Thread(new MyRunnable());
                                    if (!timeThread.isAlive() && !timeThread.isInterrupted())
                                        timeThread.start();
                                }
                            } else if (!isUnionLogin && !isUnionBind) {
                                // A rejected code request frees the button at once.
                                isVerification = false;
                            }
                            // The server's description is shown after both success and failure.
                            String returnDesc = (String) contentMap.get("returnDesc");
                            if (returnDesc != null)
                                showMsg(returnDesc);
                        } else {
                            if (!isUnionLogin && !isUnionBind)
                                isVerification = false;
                            showMsg(R.string.request_error_server);
                        }
                    } else {
                        if (!isUnionLogin && !isUnionBind)
                            isVerification = false;
                        showMsg(R.string.request_error_net);
                    }
                    break;
                case 18:
                    // What 18 and 20 carry a message string in obj, and 19 shows a fixed server
                    // error. Each resets the code guard only when no login or bind is pending.
                    if (!isUnionLogin && !isUnionBind)
                        isVerification = false;
                    String exception = (String) message.obj;
                    showMsg(exception);
                    break;
                case 19:
                    if (!isUnionLogin && !isUnionBind)
                        isVerification = false;
                    showMsg(R.string.error_server);
                    break;
                case 20:
                    if (!isUnionLogin && !isUnionBind)
                        isVerification = false;
                    String weakNet = (String) message.obj;
                    showMsg(weakNet);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Sleeps one second, then posts what 1 to the handler field, for as long as isVerification
     * holds. Exceptions, including an interrupt during the sleep, are swallowed, so the loop stops
     * only once the flag is false.
     */
    public class MyRunnable implements Runnable {
        @Override
        public void run() {
            while (isVerification) {
                try {
                    Thread.sleep(1000); // 线程暂停1秒，单位毫秒
                    handler.sendMessage(handler.obtainMessage(1)); // 发送消息
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Tick example: recLen starts at 60, the first tick shows 59, and the 60th tick brings it to
     * 0, which is below 1, so the flag clears, the thread is interrupted and the label is
     * restored.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) { // 验证码倒计时，更新按钮文字
            switch (msg.what) {
                case 1:
                    recLen--;
                    btn_getCode.setText("" + recLen);
                    if (recLen < 1) {
                        isVerification = false;
                        if (timeThread != null)
                            timeThread.interrupt();
                        btn_getCode.setText("获取验证码");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

}
