/*
 * Activity that reports its create, start, stop and destroy callbacks to registered listeners,
 * each notified after the framework's own handling. Listeners are held in a list without
 * duplicates. Each callback iterates over a copy of the list, so a listener can remove itself
 * while being notified.
 */
package com.evrivo.gift.ui.imgcrop;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Activity that tells registered listeners about its lifecycle (used by background jobs that
 * own a progress dialog).
 */
public class MonitoredActivity extends Activity {

	private final ArrayList<LifeCycleListener> mListeners = new ArrayList<LifeCycleListener>();

	public interface LifeCycleListener {
		void onActivityCreated(MonitoredActivity activity);

		void onActivityDestroyed(MonitoredActivity activity);

		void onActivityStarted(MonitoredActivity activity);

		void onActivityStopped(MonitoredActivity activity);
	}

	/**
	 * No-op implementation, so a listener can override only the callbacks it needs.
	 */
	public static class LifeCycleAdapter implements LifeCycleListener {
		public void onActivityCreated(MonitoredActivity activity) {
		}

		public void onActivityDestroyed(MonitoredActivity activity) {
		}

		public void onActivityStarted(MonitoredActivity activity) {
		}

		public void onActivityStopped(MonitoredActivity activity) {
		}
	}

	public void addLifeCycleListener(LifeCycleListener listener) {
		// Adding the same listener twice has no effect.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void removeLifeCycleListener(LifeCycleListener listener) {
		mListeners.remove(listener);
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Iterating over a copy avoids a ConcurrentModificationException if a callback changes
		// mListeners.
		for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners))
			listener.onActivityCreated(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners))
			listener.onActivityDestroyed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners))
			listener.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(mListeners))
			listener.onActivityStopped(this);
	}
}
