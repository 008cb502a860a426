/*
 * Drives the gift-box screens end to end in Robolectric against StubServer's in-memory store,
 * signed in as member 1. Each test first inserts the rows it needs, such as a gift, a goods row, a
 * voucher or an exchange code. It then opens activities with the intents that earlier screens
 * started, clicks views, and waits on list contents, toasts or the loading dialog. Screens started
 * for a result get that result by hand: the picker's result code and intent are passed to
 * receiveResult on the caller's shadow. At the end, each test checks what the screens show or what
 * the store holds.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;

import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.DistributionActivity;
import com.evrivo.gift.ui.activity.GiftDetailsActivity;
import com.evrivo.gift.ui.activity.GiftHouseActivity;
import com.evrivo.gift.ui.activity.MyAccountActivity;
import com.evrivo.gift.ui.activity.MyOrderListActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SendSuccessActivity;
import com.evrivo.gift.ui.version_2_0.activity.AddressSelectActivity;
import com.evrivo.gift.ui.version_2_0.activity.AppWebActivity;
import com.evrivo.gift.ui.version_2_0.activity.ExchangeCoinsActivity;
import com.evrivo.gift.ui.version_2_0.activity.FriendsSelectActivity;
import com.evrivo.gift.ui.version_2_0.activity.GiftRecordsActivity;
import com.evrivo.gift.ui.version_2_0.activity.MyCoinsRecordActivity;
import com.evrivo.gift.ui.version_2_0.activity.MyDiscountCouponActivity;
import com.evrivo.gift.ui.version_2_0.activity.StorageSendFriendsActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Gift box, shipping, coins, forwarding, gift records, wallet and coupons, logged in as m1. */
public class GiftTest extends AppTestBase {

	/**
	 * Runs before every test and makes member 1 the current user, so gifts that newGift addresses
	 * to "1" land in the box being viewed; the forwarding test switches to "2" partway through and
	 * relies on this to reset.
	 */
	@Before
	public void login() {
		Preferences.putString(Preferences.Key.MEMBERID, "1");
	}

	/**
	 * Follows one gift from the box through details and the address picker to shipping, then
	 * checks that the box holds one fewer gift and that the order list's logistics tab shows the
	 * goods.
	 */
	@Test
	public void boxListsGiftDetailsOpenShipItLeavesBoxAndShowsShipped() {
		// A gift from member 2 to member 1 for goods 8, product 801; the name and sender checked
		// below must match what the server builds from these ids.
		String id = newGift("1", "2", "8", "801", "129.00");
		GiftHouseActivity box = open(GiftHouseActivity.class, new Intent());
		AbsListView grid = (AbsListView) box.findViewById(R.id.gv_pullable);
		waitFor("gift box", () -> grid.getCount() > 0);
		// Saved so that after shipping the box count can be checked to drop by exactly one,
		// whatever gifts the store already held.
		int inBox = grid.getCount();
		// Clicks row 0, so the giftId assertion below only passes if the new gift is listed first.
		grid.performItemClick(null, 0, 0);
		Intent toDetails = next(box, GiftDetailsActivity.class);
		assertEquals(id, ((Map<?, ?>) toDetails.getSerializableExtra("data")).get("giftId"));
		GiftDetailsActivity details = open(GiftDetailsActivity.class, toDetails);
		waitFor("details", () -> joinedText(details, R.id.tv_giftName).equals("创意台灯"));
		assertTrue(joinedText(details, R.id.ll_senderList).contains("李四 送的"));

		details.findViewById(R.id.btn_confirm).performClick();
		DistributionActivity ship = open(DistributionActivity.class, next(details, DistributionActivity.class));
		waitFor("stored addresses", () -> ship.findViewById(R.id.ll_addressLayout).getVisibility() == View.VISIBLE);
		ship.findViewById(R.id.ll_addressLayout).performClick();
		// The address list is started for a result; Robolectric does not hand results back by
		// itself, so the test opens the picker, clicks a row and replays its result into the
		// shipping screen.
		ShadowActivity.IntentForResult pick = shadowOf(ship).getNextStartedActivityForResult();
		assertEquals(AddressSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		AddressSelectActivity select = open(AddressSelectActivity.class, pick.intent);
		AbsListView addresses = (AbsListView) select.findViewById(R.id.lv_address);
		// rowOf gives a negative number while no row holds the phone number, so this waits until
		// the stored address has loaded.
		waitFor("address list", () -> rowOf(addresses, "13800000001") >= 0);
		addresses.performItemClick(null, rowOf(addresses, "13800000001"), 0);
		shadowOf(ship).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("张三", joinedText(ship, R.id.tv_name));
		ship.findViewById(R.id.btn_confirm).performClick();
		// Shipping is an async request; the wait ends only when the latest toast carries the
		// success text.
		waitFor("shipment", () -> "配送成功！".equals(ShadowToast.getTextOfLatestToast()));

		GiftHouseActivity after = open(GiftHouseActivity.class, next(ship, GiftHouseActivity.class));
		AbsListView grid2 = (AbsListView) after.findViewById(R.id.gv_pullable);
		// Waits for the loading dialog to close instead of for rows, because after shipping the
		// box may have no rows at all.
		waitFor("gift box again", () -> !loading());
		assertEquals(inBox - 1, grid2.getCount());
		MyOrderListActivity orders = open(MyOrderListActivity.class, new Intent());
		waitFor("orders", () -> !loading());
		// Switches the order list to its logistics tab before reading the shipment rows.
		orders.findViewById(R.id.rl_logistics).performClick();
		AbsListView shipped = (AbsListView) orders.findViewById(R.id.lv_pullable);
		waitFor("shipments", () -> rowOf(shipped, "创意台灯") >= 0);
		assertTrue(rows(shipped).contains("待发货"));
	}

	@Test
	public void giftWithoutPicturesOpensItsDetails() {
		// Goods with an empty thumbnail, an empty image list and a single product, so the details
		// screen must load with no pictures.
		Map<String, Object> goods = StubServer.store().insert("goods", mapOf("title", "无图礼物", "thumbWeb", "", "images", new ArrayList<Object>(),
				"productList", new ArrayList<Object>(Arrays.asList(mapOf("productId", "99001", "productName", "无图礼物", "price", "10.00")))));
		try {
			GiftDetailsActivity details = openDetails(newGift("1", "2", goods.get("id").toString(), "99001", "10.00"));
			assertEquals("无图礼物", joinedText(details, R.id.tv_giftName));
		} finally {
			// Removes the goods row even if an assertion fails, so later tests see the goods table
			// as it was.
			StubServer.store().table("goods").remove(goods);
		}
	}

	@Test
	public void exchangeGiftForCoinsGrowsWalletAndCoinsHistory() throws Exception {
		String id = newGift("1", "2", "6", "601", "89.00");
		MyAccountActivity wallet = open(MyAccountActivity.class, new Intent());
		waitFor("wallet", () -> !loading());
		// Balance before the exchange; the end check expects exactly before + coins, e.g. 500 + 89
		// = 589.
		long before = Long.parseLong(joinedText(wallet, R.id.tv_gold_coins));

		GiftDetailsActivity details = openDetails(id);
		details.findViewById(R.id.btn_exchange).performClick();
		ExchangeCoinsActivity exchange = open(ExchangeCoinsActivity.class, next(details, ExchangeCoinsActivity.class));
		waitFor("coins offer", () -> joinedText(exchange, R.id.tv_coins_num).endsWith(" 礼豆"));
		// The offer reads as a number followed by the unit suffix; stripping the suffix leaves a
		// long, e.g. "89 <unit>" gives 89.
		long coins = Long.parseLong(joinedText(exchange, R.id.tv_coins_num).replace(" 礼豆", ""));
		assertTrue(coins > 0);
		exchange.findViewById(R.id.btn_exchange).performClick();
		// The exchange request is async; it counts as done once the screen has started its next
		// activity.
		waitFor("exchange", () -> shadowOf(exchange).peekNextStartedActivity() != null);
		SendSuccessActivity done = open(SendSuccessActivity.class, next(exchange, SendSuccessActivity.class));
		assertEquals("兑换成功", joinedText(done, R.id.tv_send_status));
		assertTrue(joinedText(done, R.id.tv_successTxt).contains(coins + " 礼豆"));
		done.findViewById(R.id.tv_right).performClick();
		// The right title button on the success screen must lead back to the gift box.
		next(done, GiftHouseActivity.class);

		MyAccountActivity wallet2 = open(MyAccountActivity.class, new Intent());
		waitFor("wallet again", () -> !loading());
		assertEquals(before + coins, Long.parseLong(joinedText(wallet2, R.id.tv_gold_coins)));
		wallet2.findViewById(R.id.rl_gold_coins).performClick();
		MyCoinsRecordActivity history = open(MyCoinsRecordActivity.class, next(wallet2, MyCoinsRecordActivity.class));
		AbsListView records = (AbsListView) history.findViewById(R.id.lv_pullable);
		assertEquals("全部 消费 赚取", joinedText(history, R.id.tv_all) + " " + joinedText(history, R.id.tv_spending) + " "
				+ joinedText(history, R.id.tv_obtain));
		waitFor("coins history", () -> records.getCount() > 0);
		// Rows are newline-separated, so the first line is the newest record, which must name this
		// goods and show +coins.
		String newest = rows(records).split("\n")[0];
		assertTrue(newest, newest.contains("礼物兑换礼豆：护手霜套装 X 1") && newest.contains("+" + coins));

		// the coin rules page opens in AppWebActivity and is served
		history.findViewById(R.id.tv_right).performClick();
		Intent rules = next(history, AppWebActivity.class);
		AppWebActivity web = open(AppWebActivity.class, rules);
		String url = shadowOf((WebView) web.findViewById(R.id.wv_goods_html)).getLastLoadedUrl();
		assertEquals(rules.getStringExtra("data"), url);
		// A real HTTP request to the loaded URL, so the test passes only if the stub server
		// actually answers the rules page with 200.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
	}

	/**
	 * Forwards a gift from member 1 to friend 李四, then signs in as member 2 and checks that the
	 * gift appears in that box with the right sender.
	 */
	@Test
	public void forwardGiftToFriendLandsInFriendsBox() {
		String id = newGift("1", "2", "11", "1101", "158.00");
		GiftDetailsActivity details = openDetails(id);
		details.findViewById(R.id.btn_send).performClick();
		StorageSendFriendsActivity send = open(StorageSendFriendsActivity.class, next(details, StorageSendFriendsActivity.class));
		send.findViewById(R.id.rl_app_friends).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
		assertEquals(FriendsSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		FriendsSelectActivity friends = open(FriendsSelectActivity.class, pick.intent);
		AbsListView list = (AbsListView) friends.findViewById(R.id.lv_friends);
		waitFor("friends", () -> rowOf(list, "李四") >= 0);
		list.performItemClick(null, rowOf(list, "李四"), 0);
		// The friend picker must finish with result code 153; the same code is replayed into the
		// send screen.
		assertEquals(153, shadowOf(friends).getResultCode());
		shadowOf(send).receiveResult(pick.intent, 153, shadowOf(friends).getResultIntent());
		// The send screen starts the success screen only after handling the result, so this waits
		// for that start instead of reading it at once.
		SendSuccessActivity done = open(SendSuccessActivity.class, waitForStart(send, SendSuccessActivity.class));
		assertEquals("礼物已经到达好友宝箱", joinedText(done, R.id.tv_successTxt));
		done.findViewById(R.id.tv_right).performClick();
		next(done, GiftHouseActivity.class);

		// Switches the current user to the receiver; the next test's login step switches back.
		Preferences.putString(Preferences.Key.MEMBERID, "2");
		GiftHouseActivity box = open(GiftHouseActivity.class, new Intent());
		AbsListView grid = (AbsListView) box.findViewById(R.id.gv_pullable);
		waitFor("friend's box", () -> grid.getCount() > 0);
		grid.performItemClick(null, 0, 0);
		GiftDetailsActivity theirs = open(GiftDetailsActivity.class, next(box, GiftDetailsActivity.class));
		// Waits only for a non-empty name; the exact name is checked next.
		waitFor("friend's gift", () -> !joinedText(theirs, R.id.tv_giftName).isEmpty());
		assertEquals("坚果大礼包", joinedText(theirs, R.id.tv_giftName));
		assertTrue(joinedText(theirs, R.id.ll_senderList).contains("张三 送的"));
	}

	@Test
	public void giftRecordsShowReceivedAndSentGifts() {
		newGift("1", "2", "3", "301", "159.00");
		newGift("2", "1", "12", "1201", "239.00");
		// Each entry gives the status extra, a goods name that must appear in a row, text that row
		// must contain, and the expected screen title: "1" is for received gifts, "2" for sent.
		String[][] expect = { { "1", "智能手环", "李四送的", "收到的礼物" }, { "2", "手冲咖啡套装", "送给李四", "送出的礼物" } };
		for (String[] e : expect) {
			GiftRecordsActivity records = open(GiftRecordsActivity.class, new Intent().putExtra("status", e[0]));
			AbsListView list = (AbsListView) records.findViewById(R.id.lv_pullable);
			waitFor("records " + e[0], () -> rowOf(list, e[1]) >= 0);
			// rowOf gives the row index, so splitting rows() on newlines picks out that gift's row
			// text.
			String row = rows(list).split("\n")[rowOf(list, e[1])];
			assertTrue(row, row.contains(e[2]));
			assertEquals(e[3], joinedText(records, R.id.tv_titleName));
		}
	}

	@Test
	public void redeemCodeListsCouponAndSameCodeAgainIsRefused() {
		// nanoTime makes the voucher name and code unique, so repeated runs on the same store
		// never find an older copy.
		String name = "兑换测试券" + System.nanoTime();
		Map<String, Object> v = mapOf("voucherName", name, "voucherAttr", "1", "voucherMeetAmount", "0", "voucherAmount", "8.00",
				"validStart", "2015-06-01", "validEnd", "2030-12-31", "useScopeDesc", "全场通用");
		String voucherId = StubServer.store().insert("vouchers", v).get("id").toString();
		String code = "T" + System.nanoTime();
		// An exchange code with empty usedBy and useTime, so the first redeem must succeed.
		StubServer.store().insert("exchangeCodes", mapOf("code", code, "voucherId", voucherId, "usedBy", "", "useTime", ""));

		MyAccountActivity wallet = open(MyAccountActivity.class, new Intent());
		wallet.findViewById(R.id.rl_discount_coupon).performClick();
		MyDiscountCouponActivity coupons = open(MyDiscountCouponActivity.class, next(wallet, MyDiscountCouponActivity.class));
		AbsListView list = (AbsListView) coupons.findViewById(R.id.lv_pullable);
		waitFor("coupons", () -> list.getCount() > 0);
		// The voucher must not be listed before redeeming, or the later "listed" check would prove
		// nothing.
		assertTrue(rowOf(list, name) < 0);
		coupons.findViewById(R.id.btn_confirm).performClick();
		// The latest dialog is the redeem dialog; this same reference is used for every later
		// redeem and close.
		Dialog dialog = ShadowDialog.getLatestDialog();
		redeem(dialog, code);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.ib_dialog_close).performClick();
		waitFor("coupon listed", () -> rowOf(list, name) >= 0);

		coupons.findViewById(R.id.btn_confirm).performClick();
		// Redeeming the same code a second time must be refused with the already-used message; an
		// unknown code gets a different message.
		redeem(dialog, code);
		assertEquals("该兑换码已被使用", ShadowToast.getTextOfLatestToast());
		redeem(dialog, "NO-SUCH-CODE");
		assertEquals("兑换码不存在", ShadowToast.getTextOfLatestToast());
		// after a refused code, closing reloads the list and says nothing of success
		ShadowToast.reset();
		dialog.findViewById(R.id.ib_dialog_close).performClick();
		waitFor("coupons again", () -> !loading());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertTrue(rowOf(list, name) >= 0);
	}

	// ---- helpers ----

	/** a gift in member to's box, as a paid order sent by from leaves it in the server's store */
	private static String newGift(String to, String from, String goodsId, String productId, String price) {
		// A gift that is unopened, with status "0", count 1 and the store's current time; its
		// returned id is the one the details screen receives as giftId.
		Map<String, Object> g = mapOf("receiverId", to, "senderId", from, "goodsId", goodsId, "productId", productId, "count", 1,
				"giftCount", 1, "price", price, "isMultitudinous", "0", "shares", 0, "wishId", "", "orderId", "", "message", "",
				"isOpen", "0", "status", "0", "createTime", StubServer.store().now());
		return StubServer.store().insert("gifts", g).get("id").toString();
	}

	/** the details screen as the gift box opens it */
	private static GiftDetailsActivity openDetails(String giftId) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("giftId", giftId);
		// giftReceiverId takes the same value as giftId.
		data.put("giftReceiverId", giftId);
		GiftDetailsActivity details = open(GiftDetailsActivity.class, new Intent().putExtra("data", data));
		waitFor("details", () -> !joinedText(details, R.id.tv_giftName).isEmpty());
		return details;
	}

	private static void redeem(Dialog dialog, String code) {
		// Clears old toasts so the wait below ends only on this redeem's reply.
		ShadowToast.reset();
		((EditText) dialog.findViewById(R.id.et_discount_code)).setText(code);
		dialog.findViewById(R.id.tv_get_discount).performClick();
		waitFor("redeem " + code, () -> ShadowToast.getTextOfLatestToast() != null);
	}

	/** true while the latest loading dialog is showing (a request is out) */
	private static boolean loading() {
		// Also false when no dialog has been shown yet, so a wait on !loading() can end before any
		// request has started.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}
}
