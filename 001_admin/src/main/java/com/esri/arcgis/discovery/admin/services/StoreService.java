/*
 * Keeps services whose whole state is their record in the config store. Create, edit and start
 * each write the service's record through the store given to initialize, so initialize must run
 * first. Delete removes the record by folder, name and type.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/**
 * The provider of the services that only need their record in the config store.
 */
public class StoreService implements ServiceManagementProvider {
	private ConfigStore store;

	public StoreService() {
	}

	public void initialize(ConfigStore store, DataspaceManager dataspaceManager) {
		this.store = store;
	}

	public void createService(String folder, Service service, Map<String, Object> stagingSettings) throws Exception {
		store.putService(folder, service);
	}

	public void editService(String folder, Service service) throws Exception {
		store.putService(folder, service);
	}

	public void startService(String folder, Service service) throws Exception {
		// The state is set on the service before the write, so the store receives the service
		// already marked STARTED.
		service.setConfiguredState(State.STARTED);
		store.putService(folder, service);
	}

	public void deleteService(String folder, Service service) throws Exception {
		store.removeService(folder, service.getName(), service.getType());
	}
}
