package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

/**
 * A service of the site: its type and its JSON properties.
 */
public class Service {
	public static final String SERVICE_NAME = "serviceName";
	public static final String TYPE = "type";

	private final ServiceTypeInfo typeInfo;
	private JSONObject properties = new JSONObject();

	public Service(ServiceTypeInfo typeInfo) {
		this.typeInfo = typeInfo;
	}

	public String getName() {
		return properties.optString(SERVICE_NAME, null);
	}

	public String getType() {
		return typeInfo.getName();
	}

	public JSONObject getJsonProperties() {
		return properties;
	}

	public void setJSONProperties(JSONObject properties) {
		this.properties = properties;
	}

	/**
	 * @return the service's portal properties, or {@code null} if it has none
	 */
	public PortalProperties getPortalProperties() {
		JSONObject portal = properties.optJSONObject(PortalProperties.PORTAL_PROPERTIES);
		return portal == null ? null : new PortalProperties(portal.toString());
	}

	/**
	 * @return the id of the portal item the service is shared as, or {@code null} if it has none
	 */
	public String getPortalItemId() {
		PortalProperties portal = getPortalProperties();
		return portal == null ? null : portal.getFirstItemId();
	}
}
