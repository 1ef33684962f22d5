package com.esri.arcgis.discovery.admin.services.lifecycle;

/**
 * What happened to a service.
 */
public enum ServiceLifeCycleType {
	/**
	 * Any code that stores ordinal() depends on this order, so new kinds go at the end.
	 */
	CREATED, EDITED, RENAMED, UNKNOWN
}
