package com.esri.arcgis.discovery.json;

/**
 * Reads JSON values from text; hands on to org.json.
 */
public class JSONTokener {
	final org.json.JSONTokener tokener;

	public JSONTokener(String source) {
		tokener = new org.json.JSONTokener(source);
	}

	public Object nextValue() {
		try {
			// Objects and arrays come back wrapped; strings, numbers and booleans come back as
			// they are.
			return JSONObject.wrap(tokener.nextValue());
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}
}
