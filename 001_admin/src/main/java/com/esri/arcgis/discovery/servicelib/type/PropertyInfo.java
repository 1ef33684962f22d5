package com.esri.arcgis.discovery.servicelib.type;

/**
 * A property that an extension type declares, and its default.
 */
public class PropertyInfo {
	public String name;
	/**
	 * Null when the type gives no default.
	 */
	public String defaultValue;

	public PropertyInfo(String name, String defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}
}
