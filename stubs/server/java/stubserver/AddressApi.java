package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivery addresses of a member, one of them the default. Tables: addresses, areas (seed: id -> name of the app's area ids).
 */
public final class AddressApi {

	private AddressApi() {
	}

	public static void register() {
		StubServer.register("member/address/list", AddressApi::list);
		StubServer.register("member/address/add", AddressApi::add);
		StubServer.register("member/address/delete", AddressApi::delete);
	}

	private static Store db() {
		return StubServer.store();
	}

	/** the name of an area id (province, city or district), "" when unknown */
	public static String areaName(String id) {
		if (id == null || id.trim().isEmpty()) {
			return "";
		}
		Map<String, Object> a = db().find("areas", "id", id.trim());
		return a == null ? "" : Request.text(a.get("name"));
	}

	private static Map<String, Object> item(Map<String, Object> a) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("addressId", a.get("id"));
		item.put("userName", a.get("userName"));
		item.put("mobile", a.get("mobile"));
		item.put("address", a.get("address"));
		for (String level : new String[] { "province", "city", "district" }) {
			String id = Request.text(a.get(level + "Id"));
			String name = areaName(id);
			item.put(level + "Id", id);
			item.put(level + "Name", name.isEmpty() ? Request.text(a.get(level + "Name")) : name);
		}
		item.put("isDefault", "1".equals(Request.text(a.get("isDefault"))) ? "1" : "0");
		return item;
	}

	/** the member's addresses, the default first */
	private static Map<String, Object> list(Request req) {
		List<Object> list = new ArrayList<Object>();
		List<Map<String, Object>> rows = db().where("addresses", "memberId", req.str("memberId"));
		for (Map<String, Object> a : rows) {
			if ("1".equals(Request.text(a.get("isDefault")))) {
				list.add(0, item(a));
			} else {
				list.add(item(a));
			}
		}
		Map<String, Object> r = Reply.ok();
		r.remove("returnDesc");
		r.put("LIST", list);
		return r;
	}

	/** adds an address, or edits the member's address `addressId` when given; `isDefault` "1" makes it the default */
	private static Map<String, Object> add(Request req) {
		String memberId = req.str("memberId");
		if (MemberApi.member(memberId) == null) {
			return Reply.fail("用户不存在");
		}
		String userName = req.str("userName").trim();
		String mobile = req.str("mobile").trim();
		String address = req.str("address").trim();
		if (userName.isEmpty()) {
			return Reply.fail("请填写收货人姓名");
		}
		if (userName.length() > 10) {
			return Reply.fail("收货人姓名不能超过10个字");
		}
		if (mobile.isEmpty()) {
			return Reply.fail("请填写手机号码");
		}
		if (address.isEmpty()) {
			return Reply.fail("请填写详细地址");
		}
		if (address.length() > 50) {
			return Reply.fail("详细地址不能超过50个字");
		}
		if (req.str("provinceId").trim().isEmpty() || req.str("cityId").trim().isEmpty()) {
			return Reply.fail("请选择所在地区");
		}
		List<Map<String, Object>> mine = db().where("addresses", "memberId", memberId);
		Map<String, Object> a;
		String addressId = req.str("addressId");
		if (!addressId.isEmpty()) {
			a = db().find("addresses", "id", addressId);
			if (a == null || !memberId.equals(Request.text(a.get("memberId")))) {
				return Reply.fail("地址不存在");
			}
		} else {
			a = new LinkedHashMap<String, Object>();
			a.put("memberId", memberId);
			a.put("isDefault", mine.isEmpty() ? "1" : "0");
			a.put("createTime", db().now());
		}
		a.put("userName", userName);
		a.put("mobile", mobile);
		a.put("address", address);
		for (String level : new String[] { "province", "city", "district" }) {
			a.put(level + "Id", req.str(level + "Id").trim());
			a.put(level + "Name", req.str(level + "Name").trim());
		}
		if (addressId.isEmpty()) {
			db().insert("addresses", a);
		}
		if ("1".equals(req.str("isDefault"))) {
			for (Map<String, Object> other : mine) {
				other.put("isDefault", "0");
			}
			a.put("isDefault", "1");
		}
		Map<String, Object> r = Reply.ok("保存成功");
		r.put("addressId", a.get("id"));
		return r;
	}

	private static Map<String, Object> delete(Request req) {
		String memberId = req.str("memberId");
		Map<String, Object> a = db().find("addresses", "id", req.str("addressId"));
		if (a == null || !memberId.equals(Request.text(a.get("memberId")))) {
			return Reply.fail("地址不存在");
		}
		db().delete("addresses", Request.text(a.get("id")));
		if ("1".equals(Request.text(a.get("isDefault")))) {
			List<Map<String, Object>> rest = db().where("addresses", "memberId", memberId);
			if (!rest.isEmpty()) {
				rest.get(0).put("isDefault", "1");
			}
		}
		return Reply.ok("删除成功");
	}
}
