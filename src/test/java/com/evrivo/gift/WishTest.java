/*
 * Exercises the wish features end to end through the UI, reading and seeding data directly in
 * StubServer's store. Each test logs in as member 1 and builds the screens it needs. It drives
 * them with clicks, dialog buttons and handed-back activity results, then waits for asynchronous
 * loads before asserting. Wish texts end in System.nanoTime() so that a test can find its own row
 * among rows from other tests. The private helpers read grid and list rows by inflating them
 * through their adapters, so rows off screen can be checked too.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.ClipActivity;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.ui.activity.HomeActivity;
import com.evrivo.gift.ui.activity.HotWishActivity;
import com.evrivo.gift.ui.activity.InitiateRaiseActivity;
import com.evrivo.gift.ui.activity.PrivacyActivity;
import com.evrivo.gift.ui.activity.WishByCameraActivity;
import com.evrivo.gift.ui.activity.WishCommentActivity;
import com.evrivo.gift.ui.activity.WishDetailsActivity;
import com.evrivo.gift.ui.activity.WishShareActivity;
import com.evrivo.gift.ui.version_2_0.activity.FriendsSearchActivity;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;
import com.evrivo.gift.ui.version_2_0.activity.WishReportActivity;
import com.evrivo.gift.ui.widget.CreateWishDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Wishes: want a goods, my and friends' wants, praise, comments, finish, crowdfund, photo and letter wishes. */
public class WishTest extends AppTestBase {

	@Before
	public void login() {
		// Every test runs as member 1. nickName("1") is therefore the author expected on comments
		// sent from the UI, and member 2's wishes appear under friends.
		Preferences.putString(Preferences.Key.MEMBERID, "1");
	}

	@Test
	public void wantGoodsShowsInMyWantsAndLongPressDeletes() {
		GoodsDetailsActivity goods = openGoodsDetails("8");
		goods.findViewById(R.id.btn_confirm).performClick();
		dialogButton(DialogInterface.BUTTON_NEGATIVE); // 再逛逛: only the wish
		waitFor("wish added", () -> "添加心愿成功".equals(ShadowToast.getTextOfLatestToast()));

		GridView gv = wantTab(false);
		// Counting matches, rather than checking for one, keeps the test valid when the same goods
		// is already wanted more than once; the delete must remove exactly one.
		int before = count(texts(gv), "创意台灯");
		assertTrue(before > 0);
		int first = indexOf(texts(gv), "创意台灯");
		gv.getOnItemLongClickListener().onItemLongClick(gv, null, first, 0);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("deleted", () -> "心愿删除成功!".equals(ShadowToast.getTextOfLatestToast()));
		// The same grid must refresh after the delete, and a freshly built home must agree with
		// it.
		assertEquals(before - 1, count(texts(gv), "创意台灯"));
		assertEquals(before - 1, count(texts(wantTab(false)), "创意台灯"));
	}

	@Test
	public void friendsWishPraiseAndComment() {
		String text = "想去草原骑马 " + System.nanoTime();
		// The wish belongs to member 2, so it is listed in the friends' grid and its detail must
		// open with isMine false.
		storeWish("2", text, "");
		GridView gv = wantTab(true);
		int at = indexOf(texts(gv), text);
		gv.performItemClick(null, at, 0);
		WishDetailsActivity detail = followDetail(gv, false);

		ListView lv = (ListView) detail.findViewById(R.id.lv_wish_details);
		// Praise count is read as a number and must become one more. This holds whatever count
		// earlier runs left behind.
		int praise = Integer.parseInt(praiseCount(lv));
		header(lv).findViewById(R.id.ll_praise).performClick();
		waitFor("praised", () -> praiseCount(lv).equals(String.valueOf(praise + 1)));

		header(lv).findViewById(R.id.iv_comment).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_comment).getVisibility());
		((EditText) detail.findViewById(R.id.et_comment_content)).setText("一起去!");
		detail.findViewById(R.id.btn_send).performClick();
		// Row 0 of the detail list is the wish header, so a count of 2 means exactly one comment
		// row, which sits at position 1.
		waitFor("comment listed", () -> lv.getAdapter().getCount() == 2);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("一起去!", ((TextView) row.findViewById(R.id.tv_comment_content)).getText().toString());
		assertEquals(nickName("1"), ((TextView) row.findViewById(R.id.tv_comment_name)).getText().toString());
	}

	@Test
	public void myWishDetailFinishShowsFinished() {
		String text = "学会游泳 " + System.nanoTime();
		// A close time far in the future keeps the wish open, so the detail shows the bottom bar
		// with its finish button.
		storeWish("1", text, "2099-12-31 23:59:59");
		GridView gv = wantTab(false);
		gv.performItemClick(null, indexOf(texts(gv), text), 0);
		WishDetailsActivity detail = followDetail(gv, true);
		TextView confirm = (TextView) detail.findViewById(R.id.btn_confirm);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_bottom).getVisibility());
		assertEquals("完成", confirm.getText().toString());
		confirm.performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("finished", detail::isFinishing);

		// A new home reloads the grid, and the reopened detail must show the finished date text
		// and no bottom bar.
		gv = wantTab(false);
		gv.performItemClick(null, indexOf(texts(gv), text), 0);
		WishDetailsActivity again = followDetail(gv, true);
		ListView lv = (ListView) again.findViewById(R.id.lv_wish_details);
		String date = ((TextView) header(lv).findViewById(R.id.tv_wishDate)).getText().toString();
		assertTrue(date, date.startsWith("心愿已在") && date.endsWith("完成"));
		assertEquals(View.GONE, again.findViewById(R.id.rl_bottom).getVisibility());
	}

	@Test
	public void crowdfundGoodsWithSharesAndEndDate() {
		GoodsDetailsActivity goods = openGoodsDetails("12");
		goods.findViewById(R.id.btn_confirm).performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE); // 好: find people to buy it
		Intent next = waitForNextStart(goods);
		assertEquals(InitiateRaiseActivity.class.getName(), next.getComponent().getClassName());
		InitiateRaiseActivity raise = open(InitiateRaiseActivity.class, next);
		String end = ((TextView) raise.findViewById(R.id.tv_endTime)).getText().toString();
		// The default end time is shown as a ten-character date.
		assertEquals(10, end.length());
		raise.findViewById(R.id.iv_add).performClick();
		// The add button raises the share count by one to 6. The per-share price is the goods
		// price over that count; with a price of 100.00 and the default count, the other test
		// expects ￥20.00.
		assertEquals("6", ((EditText) raise.findViewById(R.id.et_ralse_count)).getText().toString());
		assertEquals("￥39.83", ((TextView) raise.findViewById(R.id.tv_one_price)).getText().toString());
		raise.findViewById(R.id.btn_send).performClick();
		next = waitForNextStart(raise);
		assertTrue(next.getBooleanExtra("isRaise", false));
		WishShareActivity share = open(WishShareActivity.class, next);
		assertEquals("请及时分享给朋友，为你完成支付", ((TextView) share.findViewById(R.id.tv_ts)).getText().toString());
		share.findViewById(R.id.tv_weixin).performClick(); // the share stand-in answers a failure code
		assertTrue(!share.isFinishing());
		assertEquals("朋友圈", ((TextView) share.findViewById(R.id.tv_weixin_circle)).getText().toString());
		String wishText = next.getStringExtra("shareTxt");
		tap(share.findViewById(R.id.tv_sms));
		// The SMS body and the mail text must both begin with the shared wish text followed by a
		// comma. The mail intent is wrapped inside the started intent under EXTRA_INTENT.
		assertTrue(shadowOf(share).getNextStartedActivity().getStringExtra("sms_body").startsWith(wishText + ","));
		tap(share.findViewById(R.id.tv_email));
		Intent email = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(wishText + ","));

		GridView gv = wantTab(false);
		View item = gv.getAdapter().getView(indexOf(texts(gv), "手冲咖啡"), null, gv);
		assertEquals(View.VISIBLE, item.findViewById(R.id.rl_multitudinous).getVisibility());
		// The crowdfund row shows funded over total shares, here 0 of the 6 set above, and a
		// countdown of three days.
		assertEquals("0/6", ((TextView) item.findViewById(R.id.tv_multitudinous_count)).getText().toString());
		assertEquals("倒计时 3天", ((TextView) item.findViewById(R.id.tv_multitudinous_date)).getText().toString());
	}

	@Test
	public void photoWishAndLetterWishAreListedAndEmptyLetterIsRefused() throws Exception {
		WishByCameraActivity letter = open(WishByCameraActivity.class, new Intent().putExtra("type", "1"));
		letter.findViewById(R.id.tv_right).performClick();
		// Sending a letter wish without text must toast and start nothing, even after posted work
		// has run.
		assertEquals(letter.getString(R.string.wish_content_write), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(letter).getNextStartedActivity());
		String letterText = "给一年后的自己 " + System.nanoTime();
		((EditText) letter.findViewById(R.id.et_wishContent)).setText(letterText);
		letter.findViewById(R.id.tv_right).performClick();
		assertEquals(WishShareActivity.class.getName(), waitForNextStart(letter).getComponent().getClassName());

		// External storage is reported as mounted for the photo path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WishByCameraActivity photo = open(WishByCameraActivity.class, new Intent().putExtra("type", "1"));
		String photoText = "想要一只柯基 " + System.nanoTime();
		EditText content = (EditText) photo.findViewById(R.id.et_wishContent);
		content.setText(photoText);
		shadowOf(photo).setCurrentFocus(content); // typing put the focus there
		photo.findViewById(R.id.iv_photo).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(photo).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Handing back the pick result with the original request intent routes it to the
		// activity's result handler. That handler then starts ClipActivity with the picked file.
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		Intent clipIntent = shadowOf(photo).getNextStartedActivity();
		ClipActivity clip = open(ClipActivity.class, clipIntent);
		clip.findViewById(R.id.tv_right).performClick();
		waitFor("clipped", clip::isFinishing);
		// The clip result carries the path of the clipped image file in its "data" extra, and it
		// is later compared byte for byte with the upload.
		Intent clipped = shadowOf(clip).getResultIntent();
		shadowOf(photo).receiveResult(clipIntent, Activity.RESULT_OK, clipped);

		assertEquals("节日", choose(photo, R.id.rl_setting_scene, 1, R.id.tv_scene));
		// Privacy choice 0 shows with a trailing space in its label, which is matched exactly.
		assertEquals("私密 ", choose(photo, R.id.rl_setting_privacy, 0, R.id.tv_privacy));
		photo.findViewById(R.id.rl_setting_eager).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_eager)).performItemClick(null, 2, 0);
		photo.findViewById(R.id.tv_right).performClick();
		Intent shared = waitForNextStart(photo);
		assertEquals(WishShareActivity.class.getName(), shared.getComponent().getClassName());
		assertEquals("3", StubServer.store().find("wishes", "wishTxt", photoText).get("eager"));
		// The bytes served back at the shared wishImg URL must equal the clipped file, so the
		// upload must be stored unchanged.
		byte[] sent = Files.readAllBytes(new File(clipped.getStringExtra("data")).toPath());
		try (InputStream in = new URL(shared.getStringExtra("wishImg")).openStream()) {
			assertArrayEquals(sent, in.readAllBytes());
		}

		GridView gv = wantTab(false);
		List<String> texts = texts(gv);
		View photoItem = gv.getAdapter().getView(indexOf(texts, photoText), null, gv);
		// The private visibility chosen above shows on the wish's own grid item, and the letter
		// wish from the first half is listed as well.
		assertEquals("仅自己", ((TextView) photoItem.findViewById(R.id.tv_wish_visibility)).getText().toString());
		assertTrue(indexOf(texts, letterText) >= 0);
	}

	@Test
	public void friendsWishIsNotDeletableTopRightSearchesAndACommentIsAnswered() {
		String text = "想要一盆多肉 " + System.nanoTime();
		String wishId = storeWish("2", text, "");
		GridView gv = wantTab(true);
		gv.getOnItemLongClickListener().onItemLongClick(gv, null, indexOf(texts(gv), text), 0);
		// Long-pressing a friend's wish must not offer a delete. The alert only dismisses, and the
		// wish stays listed.
		assertEquals("朋友的想要不可删除", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(indexOf(texts(gv), text) >= 0);
		Activity home = (Activity) gv.getContext();
		((View) gv.getParent().getParent()).findViewById(R.id.ib_top_right).performClick();
		assertEquals(FriendsSearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		Map<String, Object> c = new HashMap<String, Object>();
		c.put("wishId", wishId);
		c.put("memberId", "2");
		c.put("replyMemberId", "");
		c.put("comment", "谁送我?");
		c.put("createTime", StubServer.store().now());
		// The comment is written straight into the store as member 2, with an empty replyMemberId,
		// so the detail loads it as a plain comment.
		StubServer.store().insert("wishComments", c);
		WishDetailsActivity detail = open(WishDetailsActivity.class, new Intent().putExtra("wishId", wishId).putExtra("isMine", false));
		ListView lv = (ListView) detail.findViewById(R.id.lv_wish_details);
		waitFor("comments", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// Tapping the comment row turns the box into a reply to its author. After sending, the
		// reply is expected at position 1, just under the header and above older comments.
		lv.performItemClick(null, 1, 0);
		EditText box = (EditText) detail.findViewById(R.id.et_comment_content);
		assertTrue(box.getHint().toString().startsWith("回复" + nickName("2") + ":"));
		box.setText("我来!");
		detail.findViewById(R.id.btn_send).performClick();
		waitFor("reply listed", () -> lv.getAdapter().getCount() == 3);
		assertEquals("回复" + nickName("2") + ": 我来!", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_comment_content)).getText().toString());
	}

	@Test
	public void wishCommentsAreReadAddedAndAnswered() {
		String wishId = storeWish("2", "想要一把吉他 " + System.nanoTime(), "");
		insertRow("wishComments", "wishId", wishId, "memberId", "2", "replyMemberId", "", "comment", "谁送我?");
		WishCommentActivity comments = open(WishCommentActivity.class, new Intent().putExtra("wishId", wishId)); // as WishWallAdapter starts it
		ListView lv = (ListView) comments.findViewById(R.id.lv_pullable);
		// This comment list has no header row, so one row is the seeded comment.
		waitFor("comments", () -> lv.getAdapter().getCount() == 1);
		assertEquals(nickName("2") + " 谁送我?", text(lv, 0, R.id.tv_comment_name) + " " + text(lv, 0, R.id.tv_comment_content));
		EditText box = (EditText) comments.findViewById(R.id.et_comment_content);
		comments.findViewById(R.id.btn_send).performClick();
		// Sending with an empty box must toast and add nothing.
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		box.setText("我也想要");
		comments.findViewById(R.id.btn_send).performClick();
		waitFor("comment listed", () -> lv.getAdapter().getCount() == 2);
		// New comments are listed newest first, so the sent one is row 0 and the seeded one moves
		// to row 1.
		assertEquals(nickName("1") + " 我也想要", text(lv, 0, R.id.tv_comment_name) + " " + text(lv, 0, R.id.tv_comment_content));

		lv.performItemClick(null, 1, 0);
		assertEquals("回复" + nickName("2") + ": (限50字)", box.getHint().toString());
		box.setText("我来送!");
		comments.findViewById(R.id.btn_send).performClick();
		waitFor("reply listed", () -> lv.getAdapter().getCount() == 3);
		assertEquals("回复" + nickName("2") + ": 我来送!", text(lv, 0, R.id.tv_comment_content));
		// After a reply is sent, the hint returns from reply mode to plain commenting.
		assertEquals("评论心愿: (限50字)", box.getHint().toString());
		// The reply is the third row stored for this wish. The test relies on rows coming back in
		// insertion order, and expects it to point at member 2 as the one answered.
		List<Map<String, Object>> stored = StubServer.store().where("wishComments", "wishId", wishId);
		assertEquals("2", stored.get(2).get("replyMemberId"));
		assertEquals("1", stored.get(2).get("memberId"));
	}

	@Test
	public void createWishDialogHotWishesGoOnToWishByCamera() {
		HomeActivity home = open(HomeActivity.class, new Intent());
		// The dialog is opened through a private method and read from a private field, because the
		// test drives it directly rather than through a home screen button.
		ReflectionHelpers.callInstanceMethod(home, "showCreateWishDialog");
		CreateWishDialog dialog = ReflectionHelpers.getField(home, "createWishDialog");
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.ll_write).performClick();
		assertEquals("1", waitForStart(home, WishByCameraActivity.class).getStringExtra("type"));
		dialog.findViewById(R.id.ll_hot).performClick();
		HotWishActivity hot = open(HotWishActivity.class, waitForStart(home, HotWishActivity.class));
		ListView lv = (ListView) hot.findViewById(R.id.lv_hot);
		List<Map<String, Object>> seed = StubServer.store().table("hotWishes");
		waitFor("hot wishes", () -> lv.getAdapter().getCount() == seed.size());
		int photoHot = -1;
		// Rows must follow the seed table in order. photoHot keeps the first row whose seed type
		// is "0", and stays -1 if no such row exists.
		for (int i = 0; i < seed.size(); i++) {
			assertEquals(seed.get(i).get("content"), text(lv, i, R.id.tv_content));
			assertEquals("已有" + seed.get(i).get("useCount") + "人设次为心愿", text(lv, i, R.id.tv_wishCount));
			photoHot = photoHot < 0 && "0".equals(seed.get(i).get("type")) ? i : photoHot;
		}
		lv.performItemClick(null, photoHot, 0);
		Intent next = next(hot, WishByCameraActivity.class);
		// A hot wish of seed type "0" opens the camera wish with type "3". That type refuses to
		// send without a picture, as checked below.
		assertEquals("3", next.getStringExtra("type"));
		WishByCameraActivity camera = open(WishByCameraActivity.class, next);
		((EditText) camera.findViewById(R.id.et_wishContent)).setText(text(lv, photoHot, R.id.tv_content));
		camera.findViewById(R.id.tv_right).performClick();
		assertEquals(camera.getString(R.string.please_select_pic), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(camera).getNextStartedActivity());
		// The report screen must open with an empty intent and not finish at once.
		assertTrue(!open(WishReportActivity.class, new Intent()).isFinishing());
	}

	@Test
	public void crowdfundSharesMustBeOneToHundred() {
		InitiateRaiseActivity raise = open(InitiateRaiseActivity.class, new Intent().putExtra("wishId", "0").putExtra("productPrice", "100.00"));
		EditText count = (EditText) raise.findViewById(R.id.et_ralse_count);
		// The default share count splits 100.00 into ￥20.00 a share.
		assertEquals("￥20.00", ((TextView) raise.findViewById(R.id.tv_one_price)).getText().toString());
		count.setText("0");
		raise.findViewById(R.id.btn_send).performClick();
		assertEquals("众筹份数不能为0，请重新输入", ShadowToast.getTextOfLatestToast());
		count.setText("101");
		// Typing 101 is caught while typing: the test expects the field reset to 1 and a toast.
		assertEquals("1", count.getText().toString());
		assertEquals("众筹份数不能超过100,请重新输入", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(raise).getNextStartedActivity());
	}

	// ---- helpers ----

	/** the wish tab of a new home screen, mine or friends, once its list has loaded */
	private static GridView wantTab(boolean friends) {
		// A new home each call makes the grid load fresh from the store. rb_wishlist shows
		// fragment slot 2, and the wait requires member 1 to have at least one wish.
		HomeActivity_2_0 home = Robolectric.buildActivity(HomeActivity_2_0.class).setup().get();
		home.findViewById(R.id.rb_wishlist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View want = home.getFragment(2).getView();
		GridView gv = (GridView) want.findViewById(R.id.gv_pullable);
		waitFor("my wants", () -> gv.getAdapter().getCount() > 0);
		if (friends) {
			want.findViewById(R.id.rl_titleName_friends).performClick();
			// A nonzero count alone could still be member 1's own list, so the wait also needs a
			// friends' row, recognized by its user name view.
			waitFor("friends' wants", () -> gv.getAdapter().getCount() > 0 && gv.getAdapter().getView(0, null, gv)
					.findViewById(R.id.tv_userName) != null);
		}
		return gv;
	}

	/** the text of the view id in row i of lv */
	private static String text(ListView lv, int i, int id) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	private static List<String> texts(GridView gv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			// Each row view is built through the adapter with no recycled view, so rows off screen
			// are read too.
			out.add(((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.tv_wishContent)).getText().toString());
		}
		return out;
	}

	/**
	 * Matches by substring and returns the first hit, or -1 when no text contains the part.
	 */
	private static int indexOf(List<String> texts, String part) {
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i).contains(part)) {
				return i;
			}
		}
		return -1;
	}

	private static int count(List<String> texts, String part) {
		int n = 0;
		for (String t : texts) {
			n += t.contains(part) ? 1 : 0;
		}
		return n;
	}

	private static WishDetailsActivity followDetail(GridView gv, boolean mine) {
		Intent intent = shadowOf((Activity) gv.getContext()).getNextStartedActivity();
		assertEquals(WishDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// The default is the opposite of mine, so a missing isMine extra fails the check instead
		// of passing by chance.
		assertEquals(mine, intent.getBooleanExtra("isMine", !mine));
		WishDetailsActivity detail = open(WishDetailsActivity.class, intent);
		ListView lv = (ListView) detail.findViewById(R.id.lv_wish_details);
		// The list's adapter is set only once the detail has loaded, so waiting for it means the
		// header row can be read.
		waitFor("wish detail", () -> lv.getAdapter() != null);
		return detail;
	}

	private static View header(ListView lv) {
		return lv.getAdapter().getView(0, null, lv);
	}

	private static String praiseCount(ListView lv) {
		return ((TextView) header(lv).findViewById(R.id.tv_praise)).getText().toString();
	}

	private static void dialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(which).performClick();
		// Idling after the click lets work posted by the button's handler run before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** opens PrivacyActivity from a WishByCamera row, picks an entry and hands the result back; returns the row's text */
	private static String choose(WishByCameraActivity from, int rowId, int position, int textId) {
		from.findViewById(rowId).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		PrivacyActivity privacy = open(PrivacyActivity.class, intent);
		ListView lv = (ListView) privacy.findViewById(R.id.lv_privacy);
		waitFor("choices", () -> lv.getAdapter().getCount() > position);
		lv.performItemClick(null, position, 0);
		privacy.findViewById(R.id.tv_right).performClick();
		// The privacy screen's result is delivered against the request intent that started it, so
		// the calling screen updates the row's text.
		shadowOf(from).receiveResult(intent, Activity.RESULT_OK, shadowOf(privacy).getResultIntent());
		return ((TextView) from.findViewById(textId)).getText().toString();
	}

	/** a gallery picture: a small JPEG file */
	private static File picture() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		// Each call writes the same cache file again, giving a solid 120 by 90 picture.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static String nickName(String memberId) {
		return StubServer.store().find("members", "id", memberId).get("nickName").toString();
	}

	/** a public open wish of a member, straight into the server's store */
	private static String storeWish(String memberId, String text, String closeTime) {
		String now = StubServer.store().now();
		Map<String, Object> w = new HashMap<String, Object>();
		// Every field is stored as a string, and an empty closeTime means no close time. Creation
		// and last update share one store timestamp, and the returned id is the one the insert
		// assigned.
		String[][] kv = { { "memberId", memberId }, { "type", "1" }, { "wishTxt", text }, { "content", "" }, { "wishImg", "" },
				{ "thumbImg", "" }, { "status", "0" }, { "isMultitudinous", "false" }, { "visibleRange", "1" }, { "sceneId", "1" },
				{ "eager", "5" }, { "price", "0" }, { "goodsId", "" }, { "productId", "" }, { "closeTime", closeTime },
				{ "finishTime", "" }, { "createTime", now }, { "lastUpdateTime", now } };
		for (String[] e : kv) {
			w.put(e[0], e[1]);
		}
		return StubServer.store().insert("wishes", w).get("id").toString();
	}
}
