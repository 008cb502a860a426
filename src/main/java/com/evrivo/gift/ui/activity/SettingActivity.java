/*
 * Shows the settings screen: a version label and rows that open the safety page, a
 * customer-service call dialog, an update check, and the help, agreement and about pages in
 * AppWebActivity. Every row and button goes through the single onClick switch, including the
 * buttons inside the logout popup, so that switch both dismisses and confirms the popup. The popup
 * and the call dialog builder are created on first use and kept in fields for reuse. Confirming
 * logout clears stored preferences and writes back the first-login flag and version code. It then
 * finishes the home activity and restarts at LoginActivity in a fresh task.
 */
package com.evrivo.gift.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.version_2_0.activity.AppWebActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SafetyActivity;

public class SettingActivity extends BaseActivity {

	private PopupWindow pop;// 退出登录弹窗
	private AlertDialog.Builder callBuilder;// 拨打客服电话
	/**
	 * Social service used only at logout, to remove the WEIXIN authorization.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.login");
	private TextView tv_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_setting);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("设置");
		// Each row registers the activity itself as listener, so all taps land in onClick below.
		findViewById(R.id.btn_login_out).setOnClickListener(this);// 退出当前账号
		findViewById(R.id.rl_app_safety).setOnClickListener(this);// 安全设置
		findViewById(R.id.rl_call_phone).setOnClickListener(this);// 拨打客服电话
		findViewById(R.id.rl_app_feedback).setOnClickListener(this);// 意见反馈
		findViewById(R.id.rl_app_updte).setOnClickListener(this);// 版本更新
		findViewById(R.id.rl_app_help).setOnClickListener(this);// 使用帮助
		findViewById(R.id.rl_service_agreement).setOnClickListener(this);// 服务协议
		findViewById(R.id.rl_app_about).setOnClickListener(this);// 关于

		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_version.setText("当前版本 " + GiftApp.getApp().getVersion());
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Both views live inside the logout popup; the showing check makes a repeated tap harmless
		// once the popup is already closed.
		case R.id.view_dismiss:
		case R.id.btn_cancel:
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		case R.id.rl_app_safety:// 安全设置
			NextPage(SafetyActivity.class, false);
			break;
		case R.id.rl_call_phone:// 拨打客服电话
			// The text passed here is only the dialog message; the number dialled is fixed inside
			// showCallDialog.
			showCallDialog("400-000-0000");
			break;
		case R.id.rl_app_updte:// 版本更新
			UmengUpdateAgent.setDefault();
			// The listener is set before forceUpdate so the result of this check reaches it;
			// status values other than 0 to 3 do nothing here, and SplashActivity sets its own
			// listener on the same agent the same way.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
						break;
					case 1: // has no update
						showMsg("当前已是最新版本");
						break;
					case 2: // none wifi
						Toast.makeText(mContext, "没有wifi连接， 只在wifi下更新",
								Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(mContext, "超时", Toast.LENGTH_SHORT)
								.show();
						break;
					}
				}
			});

			UmengUpdateAgent.forceUpdate(mContext);
			break;
		case R.id.rl_app_help:// 使用帮助
			// bundle is not declared in this class; it is replaced with a new Bundle for each row,
			// so extras from an earlier tap do not carry over, and AppWebActivity gets the address
			// under data and the title under titleName.
			bundle = new Bundle();
			bundle.putString("data", "http://gift.example/help.html");
			bundle.putString("titleName", "使用帮助");
			NextPage(AppWebActivity.class, bundle, false);
			break;
		case R.id.rl_service_agreement:// 服务协议
			bundle = new Bundle();
			bundle.putString("data",
					"http://gift.example/service.html");
			bundle.putString("titleName", "服务协议");
			NextPage(AppWebActivity.class, bundle, false);
			break;
		case R.id.rl_app_about:// 关于
			bundle = new Bundle();
			bundle.putString("data", "http://gift.example/about.html");
			bundle.putString("titleName", "关于");
			NextPage(AppWebActivity.class, bundle, false);
			break;
		case R.id.btn_login_out:// 退出登录
			showTakePicPop();
			break;
		// Only the popup built in showTakePicPop has this button, so pop is non-null at the
		// dismiss below. Preferences are wiped and the running version code is written back, so
		// SplashActivity, which compares the stored code with the running one, finds them equal on
		// the next start and skips the guide pages.
		case R.id.btn_pick_photo:// 退出登陆
			// The listener callbacks are empty, so logout goes on at once without waiting for the
			// result.
			mController.deleteOauth(mContext, SHARE_MEDIA.WEIXIN,
					new SocializeListeners.SocializeClientListener() {

						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(int status, SocializeEntity entity) {
						}
					});
			/*
			 * 清空全部
			 */
			Preferences.cleanAll();
			/*
			 * 保持首次
			 */
			Preferences.putBoolean(Preferences.Key.FIRSTLOGIN, false);
			/*
			 * 保持登陆时app数版本号
			 */
			Preferences.putInt(Preferences.Key.VERSIONCODE, GiftApp.getApp()
					.getVersionCode());

			// Finishing and clearing the home activity held in GiftApp removes the logged-in
			// screen. The flags then start LoginActivity as the root of a new task, so back cannot
			// return here.
			pop.dismiss();
			GiftApp.getApp().homeActivity.finish();
			GiftApp.getApp().homeActivity = null;
			intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			bundle = new Bundle();
			bundle.putBoolean("isExitLogin", true);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The builder is set up only on the first call, so a message passed on a later call is not
	 * applied; each show builds a new dialog from the cached settings.
	 */
	private void showCallDialog(String msg) {
		if (callBuilder == null) {
			callBuilder = new AlertDialog.Builder(mContext);
			callBuilder.setMessage(msg);
			callBuilder.setPositiveButton("呼叫",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// ACTION_CALL starts the call directly with the fixed number, after
							// the dialog has closed.
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:4000000000"));
							startActivity(intent);
						}
					});
			callBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			callBuilder.create();
		}
		callBuilder.show();
	}

	/**
	 * Reuses the pop_take_pic layout: btn_take_photo gets no listener and serves as a caption,
	 * btn_pick_photo becomes the logout button handled in onClick, and btn_cancel and view_dismiss
	 * close the popup. The window is built once, then only shown again.
	 */
	private void showTakePicPop() {
		if (null == pop) {
			pop = new PopupWindow(this);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mMenuView = inflater
					.inflate(R.layout.pop_take_pic, null);
			Button btn_take_photo = (Button) mMenuView
					.findViewById(R.id.btn_take_photo);
			Button btn_pick_photo = (Button) mMenuView
					.findViewById(R.id.btn_pick_photo);
			Button btn_cancel = (Button) mMenuView
					.findViewById(R.id.btn_cancel);
			mMenuView.findViewById(R.id.btn_wirte).setOnClickListener(this);
			mMenuView.findViewById(R.id.view_dismiss)
					.setOnClickListener(this);
			btn_cancel.setOnClickListener(this);
			btn_pick_photo.setOnClickListener(this);

			btn_take_photo.setTextColor(res.getColor(R.color.font_wish_small));
			btn_take_photo.setTextSize(13);
			btn_take_photo.setText("退出该账号");
			
			btn_pick_photo.setText("退出登录");
			btn_pick_photo.setTextColor(res.getColor(R.color.red));

			// 设置弹出窗体的View
			pop.setContentView(mMenuView);
			// 设置弹出窗体的宽
			pop.setWidth(LayoutParams.FILL_PARENT);
			// 设置弹出窗体的高
			pop.setHeight(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			pop.setFocusable(true);
			// 设置弹出窗体动画效果
			pop.setAnimationStyle(R.style.PopupAnimation);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(Color.argb(50, 0, 0, 0));
			// 点back键和其他地方使其消失,设置了这个才能触发点击其他地方消失
			pop.setBackgroundDrawable(dw);
		}
		// Anchored to the view with id main, the full-width popup appears at the bottom centre of
		// the screen.
		pop.showAtLocation(findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
}
