/*
 * Drives a password-reset screen: the user asks for a verification code for a phone number, then
 * submits that code with a new password. Both requests share one reply handler, myHandler, and the
 * isConfirm flag tells it which request is being answered. A successful code request starts a
 * background thread that posts a tick to the second handler every second, which counts the button
 * label down from 60. The isVerification flag blocks new code requests and keeps that thread
 * looping until the countdown ends or a request fails.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MD5;
import com.evrivo.gift.tools.MyLog;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwActivity extends BaseActivity {
	
	private Button btn_getCode, btn_confirm;
	private EditText et_code;
	private EditText et_phoneNum;
	private EditText et_new_pw, et_confirm_pw;
	
	private String code;  //验证码
	private String mobileNum;//手机号
	
	/**
	 * True from the moment a code request is sent until it fails or the 60-tick countdown
	 * finishes; while true, taps on the get-code button do nothing and MyRunnable keeps looping.
	 */
	private boolean isVerification;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_forget_pw);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		isConfirm = false;
		isVerification = false;
		setTitleText("重置密码");
		btn_getCode=(Button) findViewById(R.id.btn_getCode);
		et_code=(EditText) findViewById(R.id.et_code);
		et_phoneNum=(EditText) findViewById(R.id.et_phoneNum);
		btn_confirm=(Button) findViewById(R.id.btn_confirm);
		et_new_pw=(EditText) findViewById(R.id.et_new_pw);
		et_confirm_pw=(EditText) findViewById(R.id.et_confirm_pw);
		btn_getCode.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
	}
	
	/**
	 * Tells myHandler which request its reply belongs to: true after a password submit, false
	 * after a code request.
	 */
	private boolean isConfirm;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_getCode:
				if(!isVerification){
					isConfirm = false;
					// Reset so the tick handler counts 60 ticks down to zero.
					recLen = 60;
					startGetCodeThread();
				}
				break;
			case R.id.btn_confirm:
				startDataThread();
				break;
			case R.id.tv_left:
				// Clearing the flag and interrupting the sleep lets the countdown thread leave its
				// loop before the screen closes.
				isVerification = false;
				if(timeThread!=null)
					timeThread.interrupt();
				finish();
				break;
		}
		
	}
	
	private Thread timeThread;
	/**
	 * Posts a what=1 message once a second while isVerification holds. An interrupt during sleep
	 * is swallowed, and the loop then rechecks the flag and exits if it was cleared.
	 */
	public class MyRunnable implements Runnable{
		@Override
		public void run() {
			while(isVerification){
				try {
					Thread.sleep(1000);  //每隔1s更新一次计时
					handler.sendMessage(handler.obtainMessage(1));
				} catch (Exception e) {
				}
			}
		}
	}
	private int recLen; //计时变量
	final Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg){
			switch (msg.what) {
			case 1:
				// Example: starting from 60, the 60th tick brings recLen to 0, which is below 1,
				// so the flag is cleared and the label is restored.
				recLen--;
				btn_getCode.setText(recLen+"");
				if(recLen<1){
					isVerification = false;
					if(timeThread!=null)
						timeThread.interrupt();
					btn_getCode.setText("获取验证码");
				}
				break;

			default:
				break;
			}
            super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Receives the outcome of RequestRunnable on the UI thread: 17 carries a response body, while
	 * 18, 19 and 20 are failures. Both loading dialogs are dismissed on every message. On a failed
	 * code request, isVerification is cleared so the button can be used again.
	 */
	private Handler myHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();  
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17: // request succeeded
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						// A returnCode of "0" counts as success: a password submit closes the
						// screen, and a code request starts the countdown. In every decoded case,
						// returnDesc is then shown if present.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							if(isConfirm){
								showMsg("修改密码成功!");
								finish();
							}else{
								btn_getCode.setText("60");
								// A new Thread object is created for each countdown, because a
								// thread that has finished cannot be started again.
								timeThread = new Thread(new MyRunnable());
								if(!timeThread.isAlive()&&!timeThread.isInterrupted())
									timeThread.start();
							}
							
						} else {
							if(!isConfirm)
								isVerification = false;
						}
						String desc = (String) contentMap.get("returnDesc");
						if (desc != null) {
							showMsg(desc);
						}
					} else {
						if (!isConfirm)
							isVerification = false;
						showMsg(R.string.request_error_server);
					}
				} else {
					if (!isConfirm)
						isVerification = false;
					showMsg(R.string.request_error_net);
				}
				break;
				
			case 19:
				if(!isConfirm)
					isVerification = false;
				showMsg(R.string.error_server);
				break;
			case 20:
				if(!isConfirm)
					isVerification = false;
				String obj = (String) msg.obj;
				showMsg(obj);
				break;
			case 18:
				if(!isConfirm)
					isVerification = false;
				String str = (String) msg.obj;
				showMsg(str);
				break;
			}
		}

	};

	/**
	 * Checks run in order, and only the first failing one shows its message. A new password of
	 * "abcd" (length 4) is rejected, while one of length 5 passes the length check. The password
	 * is sent as its MD5 hash.
	 */
	private void startDataThread() {
		try {
			code=et_code.getText().toString();
			mobileNum=et_phoneNum.getText().toString();
			String newpw=et_new_pw.getText().toString();
			String confirmpw=et_confirm_pw.getText().toString();
			if (TextUtils.isEmpty(mobileNum)) {
				showMsg("请填写手机号码！");
			}else if(TextUtils.isEmpty(code)){
				showMsg("请填写验证码！");
			}else if (TextUtils.isEmpty(newpw)) {
				showMsg("请输入新密码");
			}else if(!TextUtils.isEmpty(newpw)&&newpw.length()<5){
				showMsg("新密码长度必须大于5位");
			}else if ((TextUtils.isEmpty(confirmpw))) {
				showMsg("请输入确认密码");
			}else if ((!confirmpw.equals(newpw))) {
				showMsg("您输入两次新密码不一致，请重新输入");
			}else{
				JSONObject jo=new JSONObject();
				jo.put("mobile", mobileNum);
				jo.put("code", code);
				jo.put("newPwd", MD5.getMD5(et_new_pw.getText().toString()));
				jo.put("deviceNo", DeviceInfo.getInfo(mContext));
				// The whole JSON text is passed through Des3.encode, URL-encoded as UTF-8, and
				// sent as the single "param" value, alongside origin "2" and the app version.
				String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
						"utf-8");
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("param", joDes);
				params.put("origin", "2");
				params.put("version", DeviceInfo.getVersionName(mContext));
				showCommitLoadingDialog("验证手机号码中...");
				// Set before the request thread starts so the reply is routed to the
				// password-success branch.
				isConfirm = true;
				new Thread(new RequestRunnable(myHandler, "http://gift.example/api/member/retrieve_pass", mContext, params)).start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送验证码
	 */
	private void startGetCodeThread() {
		try {
			// isVerification is set before the request is sent, so repeated taps are ignored until
			// a reply or failure arrives.
			mobileNum=et_phoneNum.getText().toString();
			if (TextUtils.isEmpty(mobileNum)) {
				showMsg("请填写手机号码！");
			} else {
				isVerification = true;
				JSONObject jo=new JSONObject();
				jo.put("mobile", mobileNum);
				jo.put("deviceNo", DeviceInfo.getInfo(mContext));
				MyLog.d(jo.toString());
				String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
						"utf-8");
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("param", joDes);
				params.put("origin", "2");
				params.put("version", DeviceInfo.getVersionName(mContext));
				isConfirm = false;
				new Thread(new RequestRunnable(myHandler, "http://gift.example/api/member/backPass_sendCode", mContext,
						params)).start();
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
