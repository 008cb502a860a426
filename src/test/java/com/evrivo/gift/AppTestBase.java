package com.evrivo.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evrivo.gift.db.DBUtils;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Base of the app's tests: the server replacement on loopback, and helpers to wait for request threads. */
@RunWith(AppRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Idles the main looper until cond holds (request threads answer through the main looper). */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until from starts an activity of cls (dropping the other starts before it) and returns its intent. */
	protected static Intent waitForStart(Activity from, Class<?> cls) {
		final Intent[] found = new Intent[1];
		waitFor(cls.getSimpleName(), () -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null) {
				if (cls.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits until from starts an activity (of any class) and returns its intent. */
	protected static Intent waitForNextStart(Activity from) {
		Intent[] next = new Intent[1];
		waitFor("next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The activity from has started next (already, no waiting), checked to be of cls. */
	protected static Intent next(Activity from, Class<?> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** A finger put on the middle of v (on screen) and lifted after holdMillis, through its window's root view. */
	protected static void touch(View v, long holdMillis) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	protected static void tap(View v) {
		touch(v, 50);
	}

	protected static void longPress(View v) {
		touch(v, 1500);
	}

	/** The row view at position of a list, scrolled onto the screen. */
	protected static View rowView(AbsListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The view childId of the row at position of a list, the list scrolled until that view shows whole. */
	protected static View rowChild(AbsListView list, int position, int childId) {
		View v = rowView(list, position).findViewById(childId);
		int[] at = new int[2], listAt = new int[2];
		v.getLocationInWindow(at);
		list.getLocationInWindow(listAt);
		list.scrollListBy(Math.max(0, at[1] + v.getHeight() - listAt[1] - list.getHeight()));
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	/** GoodsDetailsActivity for a goods, once its title has been loaded. */
	protected static GoodsDetailsActivity openGoodsDetails(String goodsId) {
		GoodsDetailsActivity goods = open(GoodsDetailsActivity.class, new Intent().putExtra("goodsId", goodsId));
		TextView title = (TextView) goods.findViewById(R.id.tv_product_title);
		waitFor("goods detail", () -> title.getText().length() > 0);
		return goods;
	}

	/** Mounted external storage and a fresh area database (its singleton keeps the previous test's closed database). */
	protected static void mountStorageAndResetAreaDatabase() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReflectionHelpers.setStaticField(DBUtils.class, "dbUtils", null);
	}

	/** A map of the given keys and values, in order (key1, value1, key2, value2, ...). */
	protected static Map<String, Object> mapOf(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/** Inserts a row with these keys and values and the current createTime into a table of the server's store; returns its id. */
	protected static String insertRow(String table, Object... keysAndValues) {
		Map<String, Object> r = mapOf(keysAndValues);
		r.put("createTime", StubServer.store().now());
		return StubServer.store().insert(table, r).get("id").toString();
	}

	/** The text of the TextView id of the activity. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the TextView id under root. */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** All texts of the view id of the activity and its descendants, joined by spaces. */
	protected static String joinedText(Activity a, int id) {
		StringBuilder sb = new StringBuilder();
		appendTexts(a.findViewById(id), sb);
		return sb.toString().trim();
	}

	/** Every row's texts, one line a row. */
	protected static String rows(AbsListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			appendTexts(list.getAdapter().getView(i, null, list), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Position of the first row whose texts contain text, or -1. */
	protected static int rowOf(AbsListView list, String text) {
		String[] r = rows(list).split("\n");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (r[i].contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The app's requests to path (RequestRunnable logs each url under the tag "url") went out, all over https. */
	protected static void assertSentOverHttps(String path) {
		int sent = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("url")) {
			if (item.msg.endsWith("/api/" + path)) {
				assertTrue(item.msg, item.msg.startsWith("https://"));
				sent++;
			}
		}
		assertTrue("no request to " + path, sent > 0);
	}

	/** Appends the texts of v's TextViews (v itself or its descendants), each followed by a space. */
	protected static void appendTexts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				appendTexts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
