package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Where the server is installed.
 */
public class DCUtil {
	/**
	 * Returns the PathFinder ArcGIS home directory unchanged.
	 */
	public static String getArcGISServerHomeDir() {
		return PathFinder.getArcGISHomeDir();
	}
}
