package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

/**
 * The management interface of a machine's log service.
 */
public interface LogServiceMXBean {
	/**
	 * Takes new log settings.
	 */
	void configure(LogConfig config);

	/**
	 * Starts a new log file.
	 */
	void resetCurrentLog();
}
