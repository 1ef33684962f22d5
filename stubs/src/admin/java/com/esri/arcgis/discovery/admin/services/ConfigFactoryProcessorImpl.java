// Stand-in for the service runtime's config factories: none is registered here, so each hook hands the service back as it is.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

import java.io.File;

/**
 * Runs the config factories of a service runtime on a service's life-cycle events. This server
 * registers no config factory, so a service passes through each event as it is; data sources
 * are validated against the file system.
 */
class ConfigFactoryProcessorImpl {
	ConfigFactoryProcessorImpl() {
	}

	Service onAdd(String folderName, Service service) {
		return service;
	}

	Service onRename(String folderName, Service service) {
		return service;
	}

	void onRemove(String folderName, Service service) {
	}

	void beforeStart(String folderName, Service service) {
	}

	void onStart(String folderName, Service service) {
	}

	void beforeStop(String folderName, Service service) {
	}

	void onStop(String folderName, Service service) {
	}

	/**
	 * Marks the data source valid if its path exists.
	 */
	void validateDatasource(String name, String path, DataItemValidationResult result) {
		boolean valid = path != null && new File(path).exists();
		result.putIsValid(valid);
		if (!valid) {
			result.putMessage(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params(name, path).message());
		}
	}

	/**
	 * @throws AdminException if the site the processor serves is not ready
	 */
	void test() throws AdminException {
		if (!SiteManager.getInstance().isSiteReady()) {
			throw new AdminException(AgsadminLogCode.SITE_NOT_READY);
		}
	}

	void shutdown() {
	}
}
