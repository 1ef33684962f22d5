package com.esri.arcgis.discovery.logging;

/**
 * Log levels, from the least to the most verbose.
 */
public enum Level {
	/**
	 * Logger drops records declared after the configured level, so this order is the verbosity
	 * scale.
	 */
	SEVERE, WARNING, INFO, VERBOSE, DEBUG
}
