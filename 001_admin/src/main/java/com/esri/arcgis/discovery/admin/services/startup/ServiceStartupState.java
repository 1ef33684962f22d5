package com.esri.arcgis.discovery.admin.services.startup;

/**
 * How the start of a service ended.
 */
public enum ServiceStartupState {
	/**
	 * The file-system store saves a report's state by name and reads it back with valueOf, so
	 * renaming a constant makes stored reports unreadable.
	 */
	UNKNOWN, TIMEOUT, STARTED, STARTED_WITH_ERRORS, FAILED, CANCELED
}
