package com.esri.arcgis.discovery.admin.security.util;

/**
 * The functions a server can be given.
 */
public enum ServerFunction {
	/**
	 * The constants are lowercase, so valueOf needs the names in exactly that case.
	 */
	geoanalytics, geoevent, rasteranalytics, imagehosting
}
