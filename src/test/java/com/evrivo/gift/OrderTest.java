/*
 * Walks the purchase flows under Robolectric against the stub server. These cover buying from a
 * goods page and paying with coins, a coupon or a failing cash method. They also cover sending the
 * bought gift, chipping in on a crowd-funded wish and topping it up, cancelling an order,
 * following a shipment, and routing WeChat's payment answer. Each test makes a fresh logged-in
 * member with member(), seeds coupons or wishes straight into the store, and opens each screen
 * from the intent its predecessor started, which next() takes. The commit field holds the order
 * screen the latest orderScreen() opened, so buy() and pickCoupon() act on that same screen.
 * Results are checked both on screen and in the store's orders, gifts, wishes and members rows.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;

import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.CompleteMoneyActivity;
import com.evrivo.gift.ui.activity.WishDetailsActivity;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.ui.activity.MultitudinousActivity;
import com.evrivo.gift.ui.activity.MyAccountActivity;
import com.evrivo.gift.ui.activity.MyOrderListActivity;
import com.evrivo.gift.ui.activity.OrderDetailsActivity;
import com.evrivo.gift.ui.activity.WishHelpActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SendSuccessActivity;
import com.evrivo.gift.ui.version_2_0.activity.CommitOrderActivity;
import com.evrivo.gift.ui.version_2_0.activity.FriendsSelectActivity;
import com.evrivo.gift.ui.version_2_0.activity.LogisticsInfoActivity;
import com.evrivo.gift.ui.version_2_0.activity.OrderPayActivity;
import com.evrivo.gift.ui.version_2_0.activity.SendFriendsActivity;
import com.evrivo.gift.ui.version_2_0.activity.UseDiscountCouponActivity;
import com.evrivo.gift.ui.version_2_0.activity.WishPayActivity;
import com.evrivo.gift.wxapi.WXPayEntryActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Buying and paying (and WeChat's answer), my orders and shipments, sending a bought gift, chipping in on a crowd-fund and topping
 * it up; each test as a fresh member. */
public class OrderTest extends AppTestBase {

	/** the order screen of the latest buy() */
	private static CommitOrderActivity commit;

	@Test
	public void buyWithQuantityCouponAndCoinsPaysWithCoinsListsPaidAndTakesCoins() {
		// 10000 coins covers the whole order, so no cash pay type is offered.
		String me = member(10000);
		String code = coupon(me, "2");
		// Goods 9 with one extra unit (quantity 2), a voucher 2 coupon and no coins typed.
		OrderPayActivity pay = buy("9", 1, code, null);
		// With no coins typed the whole order is paid in coins, so the pay-type choice stays
		// hidden.
		assertEquals(View.GONE, pay.findViewById(R.id.ll_payType).getVisibility());
		pay.findViewById(R.id.btn_pay).performClick();
		// Payment is done once the pay screen has started its next activity.
		waitFor("paid", () -> shadowOf(pay).peekNextStartedActivity() != null);
		next(pay, SendFriendsActivity.class);
		Map<String, Object> order = order(pay);
		assertSentOverHttps("buyorder/payCall");
		assertEquals("2", order.get("status").toString());
		// The coupon took 5.00; 1930 coins matches (2 × 99.00 − 5.00) × 10, the ten-to-a-yuan rate
		// the top-up test also shows.
		assertEquals("5.00", order.get("voucherCost"));
		long coins = Long.parseLong(order.get("goldCount").toString());
		assertEquals(1930, coins);

		MyOrderListActivity orders = open(MyOrderListActivity.class, new Intent());
		waitFor("orders", () -> !loading());
		// The paid tab must list the order as paid with quantity X 2.
		orders.findViewById(R.id.rl_pay_already).performClick();
		AbsListView list = (AbsListView) orders.findViewById(R.id.lv_pullable);
		waitFor("paid list", () -> rowOf(list, "保温杯") >= 0);
		// rows() joins the row texts with newlines, so the split index is the row index rowOf
		// found.
		String row = rows(list).split("\n")[rowOf(list, "保温杯")];
		assertTrue(row, row.contains("支付成功") && row.contains("X 2"));
		MyAccountActivity wallet = open(MyAccountActivity.class, new Intent());
		waitFor("wallet", () -> !loading());
		// The wallet shows what is left: 10000 − 1930 = 8070.
		assertEquals(String.valueOf(10000 - coins), joinedText(wallet, R.id.tv_gold_coins));
	}

	@Test
	public void alipayAnswersUnpaidOrderStaysUnpaidAndCoinsOrderIsPaidFromDetails() {
		member(10000);
		// Typing 0 coins makes this a cash order, so the pay-type choice is shown.
		OrderPayActivity cash = buy("7", 0, null, "0");
		assertEquals(View.VISIBLE, cash.findViewById(R.id.ll_payType).getVisibility());
		cash.findViewById(R.id.ll_aliPay).performClick();
		cash.findViewById(R.id.btn_pay).performClick();
		// The Alipay answer here is a failure, so no next screen starts and the order keeps status
		// 1.
		waitFor("alipay", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(cash).getNextStartedActivity());
		assertEquals("1", order(cash).get("status").toString());
		// an all-coins order whose payment is left for later
		OrderPayActivity coins = buy("6", 0, null, null);
		coins.findViewById(R.id.tv_left).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("payment left", coins::isFinishing);

		MyOrderListActivity orders = open(MyOrderListActivity.class, new Intent());
		AbsListView list = (AbsListView) orders.findViewById(R.id.lv_pullable);
		waitFor("unpaid list", () -> rowOf(list, "香薰蜡烛") >= 0 && rowOf(list, "护手霜套装") >= 0);
		assertTrue(rows(list).split("\n")[rowOf(list, "香薰蜡烛")].contains("未支付"));
		// A click with a null view is enough for the list's item listener to open that order's
		// details.
		list.performItemClick(null, rowOf(list, "护手霜套装"), 0);
		OrderDetailsActivity details = open(OrderDetailsActivity.class, next(orders, OrderDetailsActivity.class));
		waitFor("details", () -> joinedText(details, R.id.tv_orderStatus).startsWith("待支付"));
		details.findViewById(R.id.btn_pay).performClick();
		waitFor("coins paid", details::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// Paying from details must change only this order; the cash order stays at status 1.
		assertEquals("2", order(coins).get("status").toString());
		assertEquals("1", order(cash).get("status").toString());
	}

	@Test
	public void paidGiftSentToFriendLandsInTheirBoxAndSuccessShows() {
		member(10000);
		OrderPayActivity pay = buy("10", 0, null, null);
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor("paid", () -> shadowOf(pay).peekNextStartedActivity() != null);
		SendFriendsActivity send = open(SendFriendsActivity.class, next(pay, SendFriendsActivity.class));
		send.findViewById(R.id.rl_send_friends).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
		assertEquals(FriendsSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		FriendsSelectActivity friends = open(FriendsSelectActivity.class, pick.intent);
		AbsListView list = (AbsListView) friends.findViewById(R.id.lv_friends);
		waitFor("friends", () -> rowOf(list, "李四") >= 0);
		tap(rowView(list, rowOf(list, "李四")));
		shadowOf(send).receiveResult(pick.intent, 153, shadowOf(friends).getResultIntent());
		assertEquals("李四", joinedText(send, R.id.tv_friendName));
		// Picking a friend is enough for the send screen to go on to the success screen.
		SendSuccessActivity done = open(SendSuccessActivity.class, waitForStart(send, SendSuccessActivity.class));
		assertEquals("礼物已经到达好友宝箱", joinedText(done, R.id.tv_successTxt));
		Map<String, Object> gift = StubServer.store().find("gifts", "orderId", order(pay).get("id"));
		// The gift row for this order goes to member 2, the friend every member() is given.
		assertEquals("2", gift.get("receiverId").toString());
	}

	@Test
	public void coinsTypedBeforeACouponShowTheAmountTheOrderTakes() {
		// 500 coins, with 100 typed before the coupon is picked.
		String me = member(500);
		OrderPayActivity pay = buy("9", 0, coupon(me, "2"), "100");
		// After the coupon both the field and the order hold 500, all the member has, because the
		// 94.00 left would cost 940 coins.
		assertEquals("500", text(commit, R.id.et_deduction_count));
		assertEquals("500", order(pay).get("goldCount").toString());
	}

	@Test
	public void coinsOverThePriceLeftByACouponAreRefused() {
		String me = member(10000);
		coupon(me, "2");
		orderScreen("9");
		pickCoupon();
		((EditText) commit.findViewById(R.id.et_deduction_count)).setText("990");
		// The shown price never goes below zero.
		assertTrue(!joinedText(commit, R.id.tv_payPrice).contains("-"));
		commit.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入正确的抵扣礼豆数量", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(commit).getNextStartedActivity());
	}

	@Test
	public void friendBuysAGoodsWishFromItsPageWithAMessageAndTheWishIsDone() {
		String owner = member(0);
		// The owner has no coins; the buyer is the second member() and is the one logged in.
		String wishId = wish(owner, false);
		member(10000);
		WishDetailsActivity page = friendsWishPage(wishId);
		AbsListView rows = (AbsListView) page.findViewById(R.id.lv_wish_details);
		tap(rowView(rows, 0).findViewById(R.id.tv_wishTxt)); // the wish itself, not a comment: nothing happens
		assertEquals(View.GONE, page.findViewById(R.id.rl_comment).getVisibility());
		WishHelpActivity help = help(page);
		((EditText) help.findViewById(R.id.et_leave_message)).setText("生日快乐");
		help.findViewById(R.id.btn_confirm).performClick();
		waitFor("buy order", () -> shadowOf(help).peekNextStartedActivity() != null);
		WishPayActivity pay = open(WishPayActivity.class, next(help, WishPayActivity.class));
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor("paid", () -> shadowOf(pay).peekNextStartedActivity() != null);
		SendSuccessActivity done = open(SendSuccessActivity.class, next(pay, SendSuccessActivity.class));
		assertEquals("购买成功", joinedText(done, R.id.tv_send_status));
		assertSentOverHttps("buyorder/payCall");
		// Buying the wish marks it done, with status 1.
		assertEquals("1", StubServer.store().find("wishes", "id", wishId).get("status").toString());
		assertEquals("生日快乐", StubServer.store().find("gifts", "wishId", wishId).get("message"));
	}

	@Test
	public void chipInSharesShowsInProgressAndOwnerTopsUpTheShortfall() {
		String owner = member(10000);
		// Five shares of 20.00 each.
		String wishId = crowdfund(owner, 5);
		String helper = member(10000);
		WishHelpActivity help = help(friendsWishPage(wishId));
		waitFor("share count", () -> !loading());
		((EditText) help.findViewById(R.id.tv_pay_num)).setText("2");
		((EditText) help.findViewById(R.id.et_deduction_count)).setText("400");
		help.findViewById(R.id.btn_confirm).performClick();
		waitFor("share order", () -> shadowOf(help).peekNextStartedActivity() != null);
		WishPayActivity pay = open(WishPayActivity.class, next(help, WishPayActivity.class));
		assertEquals("2份", joinedText(pay, R.id.tv_mult_copies));
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor("paid", () -> shadowOf(pay).peekNextStartedActivity() != null);
		SendSuccessActivity done = open(SendSuccessActivity.class, next(pay, SendSuccessActivity.class));
		assertEquals("支付成功", joinedText(done, R.id.tv_send_status));

		MultitudinousActivity progress = open(MultitudinousActivity.class, new Intent().putExtra("wishId", wishId));
		// 2 of 5 shares raised, listed under the helper's nickname.
		waitFor("progress", () -> joinedText(progress, R.id.tv_multitudinous_count).equals("已筹 2/5 份"));
		AbsListView shares = (AbsListView) progress.findViewById(R.id.lv_multitudinous);
		assertTrue(rows(shares).contains("会员" + helper) && rows(shares).contains("2 份"));

		// the deadline passes with 3 shares open: the owner pays the rest
		String past = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000));
		StubServer.store().find("crowdfunds", "wishId", wishId).put("endTime", past);
		// The owner logs in to top up.
		Preferences.putString(Preferences.Key.MEMBERID, owner);
		WishDetailsActivity detail = open(WishDetailsActivity.class, new Intent().putExtra("wishId", wishId).putExtra("isMine", true));
		waitFor("wish detail", () -> !loading());
		detail.findViewById(R.id.btn_confirm).performClick();
		CompleteMoneyActivity complete = open(CompleteMoneyActivity.class, next(detail, CompleteMoneyActivity.class));
		// Three shares short at 20.00 each gives the ￥60.00 shown.
		waitFor("shortfall", () -> joinedText(complete, R.id.tv_mult_count).equals("3 份"));
		assertEquals("￥60.00", joinedText(complete, R.id.tv_completePrice));
		complete.findViewById(R.id.btn_confirm).performClick();
		waitFor("top-up order", () -> shadowOf(complete).peekNextStartedActivity() != null);
		WishPayActivity topUp = open(WishPayActivity.class, next(complete, WishPayActivity.class));
		topUp.findViewById(R.id.btn_pay).performClick();
		waitFor("topped up", () -> shadowOf(topUp).peekNextStartedActivity() != null);
		next(topUp, SendSuccessActivity.class);
		assertEquals("1", StubServer.store().find("wishes", "id", wishId).get("status").toString());
		// The top-up cost the owner 600 coins: 10000 − 600 = 9400.
		assertEquals(9400, gold(owner));
	}

	@Test
	public void tooManySharesRefusedByServersCountAndShareOrderCancelled() {
		String owner = member(0);
		// Three shares in all, so typing 4 must be refused and reset to 1.
		String wishId = crowdfund(owner, 3);
		member(0);
		WishHelpActivity help = help(friendsWishPage(wishId));
		waitFor("share count", () -> !loading());
		EditText count = (EditText) help.findViewById(R.id.tv_pay_num);
		count.setText("4");
		assertEquals("众筹份数不能超过3,请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals("1", count.getText().toString());
		count.setText("2");
		help.findViewById(R.id.btn_confirm).performClick();
		waitFor("share order", () -> shadowOf(help).peekNextStartedActivity() != null);
		WishPayActivity pay = open(WishPayActivity.class, next(help, WishPayActivity.class));
		// Choosing Alipay fails, which leaves the share order unpaid.
		pay.findViewById(R.id.ll_aliPay).performClick();
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor("alipay", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

		MyOrderListActivity orders = open(MyOrderListActivity.class, new Intent());
		AbsListView list = (AbsListView) orders.findViewById(R.id.lv_pullable);
		// The unpaid share order shows as sent to the owner.
		waitFor("unpaid list", () -> rowOf(list, "送给会员" + owner) >= 0);
		// Tapping the product name opens details, and that start is taken off the queue before the
		// cancel button is used.
		tap(rowView(list, rowOf(list, "送给会员" + owner)).findViewById(R.id.tv_product_name));
		next(orders, OrderDetailsActivity.class);
		// A fresh row view is built so its cancel button is wired to the row's current data.
		View row = list.getAdapter().getView(rowOf(list, "送给会员" + owner), null, list);
		row.findViewById(R.id.btn_order_cancel).performClick();
		waitFor("cancelled", () -> "取消订单成功!".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("list reloaded", () -> !loading());
		View cancelled = list.getAdapter().getView(rowOf(list, "送给会员" + owner), null, list);
		assertTrue(rows(list).contains("取消支付"));
		assertEquals(View.GONE, cancelled.findViewById(R.id.btn_order_cancel).getVisibility());
		// The cancelled order has status 3 in the store.
		assertEquals("3", StubServer.store().where("orders", "wishId", wishId).get(0).get("status").toString());
	}

	@Test
	public void shippedInvoiceInLogisticsTabOpensDetailsAndItsTrackingPage() {
		String me = member(0);
		// nanoTime keeps the order number unique between runs.
		String no = "FHOT" + System.nanoTime();
		// An invoice with status 4 appears on the logistics tab as shipped, with its carrier, code
		// and tracking URLs.
		insertRow("invoices", "memberId", me, "orderNo", no, "goodsId", "9", "productId", "901", "num", 1, "price", "99.00", "status",
				"4", "orderTime", StubServer.store().now(), "consigneeName", "张三", "consigneeMobile", "13800000001",
				"consigneeAddress", "科技路1号", "deliveryName", "顺丰速运", "deliveryCode", "SF100", "deliveryUrl",
				"http://gift.example/track/SF100", "callbackUrl", "http://gift.example/track/back");
		MyOrderListActivity orders = open(MyOrderListActivity.class, new Intent());
		waitFor("orders", () -> !loading());
		orders.findViewById(R.id.rl_logistics).performClick();
		AbsListView list = (AbsListView) orders.findViewById(R.id.lv_pullable);
		waitFor("shipments", () -> rowOf(list, "保温杯") >= 0);
		assertTrue(rows(list).contains("已发货"));
		list.performItemClick(null, rowOf(list, "保温杯"), 0);
		OrderDetailsActivity details = open(OrderDetailsActivity.class, next(orders, OrderDetailsActivity.class));
		waitFor("shipment details", () -> joinedText(details, R.id.tv_orderStatus).equals("已发货"));
		assertEquals(View.VISIBLE, details.findViewById(R.id.ll_logisticsInfo).getVisibility());
		assertEquals("顺丰速运 快递编号：SF100", joinedText(details, R.id.tv_logistics) + " " + joinedText(details, R.id.tv_logisticsNo));
		details.findViewById(R.id.tv_logisticsInfo).performClick();
		LogisticsInfoActivity track = open(LogisticsInfoActivity.class, next(details, LogisticsInfoActivity.class));
		WebView web = (WebView) track.findViewById(R.id.wv_logistics_detail);
		assertEquals("http://gift.example/track/SF100", shadowOf(web).getLastLoadedUrl());
		// Loading the callback URL must finish the tracking screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://gift.example/track/back");
		assertTrue(track.isFinishing());
	}

	@Test
	public void weChatPayResultGoesBackToThePayingScreenByPayType() {
		// Each case holds the stored pay type, WeChat's error code, the screen the answer must go
		// back to, and the pay_code it must carry: error code 0 gives 1, and -2 passes through as
		// -2.
		Object[][] cases = { { 1, 0, OrderPayActivity.class, 1 }, { 2, -2, WishPayActivity.class, -2 },
				{ 3, 0, OrderDetailsActivity.class, 1 } };
		for (Object[] c : cases) {
			Preferences.putInt(Preferences.Key.PAYTYPE, (Integer) c[0]);
			WXPayEntryActivity entry = open(WXPayEntryActivity.class,
					new Intent().putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", (Integer) c[1]));
			Intent back = next(entry, (Class<?>) c[2]);
			assertTrue(back.getBooleanExtra("iswxPay", false));
			assertEquals(c[3], back.getIntExtra("pay_code", 0));
			assertTrue(entry.isFinishing());
		}
	}

	// ---- helpers ----

	/** a fresh logged-in member with these coins, friend of m2 (李四) */
	private static String member(long gold) {
		// A copy of member 1's row with its id removed, so the store assigns a new one.
		Map<String, Object> m = new LinkedHashMap<String, Object>(StubServer.store().find("members", "id", "1"));
		m.remove("id");
		// Eight digits taken from nanoTime make the mobile differ between calls.
		m.put("mobile", "139" + (System.nanoTime() % 100000000L));
		m.put("gold", gold);
		String id = StubServer.store().insert("members", m).get("id").toString();
		m.put("nickName", "会员" + id);
		// Friendship with member 2 in both directions, so every such member can send gifts to it.
		for (String[] f : new String[][] { { id, "2" }, { "2", id } }) {
			StubServer.store().insert("friends", mapOf("memberId", f[0], "friendId", f[1], "noteName", "", "createTime", "2015-06-05 12:00:00"));
		}
		// Logs in as the new member; a later member() call replaces it.
		Preferences.putString(Preferences.Key.MEMBERID, id);
		return id;
	}

	private static String coupon(String memberId, String voucherId) {
		// A code made unique by nanoTime, owned by the member, with no order number yet.
		String code = "OT" + System.nanoTime();
		StubServer.store().insert("userVouchers", mapOf("memberId", memberId, "voucherId", voucherId, "voucherCode", code, "status", "0",
				"orderNo", "", "createTime", "2015-06-01 10:00:00"));
		return code;
	}

	/** an open goods wish of the owner: 保温杯 */
	private static String wish(String owner, boolean crowdfunded) {
		// Goods 9 and product 901 at 99.00, closing far in the future so the wish stays open.
		return StubServer.store().insert("wishes", mapOf("memberId", owner, "type", "4", "wishTxt", "我想要保温杯", "content", "",
				"wishImg", "", "thumbImg", "", "status", "0", "isMultitudinous", String.valueOf(crowdfunded), "visibleRange", "1",
				"sceneId", "1", "eager", "5", "price", "99.00", "goodsId", "9", "productId", "901", "productName", "保温杯",
				"specificity", "", "closeTime", "2099-01-01 00:00:00", "finishTime", "", "createTime", StubServer.store().now(),
				"lastUpdateTime", StubServer.store().now())).get("id").toString();
	}

	/** an open crowd-funded goods wish of the owner: 保温杯, shares of 20.00 */
	private static String crowdfund(String owner, int shares) {
		String wishId = wish(owner, true);
		// Shares of 20.00 against a total price of 99.00, ending far in the future.
		StubServer.store().insert("crowdfunds", mapOf("wishId", wishId, "memberId", owner, "goodsId", "9", "productId", "901", "totalCount",
				shares, "price", "20.00", "totalPrice", "99.00", "endTime", "2099-01-01 00:00:00", "createTime", StubServer.store().now()));
		return wishId;
	}

	/** a friend's open goods wish page, once loaded: its button reads "礼TA" */
	private static WishDetailsActivity friendsWishPage(String wishId) {
		WishDetailsActivity page = open(WishDetailsActivity.class, new Intent().putExtra("wishId", wishId).putExtra("isMine", false));
		// The page is ready once its button reads 礼TA.
		waitFor("wish page", () -> "礼TA".equals(text(page, R.id.btn_confirm)));
		return page;
	}

	/** "礼TA" on a friend's wish page opens WishHelp */
	private static WishHelpActivity help(WishDetailsActivity page) {
		page.findViewById(R.id.btn_confirm).performClick();
		return open(WishHelpActivity.class, next(page, WishHelpActivity.class));
	}

	/** GoodsDetails → CommitOrder, once the wallet is shown */
	private static void orderScreen(String goodsId) {
		GoodsDetailsActivity goods = open(GoodsDetailsActivity.class, new Intent().putExtra("goodsId", goodsId));
		// The goods page has loaded once its title is filled.
		waitFor("goods", () -> !joinedText(goods, R.id.tv_product_title).isEmpty());
		goods.findViewById(R.id.btn_sendFriend).performClick();
		commit = open(CommitOrderActivity.class, next(goods, CommitOrderActivity.class));
		// The order screen is usable once the coin balance text appears.
		waitFor("wallet", () -> joinedText(commit, R.id.tv_useCoins_count).startsWith("可使用礼豆"));
	}

	/** the order screen's first coupon */
	private static void pickCoupon() {
		commit.findViewById(R.id.rl_youhuiquan).performClick();
		next(commit, UseDiscountCouponActivity.class);
		ShadowActivity.IntentForResult pick = shadowOf(commit).getNextStartedActivityForResult();
		UseDiscountCouponActivity use = open(UseDiscountCouponActivity.class, pick.intent);
		AbsListView list = (AbsListView) use.findViewById(R.id.lv_pullable);
		// Clicking the first coupon sets the result the order screen receives next.
		list.performItemClick(null, 0, 0);
		shadowOf(commit).receiveResult(pick.intent, shadowOf(use).getResultCode(), shadowOf(use).getResultIntent());
	}

	/** GoodsDetails → CommitOrder (adds, coupon, coins typed) → OrderPay */
	private static OrderPayActivity buy(String goodsId, int adds, String couponCode, String coins) {
		orderScreen(goodsId);
		// Each click adds one unit, so one click gives X 2 in the paid list.
		for (int i = 0; i < adds; i++) {
			commit.findViewById(R.id.iv_add).performClick();
		}
		// Coins are typed before the coupon is picked, the order the coin test depends on.
		if (coins != null) {
			((EditText) commit.findViewById(R.id.et_deduction_count)).setText(coins);
		}
		if (couponCode != null) {
			pickCoupon();
		}
		commit.findViewById(R.id.btn_confirm).performClick();
		waitFor("order", () -> shadowOf(commit).peekNextStartedActivity() != null);
		return open(OrderPayActivity.class, next(commit, OrderPayActivity.class));
	}

	/** the server's row of the order an OrderPayActivity shows */
	private static Map<String, Object> order(OrderPayActivity pay) {
		// The pay screen's orderInfo extra holds the order number used to find the server's row.
		Map<?, ?> info = (Map<?, ?>) pay.getIntent().getSerializableExtra("orderInfo");
		return StubServer.store().find("orders", "orderNo", info.get("orderNo"));
	}

	private static long gold(String memberId) {
		return Long.parseLong(StubServer.store().find("members", "id", memberId).get("gold").toString());
	}

	/** true while the latest loading dialog is showing (a request is out) */
	private static boolean loading() {
		Dialog d = ShadowDialog.getLatestDialog();
		// AlertDialogs are left out so a confirm dialog is not taken for a request in flight.
		return d != null && d.isShowing() && !(d instanceof AlertDialog);
	}
}
