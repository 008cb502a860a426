/*
 * Drives the home screen's me tab and the profile screens under Robolectric against the stub
 * server. Tests seed rows into the server's store, then check what the screens show and what the
 * server saved. Each test builds its own member with member(), writes that id to Preferences, and
 * lets openMeTab() build HomeActivity_2_0. openProfile() then opens the profile screen from that
 * tab and keeps its start intent in profileStart, so a finished profile's result can be handed
 * back to home. Each later screen is opened from the intent its caller started, and results are
 * returned by hand with receiveResult.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.AreaPickActivity;
import com.evrivo.gift.ui.activity.ClipActivity;
import com.evrivo.gift.ui.activity.PersonalCenterActivity;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;
import com.evrivo.gift.wheelview.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.StubServer;

/** The me tab (MyFragment) and the profile screen (PersonalCenterActivity, AreaPick, Clip). */
public class MeTest extends AppTestBase {

	/**
	 * Rebuilt by each test; calling pause().resume() on it stands for coming back to the tab from
	 * another screen.
	 */
	private ActivityController<HomeActivity_2_0> controller;
	private HomeActivity_2_0 home;
	/**
	 * Start intent of the latest openProfile(), needed to route the profile screen's result back
	 * to home.
	 */
	private IntentForResult profileStart;

	@Before
	public void mountStorage() {
		// Runs before each test so the profile and area steps find storage mounted and the area
		// database in its starting state.
		mountStorageAndResetAreaDatabase();
	}

	@Test
	public void meTabShowsProfileCountsHeadAndUnreadBadges() {
		String id = member("小明");
		String other = member("小红");
		// The member receives two of these three gifts and sends one, so the tab must read 2
		// received and 1 sent; one received gift is still unopened.
		insertRow("gifts", "receiverId", id, "senderId", other, "isOpen", "0");
		insertRow("gifts", "receiverId", id, "senderId", other, "isOpen", "1");
		insertRow("gifts", "receiverId", other, "senderId", id, "isOpen", "1");
		// Two unread messages, one read message and one pending friend request feed the badges
		// checked after the resume.
		insertRow("messages", "memberId", id, "typeId", "2", "status", "0");
		insertRow("messages", "memberId", id, "typeId", "2", "status", "0");
		insertRow("messages", "memberId", id, "typeId", "2", "status", "1");
		insertRow("friendRequests", "memberId", other, "friendId", id, "status", "0");
		openMeTab(id);
		assertEquals("每天开心", text(meTab(), R.id.tv_userSignature));
		assertEquals("1", text(meTab(), R.id.tv_gift_send));
		assertEquals("2", text(meTab(), R.id.tv_gift_receive));
		// The default head counts as loaded once the ImageView holds a bitmap 120 pixels wide.
		waitFor("head image", () -> headSize() == 120);
		// Before any resume the badges are still hidden.
		assertFalse(home.badge_personal.isShown());
		// the unread counts come with the tab's next resume (back from any screen)
		controller.pause().resume();
		waitFor("badges", () -> home.badge_personal.isShown());
		assertEquals("4", home.badge_personal.getText().toString());
		// The personal badge's 4 is the sum of the friend badge's 3 and the storage badge's 1.
		TextView[] badges = badgesOf(R.id.icon_my_friend, R.id.icon_my_storage);
		assertEquals("3", badges[0].getText().toString());
		assertEquals("1", badges[1].getText().toString());
		assertTrue(badges[0].isShown() && badges[1].isShown());

		// rows and screens are parallel arrays: clicking rows[i] must start an activity whose
		// class name ends with screens[i], and both gift rows lead to the same records screen.
		int[] rows = { R.id.ll_gift_receive, R.id.ll_gift_send, R.id.rl_add_friend, R.id.rl_personal_friends,
				R.id.ll_personal_warehouse, R.id.ll_personal_orders, R.id.ll_personal_wallet, R.id.ll_personal_conllection,
				R.id.ll_personal_invite, R.id.ll_personal_msg, R.id.ll_personal_setting };
		String[] screens = { "GiftRecordsActivity", "GiftRecordsActivity", "FriendsSearchActivity", "FriendsActivity",
				"GiftHouseActivity", "MyOrderListActivity", "MyAccountActivity", "CollectActivity", "InviteCodeActivity",
				"MyMessageActivity", "SettingActivity" };
		for (int i = 0; i < rows.length; i++) {
			meTab().findViewById(rows[i]).performClick();
			// Each click's intent is taken off the queue here, so the next turn sees only its own
			// start.
			Intent next = shadowOf(home).getNextStartedActivity();
			assertTrue(screens[i], next != null && next.getComponent().getClassName().endsWith("." + screens[i]));
		}
	}

	@Test
	public void editProfileIsSavedAndShownAgainAndLongNicknameRefused() {
		String id = member("老王");
		openMeTab(id);
		PersonalCenterActivity pc = openProfile();
		assertEquals("老王", ((EditText) pc.findViewById(R.id.et_nickName)).getText().toString());

		((EditText) pc.findViewById(R.id.et_nickName)).setText("一二三四五六七八九十一");
		assertEquals("完成", text(pc, R.id.tv_right));
		pc.findViewById(R.id.tv_right).performClick();
		assertEquals("昵称长度不能超过10!", ShadowToast.getTextOfLatestToast());
		assertFalse(pc.isFinishing());

		((EditText) pc.findViewById(R.id.et_nickName)).setText("新名字");
		((EditText) pc.findViewById(R.id.et_signature)).setText("新签名");
		pc.findViewById(R.id.rl_sex).performClick();
		// Choosing the women row shows 女, which the server stores as gender 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_women).performClick();
		// Runs the posted main-looper work so the chosen sex reaches tv_sex before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("女", text(pc, R.id.tv_sex));
		pc.findViewById(R.id.rl_birthday).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(1995 - 1900);
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(2);
		((WheelView) picker.findViewById(R.id.day)).setCurrentItem(14);
		picker.findViewById(R.id.btn_datetime_sure).performClick();
		assertEquals("1995-03-15", text(pc, R.id.tv_birthday));
		// Kept so the reopened profile can be checked for the same region text.
		String area = pickFirstArea(pc);

		pc.findViewById(R.id.tv_right).performClick();
		waitFor("saved", pc::isFinishing);
		assertSentOverHttps("member/update");
		// The profile was started for a result; handing its code and intent back to home is what
		// makes the me tab reload.
		shadowOf(home).receiveResult(profileStart.intent, shadowOf(pc).getResultCode(), shadowOf(pc).getResultIntent());
		waitFor("me tab refreshed", () -> "新名字".equals(text(meTab(), R.id.tv_userName)));
		assertEquals("新签名", text(meTab(), R.id.tv_userSignature));
		// The stub server's row shows what was actually saved, not just what the screens show.
		Map<String, Object> m = StubServer.store().find("members", "id", id);
		assertEquals("新名字", m.get("nickName"));
		assertEquals("0", m.get("gender"));
		assertEquals("1995-03-15", m.get("birth"));

		// A second profile screen must read the saved values back.
		PersonalCenterActivity again = openProfile();
		assertEquals("新名字", ((EditText) again.findViewById(R.id.et_nickName)).getText().toString());
		assertEquals("女", text(again, R.id.tv_sex));
		assertEquals("1995-03-15", text(again, R.id.tv_birthday));
		assertEquals(area, text(again, R.id.tv_area));
	}

	@Test
	public void profileOpenedAfterALateLoginShowsTheMember() {
		String id = member("晚来的");
		// An empty member id leaves the member logged out, so the tab's detail request ends in a
		// toast.
		Preferences.putString(Preferences.Key.MEMBERID, "");
		controller = Robolectric.buildActivity(HomeActivity_2_0.class).setup();
		home = controller.get();
		home.findViewById(R.id.rb_personal).performClick();
		waitFor("logged-out member/detail", () -> ShadowToast.shownToastCount() > 0);
		Preferences.putString(Preferences.Key.MEMBERID, id); // logged in elsewhere (at a goods)
		// The profile screen must fetch the member itself, because the tab never loaded one.
		PersonalCenterActivity pc = openProfile();
		waitFor("member/detail", () -> "晚来的".equals(((EditText) pc.findViewById(R.id.et_nickName)).getText().toString()));
		// member() sets gender 1, which shows as 男.
		assertEquals("男", text(pc, R.id.tv_sex));
	}

	@Test
	public void avatarFromGalleryIsCroppedUploadedAndShownOnMeTab() throws Exception {
		String id = member("头像君");
		openMeTab(id);
		waitFor("old head", () -> headSize() == 120);
		PersonalCenterActivity pc = openProfile();
		pc.findViewById(R.id.rl_head).performClick();
		// The head row opens a popup window, and its pick-photo button starts the gallery for a
		// result.
		shadowOf(pc.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo)
				.performClick();
		IntentForResult gallery = shadowOf(pc).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

		File picked = new File(pc.getCacheDir(), "picked.png");
		// A solid green 400 × 600 image is written as the picked file, so the crop has a real
		// bitmap to work on.
		Bitmap image = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.rgb(0, 160, 0));
		try (FileOutputStream out = new FileOutputStream(picked)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(pc).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		IntentForResult crop = shadowOf(pc).getNextStartedActivityForResult();
		// The gallery result leads on to the crop screen with a type extra of -2.
		assertEquals("-2", crop.intent.getStringExtra("type"));
		ClipActivity clip = open(ClipActivity.class, crop.intent);
		assertEquals("完成", text(clip, R.id.tv_right));
		clip.findViewById(R.id.tv_right).performClick();
		waitFor("cropped", clip::isFinishing);
		// The crop screen returns the cropped file's path in its data extra.
		String path = shadowOf(clip).getResultIntent().getStringExtra("data");
		shadowOf(pc).receiveResult(crop.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());

		// The upload is done once the head URL in Preferences points under /upload/.
		waitFor("uploaded", () -> Preferences.getString("headImg").contains("/upload/"));
		String url = StubServer.store().find("members", "id", id).get("headImg").toString();
		assertEquals(url, Preferences.getString("headImg"));
		// The bytes served back from the uploaded URL must equal the cropped file byte for byte.
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(path).toPath()), in.readAllBytes());
		}
		// The cropped width must be above the default head's 120, so the later wait can only pass
		// on the new image.
		int side = BitmapFactory.decodeFile(path).getWidth();
		assertTrue(side > 120);

		pc.findViewById(R.id.iv_back).performClick();
		// Returning to home and resuming the tab reloads the head.
		controller.pause().resume();
		waitFor("new head on the me tab", () -> headSize() == side);
	}

	// ---- helpers ----

	/** a new member of its own (its counts change with no other test) */
	private static String member(String nickName) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		// The mobile is built from the members table's size, so each call gets a new number; a
		// table of 5 rows gives 13910000005.
		m.put("mobile", "139" + (10000000 + StubServer.store().table("members").size()));
		m.put("password", "e14fcd72fc01736928c70c08a0328de5");
		m.put("nickName", nickName);
		m.put("headImg", StubServer.url("img/head_default.png"));
		m.put("gender", "1");
		m.put("birth", "1990-01-01");
		m.put("sign", "每天开心");
		m.put("provinceId", "");
		m.put("cityId", "");
		m.put("districtId", "");
		m.put("isBindWX", "0");
		// The store assigns the id, which is returned as text for Preferences and for lookups.
		return StubServer.store().insert("members", m).get("id").toString();
	}

	private void openMeTab(String memberId) {
		Preferences.putString(Preferences.Key.MEMBERID, memberId);
		// The tab counts as loaded once it shows this member's nickname as fetched from the
		// server.
		String name = StubServer.store().find("members", "id", memberId).get("nickName").toString();
		controller = Robolectric.buildActivity(HomeActivity_2_0.class).setup();
		home = controller.get();
		home.findViewById(R.id.rb_personal).performClick();
		waitFor("member/detail", () -> name.equals(text(meTab(), R.id.tv_userName)));
	}

	private PersonalCenterActivity openProfile() {
		meTab().findViewById(R.id.rl_personal).performClick();
		profileStart = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(PersonalCenterActivity.class.getName(), profileStart.intent.getComponent().getClassName());
		return open(PersonalCenterActivity.class, profileStart.intent);
	}

	/** region: the first province, city and district of the area list; returns the text shown */
	private static String pickFirstArea(PersonalCenterActivity pc) {
		pc.findViewById(R.id.rl_area).performClick();
		IntentForResult next = shadowOf(pc).getNextStartedActivityForResult();
		AreaPickActivity pick = open(AreaPickActivity.class, next.intent);
		StringBuilder shown = new StringBuilder();
		// Walks up to three levels (province, city, district), stopping early if the picker
		// finishes first. Each level's first label is joined with '-', so labels A, B and C give
		// A-B-C.
		for (int level = 0; level < 3 && !pick.isFinishing(); level++) {
			ListView list = (ListView) pick.findViewById(R.id.lv_area);
			String label = list.getAdapter().getItem(0).toString().trim();
			shown.append(level == 0 ? "" : "-").append(label);
			// The click needs a view from the adapter; it moves the list to the next level or
			// finishes the picker.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		}
		assertTrue(pick.isFinishing());
		shadowOf(pc).receiveResult(next.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals(shown.toString(), text(pc, R.id.tv_area));
		return shown.toString();
	}

	/** the me tab's views (the home layout has its own rl_personal) */
	private View meTab() {
		// Fragment index 3 is the me tab; searching its view avoids the home layout's own
		// rl_personal.
		return home.getFragment(3).getView();
	}

	private int headSize() {
		Drawable d = ((ImageView) meTab().findViewById(R.id.iv_head)).getDrawable();
		// Returns -1 while no bitmap is shown, so waits on a width keep polling.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** the BadgeViews MyFragment put beside its icons */
	private TextView[] badgesOf(int... iconIds) {
		TextView[] out = new TextView[iconIds.length];
		for (int i = 0; i < iconIds.length; i++) {
			// The badge is taken as the last child of the icon's parent.
			ViewGroup box = (ViewGroup) meTab().findViewById(iconIds[i]).getParent();
			out[i] = (TextView) box.getChildAt(box.getChildCount() - 1);
		}
		return out;
	}
}
