package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** One decoded request: its path, the decrypted `param` JSON and the uploaded files. */
public final class Request {

	public final String path;
	public final Map<String, Object> param;
	public final Map<String, byte[]> files;

	Request(String path, Map<String, Object> param, Map<String, byte[]> files) {
		this.path = path;
		this.param = param;
		this.files = files;
	}

	/** param value as String ("" when absent/null); numbers without ".0" */
	public String str(String key) {
		return text(param.get(key));
	}

	/** param value parsed as int, def when absent or not a number */
	public int num(String key, int def) {
		String s = str(key).trim();
		if (s.isEmpty()) {
			return def;
		}
		try {
			return new BigDecimal(s).intValue();
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** param array (empty when absent) */
	@SuppressWarnings("unchecked")
	public List<Object> list(String key) {
		Object v = param.get(key);
		if (v instanceof List) {
			return (List<Object>) v;
		}
		return Collections.emptyList();
	}

	/** the page pageNo (from 0, 20 rows a page) of rows, as a new list */
	public <T> List<T> page(List<T> rows) {
		int from = Math.max(num("pageNo", 0), 0) * 20;
		if (from >= rows.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(rows.subList(from, Math.min(rows.size(), from + 20)));
	}

	/** the text of a scalar: null -> "", whole numbers without ".0" */
	static String text(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
			return new BigDecimal(v.toString()).toPlainString();
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}
}
