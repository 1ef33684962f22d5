package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the server knows of a type of service extension: its properties and their defaults,
 * its information properties and what may be uploaded to it.
 */
public class ExtensionTypeInfo {
	private final String name;
	private final String parentServiceType;
	private final Map<String, PropertyInfo> properties = new LinkedHashMap<String, PropertyInfo>();
	private final JSONObject info;
	private final long maxUploadFileSize;
	private final String allowedUploadFileTypes;

	/**
	 * TypeManager builds this from one entry of a service type's "extensions" array.
	 */
	ExtensionTypeInfo(String parentServiceType, JSONObject json) {
		this.parentServiceType = parentServiceType;
		this.name = json.getString("name");
		JSONArray props = json.optJSONArray("properties");
		// Without "properties" there are none. Properties keep the file's order; a repeated name
		// keeps its first position but takes the later default.
		for (int i = 0; props != null && i < props.length(); i++) {
			JSONObject prop = props.getJSONObject(i);
			// A property with no "defaultValue" gets a null default.
			properties.put(prop.getString("name"),
					new PropertyInfo(prop.getString("name"), prop.optString("defaultValue", null)));
		}
		JSONObject infoJson = json.optJSONObject("info");
		// An absent "info" becomes empty, so getInfoProperty returns null instead of failing.
		this.info = infoJson == null ? new JSONObject() : infoJson;
		this.maxUploadFileSize = json.optLong("maxUploadFileSize");
		this.allowedUploadFileTypes = json.optString("allowedUploadFileTypes");
	}

	public String getName() {
		return name;
	}

	public String getParentServiceType() {
		return parentServiceType;
	}

	/**
	 * This returns the map itself, so a caller's changes show in this object.
	 */
	public Map<String, PropertyInfo> getAllObjectProperties() {
		return properties;
	}

	/**
	 * @return the information property, or {@code null} if the type has none of that name
	 */
	public String getInfoProperty(String key) {
		return info.optString(key, null);
	}

	public long getMaxUploadFileSize() {
		return maxUploadFileSize;
	}

	public String getAllowedUploadFileTypes() {
		return allowedUploadFileTypes;
	}
}
