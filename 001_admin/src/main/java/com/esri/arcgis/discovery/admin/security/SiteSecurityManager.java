package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The site's security, as its config store holds it.
 */
public class SiteSecurityManager {
	private final ConfigStore store;

	/**
	 * The store is read again on every call, so a changed config shows at once.
	 */
	public SiteSecurityManager(ConfigStore store) {
		this.store = store;
	}

	public SecurityConfig getSecurityConfig() throws AdminException {
		return store.getSecurityConfig();
	}
}
