package com.esri.arcgis.discovery.util;

/**
 * What operating system this is.
 */
public class OSUtil {
	public static boolean isWindows() {
		// Any os.name beginning with "Windows" counts, e.g. "Windows 11".
		return System.getProperty("os.name").startsWith("Windows");
	}
}
