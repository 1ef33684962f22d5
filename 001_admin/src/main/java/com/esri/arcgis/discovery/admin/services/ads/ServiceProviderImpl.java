/*
 * Keeps services over relational data stores in the config store, with extra steps around the
 * plain record writes. Before a create or an edit, the service manager singleton encrypts the
 * service's user properties, so the record that gets written already holds them encrypted. After
 * an edit, and before a delete, it clears the cached descriptions of the feature services that
 * depend on this one. Starting a service only records the STARTED state.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/**
 * The provider of the services over relational data stores: their user properties are kept
 * encrypted, and the cached descriptions of the services that depend on them are cleared.
 */
public class ServiceProviderImpl implements ServiceManagementProvider {
	private ConfigStore store;

	public ServiceProviderImpl() {
	}

	public void initialize(ConfigStore store, DataspaceManager dataspaceManager) {
		this.store = store;
	}

	public void createService(String folder, Service service, Map<String, Object> stagingSettings) throws Exception {
		// Encryption comes before putService, since the write stores the service object as it is
		// at that moment.
		ServiceManagerImpl.getInstance().encryptRelationalCatalogServiceUserProperties(service);
		store.putService(folder, service);
	}

	public void editService(String folder, Service service) throws Exception {
		ServiceManagerImpl.getInstance().encryptRelationalCatalogServiceUserProperties(service);
		store.putService(folder, service);
		// Runs after putService, so the dependent caches are emptied only once the edited record
		// is in the store.
		ServiceManagerImpl.getInstance().clearCachedDependentFeatureServices(folder, service);
	}

	public void startService(String folder, Service service) throws Exception {
		service.setConfiguredState(State.STARTED);
		store.putService(folder, service);
	}

	public void deleteService(String folder, Service service) throws Exception {
		ServiceManagerImpl.getInstance().clearCachedDependentFeatureServices(folder, service);
		store.removeService(folder, service.getName(), service.getType());
	}
}
