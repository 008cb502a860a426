/*
 * Changes the member's password. A confirm button first checks the three fields locally, then
 * startDataThread sends the old and new passwords, each passed through MD5.getMD5, inside a
 * Des3-encoded, URL-encoded "param". myHandler reads the reply on the main thread. On success it
 * clears all Preferences, finishes the stored home activity, and starts LoginActivity in a fresh
 * task, so the user has to sign in again.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MD5;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.LoginActivity;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @title 修改密码
 */
public class ChangePwActivity extends BaseActivity {
    // view
    private EditText et_old_pw, et_new_pw, et_confirm_pw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_change_pw);
    }

    @Override
    protected void setViewOrDate() {
        // title
        setupBaseView();
        setTitleText("修改密码");
        et_old_pw = (EditText) findViewById(R.id.et_old_pw);
        et_new_pw = (EditText) findViewById(R.id.et_new_pw);
        et_confirm_pw = (EditText) findViewById(R.id.et_confirm_pw);
        // The checks run in order and stop at the first failure: old, new and confirm must each be
        // non-empty, then confirm must equal new exactly, with no trimming.
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(et_old_pw.getText().toString())) {
                    showMsg("请输入旧密码");
                } else if (TextUtils.isEmpty(et_new_pw.getText().toString())) {
                    showMsg("请输入新密码");
                } else if (TextUtils.isEmpty(et_confirm_pw.getText().toString())) {
                    showMsg("请输入确认密码");
                } else if (!et_confirm_pw.getText().toString().equals(et_new_pw.getText().toString())) {
                    showMsg("您输入的确认密码与新密码不一致，请重新输入");
                } else {
                    startDataThread();
                }
            }
        });

    }

    /**
     * 开启线程请求数据
     */
    public void startDataThread() {
        // Only the MD5.getMD5 results of the raw field text are sent; the plain passwords never go
        // into the JSON.
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            jo.put("oldPass", MD5.getMD5(et_old_pw.getText().toString()));
            jo.put("newPass", MD5.getMD5(et_new_pw.getText().toString()));
            // The same envelope as the other member requests: JSON through Des3.encode, then
            // URL-encoded as UTF-8 in "param", with origin "2" and the app version name.
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            // The commit dialog stays up until myHandler receives any message for this request.
            showCommitLoadingDialog("修改密码中...");
            new Thread(
                    new RequestRunnable(myHandler, "http://shop.example/api/member/update_pass", mContext,
                            params)).start();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * handler
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The loading dialog is dismissed first, so it closes for every result code, including
            // failures.
            dismissCommitLoadingDialog();
            switch (msg.what) {
            case 17:
                String data = msg.obj.toString();
                if (!TextUtils.isEmpty(data)) {
                    MyLog.d(data);

                    HashMap<String, Object> dataMap = (HashMap<String, Object>) HRDJsonParser
                            .decode(data);
                    if (dataMap != null) {
                        // A returnCode of "0" means the password changed; otherwise returnDesc is
                        // shown if present.
                        if ("0".equals(dataMap.get("returnCode").toString())) {
                            showMsg("修改密码成功!");
                            // Clearing Preferences removes the stored member id along with
                            // everything else, so later requests have no member until the next
                            // login.
                            Preferences.cleanAll();
                            // The home activity is finished and its reference in GiftApp is
                            // cleared before login starts.
                            GiftApp.getApp().homeActivity.finish();
                            GiftApp.getApp().homeActivity = null;
                            intent = new Intent(mContext, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK starts login as the root of a new
                            // task and removes the existing activities, so Back cannot return to
                            // the signed-in screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            finish();
                        } else {
                            String desc = (String) dataMap.get("returnDesc");
                            if (desc != null)
                                showMsg(desc);
                        }
                    } else {
                        showMsg(R.string.request_error_net);
                    }
                }
                break;
            case 18:
                String failure = (String) msg.obj;
                showMsg(failure);
                break;
            // Codes 18 and 20 show the string carried in msg.obj, and code 19 shows the generic
            // server error.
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
}
