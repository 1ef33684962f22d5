package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * What is known of the admin request being served: its properties and the options set for it.
 */
public class AdminOperationContext {
	private final Map<String, Object> requestProperties;
	private final Map<String, String> options = new HashMap<String, String>();

	public AdminOperationContext(Map<String, Object> requestProperties) {
		// Copied so that later changes to the caller's map do not show here. A null map throws
		// NullPointerException.
		this.requestProperties = new HashMap<String, Object>(requestProperties);
	}

	/**
	 * Returns the copy itself, so changes made through it alter this context.
	 */
	public Map<String, Object> getAllRequestProperties() {
		return requestProperties;
	}

	/**
	 * Sets an option of the request.
	 */
	public void setOption(String name, String value) {
		// Setting a name a second time replaces its earlier value.
		options.put(name, value);
	}
}
