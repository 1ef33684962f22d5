package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * A manager of one kind of the site's resources, started when the site opens.
 */
public interface ResourceManager {
	/**
	 * Receives the site manager that opens it as well as the store. refresh receives the store
	 * alone.
	 */
	void initialize(ConfigStore store, SiteManager siteManager) throws AdminException;

	void refresh(ConfigStore store) throws AdminException;

	void cleanup() throws AdminException;

	ConfigStore getConfigStore();
}
