/*
 * Turns JSON text into plain Java collections by walking the parsed tree recursively: objects
 * become HashMaps, arrays become ArrayLists, JSON null becomes an empty string and every other
 * value becomes its String form. Callers cast the result of decode and read fields by key.
 */
package com.evrivo.gift.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * JSON解析：对象→HashMap<String,Object>，数组→ArrayList，null→""，其它值→字符串
 */
public class HRDJsonParser {

	/**
	 * 解析JSON文本，无法解析时返回null
	 */
	public static Object decode(String json) {
		if (json == null) {
			return null;
		}
		try {
			Object value = new JSONTokener(json).nextValue();
			// A bare top-level value such as 5 or "x" gives null, the same as malformed text.
			if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
				return null;
			}
			return convert(value);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Object convert(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject jo = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = jo.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, convert(jo.get(key)));
			}
			return map;
		} else if (value instanceof JSONArray) {
			JSONArray ja = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ja.length(); i++) {
				list.add(convert(ja.get(i)));
			}
			return list;
		} else if (value == null || value == JSONObject.NULL) {
			return "";
		}
		// Numbers and booleans come back as strings; for example returnCode 0 becomes "0", which
		// is why callers compare it with "0".equals.
		return String.valueOf(value);
	}
}
