package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Orders and payment: buy goods, buy or chip in a friend's wish, pay with coins, order lists, shipments (invoices), wallet,
 * usable vouchers, and sending a paid order's gift to a friend. Tables: orders, vouchers, userVouchers, invoices, goldRecords
 * (with GiftApi: gifts, exchangeCodes).
 *
 * orders row: id, orderNo, memberId, type ("1" crowd-fund shares, "2" a friend's whole wish, "4" bought by me, "5" wish
 * complement), status ("1" unpaid, "2" paid, "3" cancelled, "4" refunded, "5" timed out), goodsId, productId, wishId, count,
 * price (one item or one share), totalAmount, goldCount (coins), goldCost, voucherCode, voucherCost, cashCost, message,
 * receiverId, orderTime, payTime, sent ("1" when its gift went to a friend).
 * Coins are taken when the order is settled by buyorder/payCall (zero cash only); cash orders stay unpaid.
 */
public final class OrderApi {

	/** coins per yuan */
	static final int PROPORTION = 10;
	/** minutes an unpaid order stays open */
	static final int ODD_MINUTES = 30;

	private OrderApi() {
	}

	public static void register() {
		StubServer.register("buyActive/orderAdd", OrderApi::orderAdd);
		StubServer.register("memberWish/buyOrderAdd", OrderApi::buyWishOrderAdd);
		StubServer.register("memberWish/complementPrice", OrderApi::complementPrice);
		StubServer.register("orderMultitudinous/checkMultCount", OrderApi::checkMultCount);
		StubServer.register("orderMultitudinous/add", OrderApi::multAdd);
		StubServer.register("orderMultitudinous/complementOrderAdd", OrderApi::complementOrderAdd);
		StubServer.register("orderMultitudinous/order_cancel", OrderApi::cancel);
		StubServer.register("buyorder/payCall", OrderApi::payCall);
		StubServer.register("buyorder/list", OrderApi::list);
		StubServer.register("buyorder/detail", OrderApi::detail);
		StubServer.register("common/getTenPayInfo", req -> {
			Map<String, Object> r = Reply.ok();
			r.put("mchId", "1900000109");
			r.put("partnerKey", "stubpartnerkey0123456789abcdefgh");
			return r;
		});
		StubServer.register("member/wallet", OrderApi::wallet);
		StubServer.register("voucher/getUserVoucherCanUseList", OrderApi::canUseVouchers);
		StubServer.register("invoiceorder/list", OrderApi::invoiceList);
		StubServer.register("invoiceorder/detail", OrderApi::invoiceDetail);
		StubServer.register("giftorder/send", OrderApi::send);
	}

	// ---- creating orders ----

	private static Map<String, Object> orderAdd(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> p = product(req.str("productId"), req.str("goodsId"));
			if (p == null) {
				return Reply.fail("商品不存在");
			}
			int count = req.num("count", 1);
			if (count < 1) {
				return Reply.fail("购买数量不正确");
			}
			Map<String, Object> o = newOrder(req.str("memberId"), "4", count, dec(p.get("price")));
			o.put("goodsId", p.get("goodsId"));
			o.put("productId", p.get("productId"));
			o.put("receiverId", "");
			return create(req, o);
		}
	}

	private static Map<String, Object> buyWishOrderAdd(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> w = wish(req.str("wishId"));
			if (w == null) {
				return Reply.fail("心愿不存在");
			}
			if (!"0".equals(str(w.get("status")))) {
				return Reply.fail("该心愿已经不能购买了");
			}
			if (req.str("memberId").equals(str(w.get("memberId")))) {
				return Reply.fail("不能购买自己的心愿");
			}
			if (req.str("message").length() > 50) {
				return Reply.fail("留言不能超过50个字");
			}
			Map<String, Object> o = newOrder(req.str("memberId"), "2", 1, dec(w.get("price")));
			wishGoods(o, w);
			o.put("message", req.str("message"));
			return create(req, o);
		}
	}

	private static Map<String, Object> multAdd(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> w = wish(req.str("wishId"));
			Map<String, Object> cf = w == null ? null : WishApi.crowdfund(w);
			if (cf == null) {
				return Reply.fail("众筹不存在");
			}
			int left = sharesLeft(cf);
			int count = req.num("count", 1);
			if (!"0".equals(str(w.get("status"))) || left < 1) {
				return Reply.fail("该众筹已结束");
			}
			if (count < 1 || count > left) {
				return Reply.fail("众筹份数不能超过" + left + "份");
			}
			Map<String, Object> o = newOrder(req.str("memberId"), "1", count, shareAmount(cf));
			wishGoods(o, w);
			return create(req, o);
		}
	}

	private static Map<String, Object> complementOrderAdd(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> w = wish(req.str("wishId"));
			Map<String, Object> cf = w == null ? null : WishApi.crowdfund(w);
			if (cf == null || !req.str("memberId").equals(str(w.get("memberId")))) {
				return Reply.fail("心愿不存在");
			}
			int left = sharesLeft(cf);
			if (!"4".equals(str(w.get("status"))) || left < 1) {
				return Reply.fail("该心愿不需要补齐");
			}
			Map<String, Object> o = newOrder(req.str("memberId"), "5", left, shareAmount(cf));
			wishGoods(o, w);
			return create(req, o);
		}
	}

	private static Map<String, Object> newOrder(String memberId, String type, int count, BigDecimal price) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("memberId", memberId);
		o.put("type", type);
		o.put("status", "1");
		o.put("count", count);
		o.put("price", money(price));
		o.put("totalAmount", money(price.multiply(BigDecimal.valueOf(count))));
		o.put("wishId", "");
		o.put("message", "");
		o.put("sent", "0");
		return o;
	}

	private static void wishGoods(Map<String, Object> o, Map<String, Object> w) {
		o.put("wishId", str(w.get("id")));
		o.put("goodsId", str(w.get("goodsId")));
		o.put("productId", str(w.get("productId")));
		o.put("receiverId", str(w.get("memberId")));
	}

	/** applies voucher and coins to the order, stores it and answers ORDER-INFO */
	private static Map<String, Object> create(Request req, Map<String, Object> o) {
		Store s = StubServer.store();
		Map<String, Object> m = s.find("members", "id", req.str("memberId"));
		if (m == null) {
			return Reply.fail("请先登录");
		}
		BigDecimal total = dec(o.get("totalAmount"));
		BigDecimal voucherCost = BigDecimal.ZERO;
		Map<String, Object> uv = null;
		String code = req.str("voucherCode");
		if (!code.isEmpty()) {
			uv = userVoucher(req.str("memberId"), code);
			Map<String, Object> v = uv == null ? null : s.find("vouchers", "id", uv.get("voucherId"));
			if (v == null || !usable(v, total)) {
				return Reply.fail("优惠券不可用");
			}
			voucherCost = dec(v.get("voucherAmount")).min(total);
		}
		long goldCount = Math.max(0, dec(req.str("goldCount")).longValue());
		if (goldCount > gold(m)) {
			return Reply.fail("礼豆不足");
		}
		BigDecimal rest = total.subtract(voucherCost);
		BigDecimal goldCost = BigDecimal.valueOf(goldCount).divide(BigDecimal.valueOf(PROPORTION), 2, RoundingMode.DOWN);
		if (goldCost.compareTo(rest) > 0) {
			goldCost = rest;
			goldCount = rest.multiply(BigDecimal.valueOf(PROPORTION)).setScale(0, RoundingMode.UP).longValue();
		}
		o.put("goldCount", goldCount);
		o.put("goldCost", money(goldCost));
		o.put("voucherCode", uv == null ? "" : code);
		o.put("voucherCost", money(voucherCost));
		o.put("cashCost", money(rest.subtract(goldCost)));
		o.put("orderTime", s.now());
		o.put("payTime", "");
		s.insert("orders", o);
		o.put("orderNo", orderNo(o));
		if (uv != null) {
			uv.put("status", "1");
			uv.put("orderNo", o.get("orderNo"));
		}
		return orderInfo(o);
	}

	/** the time now and the stored row's id: a number for orders and shipments */
	static String orderNo(Map<String, Object> row) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", Long.parseLong(str(row.get("id"))));
	}

	private static Map<String, Object> orderInfo(Map<String, Object> o) {
		Map<String, Object> p = product(str(o.get("productId")), str(o.get("goodsId")));
		Map<String, Object> r = Reply.ok("提交订单成功");
		r.put("orderId", o.get("id"));
		r.put("orderNo", o.get("orderNo"));
		r.put("orderTime", o.get("orderTime"));
		r.put("orderPrice", o.get("cashCost"));
		r.put("cashCost", o.get("cashCost"));
		r.put("goldCost", o.get("goldCost"));
		r.put("voucherCost", o.get("voucherCost"));
		r.put("count", o.get("count"));
		r.put("productName", p == null ? "" : p.get("productName"));
		r.put("productDes", p == null ? "" : p.get("title"));
		return r;
	}

	// ---- paying and cancelling ----

	private static Map<String, Object> payCall(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> o = s.find("orders", "orderNo", req.str("orderNo"));
			if (o == null || !req.str("memberId").equals(str(o.get("memberId")))) {
				return Reply.fail("订单不存在");
			}
			expire(o);
			if (!"1".equals(str(o.get("status")))) {
				return Reply.fail("订单已关闭或已支付");
			}
			if (dec(o.get("cashCost")).signum() > 0) {
				return Reply.fail("该订单需要使用支付宝或微信支付");
			}
			Map<String, Object> m = s.find("members", "id", o.get("memberId"));
			long goldCount = Long.parseLong(str(o.get("goldCount")));
			if (m == null || gold(m) < goldCount) {
				return Reply.fail("礼豆不足，请选择其他支付方式");
			}
			Map<String, Object> w = null;
			Map<String, Object> cf = null;
			String type = str(o.get("type"));
			if ("1".equals(type) || "2".equals(type) || "5".equals(type)) {
				w = wish(str(o.get("wishId")));
				if (w == null) {
					return Reply.fail("心愿不存在");
				}
				if ("1".equals(type) || "5".equals(type)) {
					cf = WishApi.crowdfund(w);
					int count = Integer.parseInt(str(o.get("count")));
					if (cf == null || !("1".equals(type) ? "0" : "4").equals(str(w.get("status")))) {
						return Reply.fail("该众筹已结束");
					}
					if (sharesLeft(cf) < count) {
						return Reply.fail("剩余众筹份数不足");
					}
				} else if (!"0".equals(str(w.get("status")))) {
					return Reply.fail("该心愿已经被实现了");
				}
			}
			Map<String, Object> p = product(str(o.get("productId")), str(o.get("goodsId")));
			if (goldCount > 0) {
				addGold(str(o.get("memberId")), -goldCount, "购买" + (p == null ? "礼物" : str(p.get("productName"))));
			}
			o.put("status", "2");
			o.put("payTime", s.now());
			if (cf != null) {
				Map<String, Object> share = new LinkedHashMap<String, Object>();
				share.put("crowdfundId", cf.get("id"));
				share.put("wishId", o.get("wishId"));
				share.put("memberId", o.get("memberId"));
				share.put("count", Integer.parseInt(str(o.get("count"))));
				share.put("orderId", o.get("id"));
				share.put("createTime", s.now());
				s.insert("crowdfundShares", share);
				if (sharesLeft(cf) == 0) {
					int total = Integer.parseInt(str(cf.get("totalCount")));
					finishWish(w, gift(str(w.get("memberId")), "", o, total,
							shareAmount(cf).multiply(BigDecimal.valueOf(total)), ""));
				}
			} else if (w != null) {
				finishWish(w, gift(str(w.get("memberId")), str(o.get("memberId")), o, 1, dec(o.get("price")), str(o.get("message"))));
			}
			return Reply.ok("支付成功");
		}
	}

	/** a wish fulfilled: done, and its gift went into the owner's box */
	private static void finishWish(Map<String, Object> w, Map<String, Object> g) {
		w.put("status", "1");
		w.put("finishTime", StubServer.store().now());
		String from = str(g.get("senderId"));
		message(str(w.get("memberId")), "心愿实现了", (from.isEmpty() ? "你的心愿众筹已完成" : nickName(from) + "帮你实现了心愿") + "，礼物已放入你的宝箱");
	}

	/**
	 * puts a gift into a member's box. gifts row: id (= giftId = giftReceiverId), receiverId (whose box), senderId ("" = several
	 * friends of a crowd-fund; = memberId when self-bought), goodsId, productId, count (left in the box), giftCount (received),
	 * price (one item), isMultitudinous, shares, wishId, orderId, message, isOpen, status ("0" in the box, "1" shipped,
	 * "2" exchanged for coins, "3" forwarded), createTime. A crowd-fund gift is one item worth all its shares.
	 */
	static Map<String, Object> gift(String memberId, String senderId, Map<String, Object> o, int shares, BigDecimal worth, String message) {
		boolean mult = "1".equals(str(o.get("type"))) || "5".equals(str(o.get("type")));
		Map<String, Object> g = new LinkedHashMap<String, Object>();
		g.put("receiverId", memberId);
		g.put("senderId", senderId);
		g.put("goodsId", o.get("goodsId"));
		g.put("productId", o.get("productId"));
		g.put("count", mult ? 1 : shares);
		g.put("giftCount", mult ? 1 : shares);
		g.put("price", mult ? money(worth) : o.get("price"));
		g.put("isMultitudinous", mult ? "1" : "0");
		g.put("shares", mult ? shares : 0);
		g.put("wishId", o.get("wishId"));
		g.put("orderId", o.get("id"));
		g.put("message", message);
		g.put("isOpen", "0");
		g.put("status", "0");
		g.put("createTime", StubServer.store().now());
		return StubServer.store().insert("gifts", g);
	}

	private static Map<String, Object> cancel(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> o = s.find("orders", "id", req.str("orderId"), "memberId", req.str("memberId"));
			if (o == null) {
				return Reply.fail("订单不存在");
			}
			expire(o);
			if (!"1".equals(str(o.get("status")))) {
				return Reply.fail("该订单不能取消");
			}
			o.put("status", "3");
			releaseVoucher(o);
			return Reply.ok("取消订单成功");
		}
	}

	/** an unpaid order older than ODD_MINUTES times out */
	private static void expire(Map<String, Object> o) {
		if ("1".equals(str(o.get("status"))) && oddMin(o) <= 0) {
			o.put("status", "5");
			releaseVoucher(o);
		}
	}

	private static long oddMin(Map<String, Object> o) {
		try {
			long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(o.get("orderTime"))).getTime();
			return (t + ODD_MINUTES * 60000L - System.currentTimeMillis() + 59999L) / 60000L;
		} catch (Exception e) {
			return ODD_MINUTES;
		}
	}

	private static void releaseVoucher(Map<String, Object> o) {
		if (!str(o.get("voucherCode")).isEmpty()) {
			Map<String, Object> uv = userVoucher(str(o.get("memberId")), str(o.get("voucherCode")));
			if (uv != null && str(o.get("orderNo")).equals(str(uv.get("orderNo")))) {
				uv.put("status", "0");
				uv.put("orderNo", "");
			}
		}
	}

	// ---- order lists ----

	private static Map<String, Object> list(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			boolean paid = req.num("payStatus", 0) == 1;
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : s.where("orders", "memberId", req.str("memberId"))) {
				expire(o);
				String st = str(o.get("status"));
				if (paid == ("2".equals(st) || "4".equals(st))) {
					rows.add(o);
				}
			}
			Collections.reverse(rows);
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> o : req.page(rows)) {
				Map<String, Object> p = product(str(o.get("productId")), str(o.get("goodsId")));
				Map<String, Object> i = new LinkedHashMap<String, Object>();
				i.put("orderId", o.get("id"));
				i.put("orderNo", o.get("orderNo"));
				i.put("status", o.get("status"));
				i.put("type", o.get("type"));
				i.put("amount", o.get("price"));
				i.put("multCount", o.get("count"));
				i.put("totalAmount", o.get("totalAmount"));
				i.put("count", o.get("count"));
				i.put("orderTime", o.get("orderTime"));
				i.put("receiverId", o.get("receiverId"));
				i.put("receiverName", nickName(str(o.get("receiverId"))));
				Map<String, Object> g = new LinkedHashMap<String, Object>();
				g.put("productName", p == null ? "" : p.get("productName"));
				g.put("goodsImg", p == null ? "" : p.get("img"));
				g.put("specifications", p == null ? "" : p.get("specificity"));
				i.put("goodsList", Collections.singletonList(g));
				out.add(i);
			}
			return Reply.okList(out);
		}
	}

	private static Map<String, Object> detail(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> o = s.find("orders", "id", req.str("orderId"), "memberId", req.str("memberId"));
			if (o == null) {
				return Reply.fail("订单不存在");
			}
			expire(o);
			Map<String, Object> p = product(str(o.get("productId")), str(o.get("goodsId")));
			Map<String, Object> r = Reply.ok();
			r.put("orderId", o.get("id"));
			r.put("orderNo", o.get("orderNo"));
			r.put("orderTime", o.get("orderTime"));
			r.put("status", o.get("status"));
			r.put("oddMin", "1".equals(str(o.get("status"))) ? oddMin(o) : 0);
			r.put("type", o.get("type"));
			r.put("count", o.get("count"));
			r.put("amount", o.get("price"));
			r.put("totalAmount", o.get("totalAmount"));
			r.put("cashCost", o.get("cashCost"));
			r.put("goldCost", o.get("goldCost"));
			r.put("voucherCost", o.get("voucherCost"));
			Map<String, Object> g = new LinkedHashMap<String, Object>();
			g.put("productTitle", p == null ? "" : p.get("title"));
			g.put("productName", p == null ? "" : p.get("productName"));
			g.put("productImg", p == null ? "" : p.get("img"));
			g.put("specifications", p == null ? "" : p.get("specificity"));
			r.put("goodsList", Collections.singletonList(g));
			return r;
		}
	}

	// ---- wish crowd-fund figures ----

	private static Map<String, Object> checkMultCount(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> w = wish(req.str("wishId"));
			Map<String, Object> cf = w == null ? null : WishApi.crowdfund(w);
			if (cf == null) {
				return Reply.fail("众筹不存在");
			}
			int left = sharesLeft(cf);
			if (!"0".equals(str(w.get("status"))) || left < 1) {
				return Reply.fail("该众筹已结束");
			}
			if (req.num("count", 0) > left) {
				return Reply.fail("众筹份数不能超过" + left + "份");
			}
			Map<String, Object> r = Reply.ok();
			r.put("count", left);
			r.put("oddPrice", money(shareAmount(cf).multiply(BigDecimal.valueOf(left))));
			return r;
		}
	}

	private static Map<String, Object> complementPrice(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> w = wish(req.str("wishId"));
			Map<String, Object> cf = w == null ? null : WishApi.crowdfund(w);
			if (cf == null) {
				return Reply.fail("众筹不存在");
			}
			int total = Integer.parseInt(str(cf.get("totalCount")));
			int left = sharesLeft(cf);
			Map<String, Object> m = s.find("members", "id", req.str("memberId"));
			Map<String, Object> r = Reply.ok();
			r.put("isPromotion", "0");
			r.put("oddPrice", money(shareAmount(cf).multiply(BigDecimal.valueOf(left))));
			r.put("marketPrice", money(dec(w.get("price"))));
			r.put("multitudinousCount", total);
			r.put("multitudinousCounted", total - left);
			r.put("gold", m == null ? 0 : gold(m));
			r.put("proportion", PROPORTION);
			return r;
		}
	}

	/** shares of a crowd-fund not yet paid */
	static int sharesLeft(Map<String, Object> cf) {
		return Math.max(0, Integer.parseInt(str(cf.get("totalCount"))) - WishApi.counted(cf));
	}

	/** money of one share */
	static BigDecimal shareAmount(Map<String, Object> cf) {
		return dec(cf.get("price"));
	}

	// ---- wallet and vouchers ----

	private static Map<String, Object> wallet(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> m = s.find("members", "id", req.str("memberId"));
			if (m == null) {
				return Reply.fail("请先登录");
			}
			BigDecimal mult = BigDecimal.ZERO;
			for (Map<String, Object> o : s.where("orders", "memberId", req.str("memberId"))) {
				if ("1".equals(str(o.get("type"))) && "2".equals(str(o.get("status")))) {
					mult = mult.add(dec(o.get("totalAmount")));
				}
			}
			int vouchers = 0;
			for (Map<String, Object> uv : s.where("userVouchers", "memberId", req.str("memberId"))) {
				if (usable(uv, null)) {
					vouchers++;
				}
			}
			Map<String, Object> r = Reply.ok();
			r.put("gold", gold(m));
			r.put("proportion", PROPORTION);
			r.put("multAmount", money(mult));
			r.put("memberCanUseVoucherCnt", vouchers);
			return r;
		}
	}

	private static Map<String, Object> canUseVouchers(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			BigDecimal amount = null;
			String info = req.str("orderGoodsInfo");
			if (!info.isEmpty()) {
				amount = BigDecimal.ZERO;
				for (JsonElement e : JsonParser.parseString(info).getAsJsonArray()) {
					String pid = e.getAsJsonObject().has("productId") ? e.getAsJsonObject().get("productId").getAsString() : "";
					String gid = e.getAsJsonObject().has("goodsId") ? e.getAsJsonObject().get("goodsId").getAsString() : "";
					int n = e.getAsJsonObject().has("buyNum") ? e.getAsJsonObject().get("buyNum").getAsInt() : 1;
					Map<String, Object> p = product(pid, gid);
					if (p != null) {
						amount = amount.add(dec(p.get("price")).multiply(BigDecimal.valueOf(n)));
					}
				}
			}
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> uv : s.where("userVouchers", "memberId", req.str("memberId"))) {
				if (usable(uv, amount)) {
					out.add(voucherItem(uv));
				}
			}
			return Reply.okList(out);
		}
	}

	/** a userVoucher row (status "0", not expired) or a vouchers row; amount null = any order */
	static boolean usable(Map<String, Object> row, BigDecimal amount) {
		Map<String, Object> v = row;
		if (row.containsKey("voucherId")) {
			if (!"0".equals(str(row.get("status")))) {
				return false;
			}
			v = StubServer.store().find("vouchers", "id", row.get("voucherId"));
			if (v == null) {
				return false;
			}
		}
		String today = StubServer.store().now().substring(0, 10);
		if (str(v.get("validEnd")).compareTo(today) < 0 || str(v.get("validStart")).compareTo(today) > 0) {
			return false;
		}
		return amount == null || !"0".equals(str(v.get("voucherAttr"))) || amount.compareTo(dec(v.get("voucherMeetAmount"))) >= 0;
	}

	static Map<String, Object> voucherItem(Map<String, Object> uv) {
		Map<String, Object> v = StubServer.store().find("vouchers", "id", uv.get("voucherId"));
		Map<String, Object> i = new LinkedHashMap<String, Object>();
		i.put("voucherCode", uv.get("voucherCode"));
		i.put("voucherName", v.get("voucherName"));
		i.put("voucherAttr", v.get("voucherAttr"));
		i.put("voucherMeetAmount", v.get("voucherMeetAmount"));
		i.put("voucherAmount", v.get("voucherAmount"));
		i.put("validStart", v.get("validStart"));
		i.put("validEnd", v.get("validEnd"));
		i.put("useScopeDesc", v.get("useScopeDesc"));
		return i;
	}

	private static Map<String, Object> userVoucher(String memberId, String code) {
		return StubServer.store().find("userVouchers", "voucherCode", code, "memberId", memberId);
	}

	// ---- shipments (rows written by GiftApi invoiceorder/newAdd) ----

	private static Map<String, Object> invoiceList(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			List<Map<String, Object>> rows = s.where("invoices", "memberId", req.str("memberId"));
			Collections.reverse(rows);
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> inv : req.page(rows)) {
				Map<String, Object> p = product(str(inv.get("productId")), str(inv.get("goodsId")));
				Map<String, Object> i = new LinkedHashMap<String, Object>();
				i.put("id", inv.get("id"));
				i.put("orderNo", inv.get("orderNo"));
				i.put("status", inv.get("status"));
				i.put("statusDesc", statusDesc(inv));
				i.put("orderTime", inv.get("orderTime"));
				Map<String, Object> g = new LinkedHashMap<String, Object>();
				g.put("productName", p == null ? "" : p.get("productName"));
				g.put("num", inv.get("num"));
				g.put("price", inv.get("price"));
				g.put("productImg", p == null ? "" : p.get("img"));
				g.put("specifications", p == null ? "" : p.get("specificity"));
				i.put("productList", Collections.singletonList(g));
				out.add(i);
			}
			return Reply.okList(out);
		}
	}

	private static Map<String, Object> invoiceDetail(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> inv = s.find("invoices", "id", req.str("orderId"));
			if (inv == null) {
				inv = s.find("invoices", "orderNo", req.str("orderNo"));
			}
			if (inv == null || !req.str("memberId").equals(str(inv.get("memberId")))) {
				return Reply.fail("订单不存在");
			}
			Map<String, Object> r = Reply.ok();
			r.put("orderNo", inv.get("orderNo"));
			r.put("statusDesc", statusDesc(inv));
			r.put("orderTime", inv.get("orderTime"));
			r.put("status", inv.get("status"));
			for (String k : new String[] { "consigneeName", "consigneeMobile", "consigneeProvinceName", "consigneeCityName",
					"consigneeDistrictName", "consigneeAddress", "remarksCustomer", "deliveryName", "deliveryCode", "deliveryUrl",
					"callbackUrl" }) {
				r.put(k, str(inv.get(k)));
			}
			List<Object> remarks = new ArrayList<Object>();
			Map<String, Object> rm = new LinkedHashMap<String, Object>();
			rm.put("remarks", "4".equals(str(inv.get("status"))) ? "商品已发货，请注意查收" : "订单已提交，等待商家发货");
			rm.put("createTime", inv.get("orderTime"));
			remarks.add(rm);
			r.put("sysRemarksList", remarks);
			return r;
		}
	}

	private static String statusDesc(Map<String, Object> inv) {
		String st = str(inv.get("status"));
		return "4".equals(st) ? "已发货" : "5".equals(st) ? "已签收" : "待发货";
	}

	// ---- a paid order's gift to a friend (SendFriendsActivity) ----

	private static Map<String, Object> send(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> o = s.find("orders", "id", req.str("orderId"));
			if (o == null && !req.str("orderNo").isEmpty()) {
				o = s.find("orders", "orderNo", req.str("orderNo"));
			}
			if (o == null || !req.str("memberId").equals(str(o.get("memberId"))) || !"4".equals(str(o.get("type")))) {
				return Reply.fail("订单不存在");
			}
			if (!"2".equals(str(o.get("status")))) {
				return Reply.fail("订单还未支付");
			}
			if ("1".equals(str(o.get("sent")))) {
				return Reply.fail("该礼物已经送出");
			}
			String friendId = req.str("friendId");
			if (s.find("members", "id", friendId) == null) {
				return Reply.fail("好友不存在");
			}
			Map<String, Object> g = gift(friendId, req.str("memberId"), o, Integer.parseInt(str(o.get("count"))), null,
					req.str("message"));
			o.put("sent", "1");
			o.put("receiverId", friendId);
			if (!friendId.equals(req.str("memberId"))) {
				giftArrived(friendId, req.str("memberId"));
			}
			Map<String, Object> r = Reply.ok("赠送成功");
			r.put("giftId", g.get("id"));
			return r;
		}
	}

	// ---- shared helpers (GiftApi uses them too) ----

	/**
	 * one product (SKU) of a `goods` row's productList (GoodsApi), as a flat map: productId, productName, title, price (the
	 * flash-sale price while the goods is on sale), specificity, img (the goods thumb), goodsId, goodsName. null when unknown.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> product(String productId, String goodsId) {
		Store s = StubServer.store();
		for (Map<String, Object> g : s.table("goods")) {
			if (!goodsId.isEmpty() && !goodsId.equals(str(g.get("id")))) {
				continue;
			}
			Object pl = g.get("productList");
			if (pl instanceof List) {
				for (Object o : (List<Object>) pl) {
					Map<String, Object> pr = (Map<String, Object>) o;
					if (productId.isEmpty() || productId.equals(str(pr.get("productId")))) {
						Map<String, Object> r = new LinkedHashMap<String, Object>();
						r.put("productId", str(pr.get("productId")));
						r.put("productName", str(pr.get("productName")));
						r.put("title", str(pr.get("title")).isEmpty() ? str(g.get("title")) : str(pr.get("title")));
						r.put("price", "1".equals(str(g.get("isActivity"))) && g.get("activityGoodsPrice") != null
								? str(g.get("activityGoodsPrice")) : str(pr.get("price")));
						r.put("specificity", str(pr.get("specificity")));
						String img = str(g.get("thumbWeb"));
						Object pics = g.get("images");
						if (img.isEmpty() && pics instanceof List && !((List<Object>) pics).isEmpty()) {
							img = str(((List<Object>) pics).get(0));
						}
						r.put("img", img);
						r.put("goodsId", str(g.get("id")));
						r.put("goodsName", str(g.get("goodsName")));
						return r;
					}
				}
			}
		}
		return null;
	}

	/** a wish (WishApi) with its deadlines applied, or null */
	static Map<String, Object> wish(String wishId) {
		Map<String, Object> w = StubServer.store().find("wishes", "id", wishId);
		return w == null ? null : WishApi.refresh(w);
	}

	static long gold(Map<String, Object> member) {
		String g = str(member.get("gold"));
		return g.isEmpty() ? 0 : new BigDecimal(g).longValue();
	}

	/** changes a member's coins and writes the ledger row (type "1" earned, "2" spent) */
	static void addGold(String memberId, long delta, String descript) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> m = s.find("members", "id", memberId);
			m.put("gold", gold(m) + delta);
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("memberId", memberId);
			r.put("type", delta < 0 ? "2" : "1");
			r.put("gold", Math.abs(delta));
			r.put("descript", descript);
			r.put("createTime", s.now());
			s.insert("goldRecords", r);
		}
	}

	static void message(String memberId, String title, String content) {
		MemberApi.message(memberId, MemberApi.TYPE_GIFTS, title, content);
	}

	/** tells a member a friend's gift is in the box */
	static void giftArrived(String memberId, String senderId) {
		message(memberId, "收到礼物", nickName(senderId) + "送给你一份礼物，快去宝箱看看吧");
	}

	static String nickName(String memberId) {
		Map<String, Object> m = memberId.isEmpty() ? null : StubServer.store().find("members", "id", memberId);
		return m == null ? "" : str(m.get("nickName"));
	}

	static String str(Object v) {
		return Request.text(v);
	}

	static BigDecimal dec(Object v) {
		String t = str(v).trim();
		return t.isEmpty() ? BigDecimal.ZERO : new BigDecimal(t);
	}

	/** two decimals, zero exactly "0" */
	static String money(BigDecimal v) {
		return v.signum() == 0 ? "0" : v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
