package com.esri.arcgis.discovery.admin.system.handlers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the REST handler's cached descriptions of services, by folder, name and type.
 */
public class RestConfigManager {
	/**
	 * The cache is shared by all threads. A ConcurrentHashMap refuses null, so a null description
	 * throws rather than being cached.
	 */
	private static final Map<String, Object> restCache = new ConcurrentHashMap<String, Object>();

	private static String key(String folderName, String serviceName, String serviceType) {
		// For example, folder maps, service roads and type MapServer give maps/roads.MapServer,
		// and a null folder gives null/roads.MapServer.
		return folderName + "/" + serviceName + "." + serviceType;
	}

	public static void putRestCache(String folderName, String serviceName, String serviceType, Object description) {
		restCache.put(key(folderName, serviceName, serviceType), description);
	}

	public static Object getRestCache(String folderName, String serviceName, String serviceType) {
		return restCache.get(key(folderName, serviceName, serviceType));
	}

	/**
	 * Forgets the cached description of the service, so that the next request reads it anew.
	 */
	public static void clearRestCache(String folderName, String serviceName, String serviceType) {
		restCache.remove(key(folderName, serviceName, serviceType));
	}
}
