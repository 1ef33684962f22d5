package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;

/**
 * Creates and destroys a machine's log service in this JVM.
 */
public class LogServiceLoader {
	/**
	 * Starts the log service of the machine whose settings file, in its etc folder, is given, with
	 * the settings given; a service that already runs takes the settings.
	 */
	public static void createLogService(LogConfig config, String configFilePath, String logDir, String statsDir,
			String machineName, LogServiceType type) throws JMException {
		// The etc folder names the service's MBean, so each etc folder has at most one log service
		// in this JVM.
		String etcDir = new File(configFilePath).getParent();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Logger logger = LoggerFactory.getAdminLogger(logDir, etcDir, statsDir);
		// Registering under a name already taken would throw InstanceAlreadyExistsException, so a
		// second call keeps the running service and only reconfigures it.
		if (!server.isRegistered(LogService.objectName(etcDir))) {
			server.registerMBean(new LogService(logger, new File(logDir, LoggerFactory.ADMIN_LOG_FILE)), LogService.objectName(etcDir));
		}
		// This runs for a new service and for one that already ran, so the latest settings always
		// win.
		LogService.getLogServiceMXBean(etcDir).configure(config);
	}

	public static void destroyLogService(String etcDir) throws JMException {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Destroying a service that was never created, or was already destroyed, does nothing and
		// does not throw.
		if (server.isRegistered(LogService.objectName(etcDir))) {
			server.unregisterMBean(LogService.objectName(etcDir));
		}
	}
}
