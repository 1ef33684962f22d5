package com.esri.arcgis.discovery.util;

/**
 * Builds the names services are known by.
 */
public class ServiceNameBuilder {
	/**
	 * @return "folder/name.Type", or "name.Type" for a service in the root folder
	 */
	public static String buildClassicFQServiceName(String folderName, String serviceName, String serviceType) {
		String name = serviceName + "." + serviceType;
		// A null, blank or "/" folder means the root: ("", "roads", "MapServer") gives
		// "roads.MapServer".
		return folderName == null || folderName.isEmpty() || folderName.equals("/") ? name : folderName + "/" + name;
	}
}
