/*
 * Application subclass that holds process-wide state: a static self reference, the image directory
 * path, the screen size in pixels, flags and an Activity to close on logout, and a Baidu location
 * client. onCreate fills all of these, and the platform runs it before any Activity starts, so
 * getApp, IMAGEPATH and the screen fields are set by the time screens read them. The location
 * listener writes addresses into whatever TextView a screen assigns to mLocationResult.
 */
package com.evrivo.gift.app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.evrivo.gift.ui.version_2_0.activity.UnCeHandler;

import java.io.File;

/**
 * Application：全局状态、图片目录、屏幕尺寸、百度定位
 */
public class GiftApp extends Application {
	private static GiftApp app;
	/** 拍照、裁剪图片的保存目录 */
	public static String IMAGEPATH;
	public int screenWidth;
	public int screenHeight;
	/** 心愿列表需要刷新 */
	public boolean isWish;
	/** 退出登录时要关闭的界面 */
	public Activity homeActivity;
	/** 百度定位 */
	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	/** 显示定位地址的控件 */
	public TextView mLocationResult;

	public static GiftApp getApp() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		// Falls back to internal storage when external storage is unavailable, so IMAGEPATH always
		// gets a value, and the image folder is created if missing.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		File imageDir = new File(dir, "image");
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		IMAGEPATH = imageDir.getAbsolutePath();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// This only registers the listener; nothing in this method starts the client.
		mLocationClient = new LocationClient(this.getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);

		// Installs the handler for uncaught exceptions on every thread that does not set its own.
		Thread.setDefaultUncaughtExceptionHandler(new UnCeHandler(this));
	}

	/**
	 * 版本号(versionCode)
	 */
	public int getVersionCode() {
		// Looks up this app's own package; if the lookup fails, the result is 0.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 版本名(versionName)
	 */
	public String getVersion() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 关闭记录的界面
	 */
	public void finishActivity() {
		// Clearing the reference after finish lets the Activity be released and makes a second
		// call do nothing.
		if (homeActivity != null) {
			homeActivity.finish();
			homeActivity = null;
		}
	}

	/**
	 * 定位结果回调：定位成功时把地址写到mLocationResult
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// The address is written only for the two location types below, only when an address
			// string exists and only when a TextView has been assigned; any other result is
			// dropped.
			if (location == null) {
				return;
			}
			int type = location.getLocType();
			// 61 GPS定位，161 网络定位
			if ((type == 61 || type == 161) && location.getAddrStr() != null && mLocationResult != null) {
				mLocationResult.setText(location.getAddrStr());
			}
		}
	}
}
