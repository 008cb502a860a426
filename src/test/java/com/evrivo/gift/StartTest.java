/*
 * Checks the app's start chain in Robolectric, using the shared helpers of AppTestBase. A first
 * launch shows a three-page guide whose start button appears on the last page and opens home. A
 * stored version code makes the splash image show instead and start home only after a delay. The
 * home screen's four tabs each show exactly one visible fragment, and back must be pressed twice
 * to finish it.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.SplashActivity;
import com.evrivo.gift.ui.fragment.MyFragment;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;
import com.evrivo.gift.ui.version_2_0.fragment.ContentFragment;
import com.evrivo.gift.ui.version_2_0.fragment.GoodGoodsFragment;
import com.evrivo.gift.ui.version_2_0.fragment.WantFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/** The start chain: guide pages or splash, then the four-tab home. */
public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchShowsGuideAndStartOpensHome() {
		SplashActivity splash = open(SplashActivity.class, new Intent());
		ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
		View start = splash.findViewById(R.id.btn_start);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_pager).getVisibility());
		// A fresh install has no stored version code, so the guide is expected with three pages
		// and the start button hidden until the last one.
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(start.getVisibility() != View.VISIBLE);
		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity_2_0.class.getName(), next.getComponent().getClassName());
		// The click must both start home and finish the splash, so back from home cannot return to
		// it.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterLaunchShowsSplashThenHomeAfterDelay() {
		// With version code 20 already stored, the launch counts as a later one, and the guide
		// pager is expected to be GONE.
		Preferences.putInt(Preferences.Key.VERSIONCODE, 20);
		SplashActivity splash = open(SplashActivity.class, new Intent());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.img_splash).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.rl_pager).getVisibility());
		// Idling without moving the clock runs only work that is due now, so a null next start
		// proves that home is scheduled on a delay, not started at once.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		// Advancing two seconds fires the delayed start, so the delay is above zero and no more
		// than two seconds.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(HomeActivity_2_0.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void homeTabsSwitchAndBackTwiceExits() {
		ActivityController<HomeActivity_2_0> c = Robolectric.buildActivity(HomeActivity_2_0.class).setup();
		HomeActivity_2_0 home = c.get();
		assertTrue(home.getFragment(0) instanceof ContentFragment);
		assertTrue(home.getFragment(0).isVisible());
		// The tabs are clicked in this order, and tab i is expected to bring up fragment slot (i +
		// 1) % 4. For example, i = 0 (finding) gives slot 1, and i = 3 (content) wraps to slot 0,
		// the slot shown at start.
		int[] tabs = { R.id.rb_finding, R.id.rb_wishlist, R.id.rb_personal, R.id.rb_content };
		Class<?>[] shown = { GoodGoodsFragment.class, WantFragment.class, MyFragment.class, ContentFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			int index = (i + 1) % 4;
			assertTrue(shown[i].isInstance(home.getFragment(index)));
			for (int j = 0; j < 4; j++) {
				// Fragments are added lazily, so only those already added are checked. Exactly the
				// current slot must be visible and every other added one hidden.
				if (home.getFragment(j) != null && home.getFragment(j).isAdded()) {
					assertEquals("tab " + j, j == index, home.getFragment(j).isVisible());
				}
			}
		}
		// The first back press only arms the exit and must not finish the activity; the second
		// must.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(!home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}
}
