/*
 * Runs the launch screen: it starts the push agent, then compares the running version code with
 * the stored one. On the first start of a new version it shows three guide pages in a ViewPager
 * and records the version and first-login flag. A button on the last page then enters
 * HomeActivity_2_0. Otherwise it shows a static splash image and runs an update check, and the
 * check's result or the update dialog's button decides when to move on to the home page. Push
 * registration callbacks post to a shared handler that logs the agent's state.
 */
package com.evrivo.gift.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;

import java.util.ArrayList;

/**
 * 闪屏页面
 */
public class SplashActivity extends BaseActivity {

	protected static final String TAG = SplashActivity.class.getSimpleName();
	private ViewPager pager;
	private ArrayList<View> pageview;// viewpager中填充的view
	private TextView btn_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_splash);

	}

	@Override
	protected void setViewOrDate() {
		pager = (ViewPager) findViewById(R.id.pager);
		// 获取推送实例
        mPushAgent = PushAgent.getInstance(SplashActivity.this);
        //应用程序启动统计
        mPushAgent.onAppStart();
        // mRegisterCallback and handler are instance fields set at construction, so both exist
        // before this runs; registration results come back through onRegistered.
        mPushAgent.enable(mRegisterCallback);
        MobclickAgent.setDebugMode(true);
	
		// 判断当前版本与已保存的版本，判断程序在创建时之前是否运行过
		int currentVersion = GiftApp.getApp().getVersionCode();
		// Example: stored 5 and running 6 shows the guide and stores 6, so the next start compares
		// 6 with 6 and takes the splash branch. Logout in SettingActivity writes the running code
		// back, which keeps the guide hidden afterwards.
		int lastVersion = Preferences.getInt(Preferences.Key.VERSIONCODE);
		if (currentVersion > lastVersion) {

			btn_start = (TextView) findViewById(R.id.btn_start);
			findViewById(R.id.rl_pager).setVisibility(View.VISIBLE);
			findViewById(R.id.img_splash).setVisibility(View.GONE);
			// 设置登陆状态为首次
			Preferences.putBoolean(Preferences.Key.FIRSTLOGIN, true);
			// 更新版本号
			Preferences.putInt(Preferences.Key.VERSIONCODE, currentVersion);
			// viewpager中view的数据源
			View view1 = new View(mContext);
			// Each page is a plain view whose background is a guide image; the list is both the
			// adapter's data and the bound for the index check in onPageSelected.
			view1.setBackgroundResource(R.drawable.app_load_1);
			View view2 = new View(mContext);
			view2.setBackgroundResource(R.drawable.app_load_2);
			View view3 = new View(mContext);
			view3.setBackgroundResource(R.drawable.app_load_3);
			pageview = new ArrayList<View>();
			pageview.add(view1);
			pageview.add(view2);
			pageview.add(view3);
			// 从启动页面点击进入系统
			btn_start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NextPage(HomeActivity_2_0.class, true);
				}
			});
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// 最后一页才显示进入按钮
					if (position == pageview.size() - 1) {
						// With three pages, only position 2 shows the start button.
						btn_start.setVisibility(View.VISIBLE);
					} else {
						btn_start.setVisibility(View.GONE);
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			// viewpager适配器
			PagerAdapter mPagerAdapter = new PagerAdapter() {

				@Override
				public boolean isViewFromObject(View arg0, Object arg1) {
					// instantiateItem returns the page view itself as its key, so comparing by
					// identity is enough.
					return arg0 == arg1;
				}

				@Override
				public int getCount() {
					return pageview.size();
				}

				// The same three view instances are added and removed as the pager scrolls; none
				// are recreated.
				@Override
				public void destroyItem(View container, int position,
						Object object) {
					((ViewPager) container).removeView(pageview.get(position));
				}

				@Override
				public Object instantiateItem(View container, int position) {
					((ViewPager) container).addView(pageview.get(position));
					return pageview.get(position);
				}
			};
			pager.setAdapter(mPagerAdapter);
		} else {
			// Analytics duration tracking and online parameters are set up only in this branch.
			findViewById(R.id.rl_pager).setVisibility(View.GONE);
			findViewById(R.id.img_splash).setVisibility(View.VISIBLE);
			MobclickAgent.openActivityDurationTrack(false);
			// 在线参数
			MobclickAgent.updateOnlineConfig(this);

			// 版本更新
			UmengUpdateAgent.setDefault();
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					// Statuses 1 to 3 lead to HomeActivity_2_0; for 0 the move depends on the
					// dialog buttons handled below.
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
						break;
					case 1: // has no update
						// With no update, the splash image stays for 2000 ms before the home page
						// opens.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Preferences.getBoolean("autoLogin");
								NextPage(HomeActivity_2_0.class, true);
							}
						}, 2000);
						break;
					case 2: // none wifi
						NextPage(HomeActivity_2_0.class, true);
						break;
					case 3: // time out
						NextPage(HomeActivity_2_0.class, true);
						break;

					}
				}

			});
			// Statuses other than 6 and 7 cause no navigation from this listener.
			UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
				@Override
				public void onClick(int status) {
					switch (status) {
					case 6: // ignore
						Preferences.getBoolean("autoLogin");
						NextPage(HomeActivity_2_0.class, true);
						break;
					case 7: // not now
						NextPage(HomeActivity_2_0.class, true);
						break;
					}
				}
			});
			// The check runs after both listeners are in place, so its result and the dialog
			// buttons reach them.
			UmengUpdateAgent.forceUpdate(mContext);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the splash. False is returned for every key, so the event is reported as
		// not consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return false;
	}

	/**
	 * Created while the activity is constructed, so it posts to the main thread; the push
	 * callbacks use it to run updateStatus there.
	 */
	public Handler handler = new Handler();
	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {

		@Override
		public void onRegistered(final String registrationId) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Log.e(TAG,
							"=============mRegisterCallback================");

					updateStatus();
				}
			});
		}
	};
	public IUmengUnregisterCallback mUnregisterCallback = new IUmengUnregisterCallback() {

		@Override
		public void onUnregistered(String registrationId) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					updateStatus();
				}
			});
		}
	};

	/**
	 * Logs the agent's enabled and registered flags and, through copyToClipBoard, the registration
	 * id.
	 */
	private void updateStatus() {
		Log.e(TAG, "=============updateStatus================");
		String pkgName = getApplicationContext().getPackageName();
		String info = String.format("enabled:%s  isRegistered:%s  DeviceToken:%s",
				mPushAgent.isEnabled(), mPushAgent.isRegistered(),
				mPushAgent.getRegistrationId());
		copyToClipBoard();
		Log.e(TAG, "updateStatus:" + String.format("enabled:%s  isRegistered:%s",
				mPushAgent.isEnabled(), mPushAgent.isRegistered()));
		Log.e(TAG, "=============================");
	}

	@SuppressLint("NewApi")
	@TargetApi(11)
	private void copyToClipBoard() {
		// Logs the registration id only on API 11 or later, and only when it is non-empty.
		if (Build.VERSION.SDK_INT >= 11) {
			MyLog.e("-----------", "=======get deviceToken=======");
			String deviceToken = mPushAgent.getRegistrationId();
			if (!TextUtils.isEmpty(deviceToken)) {
				MyLog.e("-----deviceToken------", deviceToken);
			}
		}
	}

	private void switchPush() {
		String info = String.format("enabled:%s  isRegistered:%s",
				mPushAgent.isEnabled(), mPushAgent.isRegistered());
		Log.e(TAG, "======switch Push:========" + info);
		// When push is enabled or already registered it is disabled with the unregister callback,
		// otherwise enabled with the register callback; both callbacks end in updateStatus.
		if (mPushAgent.isEnabled() || UmengRegistrar.isRegistered(this)) {
			mPushAgent.disable(mUnregisterCallback);
		} else {
			mPushAgent.enable(mRegisterCallback);
		}
	}

}
