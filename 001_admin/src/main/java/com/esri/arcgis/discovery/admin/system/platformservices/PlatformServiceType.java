package com.esri.arcgis.discovery.admin.system.platformservices;

/**
 * What a platform service does for the site.
 */
public enum PlatformServiceType {
	/**
	 * The factory matches these names against the stored type text, so renaming a constant makes
	 * stored settings of that type unknown.
	 */
	SYNCHRONIZATION_SERVICE, MESSAGE_BUS, COMPUTE_PLATFORM
}
