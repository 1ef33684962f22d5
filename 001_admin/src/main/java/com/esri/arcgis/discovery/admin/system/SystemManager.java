/*
 * Hands requests for the site's system properties, and for its server directories of one type, on
 * to the config store the manager was built with.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The site's system settings, as its config store holds them.
 */
public class SystemManager {
	private final ConfigStore store;

	public SystemManager(ConfigStore store) {
		this.store = store;
		// Building a manager also runs the licence check, which logs its outcome.
		new LicenseManager().runCheck();
	}

	public SystemProperties getProperties() throws AdminException {
		return store.getSystemProperties();
	}

	public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException {
		return store.getAllServerDirs(type);
	}
}
