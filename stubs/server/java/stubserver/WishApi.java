package stubserver;

import static stubserver.GoodsApi.db;
import static stubserver.GoodsApi.dec;
import static stubserver.GoodsApi.map;
import static stubserver.GoodsApi.money;
import static stubserver.GoodsApi.n;
import static stubserver.GoodsApi.reg;
import static stubserver.GoodsApi.s;
import static stubserver.Reply.okList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wishes, their likes and comments, scenes, hot wish templates and crowd-funds (multitudinous).
 * Tables:
 * wishes {id, memberId (owner), type ("1" letter, "2" photo, "3"/"6" hot, "4" goods, "5" wishing tree), wishTxt, content,
 *   wishImg, thumbImg, status ("0" open, "1" done, "2" being fulfilled, "3" expired, "4" crowd-fund failed), isMultitudinous
 *   ("true"/"false"), visibleRange (0 private, 1 public, 2 specified), sceneId, eager, price ("0" unless goods), goodsId, productId,
 *   productName, specificity, closeTime ("" = no deadline), finishTime, createTime, lastUpdateTime, fromWishId}
 * crowdfunds {id, wishId, memberId (owner), goodsId, productId, totalCount (shares), price (one share), totalPrice, endTime,
 *   createTime}; crowdfundShares {crowdfundId, wishId, memberId (buyer), count, orderId, createTime} (written by OrderApi when a
 *   share order is paid); wishFavours {wishId, memberId, createTime}; wishComments {wishId, memberId, replyMemberId, comment,
 *   createTime}; wishScenes {id, sceneName}; hotWishes {id, type, content, wishImg, useCount}.
 * Statuses move here lazily: an open wish past closeTime -> "3"; an open crowd-fund past endTime and not full -> "4", three days
 * later -> "3". A full crowd-fund / bought wish is set "1" by OrderApi.
 */
public final class WishApi {

	private static final long HOUR = 3600L * 1000L;

	private WishApi() {
	}

	public static void register() {
		synchronized (db()) {
			for (Map<String, Object> cf : db().table("crowdfunds")) {
				if (s(cf.get("endTime")).isEmpty()) {
					cf.put("endTime", GoodsApi.later(72 * HOUR));
					Map<String, Object> w = db().find("wishes", "id", cf.get("wishId"));
					if (w != null) {
						w.put("closeTime", cf.get("endTime"));
					}
				}
			}
		}
		reg("memberWish/add", WishApi::add);
		reg("memberWish/addGoods", WishApi::addGoods);
		reg("memberWish/list", WishApi::list);
		reg("memberWish/listFriends", WishApi::listFriends);
		reg("memberWish/wishList", WishApi::wishList);
		reg("memberWish/detail", WishApi::detail);
		reg("memberWish/favour", WishApi::favour);
		reg("memberWish/delete", WishApi::delete);
		reg("memberWish/finish", WishApi::finish);
		reg("memberWish/wish_scene", WishApi::scenes);
		reg("memberWish/interaction", WishApi::interaction);
		reg("memberWish/multitudinous/add", WishApi::multAdd);
		reg("memberWish/multitudinous/addPromotion", WishApi::multAddPromotion);
		reg("wishComment/list", WishApi::commentList);
		reg("wishComment/add", WishApi::commentAdd);
		reg("wishHot/list", WishApi::hotList);
	}

	// ---- helpers ----

	static Map<String, Object> member(Object id) {
		Map<String, Object> m = db().find("members", "id", id);
		return m == null ? map() : m;
	}

	static Map<String, Object> crowdfund(Map<String, Object> w) {
		return db().find("crowdfunds", "wishId", w.get("id"));
	}

	static int counted(Map<String, Object> cf) {
		int sold = 0;
		if (cf != null) {
			for (Map<String, Object> sh : db().where("crowdfundShares", "crowdfundId", cf.get("id"))) {
				sold += n(sh.get("count"));
			}
		}
		return sold;
	}

	/** applies deadlines to a wish's status */
	static Map<String, Object> refresh(Map<String, Object> w) {
		String now = db().now();
		String status = s(w.get("status"));
		Map<String, Object> cf = crowdfund(w);
		if (cf != null) {
			String end = s(cf.get("endTime"));
			if ("0".equals(status) && end.compareTo(now) < 0 && counted(cf) < n(cf.get("totalCount"))) {
				w.put("status", "4");
			} else if ("4".equals(status) && GoodsApi.later(-72 * HOUR).compareTo(end) > 0) {
				w.put("status", "3");
			}
		} else if ("0".equals(status) && !s(w.get("closeTime")).isEmpty() && s(w.get("closeTime")).compareTo(now) < 0) {
			w.put("status", "3");
		}
		return w;
	}

	static List<Map<String, Object>> wishesOf(String memberId) {
		List<Map<String, Object>> out = db().where("wishes", "memberId", memberId);
		for (Map<String, Object> w : out) {
			refresh(w);
		}
		out.sort(Comparator.comparing((Map<String, Object> w) -> s(w.get("createTime"))).reversed()
				.thenComparing(Comparator.comparingInt((Map<String, Object> w) -> n(w.get("id"))).reversed()));
		return out;
	}

	static Map<String, Object> favourRow(Object wishId, String memberId) {
		return db().find("wishFavours", "wishId", wishId, "memberId", memberId);
	}

	/** a wish list item; flag01: isMultitudinous as "0"/"1" (listFriends) instead of "true"/"false" */
	static Map<String, Object> item(Map<String, Object> w, String viewer, boolean flag01) {
		Map<String, Object> cf = crowdfund(w);
		Map<String, Object> owner = member(w.get("memberId"));
		Map<String, Object> m = map();
		m.put("wishId", s(w.get("id")));
		m.put("memberId", s(w.get("memberId")));
		m.put("nickName", s(owner.get("nickName")));
		m.put("headImg", s(owner.get("headImg")));
		m.put("type", s(w.get("type")));
		m.put("wishTxt", s(w.get("wishTxt")));
		m.put("thumbImg", s(w.get("thumbImg")));
		m.put("status", s(w.get("status")));
		m.put("isMultitudinous", flag01 ? (cf != null ? "1" : "0") : cf != null);
		m.put("multitudinousCounted", counted(cf));
		m.put("multitudinousCount", cf == null ? 0 : n(cf.get("totalCount")));
		m.put("closeTime", s(w.get("closeTime")));
		m.put("visibleRange", n(w.get("visibleRange")));
		m.put("price", price(w));
		m.put("eager", s(w.get("eager")).isEmpty() ? "5" : s(w.get("eager")));
		m.put("isFavour", favourRow(w.get("id"), viewer) != null ? "1" : "0");
		m.put("commentCount", db().where("wishComments", "wishId", w.get("id")).size());
		m.put("favourCount", db().where("wishFavours", "wishId", w.get("id")).size());
		m.put("createTime", s(w.get("createTime")));
		m.put("lastUpdateTime", s(w.get("lastUpdateTime")));
		return m;
	}

	static String price(Map<String, Object> w) {
		BigDecimal p = dec(w.get("price"));
		return p == null || p.signum() == 0 ? "0" : money(p);
	}

	static Map<String, Object> mine(Request req) {
		Map<String, Object> w = db().find("wishes", "id", req.str("wishId"));
		return w != null && s(w.get("memberId")).equals(req.str("memberId")) ? w : null;
	}

	/** the share keys of add/addGoods/multitudinous replies */
	static Map<String, Object> shareReply(Map<String, Object> w, String desc) {
		Map<String, Object> r = Reply.ok(desc);
		r.put("wishId", s(w.get("id")));
		r.put("shareTxt", s(member(w.get("memberId")).get("nickName")) + "的心愿：" + s(w.get("wishTxt")));
		r.put("wishUrl", StubServer.url("content/wish.html?wishId=" + s(w.get("id"))));
		r.put("wishImg", s(w.get("wishImg")));
		r.put("shareTitle", "帮我实现一个心愿吧");
		return r;
	}

	static Map<String, Object> newWish(Request req, String type) {
		String now = db().now();
		Map<String, Object> w = map();
		w.put("memberId", req.str("memberId"));
		w.put("type", type);
		w.put("wishTxt", req.str("wishTxt"));
		w.put("content", req.str("content"));
		w.put("wishImg", "");
		w.put("thumbImg", "");
		w.put("status", "0");
		w.put("isMultitudinous", "false");
		w.put("visibleRange", req.str("visibleRange").isEmpty() ? "1" : req.str("visibleRange"));
		w.put("sceneId", req.str("sceneId").isEmpty() ? "1" : req.str("sceneId"));
		w.put("eager", req.str("eager").isEmpty() ? "5" : req.str("eager"));
		w.put("price", "0");
		w.put("goodsId", "");
		w.put("productId", "");
		w.put("productName", "");
		w.put("specificity", "");
		w.put("closeTime", closeTime(req));
		w.put("finishTime", "");
		w.put("createTime", now);
		w.put("lastUpdateTime", now);
		return w;
	}

	/** closeTime of the request; a bare date ends that day */
	static String closeTime(Request req) {
		String close = req.str("closeTime").trim();
		return close.length() == 10 ? close + " 23:59:59" : close;
	}

	/** makes w a wish of product p of goods g at the price */
	static void wishProduct(Map<String, Object> w, Map<String, Object> g, Map<String, Object> p, BigDecimal price) {
		String img = s(GoodsApi.images(g).get(0));
		w.put("goodsId", s(g.get("id")));
		w.put("productId", s(p.get("productId")));
		w.put("productName", s(p.get("productName")));
		w.put("specificity", s(p.get("specificity")));
		w.put("price", money(price));
		w.put("wishImg", img);
		w.put("thumbImg", img);
	}

	static String check(Request req) {
		if (db().find("members", "id", req.str("memberId")) == null) {
			return "请先登录";
		}
		if (req.str("wishTxt").trim().isEmpty()) {
			return "请填写心愿内容";
		}
		return null;
	}

	// ---- creating ----

	static Map<String, Object> add(Request req) {
		String err = check(req);
		if (err != null) {
			return Reply.fail(err);
		}
		String type = req.str("type").isEmpty() ? "1" : req.str("type");
		Map<String, Object> w = newWish(req, type);
		byte[] img = req.files.get("uploadImg");
		if (img != null && img.length > 0) {
			String url = StubServer.saveUpload(img, "jpg");
			w.put("wishImg", url);
			w.put("thumbImg", url);
		}
		if ("3".equals(type) || "6".equals(type)) {
			for (Map<String, Object> h : db().table("hotWishes")) {
				if (s(h.get("content")).equals(req.str("wishTxt"))) {
					h.put("useCount", n(h.get("useCount")) + 1);
					if (s(w.get("wishImg")).isEmpty()) {
						w.put("wishImg", s(h.get("wishImg")));
						w.put("thumbImg", s(h.get("wishImg")));
					}
				}
			}
		}
		db().insert("wishes", w);
		return shareReply(w, "许愿成功");
	}

	/** a goods wish (type 4) from a product, or a copy of a friend's wish (fromWishId) */
	static Map<String, Object> addGoods(Request req) {
		String err = check(req);
		if (err != null) {
			return Reply.fail(err);
		}
		Map<String, Object> w = newWish(req, "4");
		Map<String, Object> from = req.str("fromWishId").isEmpty() ? null : db().find("wishes", "id", req.str("fromWishId"));
		String productId = req.str("productId");
		if (productId.isEmpty() && from != null) {
			productId = s(from.get("productId"));
		}
		Map<String, Object> g = productId.isEmpty() ? null : GoodsApi.goodsOfProduct(productId);
		if (g != null) {
			Map<String, Object> p = GoodsApi.productOf(g, productId);
			wishProduct(w, g, p, dec(p.get("price")));
			g.put("wishCount", n(g.get("wishCount")) + 1);
		} else if (from != null) {
			for (String k : new String[] { "price", "wishImg", "thumbImg", "goodsId", "productName", "specificity" }) {
				w.put(k, s(from.get(k)));
			}
		} else {
			return Reply.fail("商品不存在");
		}
		if (from != null) {
			w.put("fromWishId", s(from.get("id")));
		}
		db().insert("wishes", w);
		Map<String, Object> r = shareReply(w, "添加心愿成功");
		r.put("wishPrice", price(w));
		return r;
	}

	// ---- lists ----

	static Map<String, Object> list(Request req) {
		String me = req.str("memberId");
		List<Map<String, Object>> all = wishesOf(me);
		if (req.param.containsKey("pageNo")) {
			all = req.page(all);
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> w : all) {
			out.add(item(w, me, false));
		}
		return okList(out);
	}

	/** type 1 wanted (not done), 2 completed, 3 participated (paid into); another member's page: only visible wishes */
	static Map<String, Object> wishList(Request req) {
		String me = req.str("memberId");
		String who = req.str("queryMemberId").isEmpty() ? me : req.str("queryMemberId");
		int type = req.num("type", 1);
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		if (type == 3) {
			Set<String> ids = new LinkedHashSet<String>();
			for (Map<String, Object> sh : db().where("crowdfundShares", "memberId", who)) {
				ids.add(s(sh.get("wishId")));
			}
			for (Map<String, Object> o : db().where("orders", "memberId", who)) {
				if ("2".equals(s(o.get("status"))) && !s(o.get("wishId")).isEmpty()) {
					ids.add(s(o.get("wishId")));
				}
			}
			for (String id : ids) {
				Map<String, Object> w = db().find("wishes", "id", id);
				if (w != null && !s(w.get("memberId")).equals(who)) {
					all.add(refresh(w));
				}
			}
		} else {
			for (Map<String, Object> w : wishesOf(who)) {
				if ((type == 2) == "1".equals(s(w.get("status")))) {
					all.add(w);
				}
			}
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> w : all) {
			if (who.equals(me) || type == 3 || n(w.get("visibleRange")) != 0) {
				out.add(w);
			}
		}
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> w : req.page(out)) {
			items.add(item(w, me, false));
		}
		return okList(items);
	}

	/** visible wishes of my friends; sort ["1"] newest, ["2"] most liked; nothing newer than queryTime */
	static Map<String, Object> listFriends(Request req) {
		String me = req.str("memberId");
		String until = req.str("queryTime");
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : db().where("friends", "memberId", me)) {
			for (Map<String, Object> w : wishesOf(s(f.get("friendId")))) {
				if (n(w.get("visibleRange")) != 0 && (until.isEmpty() || s(w.get("createTime")).compareTo(until) <= 0)) {
					all.add(w);
				}
			}
		}
		all.sort(Comparator.comparing((Map<String, Object> w) -> s(w.get("createTime"))).reversed());
		List<Object> sort = req.list("sort");
		if (!sort.isEmpty() && n(sort.get(0)) == 2) {
			all.sort(Comparator.comparingInt((Map<String, Object> w) -> db().where("wishFavours", "wishId", w.get("id")).size())
					.reversed());
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> w : req.page(all)) {
			out.add(item(w, me, true));
		}
		return okList(out);
	}

	static Map<String, Object> comment(Map<String, Object> c) {
		Map<String, Object> who = member(c.get("memberId"));
		String reply = s(c.get("replyMemberId"));
		Map<String, Object> m = map();
		m.put("commentId", s(c.get("id")));
		m.put("commentMemberId", s(c.get("memberId")));
		m.put("memberNickName", s(who.get("nickName")));
		m.put("memberHeadImg", s(who.get("headImg")));
		m.put("replyMemberNickName", reply.isEmpty() ? "" : s(member(reply).get("nickName")));
		m.put("comment", s(c.get("comment")));
		m.put("createTime", s(c.get("createTime")));
		return m;
	}

	static List<Map<String, Object>> comments(Object wishId) {
		List<Map<String, Object>> all = db().where("wishComments", "wishId", wishId);
		all.sort(Comparator.comparingInt((Map<String, Object> c) -> n(c.get("id"))).reversed());
		return all;
	}

	static Map<String, Object> detail(Request req) {
		String me = req.str("memberId");
		Map<String, Object> w = db().find("wishes", "id", req.str("wishId"));
		if (w == null) {
			return Reply.fail("心愿不存在");
		}
		refresh(w);
		Map<String, Object> cf = crowdfund(w);
		Map<String, Object> owner = member(w.get("memberId"));
		Map<String, Object> viewer = member(me);
		Map<String, Object> g = db().find("goods", "id", w.get("goodsId"));
		Map<String, Object> p = g == null ? null : GoodsApi.productOf(g, s(w.get("productId")));
		Map<String, Object> r = Reply.ok();
		r.putAll(item(w, me, false));
		r.put("isFavour", favourRow(w.get("id"), me) != null ? "1" : "0");
		r.put("wishImg", s(w.get("wishImg")));
		r.put("content", s(w.get("content")));
		r.put("finishTime", s(w.get("finishTime")));
		r.put("sceneId", s(w.get("sceneId")));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : comments(w.get("id"))) {
			list.add(comment(c));
		}
		r.put("commentList", list);
		r.put("gold", n(viewer.get("gold")));
		r.put("proportion", OrderApi.PROPORTION);
		r.put("goodsId", s(w.get("goodsId")));
		r.put("productId", s(w.get("productId")));
		r.put("productCount", "1");
		r.put("productName", s(w.get("productName")).isEmpty() ? s(w.get("wishTxt")) : s(w.get("productName")));
		r.put("productTitle", p != null && !s(p.get("title")).isEmpty() ? s(p.get("title")) : g == null ? "" : s(g.get("title")));
		r.put("specificity", s(w.get("specificity")));
		r.put("productPrice", price(w));
		r.put("amount", cf == null ? price(w) : money(dec(cf.get("price"))));
		r.put("crowdfundId", cf == null ? "" : s(cf.get("id")));
		// no show-order promotion crowd-funds here, as in orderMultitudinous/complementPrice
		r.put("isPromotion", "0");
		// the crowd-fund's shares paid so far, for MultitudinousActivity
		List<Map<String, Object>> shares = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> sh : cf == null ? new ArrayList<Map<String, Object>>() : db().where("crowdfundShares", "crowdfundId", cf.get("id"))) {
			Map<String, Object> m = map();
			m.put("nickName", s(member(sh.get("memberId")).get("nickName")));
			m.put("headImg", s(member(sh.get("memberId")).get("headImg")));
			m.put("count", n(sh.get("count")));
			m.put("createTime", s(sh.get("createTime")));
			shares.add(m);
		}
		r.put("multitudinousList", shares);
		String orderId = "";
		for (Map<String, Object> o : db().where("orders", "wishId", w.get("id"))) {
			orderId = s(o.get("id"));
		}
		r.put("orderId", orderId);
		r.put("ownerGender", s(owner.get("gender")));
		return r;
	}

	// ---- actions ----

	static Map<String, Object> favour(Request req) {
		String me = req.str("memberId");
		Map<String, Object> w = db().find("wishes", "id", req.str("wishId"));
		if (w == null) {
			return Reply.fail("心愿不存在");
		}
		if (db().find("members", "id", me) == null) {
			return Reply.fail("请先登录");
		}
		Map<String, Object> f = favourRow(w.get("id"), me);
		if ("1".equals(req.str("isFavour"))) {
			if (f == null) {
				f = map();
				f.put("wishId", s(w.get("id")));
				f.put("memberId", me);
				f.put("createTime", db().now());
				db().insert("wishFavours", f);
				w.put("lastUpdateTime", db().now());
			}
		} else if (f != null) {
			db().table("wishFavours").remove(f);
		}
		return Reply.ok();
	}

	static Map<String, Object> delete(Request req) {
		Map<String, Object> w = mine(req);
		if (w == null) {
			return Reply.fail("心愿不存在");
		}
		if (crowdfund(w) != null && counted(crowdfund(w)) > 0 && "0".equals(s(w.get("status")))) {
			return Reply.fail("已有好友参与众筹，不能删除");
		}
		db().delete("wishes", s(w.get("id")));
		db().table("wishFavours").removeIf(f -> s(f.get("wishId")).equals(s(w.get("id"))));
		db().table("wishComments").removeIf(c -> s(c.get("wishId")).equals(s(w.get("id"))));
		return Reply.ok("删除成功");
	}

	static Map<String, Object> finish(Request req) {
		Map<String, Object> w = mine(req);
		if (w == null) {
			return Reply.fail("心愿不存在");
		}
		if (!"0".equals(s(refresh(w).get("status"))) || crowdfund(w) != null) {
			return Reply.fail("该心愿不能完成");
		}
		w.put("status", "1");
		w.put("finishTime", db().now());
		w.put("lastUpdateTime", db().now());
		return Reply.ok("心愿已完成");
	}

	static Map<String, Object> scenes(Request req) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> sc : db().table("wishScenes")) {
			Map<String, Object> m = map();
			m.put("sceneId", s(sc.get("id")));
			m.put("sceneName", s(sc.get("sceneName")));
			out.add(m);
		}
		return okList(out);
	}

	static Map<String, Object> hotList(Request req) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> h : db().table("hotWishes")) {
			Map<String, Object> m = map();
			m.put("id", s(h.get("id")));
			m.put("type", s(h.get("type")));
			m.put("content", s(h.get("content")));
			m.put("wishImg", s(h.get("wishImg")));
			m.put("useCount", n(h.get("useCount")));
			out.add(m);
		}
		return okList(out);
	}

	/** likes, comments and crowd-fund shares others made on my wishes, newest first */
	static Map<String, Object> interaction(Request req) {
		String me = req.str("memberId");
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> w : wishesOf(me)) {
			String[][] kinds = { { "wishFavours", "1", "赞了你的心愿" }, { "wishComments", "2", "评论了你的心愿" },
					{ "crowdfundShares", "3", "参与了你的众筹" } };
			for (String[] k : kinds) {
				for (Map<String, Object> row : db().where(k[0], "wishId", w.get("id"))) {
					if (s(row.get("memberId")).equals(me)) {
						continue;
					}
					Map<String, Object> who = member(row.get("memberId"));
					Map<String, Object> m = map();
					m.put("type", k[1]);
					m.put("wishId", s(w.get("id")));
					m.put("wishTxt", s(w.get("wishTxt")));
					m.put("thumbImg", s(w.get("thumbImg")));
					m.put("memberId", s(row.get("memberId")));
					m.put("nickName", s(who.get("nickName")));
					m.put("headImg", s(who.get("headImg")));
					m.put("content", "2".equals(k[1]) ? s(row.get("comment")) : "3".equals(k[1]) ? k[2] + n(row.get("count")) + "份" : k[2]);
					m.put("createTime", s(row.get("createTime")));
					all.add(m);
				}
			}
		}
		all.sort(Comparator.comparing((Map<String, Object> m) -> s(m.get("createTime"))).reversed());
		return okList(req.page(all));
	}

	static Map<String, Object> commentList(Request req) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : req.page(comments(req.str("wishId")))) {
			out.add(comment(c));
		}
		return okList(out);
	}

	static Map<String, Object> commentAdd(Request req) {
		String me = req.str("memberId");
		Map<String, Object> w = db().find("wishes", "id", req.str("wishId"));
		String text = req.str("comment").trim();
		if (w == null) {
			return Reply.fail("心愿不存在");
		}
		if (db().find("members", "id", me) == null) {
			return Reply.fail("请先登录");
		}
		if (text.isEmpty() || text.length() > 50) {
			return Reply.fail("评论内容为1到50个字");
		}
		Map<String, Object> c = map();
		c.put("wishId", s(w.get("id")));
		c.put("memberId", me);
		c.put("replyMemberId", req.str("replyMemberId"));
		c.put("comment", text);
		c.put("createTime", db().now());
		db().insert("wishComments", c);
		w.put("lastUpdateTime", db().now());
		return Reply.ok("评论成功");
	}

	// ---- crowd-funds ----

	static Map<String, Object> startCrowdfund(Map<String, Object> w, int count, BigDecimal share) {
		Map<String, Object> cf = map();
		cf.put("wishId", s(w.get("id")));
		cf.put("memberId", s(w.get("memberId")));
		cf.put("goodsId", s(w.get("goodsId")));
		cf.put("productId", s(w.get("productId")));
		cf.put("totalCount", count);
		cf.put("price", money(share));
		cf.put("totalPrice", money(share.multiply(BigDecimal.valueOf(count))));
		cf.put("endTime", GoodsApi.later(72 * HOUR));
		cf.put("createTime", db().now());
		db().insert("crowdfunds", cf);
		w.put("isMultitudinous", "true");
		w.put("closeTime", cf.get("endTime"));
		w.put("lastUpdateTime", db().now());
		return cf;
	}

	/** turns my open goods wish into a crowd-fund of multitudinousCount shares (1..100), until closeTime (a day; default 72 hours) */
	static Map<String, Object> multAdd(Request req) {
		Map<String, Object> w = mine(req);
		if (w == null) {
			return Reply.fail("心愿不存在");
		}
		int count = req.num("multitudinousCount", 5);
		if (!"4".equals(s(w.get("type"))) || !"0".equals(s(refresh(w).get("status"))) || crowdfund(w) != null) {
			return Reply.fail("该心愿不能发起众筹");
		}
		if (count < 1 || count > 100) {
			return Reply.fail("众筹份数为1到100份");
		}
		String close = closeTime(req);
		BigDecimal share = dec(w.get("price")).divide(BigDecimal.valueOf(count), 2, RoundingMode.UP);
		Map<String, Object> cf = startCrowdfund(w, count, share);
		if (!close.isEmpty()) {
			cf.put("endTime", close);
			w.put("closeTime", close);
		}
		return shareReply(w, "发起众筹成功");
	}

	/**
	 * a group-bargain crowd-fund for a product: ruleId "people" or "people/hours" (default 5 / 72), priceId = the rule's total price
	 * when numeric, else the product price
	 */
	static Map<String, Object> multAddPromotion(Request req) {
		if (db().find("members", "id", req.str("memberId")) == null) {
			return Reply.fail("请先登录");
		}
		Map<String, Object> g = GoodsApi.goodsOfProduct(req.str("productId"));
		if (g == null) {
			return Reply.fail("商品不存在");
		}
		Map<String, Object> p = GoodsApi.productOf(g, req.str("productId"));
		String[] rule = req.str("ruleId").split("/");
		int count = n(rule[0]) > 0 ? n(rule[0]) : 5;
		BigDecimal total = dec(req.str("priceId")) != null ? dec(req.str("priceId")) : dec(p.get("price"));
		Map<String, Object> w = newWish(req, "4");
		w.put("wishTxt", "我想要" + s(p.get("productName")));
		wishProduct(w, g, p, total);
		db().insert("wishes", w);
		Map<String, Object> cf = startCrowdfund(w, count, total.divide(BigDecimal.valueOf(count), 2, RoundingMode.UP));
		if (rule.length > 1 && n(rule[1]) > 0) {
			cf.put("endTime", GoodsApi.later(n(rule[1]) * HOUR));
			w.put("closeTime", cf.get("endTime"));
		}
		return shareReply(w, "发起众筹成功");
	}
}
