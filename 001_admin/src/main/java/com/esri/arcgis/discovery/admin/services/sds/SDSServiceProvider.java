/*
 * Passes the spatial data store's services to its own service manager for create and edit, and to
 * the config store for start and delete. initialize must run first, because it keeps the config
 * store and initializes the manager singleton with it. Create and edit give the manager a fresh
 * org.json copy of the service's JSON properties, made by printing and reparsing them, with null
 * as the first argument.
 */
package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

import org.json.JSONObject;

/**
 * The provider of the spatial data store's services: they are kept through the data store's
 * service manager, which caches them.
 */
public class SDSServiceProvider implements ServiceManagementProvider {
	/**
	 * Single instance, reached through getInstance because the constructor is private.
	 */
	private static final SDSServiceProvider instance = new SDSServiceProvider();
	private ConfigStore store;

	private SDSServiceProvider() {
	}

	public static SDSServiceProvider getInstance() {
		return instance;
	}

	public void initialize(ConfigStore store, DataspaceManager dataspaceManager) {
		this.store = store;
		SDSServiceManager.getInstance().initialize(store);
	}

	public void createService(String folder, Service service, Map<String, Object> stagingSettings) throws Exception {
		// Reparsing through toString turns the service's own JSON type into the org.json type the
		// manager takes.
		SDSServiceManager.getInstance().storeService(null, new JSONObject(service.getJsonProperties().toString()));
	}

	public void editService(String folder, Service service) throws Exception {
		SDSServiceManager.getInstance().editService(null, service.getName(),
				new JSONObject(service.getJsonProperties().toString()));
	}

	public void startService(String folder, Service service) throws Exception {
		service.setConfiguredState(State.STARTED);
		store.putService(folder, service);
	}

	public void deleteService(String folder, Service service) throws Exception {
		store.removeService(folder, service.getName(), service.getType());
		// The store record is removed first, then the manager's cached copy, which is looked up by
		// service name alone.
		SDSServiceManager.getInstance().clearServiceCache(null, service.getName());
	}
}
