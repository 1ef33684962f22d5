// Stand-in for the workspace host's service provider, which manages its services itself: it takes each call and changes nothing.
package com.esri.insights;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

public class WorkspaceServiceProvider implements ServiceManagementProvider {
	public WorkspaceServiceProvider() {
	}

	public void initialize(ConfigStore store, DataspaceManager dataspaceManager) {
	}

	public void createService(String folder, Service service, Map<String, Object> stagingSettings) {
	}

	public void editService(String folder, Service service) {
	}

	public void startService(String folder, Service service) {
	}

	public void deleteService(String folder, Service service) {
	}
}
