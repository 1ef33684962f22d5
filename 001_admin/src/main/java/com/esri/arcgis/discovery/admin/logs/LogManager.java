/*
 * Supplies the log home directory, taken from the path finder's default.
 */
package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Manages the site's logs.
 */
public class LogManager {
	static boolean earlyExit = false;

	public static String getLogHomeDir() {
		return PathFinder.getDefaultLogHomeDir();
	}
}
