package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Friends: requests (memberFriends/add), accepting (deal), the friend list, note names, deleting; search by mobile.
 * Tables: friends {memberId, friendId, noteName, createTime} one row per direction; friendRequests {memberId (asker),
 * friendId (asked), status "0" pending / "1" accepted / "2" refused, createTime}.
 */
public final class FriendApi {

	private FriendApi() {
	}

	public static void register() {
		StubServer.register("memberFriends/list", FriendApi::list);
		StubServer.register("memberFriends/newFriendsList", FriendApi::newFriendsList);
		StubServer.register("memberFriends/add", FriendApi::add);
		StubServer.register("memberFriends/deal", FriendApi::deal);
		StubServer.register("memberFriends/delete", FriendApi::delete);
		StubServer.register("memberFriends/detail", FriendApi::detail);
		StubServer.register("memberFriends/modifyNoteName", FriendApi::modifyNoteName);
		StubServer.register("member/searchByMobile", FriendApi::searchByMobile);
	}

	private static Store db() {
		return StubServer.store();
	}

	/** my friendship row towards a friend, or null */
	public static Map<String, Object> friendship(String memberId, String friendId) {
		return db().find("friends", "memberId", memberId, "friendId", friendId);
	}

	private static List<Map<String, Object>> pendingTo(String memberId) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : db().where("friendRequests", "friendId", memberId)) {
			if ("0".equals(Request.text(q.get("status"))) && MemberApi.member(Request.text(q.get("memberId"))) != null) {
				out.add(q);
			}
		}
		return out;
	}

	/** accepted friends in LIST; members who asked me and wait for an answer in newFriendsList */
	private static Map<String, Object> list(Request req) {
		String me = req.str("memberId");
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> f : db().where("friends", "memberId", me)) {
			Map<String, Object> m = MemberApi.member(Request.text(f.get("friendId")));
			if (m == null) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("memberId", m.get("id"));
			item.put("nickName", m.get("nickName"));
			item.put("noteName", f.get("noteName"));
			item.put("mobile", m.get("mobile"));
			item.put("headImg", m.get("headImg"));
			item.put("sign", m.get("sign"));
			list.add(item);
		}
		List<Object> news = new ArrayList<Object>();
		for (Map<String, Object> q : pendingTo(me)) {
			Map<String, Object> m = MemberApi.member(Request.text(q.get("memberId")));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("memberId", m.get("id"));
			item.put("nickName", m.get("nickName"));
			item.put("headImg", m.get("headImg"));
			item.put("sign", m.get("sign"));
			news.add(item);
		}
		Map<String, Object> r = Reply.ok();
		r.remove("returnDesc");
		r.put("LIST", list);
		r.put("newFriendsList", news);
		return r;
	}

	/** pending requests to me; friendsId = the request's id (sent back to deal as memberFriendsId) */
	private static Map<String, Object> newFriendsList(Request req) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> q : pendingTo(req.str("memberId"))) {
			Map<String, Object> m = MemberApi.member(Request.text(q.get("memberId")));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("friendsId", q.get("id"));
			item.put("friendsNickName", m.get("nickName"));
			item.put("friendsHeadImg", m.get("headImg"));
			item.put("mobile", m.get("mobile"));
			item.put("memberId", m.get("id"));
			item.put("createTime", q.get("createTime"));
			list.add(item);
		}
		Map<String, Object> r = Reply.ok();
		r.remove("returnDesc");
		r.put("LIST", list);
		return r;
	}

	/** asks a member (by friendId or mobile) to become my friend */
	private static Map<String, Object> add(Request req) {
		String me = req.str("memberId");
		Map<String, Object> mine = MemberApi.member(me);
		if (mine == null) {
			return Reply.fail("请先登录");
		}
		Map<String, Object> other = !req.str("friendId").isEmpty() ? MemberApi.member(req.str("friendId"))
				: db().find("members", "mobile", req.str("mobile").trim());
		if (other == null) {
			return Reply.fail("该用户不存在");
		}
		String otherId = Request.text(other.get("id"));
		if (otherId.equals(me)) {
			return Reply.fail("不能添加自己为好友");
		}
		if (friendship(me, otherId) != null) {
			return Reply.fail("对方已是您的好友");
		}
		for (Map<String, Object> q : pendingTo(otherId)) {
			if (me.equals(Request.text(q.get("memberId")))) {
				return Reply.fail("已发送好友请求，请等待对方验证");
			}
		}
		Map<String, Object> q = new LinkedHashMap<String, Object>();
		q.put("memberId", me);
		q.put("friendId", otherId);
		q.put("status", "0");
		q.put("createTime", db().now());
		db().insert("friendRequests", q);
		MemberApi.message(otherId, MemberApi.TYPE_FRIENDS, "好友请求", mine.get("nickName") + " 请求添加您为好友");
		return Reply.ok("好友请求已发送");
	}

	/** status "1" accepts the request memberFriendsId, another status refuses it; without status: the friend's detail */
	private static Map<String, Object> deal(Request req) {
		if (!req.param.containsKey("status")) {
			return detail(req);
		}
		String me = req.str("memberId");
		Map<String, Object> q = db().find("friendRequests", "id", req.str("memberFriendsId"));
		if (q == null || !me.equals(Request.text(q.get("friendId"))) || !"0".equals(Request.text(q.get("status")))) {
			return Reply.fail("好友请求不存在");
		}
		String asker = Request.text(q.get("memberId"));
		if (!"1".equals(req.str("status"))) {
			q.put("status", "2");
			return Reply.ok("已拒绝");
		}
		q.put("status", "1");
		// a crossed request the other way is answered too
		for (Map<String, Object> other : pendingTo(asker)) {
			if (me.equals(Request.text(other.get("memberId")))) {
				other.put("status", "1");
			}
		}
		befriend(me, asker);
		befriend(asker, me);
		Map<String, Object> mine = MemberApi.member(me);
		MemberApi.message(asker, MemberApi.TYPE_FRIENDS, "好友请求", (mine == null ? "" : mine.get("nickName")) + " 已同意您的好友请求");
		return Reply.ok("已添加为好友");
	}

	private static void befriend(String memberId, String friendId) {
		if (friendship(memberId, friendId) == null) {
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("memberId", memberId);
			f.put("friendId", friendId);
			f.put("noteName", "");
			f.put("createTime", db().now());
			db().insert("friends", f);
		}
	}

	/** ends the friendship with memberFriendsId (both sides), or drops that member's pending request to me */
	private static Map<String, Object> delete(Request req) {
		String me = req.str("memberId");
		String other = req.str("memberFriendsId");
		Map<String, Object> f = friendship(me, other);
		if (f != null) {
			db().delete("friends", Request.text(f.get("id")));
			Map<String, Object> back = friendship(other, me);
			if (back != null) {
				db().delete("friends", Request.text(back.get("id")));
			}
			return Reply.ok("删除好友成功");
		}
		for (Map<String, Object> q : pendingTo(me)) {
			if (other.equals(Request.text(q.get("memberId")))) {
				db().delete("friendRequests", Request.text(q.get("id")));
				return Reply.ok("删除成功");
			}
		}
		return Reply.fail("对方不是您的好友");
	}

	/** the profile of member memberFriendsId with my note name for him */
	private static Map<String, Object> detail(Request req) {
		Map<String, Object> m = MemberApi.member(req.str("memberFriendsId"));
		if (m == null) {
			return Reply.fail("该用户不存在");
		}
		Map<String, Object> f = friendship(req.str("memberId"), req.str("memberFriendsId"));
		Map<String, Object> r = Reply.ok();
		r.remove("returnDesc");
		r.putAll(MemberApi.profile(m));
		r.put("noteName", f == null ? "" : f.get("noteName"));
		r.put("isFriend", f == null ? "0" : "1");
		return r;
	}

	private static Map<String, Object> modifyNoteName(Request req) {
		Map<String, Object> f = friendship(req.str("memberId"), req.str("memberFriendsId"));
		if (f == null) {
			return Reply.fail("对方不是您的好友");
		}
		if (req.str("noteName").trim().length() > 10) {
			return Reply.fail("备注名不能超过10个字");
		}
		f.put("noteName", req.str("noteName").trim());
		return Reply.ok("修改成功");
	}

	/** the public profile of the member with that mobile */
	private static Map<String, Object> searchByMobile(Request req) {
		Map<String, Object> m = db().find("members", "mobile", req.str("mobile").trim());
		if (m == null) {
			return Reply.fail("该用户不存在");
		}
		Map<String, Object> r = Reply.ok();
		r.remove("returnDesc");
		r.put("memberId", m.get("id"));
		r.put("nickName", m.get("nickName"));
		r.put("headImg", m.get("headImg"));
		r.put("mobile", m.get("mobile"));
		r.put("sign", m.get("sign"));
		r.put("isFriend", friendship(req.str("memberId"), Request.text(m.get("id"))) == null ? "0" : "1");
		return r;
	}
}
