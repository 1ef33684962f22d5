package com.esri.arcgis.discovery.admin.notifications;

/**
 * What the site tells its listeners about.
 */
public enum Notifications {
	PLATFORM_SERVICE_STARTED, PLATFORM_SERVICE_STOPPED, SERVER_MACHINE_STOPPED, MACHINE_REMOVED_FROM_CLUSTER
}
