/*
 * Wraps one org.json object and mirrors its API, turning each org.json exception into the
 * unchecked JSONException with the original as its cause. Nested objects and arrays go out through
 * wrap and come in through unwrap, so a child read from this object and changed later changes this
 * object too.
 */
package com.esri.arcgis.discovery.json;

import java.util.Iterator;
import java.util.Map;

/**
 * An unordered collection of name/value pairs: a view over an org.json object,
 * so that nested values read from it and changed stay part of it. Every parse
 * or type error is raised as the unchecked {@link JSONException}.
 */
public class JSONObject {
	private final org.json.JSONObject object;

	public JSONObject() {
		object = new org.json.JSONObject();
	}

	public JSONObject(String source) {
		try {
			object = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject(JSONTokener tokener) {
		try {
			object = new org.json.JSONObject(tokener.tokener);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject(Map map) {
		object = new org.json.JSONObject(map);
	}

	public JSONObject(JSONObject source, String[] names) {
		object = new org.json.JSONObject(source.object, names);
	}

	public JSONObject(Object bean, String[] names) {
		object = new org.json.JSONObject(bean, names);
	}

	/**
	 * Shares the given org.json object rather than copying it; wrap and JSONArray use this to
	 * build views.
	 */
	JSONObject(org.json.JSONObject object) {
		this.object = object;
	}

	/**
	 * A nested org.json object or array comes back as a wrapper over that same instance, so
	 * getJSONObject("a").put("b", 1) writes into this object; any other value, strings and numbers
	 * included, is returned as is.
	 */
	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}

	/**
	 * Our wrappers are stored as the org.json instance they wrap, so org.json can serialize them
	 * and a child put here stays linked to the caller's wrapper.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).object;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).array;
		}
		return value;
	}

	public Object get(String key) {
		try {
			return wrap(object.get(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(String key) {
		try {
			return object.getBoolean(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(String key) {
		try {
			return object.getInt(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String key) {
		try {
			return object.getLong(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String key) {
		try {
			return object.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String key) {
		try {
			return new JSONArray(object.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String key) {
		try {
			return new JSONObject(object.getJSONObject(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean has(String key) {
		return object.has(key);
	}

	public boolean isNull(String key) {
		return object.isNull(key);
	}

	public Iterator keys() {
		return object.keys();
	}

	/**
	 * The opt readers never throw: a missing key gives false, 0 or an empty string as org.json
	 * defines, or the default passed in.
	 */
	public boolean optBoolean(String key) {
		return object.optBoolean(key);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		return object.optBoolean(key, defaultValue);
	}

	public int optInt(String key) {
		return object.optInt(key);
	}

	public long optLong(String key) {
		return object.optLong(key);
	}

	public String optString(String key) {
		return object.optString(key);
	}

	public String optString(String key, String defaultValue) {
		return object.optString(key, defaultValue);
	}

	/**
	 * Gives null when the key is absent or its value is not an array, rather than a wrapper over
	 * nothing; optJSONObject below does the same for objects.
	 */
	public JSONArray optJSONArray(String key) {
		org.json.JSONArray value = object.optJSONArray(key);
		return value == null ? null : new JSONArray(value);
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject value = object.optJSONObject(key);
		return value == null ? null : new JSONObject(value);
	}

	/**
	 * A null value makes org.json remove the key rather than store it; the boxed overloads below
	 * all come here.
	 */
	public JSONObject put(String key, Object value) {
		try {
			object.put(key, unwrap(value));
			return this;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject put(String key, boolean value) {
		return put(key, Boolean.valueOf(value));
	}

	public JSONObject put(String key, int value) {
		return put(key, Integer.valueOf(value));
	}

	public JSONObject put(String key, long value) {
		return put(key, Long.valueOf(value));
	}

	/**
	 * Unlike put, a null key or value leaves the object unchanged.
	 */
	public JSONObject putOpt(String key, Object value) {
		try {
			object.putOpt(key, unwrap(value));
			return this;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
