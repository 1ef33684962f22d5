package com.esri.arcgis.discovery.admin.logs;

/**
 * Manages the site's logs.
 */
public class LogManager {
	static boolean earlyExit = false;
}
