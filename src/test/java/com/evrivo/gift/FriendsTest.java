/*
 * Exercises the friends, messages and invite-code screens against the stub server, whose store is
 * shared by every test in the JVM. Members "1", "2" and "3" are taken as already present, and the
 * assertions expect them named 张三, 李四 and 王五. Friendships and requests between these members
 * outlive a test, so tests reset them first with befriend or unfriend. login only rewrites the
 * member-id preference, so switching sides means opening new screens. The local next and row
 * helpers open started screens and build fresh row views from adapters, while waitFor idles the
 * main looper until a reply shows.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.AddFriendsActivity;
import com.evrivo.gift.ui.activity.FriendsActivity;
import com.evrivo.gift.ui.fragment.MyFragment;
import com.evrivo.gift.ui.version_2_0.activity.FriendDetailsActivity;
import com.evrivo.gift.ui.version_2_0.activity.FriendNewActivity;
import com.evrivo.gift.ui.version_2_0.activity.FriendsSearchActivity;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;
import com.evrivo.gift.ui.version_2_0.activity.InviteCodeActivity;
import com.evrivo.gift.ui.version_2_0.activity.MessageListActivity;
import com.evrivo.gift.ui.version_2_0.activity.ModifyNoteNameActivity;
import com.evrivo.gift.ui.version_2_0.activity.MyMessageActivity;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Api;
import stubserver.FriendApi;
import stubserver.MemberApi;
import stubserver.StubServer;

/** Friends (search, request, accept, details, note name, delete), messages and the me-tab badge, the invite code. */
public class FriendsTest extends AppTestBase {

	@Test
	public void searchRequestAcceptShowsFriendOnBothSides() {
		// Makes 2 and 3 strangers with no pending request, whatever earlier tests left, so the
		// search offers a request dialog.
		unfriend("2", "3");
		login("2");
		FriendsActivity mine = friends();
		mine.findViewById(R.id.ib_top_right).performClick();
		FriendsSearchActivity search = (FriendsSearchActivity) next(mine);
		((EditText) search.findViewById(R.id.et_searchTxt)).setText("13800000003");
		search.findViewById(R.id.btn_search).performClick();
		// The search goes to the server; the answer comes back as a dialog titled with the found
		// member's name.
		waitFor("search", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("王五", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("request", () -> "好友请求已发送".equals(ShadowToast.getTextOfLatestToast()));

		login("3");
		FriendsActivity theirs = friends();
		ListView lv = (ListView) theirs.findViewById(R.id.lv_friends);
		// Member 3's list already names 李四 before accepting; tapping its first row opens the
		// requests screen.
		assertTrue(names(lv).contains("李四"));
		lv.performItemClick(null, 0, 0);
		FriendNewActivity news = (FriendNewActivity) next(theirs);
		ListView requests = (ListView) news.findViewById(R.id.lv_friends);
		waitFor("requests", () -> names(requests).contains("李四"));
		// The accept button is clicked on a newly built row view, so its listener is the one
		// getView attaches.
		row(requests, "李四").findViewById(R.id.btn_confirm).performClick();
		waitFor("accept", () -> !names(requests).contains("李四"));

		assertTrue(names((ListView) friends().findViewById(R.id.lv_friends)).contains("李四"));
		// Accepting stores the friendship from 3 to 2, and member 2's own list then shows 王五.
		assertTrue(FriendApi.friendship("3", "2") != null);
		login("2");
		assertTrue(names((ListView) friends().findViewById(R.id.lv_friends)).contains("王五"));
	}

	@Test
	public void detailsNoteNameAndDelete() {
		befriend("3", "2");
		login("3");
		FriendsActivity list = friends();
		ListView lv = (ListView) list.findViewById(R.id.lv_friends);
		// A real tap through the window, after rowView has scrolled the row into view.
		tap(rowView(lv, position(lv, "李四")));
		FriendDetailsActivity details = (FriendDetailsActivity) next(list);
		ListView info = (ListView) details.findViewById(R.id.lv_pullable);
		// A count above 1 means the header row and at least one info row have loaded.
		waitFor("details", () -> info.getAdapter().getCount() > 1);
		assertEquals("李四", textOrNull(info.getChildAt(0), R.id.tv_userName));
		assertEquals("13800000002", textOrNull(info.getAdapter().getView(1, null, info), R.id.tv_phoneNum));
		// The wish-list tab reloads the same list, and the wish shown must be one of member 2's
		// wishes in the store.
		info.getChildAt(0).findViewById(R.id.rl_wish_list).performClick();
		waitFor("wishes", () -> info.getAdapter().getCount() > 1);
		List<String> wishes = new ArrayList<String>();
		for (Map<String, Object> w : StubServer.store().where("wishes", "memberId", "2")) {
			wishes.add(String.valueOf(w.get("wishTxt")));
		}
		assertTrue(wishes.contains(textOrNull(info.getAdapter().getView(1, null, info), R.id.tv_wish_content)));

		// Switching back to the personal tab brings back the row that holds the note-name entry.
		info.getAdapter().getView(0, null, info).findViewById(R.id.rl_personal).performClick();
		info.getAdapter().getView(1, null, info).findViewById(R.id.rl_note_name).performClick();
		ModifyNoteNameActivity note = (ModifyNoteNameActivity) next(details);
		((EditText) note.findViewById(R.id.et_note_name)).setText("老李");
		note.findViewById(R.id.tv_right).performClick();
		// Saving the note name goes to the server; the screen finishes once it is stored.
		waitFor("note name", note::isFinishing);

		// A new list is opened so it loads the note name, which replaces 李四.
		list = friends();
		ListView names = (ListView) list.findViewById(R.id.lv_friends);
		assertTrue(names(names).contains("老李"));
		// A 1500 ms hold makes the long click that asks to delete.
		longPress(rowView(names, position(names, "老李")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("delete", () -> "删除好友成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(names(names).contains("老李"));
		// The friendship from 2 to 3 is gone as well, so deleting affects the other side too.
		assertNull(FriendApi.friendship("2", "3"));
	}

	@Test
	public void longPressOnAFriendRequestDeletesIt() {
		unfriend("1", "3");
		// A pending request (status "0") from 1 to 3, inserted after clearing any ties between
		// them.
		String request = insertRow("friendRequests", "memberId", "1", "friendId", "3", "status", "0");
		login("3");
		FriendNewActivity news = open(FriendNewActivity.class, new Intent());
		ListView requests = (ListView) news.findViewById(R.id.lv_friends);
		waitFor("requests", () -> names(requests).contains("张三"));
		longPress(rowView(requests, position(requests, "张三")).findViewById(R.id.tv_friendName));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("deleted", () -> !names(requests).contains("张三"));
		// The request row is removed from the store, and no friendship from 3 to 1 was made.
		assertNull(StubServer.store().find("friendRequests", "id", request));
		assertNull(FriendApi.friendship("3", "1"));
	}

	@Test
	public void messagesByTypeAndBadgeCount() {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("mobile", "13914140014");
		row.put("nickName", "赵六");
		String id = String.valueOf(StubServer.store().insert("members", row).get("id"));
		MemberApi.message(id, MemberApi.TYPE_SYSTEM, "欢迎", "欢迎加入");
		MemberApi.message(id, MemberApi.TYPE_FRIENDS, "好友请求", "甲 已同意您的好友请求");
		MemberApi.message(id, MemberApi.TYPE_FRIENDS, "好友请求", "乙 已同意您的好友请求");
		login(id);
		ActivityController<HomeActivity_2_0> c = Robolectric.buildActivity(HomeActivity_2_0.class).setup();
		HomeActivity_2_0 home = c.get();
		home.findViewById(R.id.rb_personal).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The me tab stores the member's nickname in preferences once its member request is
		// answered; the badge is read only after that.
		waitFor("me tab", () -> "赵六".equals(Preferences.getString("userName")));
		// Pausing and resuming runs the home screen's resume path again; with one system and two
		// friends messages stored, the badge must read 2.
		c.pause().resume();
		waitFor("badge", () -> home.badge_personal.getVisibility() == View.VISIBLE);
		assertEquals("2", home.badge_personal.getText().toString());

		((MyFragment) home.getFragment(3)).getView().findViewById(R.id.ll_personal_msg).performClick();
		MyMessageActivity types = (MyMessageActivity) next(home);
		ListView lv = (ListView) types.findViewById(R.id.lv_typeList);
		waitFor("types", () -> lv.getAdapter().getCount() == 2);
		// The friends type row shows the friends message inserted last.
		View friendsType = row(lv, "好友消息", R.id.tv_type_name);
		assertEquals("乙 已同意您的好友请求", textOrNull(friendsType, R.id.tv_wish_info));
		lv.performItemClick(null, position(lv, "好友消息", R.id.tv_type_name), 0);
		MessageListActivity messages = (MessageListActivity) next(types);
		ListView list = (ListView) messages.findViewById(R.id.lv_pullable);
		// Both friends messages, newest first: 乙 before 甲.
		waitFor("messages", () -> list.getAdapter().getCount() == 2);
		assertEquals("乙 已同意您的好友请求", textOrNull(list.getAdapter().getView(0, null, list), R.id.tv_wish_info));
		assertEquals("甲 已同意您的好友请求", textOrNull(list.getAdapter().getView(1, null, list), R.id.tv_wish_info));

		// After the messages were opened, another resume must hide the badge.
		c.pause().resume();
		waitFor("badge read", () -> home.badge_personal.getVisibility() != View.VISIBLE);
	}

	@Test
	public void messagesLoadMoreAddsTheNextPage() {
		String id = insertRow("members", "nickName", "消息多");
		// 21 messages is one more than the first page of 20, so the second page holds exactly one.
		for (int i = 0; i < 21; i++) {
			MemberApi.message(id, MemberApi.TYPE_FRIENDS, "好友请求", "请求" + i);
		}
		login(id);
		MessageListActivity messages = open(MessageListActivity.class, new Intent().putExtra("typeId", MemberApi.TYPE_FRIENDS));
		ListView list = (ListView) messages.findViewById(R.id.lv_pullable);
		waitFor("first page", () -> list.getAdapter().getCount() == 20);
		PullToRefreshLayout pull = (PullToRefreshLayout) messages.findViewById(R.id.refresh_view);
		Api pages = StubServer.handler("member/message_list");
		// A handler returning null makes the app show "no reply"; finally restores the real
		// handler because the server is shared with later tests.
		StubServer.register("member/message_list", req -> null); // the server answers the next page with a failure
		try {
			messages.onLoadMore(pull);
			waitFor("failed page", () -> "no reply".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.register("member/message_list", pages);
		}
		// The retry must bring the one remaining message: 21 rows, none skipped or duplicated by
		// the failed attempt.
		messages.onLoadMore(pull);
		waitFor("next page", () -> list.getAdapter().getCount() != 20);
		assertEquals(21, list.getAdapter().getCount());
	}

	@Test
	public void inviteCodeShowsMembersCode() {
		login("1");
		ActivityController<HomeActivity_2_0> c = Robolectric.buildActivity(HomeActivity_2_0.class).setup();
		HomeActivity_2_0 home = c.get();
		home.findViewById(R.id.rb_personal).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((MyFragment) home.getFragment(3)).getView().findViewById(R.id.ll_personal_invite).performClick();
		InviteCodeActivity invite = (InviteCodeActivity) next(home);
		// Member 1's code must read GIFT01; it is searched in the whole window and awaited, since
		// it arrives by request.
		waitFor("invite code", () -> "GIFT01".equals(textOrNull(invite.getWindow().getDecorView(), R.id.tv_invite_code)));
	}

	@Test
	public void searchUnknownOrFriendMobileSaysSo() {
		login("1");
		FriendsSearchActivity search = open(FriendsSearchActivity.class, new Intent());
		EditText mobile = (EditText) search.findViewById(R.id.et_searchTxt);
		// No member uses this number, so the search answers with a toast instead of a dialog.
		mobile.setText("13912345678");
		search.findViewById(R.id.btn_search).performClick();
		waitFor("unknown", () -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// Making 1 and 2 friends turns the next search into the already-friends toast, and neither
		// search shows a dialog.
		befriend("1", "2");
		mobile.setText("13800000002");
		search.findViewById(R.id.btn_search).performClick();
		waitFor("friend", () -> "对方已是您的好友".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void contactsAddSendsRequestByMobileOrSaysUnknown() {
		String me = insertRow("members", "mobile", "13914140026", "nickName", "孙七");
		String other = insertRow("members", "mobile", "13914140025", "nickName", "周八");
		// Registers FakeContacts under the contacts authority, so the app's contact query receives
		// its two rows.
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		login(me);
		FriendsSearchActivity search = open(FriendsSearchActivity.class, new Intent());
		search.findViewById(R.id.rl_contacts).performClick();
		AddFriendsActivity add = (AddFriendsActivity) next(search);
		ListView lv = (ListView) add.findViewById(R.id.lv_contacts);
		View known = lv.getAdapter().getView(0, null, lv);
		// 周八's number, kept on the phone as "+86 139-1414-0025", shows as 13914140025, the mobile
		// of the member inserted above.
		assertEquals("周八", textOrNull(known, R.id.tv_friendName));
		assertEquals("13914140025", textOrNull(known, R.id.tv_mobileNum));
		known.findViewById(R.id.btn_confirm).performClick();
		waitFor("request", () -> "好友请求已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", String.valueOf(StubServer.store().find("friendRequests", "memberId", me, "friendId", other).get("status")));

		// The second contact's number matches no member, so its request is refused with a toast.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.btn_confirm).performClick();
		waitFor("unknown", () -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- helpers ----

	/** the phone's contacts: one member (number written as phones keep it) and one number nobody uses */
	public static class FakeContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Ignores uri, projection, selection and sort: every query returns the same two rows,
			// in this order.
			MatrixCursor c = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
			c.addRow(new Object[] { "周八", "+86 139-1414-0025" });
			c.addRow(new Object[] { "陌生人", "137 1234 5678" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void login(String memberId) {
		Preferences.putString(Preferences.Key.MEMBERID, memberId);
	}

	/** opens FriendsActivity and waits until its list has been loaded */
	private static FriendsActivity friends() {
		FriendsActivity a = open(FriendsActivity.class, new Intent());
		// The latest dialog right after opening is taken to be the list's loading dialog; the
		// helper waits until it is dismissed.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("friends list", () -> !loading.isShowing());
		return a;
	}

	private static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			return open(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static String textOrNull(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		// Null when the view has no child with this id.
		return t == null ? null : t.getText().toString();
	}

	private static List<String> names(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			out.add(textOrNull(lv.getAdapter().getView(i, null, lv), R.id.tv_friendName));
		}
		return out;
	}

	private static int position(ListView lv, String name) {
		return position(lv, name, R.id.tv_friendName);
	}

	private static int position(ListView lv, String name, int id) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (name.equals(textOrNull(lv.getAdapter().getView(i, null, lv), id))) {
				return i;
			}
		}
		// Fails the test when no row carries the name, rather than returning -1.
		throw new AssertionError(name + " not listed");
	}

	private static View row(ListView lv, String name) {
		return row(lv, name, R.id.tv_friendName);
	}

	private static View row(ListView lv, String name, int id) {
		return lv.getAdapter().getView(position(lv, name, id), null, lv);
	}

	/** test data: makes two members friends (both directions) unless they already are */
	private static void befriend(String a, String b) {
		// Both directions are written, each only if missing, so repeated calls add no duplicate
		// rows.
		for (String[] p : new String[][] { { a, b }, { b, a } }) {
			if (FriendApi.friendship(p[0], p[1]) == null) {
				Map<String, Object> f = new HashMap<String, Object>();
				f.put("memberId", p[0]);
				f.put("friendId", p[1]);
				f.put("noteName", "");
				StubServer.store().insert("friends", f);
			}
		}
	}

	/** test data: two members start as strangers (no friendship, no pending request) */
	private static void unfriend(String a, String b) {
		for (String[] p : new String[][] { { a, b }, { b, a } }) {
			Map<String, Object> f = FriendApi.friendship(p[0], p[1]);
			if (f != null) {
				// Removes the friendship row for this direction, if one was found.
				StubServer.store().delete("friends", String.valueOf(f.get("id")));
			}
			for (Map<String, Object> q : StubServer.store().where("friendRequests", "memberId", p[0])) {
				if (p[1].equals(String.valueOf(q.get("friendId"))) && "0".equals(String.valueOf(q.get("status")))) {
					// Pending requests from p[0] to p[1] get status "2" instead of being deleted.
					q.put("status", "2");
				}
			}
		}
	}
}
