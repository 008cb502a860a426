package stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The reply envelope: returnCode "0" success, "1" failure, with returnDesc. */
public final class Reply {

	private Reply() {
	}

	public static Map<String, Object> ok() {
		return ok("成功");
	}

	public static Map<String, Object> ok(String desc) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("returnCode", "0");
		m.put("returnDesc", desc);
		return m;
	}

	/** ok() with the list under "LIST" */
	public static Map<String, Object> okList(List<?> list) {
		Map<String, Object> r = ok();
		r.put("LIST", list);
		return r;
	}

	public static Map<String, Object> fail(String desc) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("returnCode", "1");
		m.put("returnDesc", desc);
		return m;
	}
}
