package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Members: SMS codes, login/register, passwords, third-party (union) login, profile, head image, messages, anniversaries.
 * Tables: members, smsCodes, messages, messageTypes, commemorates (areas through AddressApi).
 */
public final class MemberApi {

	/** message types (seed table messageTypes): typeId of friend and gift messages */
	public static final String TYPE_SYSTEM = "1";
	public static final String TYPE_FRIENDS = "2";
	public static final String TYPE_GIFTS = "3";
	public static final String TYPE_WISHES = "4";

	private static final SecureRandom RANDOM = new SecureRandom();

	private MemberApi() {
	}

	public static void register() {
		StubServer.register("member/mobile/sendCode", MemberApi::sendCode);
		StubServer.register("member/mobile/validCode", MemberApi::validCode);
		StubServer.register("member/backPass_sendCode", MemberApi::backPassSendCode);
		StubServer.register("member/retrieve_pass", MemberApi::retrievePass);
		StubServer.register("member/update_pass", MemberApi::updatePass);
		StubServer.register("member/login", MemberApi::login);
		StubServer.register("member/register", MemberApi::registerMember);
		StubServer.register("member/loginByUnion", MemberApi::loginByUnion);
		StubServer.register("member/loginBindByUnion", MemberApi::loginBindByUnion);
		StubServer.register("member/detail", MemberApi::detail);
		StubServer.register("member/update", MemberApi::update);
		StubServer.register("member/changeHeadImg", MemberApi::changeHeadImg);
		StubServer.register("member/getMessageCount", MemberApi::messageCount);
		StubServer.register("member/message_type_list", MemberApi::messageTypeList);
		StubServer.register("member/message_list", MemberApi::messageList);
		StubServer.register("commemorate/list", MemberApi::commemorateList);
	}

	private static Store db() {
		return StubServer.store();
	}

	/** the member row of an id, or null */
	public static Map<String, Object> member(String memberId) {
		if (memberId == null || memberId.isEmpty()) {
			return null;
		}
		return db().find("members", "id", memberId);
	}

	/** stores a message for a member (typeId: TYPE_*) */
	public static Map<String, Object> message(String memberId, String typeId, String title, String content) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("memberId", memberId);
		m.put("typeId", typeId);
		m.put("title", title);
		m.put("content", content);
		m.put("createTime", db().now());
		m.put("status", "0");
		return db().insert("messages", m);
	}

	/** the public profile of a member: the keys of member/detail */
	static Map<String, Object> profile(Map<String, Object> m) {
		String id = Request.text(m.get("id"));
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("memberId", id);
		p.put("nickName", m.get("nickName"));
		p.put("headImg", m.get("headImg"));
		p.put("mobile", m.get("mobile"));
		p.put("sign", m.get("sign"));
		p.put("gender", m.get("gender") == null ? "2" : m.get("gender"));
		p.put("birth", m.get("birth"));
		p.put("provinceId", m.get("provinceId"));
		p.put("cityId", m.get("cityId"));
		p.put("districtId", m.get("districtId"));
		p.put("provinceName", AddressApi.areaName(Request.text(m.get("provinceId"))));
		p.put("cityName", AddressApi.areaName(Request.text(m.get("cityId"))));
		p.put("districtName", AddressApi.areaName(Request.text(m.get("districtId"))));
		p.put("isBindWX", "1".equals(Request.text(m.get("isBindWX"))) ? "1" : "0");
		p.put("inviteCode", m.get("inviteCode"));
		// the counts of giftorder/gift_records: received = gifts in my box; sent = gifts I gave others + my paid crowd-fund shares
		int sent = 0;
		for (Map<String, Object> g : db().where("gifts", "senderId", id)) {
			if (!id.equals(Request.text(g.get("receiverId")))) {
				sent++;
			}
		}
		for (Map<String, Object> o : db().where("orders", "memberId", id)) {
			if ("1".equals(Request.text(o.get("type"))) && "2".equals(Request.text(o.get("status")))
					&& !id.equals(Request.text(o.get("receiverId")))) {
				sent++;
			}
		}
		p.put("sendCount", sent);
		p.put("receiveCount", db().where("gifts", "receiverId", id).size());
		return p;
	}

	/** ok(desc) with the member's profile */
	private static Map<String, Object> withProfile(String desc, Map<String, Object> m) {
		Map<String, Object> r = Reply.ok(desc);
		r.putAll(profile(m));
		return r;
	}

	// ---- SMS codes ----

	private static boolean validMobile(String mobile) {
		return mobile.matches("1\\d{10}");
	}

	private static void newCode(String mobile) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		Map<String, Object> row = db().find("smsCodes", "mobile", mobile);
		if (row == null) {
			row = new LinkedHashMap<String, Object>();
			row.put("mobile", mobile);
			db().insert("smsCodes", row);
		}
		row.put("code", code);
		row.put("validated", "0");
		row.put("createTime", db().now());
		StubServer.log("SMS code for " + mobile + ": " + code);
	}

	private static boolean codeMatches(String mobile, String code) {
		Map<String, Object> row = db().find("smsCodes", "mobile", mobile);
		return row != null && !code.isEmpty() && code.equals(row.get("code"));
	}

	private static void useCode(String mobile) {
		Map<String, Object> row = db().find("smsCodes", "mobile", mobile);
		if (row != null) {
			db().delete("smsCodes", Request.text(row.get("id")));
		}
	}

	private static Map<String, Object> sendCode(Request req) {
		String mobile = req.str("mobile").trim();
		if (!validMobile(mobile)) {
			return Reply.fail("手机号码格式不正确");
		}
		newCode(mobile);
		return Reply.ok("验证码已发送");
	}

	private static Map<String, Object> validCode(Request req) {
		String mobile = req.str("mobile").trim();
		if (db().find("members", "mobile", mobile) != null) {
			return Reply.fail("该手机号已注册");
		}
		if (!codeMatches(mobile, req.str("code").trim())) {
			return Reply.fail("验证码错误");
		}
		db().find("smsCodes", "mobile", mobile).put("validated", "1");
		return Reply.ok("验证成功");
	}

	private static Map<String, Object> backPassSendCode(Request req) {
		String mobile = req.str("mobile").trim();
		if (db().find("members", "mobile", mobile) == null) {
			return Reply.fail("该手机号未注册");
		}
		newCode(mobile);
		return Reply.ok("验证码已发送");
	}

	// ---- passwords, login, register ----

	private static Map<String, Object> retrievePass(Request req) {
		String mobile = req.str("mobile").trim();
		Map<String, Object> m = db().find("members", "mobile", mobile);
		if (m == null) {
			return Reply.fail("该手机号未注册");
		}
		if (!codeMatches(mobile, req.str("code").trim())) {
			return Reply.fail("验证码错误");
		}
		if (req.str("newPwd").isEmpty()) {
			return Reply.fail("请输入新密码");
		}
		m.put("password", req.str("newPwd"));
		useCode(mobile);
		return Reply.ok("密码重置成功");
	}

	private static Map<String, Object> updatePass(Request req) {
		Map<String, Object> m = member(req.str("memberId"));
		if (m == null) {
			return Reply.fail("用户不存在");
		}
		if (!req.str("oldPass").equals(Request.text(m.get("password")))) {
			return Reply.fail("原密码错误");
		}
		if (req.str("newPass").isEmpty()) {
			return Reply.fail("请输入新密码");
		}
		m.put("password", req.str("newPass"));
		return Reply.ok("修改密码成功");
	}

	private static Map<String, Object> login(Request req) {
		Map<String, Object> m = db().find("members", "mobile", req.str("mobile").trim());
		if (m == null) {
			return Reply.fail("该手机号未注册");
		}
		if (req.str("password").isEmpty() || !req.str("password").equals(Request.text(m.get("password")))) {
			return Reply.fail("密码错误");
		}
		return withProfile("登录成功", m);
	}

	private static Map<String, Object> registerMember(Request req) {
		String mobile = req.str("mobile").trim();
		if (db().find("members", "mobile", mobile) != null) {
			return Reply.fail("该手机号已注册");
		}
		Map<String, Object> code = db().find("smsCodes", "mobile", mobile);
		if (code == null || !"1".equals(code.get("validated"))) {
			return Reply.fail("请先验证手机号");
		}
		if (req.str("password").isEmpty()) {
			return Reply.fail("请输入密码");
		}
		Map<String, Object> m = newMember(mobile, req.str("inviteCode").trim());
		m.put("password", req.str("password"));
		useCode(mobile);
		return withProfile("注册成功", m);
	}

	private static Map<String, Object> newMember(String mobile, String invitedBy) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("mobile", mobile);
		m.put("password", "");
		m.put("nickName", mobile.length() >= 4 ? "用户" + mobile.substring(mobile.length() - 4) : "用户");
		m.put("headImg", StubServer.url("img/head_default.png"));
		m.put("gender", "2");
		m.put("birth", "");
		m.put("sign", "");
		m.put("provinceId", "");
		m.put("cityId", "");
		m.put("districtId", "");
		m.put("inviteCode", newInviteCode());
		Map<String, Object> inviter = invitedBy.isEmpty() ? null : db().find("members", "inviteCode", invitedBy);
		m.put("invitedBy", inviter == null ? "" : inviter.get("id"));
		m.put("gold", 0L);
		m.put("unionId", "");
		m.put("unionType", "");
		m.put("isBindWX", "0");
		m.put("createTime", db().now());
		db().insert("members", m);
		message(Request.text(m.get("id")), TYPE_SYSTEM, "欢迎", "欢迎加入礼物！");
		return m;
	}

	private static String newInviteCode() {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
			}
			if (db().find("members", "inviteCode", sb.toString()) == null) {
				return sb.toString();
			}
		}
	}

	// ---- third-party (union) login ----

	private static Map<String, Object> loginByUnion(Request req) {
		return union(req, false);
	}

	private static Map<String, Object> loginBindByUnion(Request req) {
		return union(req, true);
	}

	/** login: find by unionId, then mobile, else create; bind: the member of the mobile (created if new) gets the unionId */
	private static Map<String, Object> union(Request req, boolean bind) {
		String mobile = req.str("mobile").trim();
		if (!validMobile(mobile)) {
			return Reply.fail("手机号码格式不正确");
		}
		if (!codeMatches(mobile, req.str("valiCode").trim())) {
			return Reply.fail("验证码错误");
		}
		String unionId = req.str("unionId");
		Map<String, Object> m = null;
		if (!bind && !unionId.isEmpty()) {
			m = db().find("members", "unionId", unionId);
		}
		if (m == null) {
			m = db().find("members", "mobile", mobile);
		}
		if (m == null) {
			m = newMember(mobile, req.str("invitationCode").trim());
			if (!req.str("nickName").isEmpty()) {
				m.put("nickName", req.str("nickName"));
			}
			if (!req.str("headImg").isEmpty()) {
				m.put("headImg", req.str("headImg"));
			}
			if (!req.str("gender").isEmpty()) {
				// WeChat sex: 1 male, 2 female, 0 unknown -> app: 1 male, 0 female, 2 secret
				String g = req.str("gender");
				m.put("gender", "1".equals(g) ? "1" : "2".equals(g) ? "0" : "2");
			}
		}
		if (!unionId.isEmpty()) {
			m.put("unionId", unionId);
			m.put("unionType", req.str("unionType"));
			if ("4".equals(req.str("unionType"))) {
				m.put("isBindWX", "1");
			}
		}
		useCode(mobile);
		return withProfile(bind ? "绑定成功" : "登录成功", m);
	}

	// ---- profile ----

	private static Map<String, Object> detail(Request req) {
		Map<String, Object> m = member(req.str("memberId"));
		if (m == null) {
			return Reply.fail("用户不存在");
		}
		Map<String, Object> r = Reply.ok();
		r.remove("returnDesc");
		r.putAll(profile(m));
		return r;
	}

	private static Map<String, Object> update(Request req) {
		Map<String, Object> m = member(req.str("memberId"));
		if (m == null) {
			return Reply.fail("用户不存在");
		}
		if (req.param.containsKey("nickName")) {
			String nick = req.str("nickName").trim();
			if (nick.isEmpty()) {
				return Reply.fail("昵称不能为空");
			}
			if (nick.length() > 10) {
				return Reply.fail("昵称长度不能超过10");
			}
			m.put("nickName", nick);
		}
		if (req.param.containsKey("gender")) {
			m.put("gender", req.str("gender"));
		}
		if (req.param.containsKey("birth")) {
			m.put("birth", req.str("birth"));
		}
		if (req.param.containsKey("provinceId")) {
			m.put("provinceId", req.str("provinceId"));
			m.put("cityId", req.str("cityId"));
			m.put("districtId", req.str("districtId").trim());
		}
		if (req.param.containsKey("sign")) {
			m.put("sign", req.str("sign"));
		}
		return Reply.ok("保存成功");
	}

	private static Map<String, Object> changeHeadImg(Request req) {
		Map<String, Object> m = member(req.str("memberId"));
		if (m == null) {
			return Reply.fail("用户不存在");
		}
		byte[] img = req.files.get("uploadImg");
		if (img == null || img.length == 0) {
			return Reply.fail("请选择图片");
		}
		String url = StubServer.saveUpload(img, img.length > 3 && (img[0] & 0xff) == 0x89 && img[1] == 'P' ? "png" : "jpg");
		m.put("headImg", url);
		Map<String, Object> r = Reply.ok("上传头像成功");
		r.put("headImg", url);
		return r;
	}

	// ---- messages ----

	private static Map<String, Object> messageCount(Request req) {
		String id = req.str("memberId");
		int friends = 0;
		for (Map<String, Object> msg : db().where("messages", "memberId", id)) {
			if (TYPE_FRIENDS.equals(Request.text(msg.get("typeId"))) && "0".equals(Request.text(msg.get("status")))) {
				friends++;
			}
		}
		int requests = 0;
		for (Map<String, Object> f : db().where("friendRequests", "friendId", id)) {
			if ("0".equals(Request.text(f.get("status")))) {
				requests++;
			}
		}
		int gifts = 0;
		for (Map<String, Object> g : db().where("gifts", "receiverId", id)) {
			if ("0".equals(Request.text(g.get("isOpen")))) {
				gifts++;
			}
		}
		Map<String, Object> r = Reply.ok();
		r.put("friendsCounted", friends);
		r.put("newFriendsCount", requests);
		r.put("giftCount", gifts);
		return r;
	}

	private static Map<String, Object> messageTypeList(Request req) {
		List<Map<String, Object>> mine = db().where("messages", "memberId", req.str("memberId"));
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> type : db().table("messageTypes")) {
			String typeId = Request.text(type.get("id"));
			Map<String, Object> last = null;
			for (Map<String, Object> msg : mine) {
				if (typeId.equals(Request.text(msg.get("typeId")))
						&& (last == null || Request.text(msg.get("createTime")).compareTo(Request.text(last.get("createTime"))) >= 0)) {
					last = msg;
				}
			}
			if (last == null) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("typeId", typeId);
			item.put("name", type.get("name"));
			item.put("lastCreateTime", last.get("createTime"));
			item.put("lastContent", last.get("content"));
			item.put("imageUrl", type.get("imageUrl"));
			list.add(item);
		}
		return Reply.okList(list);
	}

	/** the member's messages of a type (all types when typeId is ""), newest first, a page of 20; those become read */
	private static Map<String, Object> messageList(Request req) {
		String typeId = req.str("typeId");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> msg : db().where("messages", "memberId", req.str("memberId"))) {
			if (typeId.isEmpty() || typeId.equals(Request.text(msg.get("typeId")))) {
				rows.add(msg);
			}
		}
		Collections.reverse(rows);
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> msg : req.page(rows)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("messageId", msg.get("id"));
			item.put("typeId", msg.get("typeId"));
			item.put("title", msg.get("title"));
			item.put("content", msg.get("content"));
			item.put("createTime", msg.get("createTime"));
			item.put("status", msg.get("status"));
			list.add(item);
			msg.put("status", "1");
		}
		return Reply.okList(list);
	}

	/** the member's anniversaries, 20 a page, pageNo 1-based */
	private static Map<String, Object> commemorateList(Request req) {
		List<Map<String, Object>> rows = db().where("commemorates", "memberId", req.str("memberId"));
		int page = Math.max(req.num("pageNo", 1), 1);
		List<Object> list = new ArrayList<Object>();
		for (int i = (page - 1) * 20; i < Math.min(rows.size(), page * 20); i++) {
			Map<String, Object> c = rows.get(i);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", c.get("id"));
			item.put("title", c.get("title"));
			item.put("date", c.get("date"));
			list.add(item);
		}
		return Reply.okList(list);
	}
}
