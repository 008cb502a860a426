/*
 * Opens the app's earlier home activities and many earlier screens directly from intents. It then
 * checks that each screen shows data seeded into the stub server's store, or carries the title it
 * should. pair() creates two friends and logs in as the first, wish() adds wish rows for either of
 * them, and screen() builds an intent from key/value extras before opening the activity. Most
 * checks go through shows(), which searches the visible view tree for a TextView containing a
 * text; waitFor() wraps it where the data comes from the server. One test swaps the server's
 * goods/type_list handler to hold hot labels back until personal labels have been shown, then
 * restores it.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.AnniversaryActivity;
import com.evrivo.gift.ui.activity.GiftChooseActivity;
import com.evrivo.gift.ui.activity.GiftImageActivity;
import com.evrivo.gift.ui.activity.GiftLabelActivity;
import com.evrivo.gift.ui.activity.GoodsDeatilsWebActivity;
import com.evrivo.gift.ui.activity.GoodsFilterActivity;
import com.evrivo.gift.ui.activity.HeartToActivity;
import com.evrivo.gift.ui.activity.HomeActivity;
import com.evrivo.gift.ui.activity.MyAnniversaryListActivity;
import com.evrivo.gift.ui.activity.MyWishListActivity;
import com.evrivo.gift.ui.activity.SearchActivity;
import com.evrivo.gift.ui.activity.ShopCartActivity;
import com.evrivo.gift.ui.activity.WishDetailsActivity;
import com.evrivo.gift.ui.activity.WishInteractiveActivity;
import com.evrivo.gift.ui.fragment.FindingFragment;
import com.evrivo.gift.ui.fragment.HomeFragment;
import com.evrivo.gift.ui.fragment.PersonalFragment;
import com.evrivo.gift.ui.fragment.WishWallFragment;
import com.evrivo.gift.ui.imgcrop.CropActivity;
import com.evrivo.gift.ui.version1_2_0.activity.AddressSelectActivity;
import com.evrivo.gift.ui.version1_2_0.activity.AppWebActivity;
import com.evrivo.gift.ui.version1_2_0.activity.ChangePwActivity;
import com.evrivo.gift.ui.version1_2_0.activity.CommitOrderActivity;
import com.evrivo.gift.ui.version1_2_0.activity.FriendDetailsActivity;
import com.evrivo.gift.ui.version1_2_0.activity.GoodsListActivity;
import com.evrivo.gift.ui.version1_2_0.activity.HomeActivity1_2_0;
import com.evrivo.gift.ui.version1_2_0.activity.InstructionsActivity;
import com.evrivo.gift.ui.version1_2_0.activity.OrderPayActivity;
import com.evrivo.gift.ui.version1_2_0.activity.PlatformActivity;
import com.evrivo.gift.ui.version1_2_0.activity.RedEnvelopesWebActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SafetyActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SendSuccessActivity;
import com.evrivo.gift.ui.version1_2_0.activity.WishPayActivity;
import com.evrivo.gift.ui.version1_2_0.fragment.LabelFragment;
import com.evrivo.gift.ui.version1_2_0.fragment.WishListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stubserver.Api;
import stubserver.StubServer;

/** The earlier homes and the earlier screens that the 2.0 flow does not reach: they open and show the server's data. */
public class OlderScreensTest extends AppTestBase {

	@Test
	public void oldHomeShowsMyWishesFriendsWishesAndGoods() {
		// ids[0] is the logged-in member and ids[1] is its friend; the ids also suffix the wish
		// texts so rows from other tests cannot match.
		String[] ids = pair("old");
		String mine = wish(ids[0], "旧首页我的心愿" + ids[0]);
		String friends = wish(ids[1], "旧心愿墙好友心愿" + ids[1]);
		// The first tab must list the logged-in member's own wish.
		HomeActivity home = open(HomeActivity.class, new Intent());
		assertTrue(home.getFragment(0) instanceof HomeFragment);
		waitFor("my wishes", () -> shows(home, mine));
		home.findViewById(R.id.tab_rb_wishwall).performClick();
		assertTrue(home.getFragment(1) instanceof WishWallFragment);
		waitFor("friends' wishes", () -> shows(home.getFragment(1).getView(), friends));
		// The wish wall's top-right button opens a sort popup, and choosing its third row must
		// show that row's tick.
		home.getFragment(1).getView().findViewById(R.id.ib_top_right).performClick();
		View sorts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		sorts.findViewById(R.id.rl_select_3).performClick();
		assertEquals("the third sort is ticked", View.VISIBLE, sorts.findViewById(R.id.iv_check_3).getVisibility());
		home.findViewById(R.id.tab_rb_finding).performClick();
		assertTrue(home.getFragment(2) instanceof FindingFragment);
		// The store's first goods title is the text the waterfall must show.
		String goods = StubServer.store().table("goods").get(0).get("title").toString();
		waitFor("goods waterfall", () -> shows(home.getFragment(2).getView(), goods));
		// the fourth tab is the 2.0 MyFragment, which casts its activity to HomeActivity_2_0 (left as written)
	}

	@Test
	public void home1_2_0ShowsLabelsWishesAndProfile() {
		String[] ids = pair("v12");
		String mine = wish(ids[0], "1.2首页我的心愿" + ids[0]);
		HomeActivity1_2_0 home = open(HomeActivity1_2_0.class, new Intent());
		assertTrue(home.getFragment(0) instanceof LabelFragment);
		// Labels in group tab are the hot labels; the first of them and the first goods must both
		// appear on the label tab.
		String label = StubServer.store().where("labels", "group", "tab").get(0).get("name").toString();
		String goods = StubServer.store().table("goods").get(0).get("title").toString();
		waitFor("hot labels with goods", () -> shows(home, label) && shows(home, goods));
		home.findViewById(R.id.rb_wishlist).performClick();
		assertTrue(home.getFragment(1) instanceof WishListFragment);
		waitFor("my wishes", () -> shows(home.getFragment(1).getView(), mine));
		// The friend's wish is added only after the wish tab has loaded, so it must come from the
		// friends' list load.
		String friends = wish(ids[1], "1.2好友心愿" + ids[1]);
		View wishes = home.getFragment(1).getView();
		wishes.findViewById(R.id.rl_titleName_friends).performClick();
		waitFor("friends' wishes", () -> shows(wishes, friends));
		GridView grid = (GridView) wishes.findViewById(R.id.gv_pullable);
		// Long-pressing a friend's wish must not open a delete dialog.
		longPress(rowView(grid, rowOf(grid, friends)));
		assertNull("a friend's wish offers no deletion", ShadowAlertDialog.getLatestAlertDialog());
		home.findViewById(R.id.rb_personal).performClick();
		assertTrue(home.getFragment(2) instanceof PersonalFragment);
		// The profile tab shows the logged-in member's renamed nickname, v12 followed by its id.
		waitFor("profile", () -> shows(home.getFragment(2).getView(), "v12" + ids[0]));
	}

	@Test
	public void labelTabsKeepTheirOwnLabelsWhenThePersonalOnesArriveFirst() throws Exception {
		// The original handler is kept so the replacement can delegate to it and the finally block
		// can put it back.
		Api hot = StubServer.handler("goods/type_list");
		CountDownLatch personalShown = new CountDownLatch(1);
		StubServer.register("goods/type_list", req -> {
			// Holds the hot-label reply for at most 200 waits of 50 ms, about ten seconds, ending
			// early once the latch is released.
			for (int i = 0; i < 200 && personalShown.getCount() > 0; i++) {
				StubServer.store().wait(50); // the server handles requests holding the store's lock: waiting frees it
			}
			return hot.handle(req);
		});
		try {
			View labels = open(HomeActivity1_2_0.class, new Intent()).getFragment(0).getView();
			// Switching to personal labels while the hot request is held makes the personal reply
			// arrive first.
			labels.findViewById(R.id.rl_titleName_personality).performClick();
			waitFor("personal labels", () -> shows(labels.findViewById(R.id.ll_personality), "送给谁"));
			// Releasing the latch lets the held hot reply go out.
			personalShown.countDown();
			String label = StubServer.store().where("labels", "group", "tab").get(0).get("name").toString();
			StringBuilder hotTexts = new StringBuilder();
			// The hot panel must still get the hot labels after the personal ones have landed;
			// texts are gathered into one buffer until the label appears.
			waitFor("hot labels", () -> {
				appendTexts(labels.findViewById(R.id.ll_hot), hotTexts);
				return hotTexts.toString().contains(label);
			});
		} finally {
			// Released again in case the test failed earlier, so the held server thread stops
			// waiting.
			personalShown.countDown();
			StubServer.register("goods/type_list", hot);
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void earlierScreensOpenWithTheirExtrasAndShowServerData() throws Exception {
		String[] ids = pair("e");
		String me = ids[0];
		// The member's 30 coins must appear on the order screen as 可使用礼豆30个.
		StubServer.store().find("members", "id", me).put("gold", 30);
		String wanted = wish(me, "想要的心愿" + me);
		String friends = wish(ids[1], "好友的心愿" + ids[1]);
		insertRow("commemorates", "memberId", me, "title", "纪念日" + me, "date", "2014-02-14");
		// The friend's favour on my wish is the one interaction the interactive screen must list,
		// under the friend's nickname.
		insertRow("wishFavours", "wishId", StubServer.store().find("wishes", "wishTxt", wanted).get("id"), "memberId", ids[1]);
		insertRow("addresses", "memberId", me, "userName", "收件人" + me, "mobile", "13900000000", "address", "旧地址路1号",
				"provinceId", "110000", "cityId", "110100", "districtId", "110105", "isDefault", "1");
		// loaded from the server
		loads("anniversaries", screen(MyAnniversaryListActivity.class), "纪念日" + me);
		loads("my wishes by type", screen(MyWishListActivity.class, "type", 1), wanted);
		Activity interactive = screen(WishInteractiveActivity.class); // one row per interaction: who did what
		// The count check makes sure there is exactly one row before the friend's name is looked
		// for.
		waitFor("interactions", () -> ((ListView) interactive.findViewById(R.id.lv_pullable)).getCount() == 1);
		loads("interaction", interactive, "e" + ids[1]);
		loads("wish details", screen(WishDetailsActivity.class, "wishId",
				StubServer.store().find("wishes", "wishTxt", friends).get("id").toString(), "isMine", false), friends);
		// The friend's profile is ready once its wish-list row exists.
		Activity friend = screen(FriendDetailsActivity.class, "memberId", ids[1], "nickName", "e" + ids[1]);
		waitFor("friend's profile", () -> friend.findViewById(R.id.rl_wish_list) != null);
		friend.findViewById(R.id.rl_wish_list).performClick();
		loads("friend's wishes", friend, friends);
		loads("addresses", screen(AddressSelectActivity.class), "收件人" + me);
		String label = StubServer.store().where("labels", "group", "tab").get(0).get("name").toString();
		String goods = StubServer.store().table("goods").get(0).get("title").toString();
		loads("labelled goods", screen(GoodsListActivity.class, "name", label, "labelId", "1"), goods);
		// The product map goes as a Serializable extra to both order screens.
		HashMap<String, Object> product = new HashMap<String, Object>();
		product.put("productName", "旧商品");
		product.put("specificity", "白色");
		product.put("price", "10.00");
		loads("coins", screen(CommitOrderActivity.class, "productInfo", product, "goodsId", "1"), "可使用礼豆30个");
		// pages and pickers: their titles
		Object[][] titled = { { AnniversaryActivity.class, "纪念日" }, { GiftLabelActivity.class, "标签" }, { GoodsFilterActivity.class, "筛选" },
				{ SearchActivity.class, "查询" }, { ShopCartActivity.class, "购物车" }, { InstructionsActivity.class, "礼豆说明" },
				{ ChangePwActivity.class, "修改密码" }, { SafetyActivity.class, "账户与安全" }, { PlatformActivity.class, "选择平台" } };
		for (Object[] t : titled) {
			// Every titled screen is opened with the same platformTag extra of 1.
			assertEquals(t[1], title(screen((Class<? extends Activity>) t[0], "platformTag", 1)));
		}
		// HeartTo's title comes from a string resource, so it is read from the app's resources.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.home_module_1), title(screen(HeartToActivity.class)));
		assertEquals("帮助", title(screen(AppWebActivity.class, "data", StubServer.url("help.html"), "titleName", "帮助")));
		assertEquals("商品详情", title(screen(GoodsDeatilsWebActivity.class, "data", StubServer.url("help.html"))));
		// The label with id 14 carries the page URL that the red-envelope screen loads.
		String topic = StubServer.store().find("labels", "id", "14").get("activityUrl").toString(); // a special project's page
		Activity red = screen(RedEnvelopesWebActivity.class, "name", "红包", "url", topic);
		assertEquals("红包", title(red));
		String page = shadowOf((WebView) red.findViewById(R.id.wv_red_envelopes)).getLastLoadedUrl();
		// The URL the WebView last loaded must answer with status 200 on the stub server.
		assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
		assertEquals("赠送成功", title(screen(SendSuccessActivity.class, "tag", 0)));
		assertTrue(shows(screen(OrderPayActivity.class, "productInfo", product), "旧商品"));
		// A copy of the friend's wish row with its count, amount and title fields set to 1, so the
		// pay screen has values to show; the specificity 白色 set by wish() must appear.
		Map<String, Object> w = new HashMap<String, Object>(StubServer.store().find("wishes", "wishTxt", friends));
		for (String k : new String[] { "productCount", "amount", "multitudinousCount", "productTitle" }) {
			w.put(k, "1");
		}
		// orderInfo is null, which screen() passes as a null Serializable.
		assertTrue(shows(screen(WishPayActivity.class, "wishDetails", new HashMap<String, Object>(w), "orderInfo", null), "白色"));
		// These four screens are only opened; an exception while opening them is what would fail
		// the test.
		screen(GiftChooseActivity.class);
		screen(GiftImageActivity.class);
		screen(com.evrivo.gift.ui.version1_2_0.activity.TableSelectActivity.class);
		screen(com.evrivo.gift.ui.version_2_0.activity.TableSelectActivity.class);
		// A 40 × 40 PNG in the cache gives the crop screen a real image path, and the screen must
		// not finish on opening.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		CropActivity crop = (CropActivity) screen(CropActivity.class, "extra_image_path", png.getPath());
		assertFalse(crop.isFinishing());
	}

	// ---- helpers ----

	/** two new members who are friends; the first is logged in */
	private static String[] pair(String nick) {
		// Both rows are inserted with the bare nick and renamed to nick plus id once the ids are
		// known; old with id 42 becomes old42.
		String a = insertRow("members", "nickName", nick, "sign", "");
		String b = insertRow("members", "nickName", nick, "sign", "");
		StubServer.store().find("members", "id", a).put("nickName", nick + a);
		StubServer.store().find("members", "id", b).put("nickName", nick + b);
		// The friendship is stored once in each direction.
		insertRow("friends", "memberId", a, "friendId", b, "noteName", "");
		insertRow("friends", "memberId", b, "friendId", a, "noteName", "");
		Preferences.putString(Preferences.Key.MEMBERID, a);
		return new String[] { a, b };
	}

	private static String wish(String memberId, String text) {
		// A type 4 wish for goods 1 and product 101 at 20.00, stamped with the store's current
		// time; the text is returned so callers can search for it.
		insertRow("wishes", "memberId", memberId, "type", "4", "wishTxt", text, "content", "", "wishImg", "", "thumbImg", "", "status", "0",
				"isMultitudinous", "false", "visibleRange", "1", "sceneId", "1", "eager", "3", "price", "20.00", "goodsId", "1",
				"productId", "101", "productName", "蓝牙音箱 白色", "specificity", "白色", "closeTime", "", "finishTime", "",
				"lastUpdateTime", StubServer.store().now());
		return text;
	}

	private static Activity screen(Class<? extends Activity> cls, Object... extras) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), cls);
		// extras alternates key and value, and the value's runtime type picks the putExtra
		// overload; any other value, null included, goes in as a Serializable.
		for (int i = 0; i < extras.length; i += 2) {
			String k = (String) extras[i];
			Object v = extras[i + 1];
			if (v instanceof Integer) {
				in.putExtra(k, (Integer) v);
			} else if (v instanceof Boolean) {
				in.putExtra(k, (Boolean) v);
			} else if (v instanceof String) {
				in.putExtra(k, (String) v);
			} else {
				in.putExtra(k, (Serializable) v);
			}
		}
		return open(cls, in);
	}

	private static void loads(String what, Activity a, String text) {
		waitFor(what, () -> shows(a, text));
	}

	private static String title(Activity a) {
		// Runs pending main-looper work so titles set by posted tasks are in place.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) a.findViewById(R.id.tv_titleName)).getText().toString();
	}

	private static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	/** a shown TextView in the tree holds the text */
	private static boolean shows(View v, String text) {
		// An invisible view never counts, and neither do its children, so text in hidden layouts
		// is not taken as shown.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		// Depth-first: the first matching descendant ends the search.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
