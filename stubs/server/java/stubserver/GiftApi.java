package stubserver;

import static stubserver.OrderApi.dec;
import static stubserver.OrderApi.money;
import static stubserver.OrderApi.nickName;
import static stubserver.OrderApi.product;
import static stubserver.OrderApi.str;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The gift box ("宝箱"): received gifts (table gifts, see OrderApi.gift), opening, shipping (invoices), exchanging for coins,
 * forwarding to a friend, gift records, the coin ledger (goldRecords) and the member's vouchers (userVouchers, exchangeCodes).
 */
public final class GiftApi {

	/** share of a gift's price paid back in coins */
	static final BigDecimal EXCHANGE_RATE = new BigDecimal("0.8");

	private GiftApi() {
	}

	public static void register() {
		StubServer.register("gifts/list", GiftApi::list);
		StubServer.register("gifts/detailNew", GiftApi::detail);
		StubServer.register("gifts/get_gold", req -> {
			Map<String, Object> p = product(req.str("productId"), "");
			Map<String, Object> r = Reply.ok();
			// the app sends the gift's own price, which is what gifts/exchange_gold pays out on
			r.put("gold", coins(req.str("price").isEmpty() && p != null ? dec(p.get("price")) : dec(req.str("price"))));
			r.put("rule", "礼物可按价格的80%兑换成礼豆，" + OrderApi.PROPORTION + "个礼豆可抵扣1元。兑换后礼物将从宝箱中移出。");
			return r;
		});
		StubServer.register("gifts/exchange_gold", GiftApi::exchange);
		StubServer.register("gifts/forward", GiftApi::forward);
		StubServer.register("giftorder/gift_records", GiftApi::records);
		StubServer.register("invoiceorder/newAdd", GiftApi::ship);
		StubServer.register("member/gold_record", GiftApi::goldRecords);
		StubServer.register("voucher/getUserVoucherList", GiftApi::vouchers);
		StubServer.register("voucher/userGetVoucherByExchangeCode", GiftApi::exchangeCode);
	}

	/** coins for one item of the given price */
	static long coins(BigDecimal price) {
		return price.multiply(EXCHANGE_RATE).multiply(BigDecimal.valueOf(OrderApi.PROPORTION)).setScale(0, RoundingMode.DOWN).longValue();
	}

	/** the member's gift still in the box, or null */
	private static Map<String, Object> boxGift(Request req, String idKey) {
		Map<String, Object> g = StubServer.store().find("gifts", "id", req.str(idKey));
		if (g == null || !req.str("memberId").equals(str(g.get("receiverId"))) || !"0".equals(str(g.get("status")))
				|| Integer.parseInt(str(g.get("count"))) < 1) {
			return null;
		}
		return g;
	}

	/** why count (default 1) items of the member's box gift giftReceiverId cannot be taken out, or null; what: the action */
	private static String countError(Request req, String what) {
		Map<String, Object> g = boxGift(req, "giftReceiverId");
		if (g == null) {
			return "礼物不在宝箱中";
		}
		int n = req.num("count", 1);
		int have = Integer.parseInt(str(g.get("count")));
		return n < 1 || n > have ? what + "数量不能超过" + have : null;
	}

	/** takes n items out of a box gift; the last one leaves the box with the given status */
	private static void takeOut(Map<String, Object> g, int n, String status) {
		int have = Integer.parseInt(str(g.get("count")));
		g.put("count", have - n);
		if (have == n) {
			g.put("status", status);
		}
	}

	private static Map<String, Object> list(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			List<Object> out = new ArrayList<Object>();
			List<Map<String, Object>> rows = s.where("gifts", "receiverId", req.str("memberId"));
			Collections.reverse(rows);
			for (Map<String, Object> g : rows) {
				if (!"0".equals(str(g.get("status"))) || Integer.parseInt(str(g.get("count"))) < 1) {
					continue;
				}
				Map<String, Object> p = product(str(g.get("productId")), str(g.get("goodsId")));
				Map<String, Object> i = new LinkedHashMap<String, Object>();
				i.put("giftId", g.get("id"));
				i.put("giftReceiverId", g.get("id"));
				i.put("isOpen", g.get("isOpen"));
				i.put("name", p == null ? "" : p.get("productName"));
				i.put("count", g.get("count"));
				i.put("price", g.get("price"));
				i.put("thumbWeb", p == null ? "" : p.get("img"));
				out.add(i);
			}
			return Reply.okList(out);
		}
	}

	private static Map<String, Object> detail(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> g = s.find("gifts", "id", req.str("giftReceiverId").isEmpty() ? req.str("giftId") : req.str("giftReceiverId"));
			if (g == null || !req.str("memberId").equals(str(g.get("receiverId")))) {
				return Reply.fail("礼物不存在");
			}
			g.put("isOpen", "1");
			Map<String, Object> p = product(str(g.get("productId")), str(g.get("goodsId")));
			String name = p == null ? "" : str(p.get("productName"));
			String sender = str(g.get("senderId"));
			Map<String, Object> r = Reply.ok();
			r.put("giftName", name);
			r.put("giftSpecificity", p == null ? "" : p.get("specificity"));
			r.put("goodsId", g.get("goodsId"));
			Map<String, Object> i = new LinkedHashMap<String, Object>();
			i.put("productId", g.get("productId"));
			i.put("giftName", name);
			i.put("giftPrice", g.get("price"));
			i.put("count", g.get("count"));
			i.put("senderTime", g.get("createTime"));
			i.put("wishId", g.get("wishId"));
			i.put("isMultitudinous", g.get("isMultitudinous"));
			i.put("isSelf", sender.equals(str(g.get("receiverId"))) ? "1" : "0");
			i.put("sender", nickName(sender));
			r.put("LIST", Collections.singletonList(i));
			List<Object> messages = new ArrayList<Object>();
			if (!str(g.get("message")).isEmpty()) {
				Map<String, Object> m = s.find("members", "id", sender);
				Map<String, Object> msg = new LinkedHashMap<String, Object>();
				msg.put("headImg", m == null ? "" : str(m.get("headImg")));
				msg.put("nickName", nickName(sender));
				msg.put("message", g.get("message"));
				messages.add(msg);
			}
			r.put("messageList", messages);
			List<Object> pics = new ArrayList<Object>();
			if (p != null && !str(p.get("img")).isEmpty()) {
				Map<String, Object> pic = new LinkedHashMap<String, Object>();
				pic.put("picNormal", p.get("img"));
				pics.add(pic);
			}
			r.put("picList", pics);
			return r;
		}
	}

	private static Map<String, Object> exchange(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			String err = countError(req, "兑换");
			if (err != null) {
				return Reply.fail(err);
			}
			Map<String, Object> g = boxGift(req, "giftReceiverId");
			int n = req.num("count", 1);
			long gold = coins(dec(g.get("price"))) * n;
			Map<String, Object> p = product(str(g.get("productId")), str(g.get("goodsId")));
			takeOut(g, n, "2");
			OrderApi.addGold(req.str("memberId"), gold, "礼物兑换礼豆：" + (p == null ? "礼物" : str(p.get("productName"))) + " X " + n);
			Map<String, Object> r = Reply.ok("兑换成功");
			r.put("gold", gold);
			return r;
		}
	}

	private static Map<String, Object> forward(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			Map<String, Object> g = boxGift(req, "giftReceiverId");
			if (g == null) {
				return Reply.fail("礼物不在宝箱中");
			}
			String friendId = req.str("friendId");
			if (s.find("members", "id", friendId) == null || friendId.equals(req.str("memberId"))) {
				return Reply.fail("好友不存在");
			}
			Map<String, Object> f = new LinkedHashMap<String, Object>(g);
			f.remove("id");
			f.put("receiverId", friendId);
			f.put("senderId", req.str("memberId"));
			f.put("giftCount", g.get("count"));
			f.put("message", req.str("message"));
			f.put("isOpen", "0");
			f.put("createTime", s.now());
			s.insert("gifts", f);
			g.put("status", "3");
			OrderApi.giftArrived(friendId, req.str("memberId"));
			Map<String, Object> r = Reply.ok("赠送成功");
			r.put("giftId", f.get("id"));
			return r;
		}
	}

	private static Map<String, Object> records(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			String me = req.str("memberId");
			String status = req.str("status");
			String friend = req.str("friendId");
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : s.table("gifts")) {
				String owner = str(g.get("receiverId"));
				String sender = str(g.get("senderId"));
				boolean in = owner.equals(me) && ("1".equals(status) || "3".equals(status) && sender.equals(friend));
				boolean sent = sender.equals(me) && !owner.equals(me) && ("2".equals(status) || "3".equals(status) && owner.equals(friend));
				if (in || sent) {
					out.add(giftRecord(g, in ? "1" : "2"));
				}
			}
			for (Map<String, Object> o : s.table("orders")) {
				if (!"1".equals(str(o.get("type"))) || !"2".equals(str(o.get("status")))) {
					continue;
				}
				String buyer = str(o.get("memberId"));
				String owner = str(o.get("receiverId"));
				if (buyer.equals(me) && !owner.equals(me) && ("2".equals(status) || "3".equals(status) && owner.equals(friend))) {
					out.add(shareRecord(o, "2"));
				} else if ("3".equals(status) && owner.equals(me) && buyer.equals(friend)) {
					out.add(shareRecord(o, "1"));
				}
			}
			Collections.sort(out, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return str(b.get("dealTime")).compareTo(str(a.get("dealTime")));
				}
			});
			return Reply.okList(req.page(out));
		}
	}

	private static Map<String, Object> record(Map<String, Object> p, String type) {
		Map<String, Object> i = new LinkedHashMap<String, Object>();
		i.put("type", type);
		i.put("productName", p == null ? "" : p.get("productName"));
		i.put("productTitle", p == null ? "" : p.get("title"));
		i.put("productSpec", p == null ? "" : p.get("specificity"));
		i.put("productImg", p == null ? "" : p.get("img"));
		return i;
	}

	private static Map<String, Object> giftRecord(Map<String, Object> g, String type) {
		Map<String, Object> i = record(product(str(g.get("productId")), str(g.get("goodsId"))), type);
		boolean mult = "1".equals(str(g.get("isMultitudinous")));
		String sender = str(g.get("senderId"));
		int shares = Integer.parseInt("0" + str(g.get("shares")));
		BigDecimal total = dec(g.get("price")).multiply(dec(g.get("giftCount")));
		i.put("dealTime", g.get("createTime"));
		if ("1".equals(type)) {
			i.put("giftDesc", sender.equals(str(g.get("receiverId"))) ? "自己买的" : (sender.isEmpty() ? "好友们" : nickName(sender)) + "送的");
		} else {
			i.put("giftDesc", "送给" + nickName(str(g.get("receiverId"))));
		}
		i.put("isMultitudinous", mult ? "1" : "0");
		i.put("wishId", g.get("wishId"));
		i.put("productCount", g.get("giftCount"));
		i.put("productPrice", g.get("price"));
		i.put("perPrice", mult && shares > 0 ? money(total.divide(BigDecimal.valueOf(shares), 2, RoundingMode.HALF_UP)) : g.get("price"));
		i.put("count", mult ? shares : g.get("giftCount"));
		i.put("multituCount", mult ? shares : g.get("giftCount"));
		i.put("totalPrice", money(total));
		return i;
	}

	private static Map<String, Object> shareRecord(Map<String, Object> o, String type) {
		Map<String, Object> i = record(product(str(o.get("productId")), str(o.get("goodsId"))), type);
		Map<String, Object> cf = StubServer.store().find("crowdfunds", "wishId", o.get("wishId"));
		i.put("dealTime", o.get("payTime"));
		i.put("giftDesc", "1".equals(type) ? nickName(str(o.get("memberId"))) + "众筹的" : "送给" + nickName(str(o.get("receiverId"))));
		i.put("isMultitudinous", "1");
		i.put("wishId", o.get("wishId"));
		i.put("productCount", o.get("count"));
		i.put("productPrice", o.get("price"));
		i.put("perPrice", o.get("price"));
		i.put("count", cf == null ? o.get("count") : cf.get("totalCount"));
		i.put("multituCount", o.get("count"));
		i.put("totalPrice", o.get("totalAmount"));
		return i;
	}

	private static Map<String, Object> ship(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			String err = countError(req, "配送");
			if (err != null) {
				return Reply.fail(err);
			}
			Map<String, Object> g = boxGift(req, "giftReceiverId");
			int n = req.num("count", 1);
			if (req.str("consigneeName").isEmpty() || req.str("consigneeMobile").isEmpty() || req.str("consigneeAddress").isEmpty()) {
				return Reply.fail("请填写收货人信息");
			}
			if (req.str("remarksCustomer").length() > 50) {
				return Reply.fail("留言不能超过50个字");
			}
			Map<String, Object> inv = new LinkedHashMap<String, Object>();
			inv.put("memberId", req.str("memberId"));
			inv.put("giftId", g.get("id"));
			inv.put("goodsId", g.get("goodsId"));
			inv.put("productId", g.get("productId"));
			inv.put("num", n);
			inv.put("price", g.get("price"));
			inv.put("status", "1");
			inv.put("orderTime", s.now());
			for (String k : new String[] { "consigneeName", "consigneeMobile", "consigneeAddress", "consigneeProvinceId",
					"consigneeCityId", "consigneeDistrictId", "remarksCustomer" }) {
				inv.put(k, req.str(k));
			}
			inv.put("consigneeProvinceName", AddressApi.areaName(req.str("consigneeProvinceId")));
			inv.put("consigneeCityName", AddressApi.areaName(req.str("consigneeCityId")));
			inv.put("consigneeDistrictName", AddressApi.areaName(req.str("consigneeDistrictId")));
			s.insert("invoices", inv);
			inv.put("orderNo", "FH" + OrderApi.orderNo(inv));
			takeOut(g, n, "1");
			Map<String, Object> r = Reply.ok("提交成功，我们会尽快为你发货");
			r.put("orderNo", inv.get("orderNo"));
			return r;
		}
	}

	private static Map<String, Object> goldRecords(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			String type = req.str("type");
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : s.where("goldRecords", "memberId", req.str("memberId"))) {
				if (!"1".equals(type) && !"2".equals(type) || type.equals(str(g.get("type")))) {
					rows.add(g);
				}
			}
			Collections.reverse(rows);
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> g : req.page(rows)) {
				Map<String, Object> i = new LinkedHashMap<String, Object>();
				i.put("type", g.get("type"));
				i.put("gold", g.get("gold"));
				i.put("descript", g.get("descript"));
				i.put("createTime", g.get("createTime"));
				out.add(i);
			}
			return Reply.okList(out);
		}
	}

	private static Map<String, Object> vouchers(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			boolean usable = !"1".equals(req.str("status"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> uv : s.where("userVouchers", "memberId", req.str("memberId"))) {
				if (OrderApi.usable(uv, null) == usable) {
					rows.add(uv);
				}
			}
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> uv : req.page(rows)) {
				out.add(OrderApi.voucherItem(uv));
			}
			return Reply.okList(out);
		}
	}

	private static Map<String, Object> exchangeCode(Request req) {
		Store s = StubServer.store();
		synchronized (s) {
			String code = req.str("exchangeCode").trim();
			Map<String, Object> c = code.isEmpty() ? null : s.find("exchangeCodes", "code", code);
			if (c == null || s.find("vouchers", "id", c.get("voucherId")) == null) {
				return Reply.fail("兑换码不存在");
			}
			if (!str(c.get("usedBy")).isEmpty()) {
				return Reply.fail("该兑换码已被使用");
			}
			if (s.find("members", "id", req.str("memberId")) == null) {
				return Reply.fail("请先登录");
			}
			Map<String, Object> uv = new LinkedHashMap<String, Object>();
			uv.put("memberId", req.str("memberId"));
			uv.put("voucherId", c.get("voucherId"));
			uv.put("status", "0");
			uv.put("orderNo", "");
			uv.put("createTime", s.now());
			s.insert("userVouchers", uv);
			uv.put("voucherCode", "VC" + String.format("%06d", Long.parseLong(str(uv.get("id")))));
			c.put("usedBy", req.str("memberId"));
			c.put("useTime", s.now());
			Map<String, Object> r = Reply.ok("兑换成功");
			r.put("LIST", Collections.singletonList(OrderApi.voucherItem(uv)));
			return r;
		}
	}
}
