package com.esri.arcgis.discovery.admin.security.portal;

/**
 * Whether a portal serves one organisation or many.
 */
public enum ArcGISPortalMode {
	/**
	 * getPortalMode maps only "multitenant" to MULTI_TENANT; any other value maps to
	 * SINGLE_TENANT.
	 */
	SINGLE_TENANT, MULTI_TENANT
}
