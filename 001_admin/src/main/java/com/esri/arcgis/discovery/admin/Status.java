/*
 * Pairs a configured state with a real-time state and converts the pair to and from JSON using
 * keys held in a static array. toJSON writes both states under fixed keys. fromJSONString parses a
 * JSON string and sets each state only when its key is present, turning the stored text into a
 * State with State.valueOf.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Holds a configured state and a real-time state
 * 
 */
public class Status {
	public static final String CONFIGURED_STATE = "";
	public static final String REAL_TIME_STATE = "";
	
	/**
	 * Both states stay null until set, and toJSON passes them on unchanged, so an unset state is
	 * written as whatever null becomes in the JSONObject.
	 */
	private State configuredState = null;
	private State realTimeState = null;
	
	private static final String[] jsonKeys = { decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };
	
	// reverses a repeating five-value XOR cipher
	private static String decode(String encoded) {
		// XOR undoes itself, so applying the same key sequence again returns the input. The key
		// for each character is picked by its position modulo 5, and the result is interned so
		// equal keys share one String instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 127;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public State getConfiguredState() {
		return configuredState;
	}
	public void setConfiguredState(State configuredState) {
		this.configuredState = configuredState;
	}
	public State getRealTimeState() {
		return realTimeState;
	}
	public void setRealTimeState(State realTimeState) {
		this.realTimeState = realTimeState;
	}
	
	public static JSONObject toJSON(Status status) {
		JSONObject result = new JSONObject();
		result.put(jsonKeys[5], status.getConfiguredState());
		result.put(jsonKeys[4], status.getRealTimeState());		
		return result;
	}
	
	public static Status fromJSONString(String jsonStatus) {
		// A malformed string fails in this constructor, and text that names no State makes valueOf
		// fail, so only well-formed input with valid state names yields a Status.
		JSONObject jsonResponse = new JSONObject(jsonStatus);
		Status status = new Status();
		if (jsonResponse.has(jsonKeys[1]))
			status.setConfiguredState(State.valueOf(jsonResponse.getString(jsonKeys[2])));
		if (jsonResponse.has(jsonKeys[0])) {
			status.setRealTimeState(State.valueOf(jsonResponse.getString(jsonKeys[3])));
		}
		return status;
	}
}
