package stubserver;

import static stubserver.Reply.okList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Goods catalogue, labels, banners and content articles.
 * Tables (seeded): categories {id, name, imgUrl}; labels {id, name, group: "tab" = tabs of the goods page and the "hot" page,
 * "project" = special projects (activityType "1" web page at activityUrl, else a goods list by name), any other = a personality
 * group of type_commendList; imgUrl, imgUnselectUrl}; goods {id, title, goodsName, categoryId, labelIds [label ids], thumbWeb,
 * images [urls], price (sale price, "199.00"), sellCount, viewCount (popularity), applaudCount, collectCount, wishCount, buyCount,
 * isPromotions/isHot/isNew/isRecommend ("true"/"false"), isActivity ("1" flash sale), activityGoodsPrice, activityStock,
 * activityEndTime ("" = end of today), brief, infoTxt (html), productList (SKUs) [{productId (unique over all goods), productName,
 * title, price, specificity}]}; banners {id, picPath, url}; contents {id, title, startTime, picPath, url, hasShare "1"/"0", shareTitle,
 * shareImgUrl, shareContent, shareUrl, categoryId, labelId}; collects {memberId, goodsId, createTime}; applauds {memberId,
 * goodsId, createTime}; contentCollects {memberId, contentId, createTime}.
 */
public final class GoodsApi {

	private GoodsApi() {
	}

	public static void register() {
		reg("banner/list", GoodsApi::bannerList);
		reg("content/list", GoodsApi::contentList);
		reg("content/collect", GoodsApi::contentCollect);
		reg("goods/type_list_2.0", GoodsApi::typeList20);
		reg("goods/type_list", GoodsApi::typeList);
		reg("goods/type_commendList", GoodsApi::commendList);
		reg("goods/goods_category_list", GoodsApi::categoryList);
		reg("goods/list", GoodsApi::list);
		reg("goods/list_1.2", GoodsApi::list);
		reg("goods/goods_detail", GoodsApi::goodsDetail);
		reg("goods/applaud", GoodsApi::applaud);
		reg("goods/collect", GoodsApi::collect);
		reg("goods/batch_cancel_collect", GoodsApi::batchCancelCollect);
	}

	// ---- shared helpers (also used by WishApi) ----

	/** registers a handler that runs with the store locked */
	static void reg(String path, Api api) {
		StubServer.register(path, req -> {
			synchronized (StubServer.store()) {
				return api.handle(req);
			}
		});
	}

	static Store db() {
		return StubServer.store();
	}

	static String s(Object v) {
		return Request.text(v);
	}

	static int n(Object v) {
		BigDecimal d = dec(v);
		return d == null ? 0 : d.intValue();
	}

	/** a decimal, or null when blank / not a number */
	static BigDecimal dec(Object v) {
		String t = s(v).trim();
		if (t.isEmpty()) {
			return null;
		}
		try {
			return new BigDecimal(t);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String money(BigDecimal d) {
		return d == null ? "0" : d.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static boolean flag(Object v) {
		String t = s(v);
		return "true".equals(t) || "1".equals(t);
	}

	static List<String> strs(List<Object> list) {
		List<String> out = new ArrayList<String>();
		for (Object o : list) {
			out.add(s(o));
		}
		return out;
	}

	static Map<String, Object> map() {
		return new LinkedHashMap<String, Object>();
	}

	static String later(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + millis));
	}

	// ---- banner & content ----

	static Map<String, Object> bannerList(Request req) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> b : db().table("banners")) {
			Map<String, Object> m = map();
			m.put("bannerId", b.get("id"));
			m.put("picPath", b.get("picPath"));
			m.put("url", b.get("url"));
			out.add(m);
		}
		return okList(out);
	}

	static Map<String, Object> contentList(Request req) {
		int cat = req.num("categoryId", 0);
		int label = req.num("labelId", 0);
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : db().table("contents")) {
			if ((cat == 0 || cat == n(c.get("categoryId"))) && (label == 0 || label == n(c.get("labelId")))) {
				all.add(c);
			}
		}
		all.sort(Comparator.comparing((Map<String, Object> c) -> s(c.get("startTime"))).reversed());
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : req.page(all)) {
			Map<String, Object> m = map();
			m.put("contentId", c.get("id"));
			for (String k : new String[] { "title", "startTime", "picPath", "url", "hasShare", "shareTitle", "shareImgUrl",
					"shareContent", "shareUrl" }) {
				m.put(k, s(c.get(k)));
			}
			out.add(m);
		}
		return okList(out);
	}

	/** type 1 collect, 0 uncollect a content article; answers isCollect */
	static Map<String, Object> contentCollect(Request req) {
		String memberId = req.str("memberId");
		Map<String, Object> c = db().find("contents", "id", req.str("contentId"));
		if (c == null) {
			return Reply.fail("内容不存在");
		}
		if (memberId.isEmpty()) {
			return Reply.fail("请先登录");
		}
		if (!req.param.containsKey("type")) {
			// no type: the member's collected state only
			Map<String, Object> r = Reply.ok();
			r.remove("returnDesc");
			r.put("isCollect", db().find("contentCollects", "memberId", memberId, "contentId", s(c.get("id"))) != null);
			return r;
		}
		boolean add = req.num("type", 1) == 1;
		mark("contentCollects", "contentId", c, null, memberId, add);
		Map<String, Object> r = Reply.ok(add ? "收藏成功" : "已取消收藏");
		r.put("isCollect", add);
		return r;
	}

	// ---- labels & categories ----

	static List<Map<String, Object>> labels(String group) {
		return db().where("labels", "group", group);
	}

	static Map<String, Object> typeList20(Request req) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : labels("tab")) {
			Map<String, Object> m = map();
			m.put("id", l.get("id"));
			m.put("name", l.get("name"));
			m.put("imgUrl", s(l.get("imgUrl")));
			m.put("imgUnselectUrl", s(l.get("imgUnselectUrl")));
			out.add(m);
		}
		return okList(out);
	}

	static Map<String, Object> typeList(Request req) {
		List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : labels("project")) {
			Map<String, Object> c = map();
			c.put("childId", l.get("id"));
			c.put("childName", l.get("name"));
			c.put("childImgUrl", s(l.get("imgUrl")));
			c.put("childActivityType", "1".equals(s(l.get("activityType"))) ? "1" : "0");
			c.put("childActivityUrl", s(l.get("activityUrl")));
			children.add(c);
		}
		List<Map<String, Object>> projects = new ArrayList<Map<String, Object>>();
		if (!children.isEmpty()) {
			Map<String, Object> p = map();
			p.put("name", "专题");
			p.put("child", children);
			projects.add(p);
		}
		List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : labels("tab")) {
			List<Map<String, Object>> goods = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : db().table("goods")) {
				if (goods.size() < 6 && labelIds(g).contains(s(l.get("id")))) {
					Map<String, Object> m = map();
					m.put("id", g.get("id"));
					m.put("isPromotions", flag(g.get("isPromotions")));
					m.put("title", s(g.get("title")));
					m.put("goodsName", s(g.get("goodsName")));
					m.put("thumbWeb", s(g.get("thumbWeb")));
					m.put("marketPrice", money(dec(g.get("price"))));
					m.put("sellPrice", price(g).intValue());
					goods.add(m);
				}
			}
			Map<String, Object> t = map();
			t.put("id", l.get("id"));
			t.put("name", l.get("name"));
			t.put("goodsList", goods);
			types.add(t);
		}
		Map<String, Object> r = Reply.ok();
		r.put("projectList", projects);
		r.put("typeList", types);
		return r;
	}

	static Map<String, Object> commendList(Request req) {
		Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<String, List<Map<String, Object>>>();
		for (Map<String, Object> l : db().table("labels")) {
			String group = s(l.get("group"));
			if (group.isEmpty() || "tab".equals(group) || "project".equals(group)) {
				continue;
			}
			Map<String, Object> c = map();
			c.put("childId", l.get("id"));
			c.put("childName", l.get("name"));
			c.put("childImgUrl", s(l.get("imgUrl")));
			groups.computeIfAbsent(group, k -> new ArrayList<Map<String, Object>>()).add(c);
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, List<Map<String, Object>>> e : groups.entrySet()) {
			Map<String, Object> m = map();
			m.put("name", e.getKey());
			m.put("child", e.getValue());
			out.add(m);
		}
		return okList(out);
	}

	/** categories; with typeIds only those holding goods that carry all the given labels */
	static Map<String, Object> categoryList(Request req) {
		List<String> typeIds = strs(req.list("typeIds"));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : db().table("categories")) {
			boolean keep = typeIds.isEmpty();
			for (Map<String, Object> g : db().where("goods", "categoryId", c.get("id"))) {
				keep |= labelIds(g).containsAll(typeIds);
			}
			if (keep) {
				Map<String, Object> m = map();
				m.put("id", s(c.get("id")));
				m.put("name", c.get("name"));
				m.put("imgUrl", s(c.get("imgUrl")));
				out.add(m);
			}
		}
		return okList(out);
	}

	// ---- goods ----

	@SuppressWarnings("unchecked")
	static List<String> labelIds(Map<String, Object> g) {
		Object v = g.get("labelIds");
		return v instanceof List ? strs((List<Object>) v) : new ArrayList<String>();
	}

	static BigDecimal price(Map<String, Object> g) {
		BigDecimal d = dec(g.get("price"));
		return d == null ? BigDecimal.ZERO : d;
	}

	static boolean collected(String memberId, Object goodsId) {
		return findRow("collects", memberId, goodsId) != null;
	}

	static Map<String, Object> findRow(String table, String memberId, Object goodsId) {
		return db().find(table, "memberId", memberId, "goodsId", goodsId);
	}

	/**
	 * adds (add) or drops the member's row {memberId, key: the target's id, createTime} in table; countKey (null: none) of the
	 * target counts the rows
	 */
	static void mark(String table, String key, Map<String, Object> target, String countKey, String memberId, boolean add) {
		Map<String, Object> row = db().find(table, "memberId", memberId, key, target.get("id"));
		if (add && row == null) {
			Map<String, Object> r = map();
			r.put("memberId", memberId);
			r.put(key, s(target.get("id")));
			r.put("createTime", db().now());
			db().insert(table, r);
			if (countKey != null) {
				target.put(countKey, n(target.get(countKey)) + 1);
			}
		} else if (!add && row != null) {
			db().table(table).remove(row);
			if (countKey != null) {
				target.put(countKey, Math.max(0, n(target.get(countKey)) - 1));
			}
		}
	}

	/** one GOODS-ITEM of goods/list and goods/list_1.2 */
	static Map<String, Object> item(Map<String, Object> g, String memberId) {
		Map<String, Object> cat = db().find("categories", "id", g.get("categoryId"));
		Map<String, Object> goods = map();
		goods.put("id", s(g.get("id")));
		goods.put("title", s(g.get("title")));
		goods.put("goodsName", s(g.get("goodsName")));
		goods.put("categoryName", cat == null ? "" : s(cat.get("name")));
		goods.put("thumbWeb", s(g.get("thumbWeb")));
		goods.put("thumbMobile", s(g.get("thumbWeb")));
		goods.put("priceDate", "");
		goods.put("validDay", "");
		for (String k : new String[] { "isHot", "isNew", "isPrivilege", "isPromotions", "isRecommend" }) {
			goods.put(k, flag(g.get(k)));
		}
		goods.put("isSell", true);
		for (String k : new String[] { "applaudCount", "buyCount", "collectCount", "sellCount", "viewCount", "wishCount" }) {
			goods.put(k, n(g.get(k)));
		}
		goods.put("checkStatus", 1);
		goods.put("mobileImgHeight", 300);
		goods.put("mobileImgWidth", 300);
		goods.put("webImgHeight", 300);
		goods.put("webImgWidth", 300);
		goods.put("sellPrice", price(g).intValue());
		goods.put("marketPrice", money(price(g)));
		Map<String, Object> m = map();
		m.put("isCollect", collected(memberId, g.get("id")) ? "1" : "0");
		m.put("showNumber", n(g.get("collectCount")));
		m.put("goods", goods);
		return m;
	}

	static Map<String, Object> list(Request req) {
		String memberId = req.str("memberId");
		List<Map<String, Object>> src = new ArrayList<Map<String, Object>>();
		if (req.num("isMine", 0) == 1) {
			List<Map<String, Object>> mine = db().where("collects", "memberId", memberId);
			Collections.reverse(mine);
			for (Map<String, Object> c : mine) {
				Map<String, Object> g = db().find("goods", "id", c.get("goodsId"));
				if (g != null) {
					src.add(g);
				}
			}
		} else {
			src.addAll(db().table("goods"));
		}
		boolean promo = req.num("isPromotions", 0) == 1;
		String cat = req.str("categoryId").trim();
		List<String> names = strs(req.list("typeName"));
		List<String> wanted = strs(req.list("labelIds"));
		BigDecimal down = dec(req.str("downPrice"));
		BigDecimal up = dec(req.str("upPrice"));
		String kw = req.str("keyWords").trim();
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : src) {
			List<String> ids = labelIds(g);
			List<String> labelNames = new ArrayList<String>();
			for (String id : ids) {
				Map<String, Object> l = db().find("labels", "id", id);
				if (l != null) {
					labelNames.add(s(l.get("name")));
				}
			}
			Map<String, Object> c = db().find("categories", "id", g.get("categoryId"));
			String text = s(g.get("title")) + " " + s(g.get("goodsName")) + " " + (c == null ? "" : s(c.get("name")));
			if ((promo && !flag(g.get("isPromotions"))) || (!cat.isEmpty() && !cat.equals(s(g.get("categoryId"))))
					|| !labelNames.containsAll(names) || !ids.containsAll(wanted)
					|| (down != null && price(g).compareTo(down) < 0) || (up != null && price(g).compareTo(up) > 0)
					|| (!kw.isEmpty() && !text.contains(kw) && !labelNames.contains(kw))) {
				continue;
			}
			all.add(g);
		}
		List<Object> sort = req.list("sort");
		int by = sort.isEmpty() ? 0 : n(sort.get(0));
		if (by == 1) {
			all.sort(Comparator.comparingInt((Map<String, Object> g) -> n(g.get("sellCount"))).reversed());
		} else if (by == 2) {
			all.sort(Comparator.comparingInt((Map<String, Object> g) -> n(g.get("viewCount"))).reversed());
		} else if (by == 3) {
			all.sort(Comparator.comparing(GoodsApi::price).reversed());
		} else if (by == 4) {
			all.sort(Comparator.comparing(GoodsApi::price));
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : req.page(all)) {
			out.add(item(g, memberId));
		}
		return okList(out);
	}

	@SuppressWarnings("unchecked")
	static List<Object> images(Map<String, Object> g) {
		Object v = g.get("images");
		List<Object> out = new ArrayList<Object>();
		if (v instanceof List) {
			out.addAll((List<Object>) v);
		}
		if (out.isEmpty()) {
			out.add(s(g.get("thumbWeb")));
		}
		return out;
	}

	/** the keys of goods/goods_detail for a member (also the reply of goods/collect) */
	static Map<String, Object> detail(Map<String, Object> g, String memberId) {
		Map<String, Object> r = Reply.ok();
		r.put("goodsId", s(g.get("id")));
		r.put("brief", s(g.get("brief")));
		r.put("isCollect", collected(memberId, g.get("id")));
		r.put("isApplaud", findRow("applauds", memberId, g.get("id")) != null);
		r.put("applaudCount", n(g.get("applaudCount")));
		r.put("collectCount", n(g.get("collectCount")));
		boolean activity = "1".equals(s(g.get("isActivity")));
		r.put("isActivity", activity ? "1" : "0");
		r.put("activityGoodsPrice", activity ? money(dec(g.get("activityGoodsPrice"))) : "0");
		r.put("overplusStock", activity ? n(g.get("activityStock")) : 0);
		String end = s(g.get("activityEndTime"));
		if (end.isEmpty()) {
			end = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 23:59:59";
		}
		r.put("activityEndTime", activity ? end : "");
		r.put("currentTime", db().now());
		List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : products(g)) {
			products.add(product(p, g));
		}
		r.put("productList", products);
		return r;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> products(Map<String, Object> g) {
		Object v = g.get("productList");
		return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<Map<String, Object>>();
	}

	/** the goods row holding a product, or null */
	static Map<String, Object> goodsOfProduct(String productId) {
		for (Map<String, Object> g : db().table("goods")) {
			for (Map<String, Object> p : products(g)) {
				if (s(p.get("productId")).equals(productId)) {
					return g;
				}
			}
		}
		return null;
	}

	static Map<String, Object> productOf(Map<String, Object> g, String productId) {
		for (Map<String, Object> p : products(g)) {
			if (s(p.get("productId")).equals(productId)) {
				return p;
			}
		}
		return null;
	}

	/** one productList item (also the productInfo the app hands to ordering and wishing) */
	static Map<String, Object> product(Map<String, Object> p, Map<String, Object> g) {
		Map<String, Object> m = map();
		m.put("productId", s(p.get("productId")));
		m.put("goodsId", s(g.get("id")));
		m.put("productName", s(p.get("productName")));
		m.put("title", s(p.get("title")).isEmpty() ? s(g.get("title")) : s(p.get("title")));
		m.put("price", money(dec(p.get("price"))));
		m.put("specificity", s(p.get("specificity")));
		List<Map<String, Object>> pics = new ArrayList<Map<String, Object>>();
		for (Object url : images(g)) {
			Map<String, Object> pic = map();
			pic.put("normal", s(url));
			pics.add(pic);
		}
		m.put("productPicList", pics);
		Map<String, Object> txt = map();
		txt.put("infoTxt", s(g.get("infoTxt")));
		m.put("productTxt", txt);
		return m;
	}

	static Map<String, Object> goodsDetail(Request req) {
		Map<String, Object> g = db().find("goods", "id", req.str("goodsId"));
		if (g == null) {
			return Reply.fail("商品不存在");
		}
		g.put("viewCount", n(g.get("viewCount")) + 1);
		return detail(g, req.str("memberId"));
	}

	/** type 1 marks the goods goodsId for the member in table (counted in countKey), another type drops it; why not, or null */
	static String markGoods(Request req, String table, String countKey) {
		Map<String, Object> g = db().find("goods", "id", req.str("goodsId"));
		if (g == null) {
			return "商品不存在";
		}
		if (req.str("memberId").isEmpty()) {
			return "请先登录";
		}
		mark(table, "goodsId", g, countKey, req.str("memberId"), req.num("type", 1) == 1);
		return null;
	}

	static Map<String, Object> applaud(Request req) {
		String err = markGoods(req, "applauds", "applaudCount");
		if (err != null) {
			return Reply.fail(err);
		}
		return Reply.ok(req.num("type", 1) == 1 ? "点赞成功" : "已取消点赞");
	}

	/** type 1 collect, 0 uncollect; answers the goods_detail keys */
	static Map<String, Object> collect(Request req) {
		String err = markGoods(req, "collects", "collectCount");
		if (err != null) {
			return Reply.fail(err);
		}
		boolean add = req.num("type", 1) == 1;
		Map<String, Object> r = detail(db().find("goods", "id", req.str("goodsId")), req.str("memberId"));
		r.put("returnDesc", add ? "收藏成功" : "已取消收藏");
		return r;
	}

	static Map<String, Object> batchCancelCollect(Request req) {
		String memberId = req.str("memberId");
		for (String id : strs(req.list("goodsIds"))) {
			Map<String, Object> row = findRow("collects", memberId, id);
			if (row != null) {
				db().table("collects").remove(row);
				Map<String, Object> g = db().find("goods", "id", id);
				if (g != null) {
					g.put("collectCount", Math.max(0, n(g.get("collectCount")) - 1));
				}
			}
		}
		return Reply.ok("取消收藏成功");
	}
}
