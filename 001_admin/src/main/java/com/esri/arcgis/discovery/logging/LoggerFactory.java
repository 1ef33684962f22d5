/*
 * Caches one admin logger for each log folder, making the folder and its admin.log logger on the
 * first request.
 */
package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the admin logger of a log folder; one logger a folder.
 */
public class LoggerFactory {
	public static final String ADMIN_LOG_FILE = "admin.log";
	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

	/**
	 * Synchronized so that concurrent first requests get one logger; later calls return that
	 * logger whatever statsDir they pass.
	 */
	public static synchronized Logger getAdminLogger(String logHome, String etcDir, String statsDir) {
		Logger logger = loggers.get(logHome);
		if (logger == null) {
			File dir = new File(logHome);
			dir.mkdirs();
			logger = new Logger(new File(dir, ADMIN_LOG_FILE), LogConfig.defaultLogConfig(logHome, statsDir));
			loggers.put(logHome, logger);
		}
		return logger;
	}
}
