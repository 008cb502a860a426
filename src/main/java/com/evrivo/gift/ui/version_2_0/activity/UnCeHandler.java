/*
 * Handles an uncaught exception in three steps. It waits two seconds, then schedules
 * HomeActivity_2_0 to be relaunched through AlarmManager. It writes the full stack trace to the
 * log and finally calls the application's finishActivity. The constructor records whichever
 * default handler existed when this object was created. The private handleException helper is not
 * called from uncaughtException.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.tools.MyLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 程序未捕获的异常信息
 */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	public static final String TAG = "GiftApp";
	GiftApp application;

	public UnCeHandler(GiftApp giftApp) {
		// Captured at construction time; uncaughtException does not pass the exception on to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.application = giftApp;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// An interrupt during the pause is only logged, and the restart steps still run.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			MyLog.e(TAG, "error : " + e);
		}
		Intent intent = new Intent(application.getApplicationContext(), HomeActivity_2_0.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ONE_SHOT lets this pending intent fire once. Newer Android versions require
		// FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
		PendingIntent restartIntent = PendingIntent.getActivity(application.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		// RTC with the current time makes the alarm due at once, without waking a sleeping device.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis(), restartIntent);
		// 将错误堆栈输出到日志
		StringWriter errorInfo = new StringWriter();
		PrintWriter pw = new PrintWriter(errorInfo);
		ex.printStackTrace(pw);
		String error = errorInfo.toString();
		MyLog.e(TAG, error);
		application.finishActivity();
	}

	/**
	 * 自定义异常信息处理
	 * 如有自定义的错误日志记录,错误信息提示,也可以在这里添加
	 * @param ex
	 * @return true : 如果处理了该异常信息,否则返回false.
	 */
	@SuppressWarnings("unused")
	private boolean handleException(Throwable ex) {
		// A null throwable is reported as not handled. Otherwise a thread that prepares and runs
		// its own Looper is started, and true is returned.
		if (ex == null) {
			return false;
		}
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Looper.loop();
			}
		}.start();
		return true;
	}

}
