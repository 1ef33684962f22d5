package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Keeps the permissions in the site's config store.
 */
public class ServerPermissionManager implements PermissionManager {
	private ConfigStore store;

	public ServerPermissionManager() {
	}

	public void initialize(ConfigStore store) {
		this.store = store;
	}
}
