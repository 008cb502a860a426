/*
 * Sign-in screen: checks the mobile and password, then posts an encrypted login request on a
 * background thread. myHandler saves the returned member into Preferences before loginDone routes
 * onward. WeChat login runs an OAuth step, then sends the profile fields to BindMobileActivity for
 * a result; a result code equal to the request code counts as logged in. loginDone either just
 * finishes, revealing the screen below, or starts HomeActivity_2_0 in a fresh task. saveMember is
 * also called from the registration step.
 */
package com.evrivo.gift.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.IsInstalled;
import com.evrivo.gift.tools.MD5;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：手机号+密码，或微信（绑定手机号）
 * <ul>
 * <li>从商品详情来(isGoodsDetailsBy/isGoodsDetailsSend/isGoodsDetailsCollect)：登录后回到商品详情</li>
 * <li>其他(退出登录isExitLogin、修改密码后)：登录后进入首页</li>
 * </ul>
 */
public class LoginActivity extends BaseActivity {
	private EditText et_user_mobileNum, et_user_pw;
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.login");
	/**
	 * Serves both as the request code and as the result code that means the bind succeeded.
	 */
	private final int REQUESTCODE_BINDMOBILE = 88;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_login_in);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("登录");
		// The base bar's right text becomes the register link, routed to this onClick by
		// setupBaseView.
		tv_right.setText("注册");
		tv_right.setVisibility(View.VISIBLE);
		et_user_mobileNum = (EditText) findViewById(R.id.et_user_mobileNum);
		et_user_pw = (EditText) findViewById(R.id.et_user_pw);
		findViewById(R.id.tv_forgetPw).setOnClickListener(this);
		findViewById(R.id.btn_loginIn).setOnClickListener(this);
		findViewById(R.id.ll_login_wechat).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// super closes the screen when the back icon is tapped.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_right:// 注册
			NextPage(RegisterActivity.class, false);
			break;
		case R.id.tv_forgetPw:// 忘记密码
			NextPage(ForgetPwActivity.class, false);
			break;
		case R.id.btn_loginIn:
			startLoginThread();
			break;
		case R.id.ll_login_wechat:// 微信登录
			startWechatLogin();
			break;
		default:
			break;
		}
	}

	private void startLoginThread() {
		try {
			// The mobile number is trimmed but the password is not, so spaces in the password
			// count.
			String mobileNum = et_user_mobileNum.getText().toString().trim();
			String pw = et_user_pw.getText().toString();
			if (TextUtils.isEmpty(mobileNum)) {
				showMsg("请填写手机号码！");
			} else if (TextUtils.isEmpty(pw)) {
				showMsg("请输入密码");
			} else {
				JSONObject jo = new JSONObject();
				jo.put("mobile", mobileNum);
				// Only the MD5 digest of the password is sent.
				jo.put("password", MD5.getMD5(pw));
				jo.put("deviceNo", DeviceInfo.getInfo(mContext));
				MyLog.d(jo.toString());
				String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
						"utf-8");
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("param", joDes);
				params.put("origin", "2");
				params.put("version", DeviceInfo.getVersionName(mContext));
				showCommitLoadingDialog("登录中...");
				new Thread(new RequestRunnable(myHandler,
						"https://gift.example/api/member/login", mContext,
						params)).start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 微信授权后到绑定手机号页面(type "0" 第三方登录)，返回结果88时已登录
	 */
	private void startWechatLogin() {
		// Checks for the "com.tencent.mm" package first; without it the user sees a toast and no
		// authorization starts.
		if (!IsInstalled.isAppInstalled(mContext, "com.tencent.mm")) {
			showMsg("你尚未安装微信");
			return;
		}
		mController.doOauthVerify(mContext, SHARE_MEDIA.WEIXIN,
				new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// Authorization counts as failed when the bundle is null or its unionid is
						// absent or empty.
						if (value == null
								|| TextUtils.isEmpty(value.getString("unionid"))) {
							showMsg("授权失败");
							return;
						}
						HashMap<String, Object> wxInfo = new HashMap<String, Object>();
						String[] keys = { "openid", "unionid", "headimgurl",
								"nickname", "sex" };
						for (String key : keys) {
							String s = value.getString(key);
							// A missing key is stored as "", so the bind screen always receives
							// all five keys with non-null values.
							wxInfo.put(key, s == null ? "" : s);
						}
						Bundle b = new Bundle();
						// Type "0" tells BindMobileActivity this is a third-party login.
						b.putString("type", "0");
						// HashMap is Serializable, so it can travel in the Bundle.
						b.putSerializable("wxInfo", wxInfo);
						NextPageForResult(BindMobileActivity.class, b,
								REQUESTCODE_BINDMOBILE);
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						showMsg("授权失败");
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						showMsg("授权取消");
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must be 88; any other result, such as the user backing out of the bind
		// screen, leaves this screen open.
		if (requestCode == REQUESTCODE_BINDMOBILE
				&& resultCode == REQUESTCODE_BINDMOBILE) {
			loginDone();
		}
	}

	/**
	 * 登录成功：从商品详情来的回到商品详情，其他进入首页
	 */
	private void loginDone() {
		// These flags come from the caller's extras, and absent keys read as false.
		if (bundle.getBoolean("isGoodsDetailsBy")
				|| bundle.getBoolean("isGoodsDetailsSend")
				|| bundle.getBoolean("isGoodsDetailsCollect")) {
			finish();
		} else {
			intent = new Intent(mContext, HomeActivity_2_0.class);
			// NEW_TASK with CLEAR_TASK removes the existing activities, so back from the home
			// screen does not return to login.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 保存登录用户信息
	 */
	static void saveMember(Map<String, Object> contentMap) {
		// Each of these keys must be present in the response map, because toString is called on
		// every value.
		Preferences.putString(Preferences.Key.MEMBERID, contentMap.get("memberId").toString());
		Preferences.putString("userName", contentMap.get("nickName").toString());
		Preferences.putString("headImg", contentMap.get("headImg").toString());
		Preferences.putString("mobileNum", contentMap.get("mobile").toString());
		Preferences.putString("sign", contentMap.get("sign").toString());
		Preferences.putString("sendCount", contentMap.get("sendCount").toString());
		Preferences.putString("receiveCount", contentMap.get("receiveCount").toString());
		Preferences.putString(Preferences.Key.ISBINDWX, contentMap.get("isBindWX").toString());
		Preferences.putString(Preferences.Key.INVITECODE, contentMap.get("inviteCode").toString());
		// autoLogin is written last, after all the member fields.
		Preferences.putBoolean("autoLogin", true);
	}

	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Dismissed for every message code, including ones the switch ignores.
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
						// returnDesc is shown whatever the code is; only "0" saves the member and
						// leaves the screen.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							saveMember(contentMap);
							loginDone();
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
