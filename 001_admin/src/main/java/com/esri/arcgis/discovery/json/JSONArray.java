package com.esri.arcgis.discovery.json;

/**
 * An ordered sequence of JSON values: a view over an org.json array, so that
 * nested values read from it and changed stay part of it.
 */
public class JSONArray {
	/**
	 * Package-private so that JSONObject can unwrap it without a copy.
	 */
	final org.json.JSONArray array;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public Object get(int index) {
		try {
			// Nested org.json values come back wrapped and share the same storage.
			return JSONObject.wrap(array.get(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(int index) {
		try {
			return new JSONObject(array.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(int index) {
		try {
			return array.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject value = array.optJSONObject(index);
		// Gives null, not an exception, when the index is out of range or holds no object.
		return value == null ? null : new JSONObject(value);
	}

	public int length() {
		return array.length();
	}

	public JSONArray put(Object value) {
		// The value is unwrapped so that org.json stores its own type, not this wrapper.
		array.put(JSONObject.unwrap(value));
		return this;
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
