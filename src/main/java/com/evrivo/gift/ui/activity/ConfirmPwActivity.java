/*
 * Second registration step: reads the phone number and invite code passed in extras, checks the
 * two password fields and posts an encrypted register request on a background thread.
 * RequestRunnable reports back to myHandler, which was created with the activity, so handleMessage
 * runs on the main thread. When returnCode is "0", the returned member data is stored through
 * LoginActivity.saveMember and this screen is replaced by InitMemberInfoActivity. The
 * service-agreement link opens AppWebActivity with a fixed page.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MD5;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.ui.version_2_0.activity.AppWebActivity;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第二步：设置密码(手机号phoneNum、邀请码inviteCode来自RegisterActivity)，注册成功即登录，然后完善个人信息
 */
public class ConfirmPwActivity extends BaseActivity {
	private EditText et_pw, et_pw_confirm;
	private String phoneNum, inviteCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_confirmpw);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("设置密码");
		et_pw = (EditText) findViewById(R.id.et_pw);
		et_pw_confirm = (EditText) findViewById(R.id.et_pw_confirm);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.tv_server_protocol).setOnClickListener(this);
		// Both come from the previous step; a missing key gives null, and a null inviteCode is
		// sent as "".
		phoneNum = bundle.getString("phoneNum");
		inviteCode = bundle.getString("inviteCode");
	}

	@Override
	public void onClick(View v) {
		// super closes the screen when the back icon is tapped.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_register:
			startRegisterThread();
			break;
		case R.id.tv_server_protocol:// 服务协议
			Bundle b = new Bundle();
			b.putString("data", "http://gift.example/service.html");
			b.putString("titleName", "服务协议");
			NextPage(AppWebActivity.class, b, false);
			break;
		default:
			break;
		}
	}

	private void startRegisterThread() {
		try {
			String pw = et_pw.getText().toString();
			String confirmPw = et_pw_confirm.getText().toString();
			// Checks run in order and show one message at a time: empty password, then fewer than
			// 6 characters ("12345" fails, "123456" passes), then a mismatch with the confirmation
			// field.
			if (TextUtils.isEmpty(pw)) {
				showMsg("请输入密码");
			} else if (pw.length() < 6) {
				showMsg("密码长度不能少于6位");
			} else if (!pw.equals(confirmPw)) {
				showMsg("您输入两次密码不一致，请重新输入");
			} else {
				JSONObject jo = new JSONObject();
				jo.put("mobile", phoneNum);
				// Only the MD5 digest of the password goes into the request.
				jo.put("password", MD5.getMD5(pw));
				jo.put("inviteCode", inviteCode == null ? "" : inviteCode);
				jo.put("deviceNo", DeviceInfo.getInfo(mContext));
				MyLog.d(jo.toString());
				// The JSON is Des3-encrypted and then URL-encoded as UTF-8, so it can travel as
				// the "param" form value.
				String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
						"utf-8");
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("param", joDes);
				params.put("origin", "2");
				params.put("version", DeviceInfo.getVersionName(mContext));
				// Shown before the thread starts; handleMessage dismisses it first for every
				// message.
				showCommitLoadingDialog("注册中...");
				new Thread(new RequestRunnable(myHandler,
						"https://gift.example/api/member/register", mContext,
						params)).start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs for every message code, including codes the switch ignores.
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17: {
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						String desc = (String) contentMap.get("returnDesc");
						if (desc != null) {
							showMsg(desc);
						}
						// A returnDesc toast shows whatever the code is; only returnCode "0" saves
						// the member and moves on, and passing true to NextPage finishes this
						// screen.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							LoginActivity.saveMember(contentMap);
							NextPage(InitMemberInfoActivity.class, true);
						}
					} else {
						showMsg(R.string.request_error_server);
					}
				} else {
					showMsg(R.string.request_error_net);
				}
				break;
			}
			case 18: {
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			}
			case 19:
				showMsg(R.string.error_server);
				break;
			case 20: {
				String net = (String) msg.obj;
				showMsg(net);
				break;
			}
			default:
				break;
			}
		}
	};
}
