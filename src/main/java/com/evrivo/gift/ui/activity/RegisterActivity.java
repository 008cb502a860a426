/*
 * First step of sign-up. It requests a verification code for the entered phone number, counts down
 * 60 seconds on the get-code button, then checks the number and code with the server before moving
 * to ConfirmPwActivity. Both requests report to myHandler, and isNext records which request was
 * sent last, so a success either opens the next page or starts the countdown. isVerification
 * blocks repeat code requests while one is pending or counting down. MyRunnable posts a tick each
 * second to handler, which counts recLen down on the main thread.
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

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * <li>1：获取验证码，发送成功后，60s后再次发送</li>
 * <li>2：验证手机号码和验证码合法性</li>
 * </ul>
 */
public class RegisterActivity extends BaseActivity {
	// 验证码，电话号码
	private String mobileNum, code;
	private EditText et_code, et_phoneNum, et_invite_code;

	private Button btn_getCode, btn_register;
	/**
	 * Set to 60 for each code request and decreased by one on each tick.
	 */
	private int recLen;// 倒计时秒数
	/**
	 * Created only after a successful code reply; it is interrupted when the countdown ends or the
	 * screen is left.
	 */
	private Thread timeThread;
	/**
	 * Set before the code request is sent and cleared on any failure of that request, at the end
	 * of the countdown, or on leaving. It is also the loop condition in MyRunnable.
	 */
	private boolean isVerification;
	/**
	 * True only after a validation request, so the shared handler can tell the two replies apart.
	 */
	private boolean isNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_register);
	}

	protected void setViewOrDate() {
		setupBaseView();
		// The push agent's registration id is sent as deviceNo in both requests, so it is set here
		// before any button works.
		mPushAgent = PushAgent.getInstance(this);
		setTitleText("注册");// 设置标题
		isVerification = false;
		isNext = false;
		btn_getCode = (Button) findViewById(R.id.btn_getCode);
		et_code = (EditText) findViewById(R.id.et_code);
		et_phoneNum = (EditText) findViewById(R.id.et_phoneNum);
		et_invite_code = (EditText) findViewById(R.id.et_invite_code);

		btn_register = (Button) findViewById(R.id.btn_next);
		btn_getCode.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_getCode:// 获取验证码
			// Taps are ignored while a code request is pending or the countdown is running.
			if (!isVerification) {
				isNext = false;
				recLen = 60;
				startGetCodeThread();
			}
			break;
		case R.id.btn_next:
			startNextThread();
			break;
		case R.id.tv_left: {
			isVerification = false;
			if (timeThread != null) {
				// The interrupt wakes the sleeping thread; because isVerification is already
				// false, its loop then ends.
				timeThread.interrupt();
			}
			finish();
			break;
		}
		default:
			break;
		}
	}

	private void startNextThread() {
		try {
			code = et_code.getText().toString();
			mobileNum = et_phoneNum.getText().toString();

			// The phone number is checked before the code, so only the first missing field is
			// reported. The format is not checked.
			if (TextUtils.isEmpty(mobileNum)) {
				showMsg("请填写手机号码！");
			} else if (TextUtils.isEmpty(code)) {
				showMsg("请填写验证码！");
			} else {
				JSONObject jo = new JSONObject();
				jo.put("mobile", mobileNum);
				jo.put("code", code);
				jo.put("deviceNo", mPushAgent.getRegistrationId());
				MyLog.d(jo.toString());
				String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
						"utf-8");

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("param", joDes);
				params.put("origin", "2");
				params.put("version", DeviceInfo.getVersionName(mContext));

				showCommitLoadingDialog("验证手机号码中...");
				// Set before the thread starts so that the reply is handled as a validation.
				isNext = true;
				new Thread(new RequestRunnable(myHandler,
						"http://service.example/api/member/mobile/validCode",
						mContext, params)).start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startGetCodeThread() {
		try {
			mobileNum = et_phoneNum.getText().toString();

			if (TextUtils.isEmpty(mobileNum)) {
				showMsg("请填写手机号码！");
			} else {
				// Set before sending so that a second tap during the request is ignored.
				isVerification = true;
				JSONObject jo = new JSONObject();
				jo.put("mobile", mobileNum);
				jo.put("deviceNo", mPushAgent.getRegistrationId());
				MyLog.d(jo.toString());
				String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
						"utf-8");

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("param", joDes);
				params.put("origin", "2");
				params.put("version", DeviceInfo.getVersionName(mContext));

				isNext = false;
				new Thread(new RequestRunnable(myHandler,
						"http://service.example/api/member/mobile/sendCode",
						mContext, params)).start();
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
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17: {

				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
							if (isNext) {
								// 把手机号码储存起来
								bundle.putString("phoneNum", et_phoneNum
										.getText().toString());
								bundle.putString("inviteCode", et_invite_code
										.getText().toString());
								NextPage(ConfirmPwActivity.class, bundle, true);
							} else {
								// The label shows 60 at once; the first tick, one second later,
								// shows 59.
								btn_getCode.setText("60");
								timeThread = new Thread(new MyRunnable());
								if (!(timeThread.isAlive())
										&& !(timeThread.isInterrupted())) {
									timeThread.start();
								}
							}
						} else if (!isNext) {
							// A rejected code request re-enables the button. A rejected validation
							// leaves isVerification as it is, so a running countdown continues.
							isVerification = false;
						}
						// returnDesc is shown after both success and failure replies.
						String desc = (String) contentMap.get("returnDesc");
						if (desc != null) {
							showMsg(desc);
						}
					} else {
						if (!isNext)
							isVerification = false;
						showMsg(R.string.request_error_server);
					}
				} else {
					if (!isNext)
						isVerification = false;
					showMsg(R.string.request_error_net);
				}
				break;
			}

			case 18: {
				String failure = (String) msg.obj;
				// Transport failures follow the same rule: only a failed code request re-enables
				// the button.
				if (!isNext) {
					isVerification = false;
				}
				showMsg(failure);
				break;
			}
			case 19: {
				if (!isNext) {
					isVerification = false;
				}
				showMsg(R.string.error_server);
				break;
			}
			case 20: {
				String net = (String) msg.obj;
				if (!isNext) {
					isVerification = false;
				}
				showMsg(net);
				break;
			}
			default:
				break;
			}

		}
	};

	/**
	 * Loops while isVerification is true, sleeping one second and then sending message 1 to
	 * handler. Every exception, interruption included, is swallowed, so the loop ends only when
	 * isVerification becomes false.
	 */
	public class MyRunnable implements Runnable {
		@Override
		public void run() {
			while (isVerification) {
				try {
					Thread.sleep(1000); // sleep 1000ms
					Message message = handler.obtainMessage(1);
					handler.sendMessage(message);
				} catch (Exception e) {
				}
			}
		}
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Starting from 60, the sixtieth tick brings recLen to 0. That stops the loop and
				// puts the button label back.
				recLen--;
				btn_getCode.setText("" + recLen);
				if (recLen < 1) {
					isVerification = false;
					if (timeThread != null) {
						timeThread.interrupt();
					}
					btn_getCode.setText("获取验证码");
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
