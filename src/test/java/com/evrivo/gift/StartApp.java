/*
 * Drives the app from launch to its home screen and dumps what that screen holds. The splash step
 * either pages through the guide and taps start, or advances the clock. The intent the splash
 * started is then opened as the home activity. The main looper is drained for five seconds of wall
 * time, and the decor view is walked for visible texts. It is then laid out and drawn into a
 * bitmap, which native graphics mode renders with real pixels.
 */
package com.evrivo.gift;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivo.gift.ui.activity.SplashActivity;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (not part of the test run): starts the server replacement, launches the launcher activity, lets the
 * guide pages pass to the home screen, prints what home shows and saves target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		SplashActivity splash = open(SplashActivity.class, new Intent());
		View start = splash.findViewById(R.id.btn_start);
		// The guide pager shows only on a first launch, and its start button works only from the
		// last of its pages, so the pager is moved to index 2 before the click.
		if (start != null && splash.findViewById(R.id.rl_pager).getVisibility() == View.VISIBLE) {
			((android.support.v4.view.ViewPager) splash.findViewById(R.id.pager)).setCurrentItem(2);
			start.performClick();
		} else {
			// With no guide, the splash starts home on a delay, so advancing the main looper's
			// clock by three seconds lets that posted start run.
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		}
		Intent next = shadowOf(splash).getNextStartedActivity();
		HomeActivity_2_0 home = open(HomeActivity_2_0.class, next);
		// Home loads its data asynchronously, so the main looper is idled repeatedly for five real
		// seconds with short sleeps. This lets responses from other threads reach the UI before it
		// is read.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = home.getWindow().getDecorView();
		StringBuilder shown = new StringBuilder();
		collectTexts(root, shown);
		System.out.println("Home screen shows:\n" + shown);
		// The view has no window size of its own here, so it is measured and laid out at exactly
		// 480 by 800 to match the bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first. A view that is INVISIBLE or GONE is skipped along with all its
	 * children, and each nonempty TextView adds one indented line.
	 */
	private static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append("  ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), out);
			}
		}
	}
}
