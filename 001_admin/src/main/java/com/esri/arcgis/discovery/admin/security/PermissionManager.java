package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Keeps the permissions given on the site's resources.
 */
public interface PermissionManager {
	void initialize(ConfigStore store);

	/**
	 * Forgets the permissions given on the resource.
	 */
	void cleanPermission(Resource resource) throws AdminException;
}
