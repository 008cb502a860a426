package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The server's in-memory store: named tables of rows (maps). All methods lock the store. */
public final class Store {

	private final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, Long> seq = new HashMap<String, Long>();

	/** the live list of a table, created empty on first use */
	public synchronized List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<Map<String, Object>>();
			tables.put(name, t);
		}
		return t;
	}

	/** adds a row; sets "id" (next number of the table, as String) when absent */
	public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
		Long last = seq.get(table);
		long next = last == null ? 0 : last;
		Object id = row.get("id");
		if (id == null || id.toString().isEmpty()) {
			next++;
			row.put("id", String.valueOf(next));
		} else {
			String s = Request.text(id);
			row.put("id", s);
			try {
				next = Math.max(next, Long.parseLong(s));
			} catch (NumberFormatException e) {
				// a named id: the counter stays
			}
		}
		seq.put(table, next);
		table(table).add(row);
		return row;
	}

	/** the first row whose key's text equals the value's text, or null */
	public synchronized Map<String, Object> find(String table, String key, Object value) {
		String v = Request.text(value);
		for (Map<String, Object> row : table(table)) {
			if (row.get(key) != null && Request.text(row.get(key)).equals(v)) {
				return row;
			}
		}
		return null;
	}

	/** the first row whose key's text equals the value's text and key2's text value2's, or null */
	public synchronized Map<String, Object> find(String table, String key, Object value, String key2, Object value2) {
		String v2 = Request.text(value2);
		for (Map<String, Object> row : where(table, key, value)) {
			if (row.get(key2) != null && Request.text(row.get(key2)).equals(v2)) {
				return row;
			}
		}
		return null;
	}

	/** a new list of the rows whose key's text equals the value's text */
	public synchronized List<Map<String, Object>> where(String table, String key, Object value) {
		String v = Request.text(value);
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : table(table)) {
			if (row.get(key) != null && Request.text(row.get(key)).equals(v)) {
				out.add(row);
			}
		}
		return out;
	}

	public synchronized boolean delete(String table, String id) {
		for (Iterator<Map<String, Object>> it = table(table).iterator(); it.hasNext();) {
			if (Request.text(it.next().get("id")).equals(id)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	public synchronized String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
