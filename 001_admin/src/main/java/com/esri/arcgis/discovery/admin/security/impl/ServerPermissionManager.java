/*
 * Removes a resource's permissions from the site's config store, keyed by the classic full service
 * name built from the resource's folder, name and type. initialize must be called first with the
 * store.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * Keeps the permissions in the site's config store.
 */
public class ServerPermissionManager implements PermissionManager {
	private ConfigStore store;

	public ServerPermissionManager() {
	}

	/**
	 * Until this runs, store is null and cleanPermission throws NullPointerException.
	 */
	public void initialize(ConfigStore store) {
		this.store = store;
	}

	public void cleanPermission(Resource resource) throws AdminException {
		store.removePermissions(ServiceNameBuilder.buildClassicFQServiceName(resource.getFolderName(),
				resource.getServiceName(), resource.getServiceType()));
	}
}
