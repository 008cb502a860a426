package stubserver;

import java.util.LinkedHashMap;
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

	public static Map<String, Object> fail(String desc) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("returnCode", "1");
		m.put("returnDesc", desc);
		return m;
	}
}
