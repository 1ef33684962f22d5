package com.esri.arcgis.discovery.json;

/**
 * Unchecked error raised when JSON text or a JSON value is not what the caller asked for.
 */
public class JSONException extends RuntimeException {
	public JSONException(String message) {
		super(message);
	}

	public JSONException(Throwable cause) {
		// Takes the cause's message, so callers see the org.json text directly.
		super(cause.getMessage(), cause);
	}
}
