// Stand-in for the spatial data store's API: where the data store reads and keeps its services.
package com.esri.sds.core.util;

import java.io.InputStream;

import org.json.JSONObject;

public interface ServiceManager {
	void clearCache(String tid) throws Exception;

	void clearServiceCache(String tid, String serviceName) throws Exception;

	JSONObject getServices(String tid) throws Exception;

	JSONObject getService(String tid, String name) throws Exception;

	void storeService(String tid, JSONObject service) throws Exception;

	void deleteService(String tid, String serviceName) throws Exception;

	void updateService(String tid, JSONObject service) throws Exception;

	void editService(String tid, String serviceName, JSONObject service) throws Exception;

	void deleteServices(String tid) throws Exception;

	InputStream getUploadedItemAsStream(String itemId) throws Exception;

	JSONObject getUploadedItemInfo(String itemId) throws Exception;
}
