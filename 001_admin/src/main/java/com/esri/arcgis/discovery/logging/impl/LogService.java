package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * A machine's log service, registered as an MXBean in this JVM under the machine's etc folder:
 * it hands the log settings it is given to the machine's admin logger and starts its log files.
 */
public class LogService implements LogServiceMXBean {
	private final Logger logger;
	private final File logFile;

	LogService(Logger logger, File logFile) {
		this.logger = logger;
		this.logFile = logFile;
	}

	static ObjectName objectName(String etcDir) {
		try {
			return new ObjectName("com.esri.arcgis.discovery.logging:type=LogService,etc="
					+ ObjectName.quote(new File(etcDir).getAbsolutePath()));
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the log service of the machine whose etc folder is given, or {@code null} if it has none
	 */
	public static LogServiceMXBean getLogServiceMXBean(String etcDir) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = objectName(etcDir);
		return server.isRegistered(name) ? JMX.newMXBeanProxy(server, name, LogServiceMXBean.class) : null;
	}

	public synchronized void configure(LogConfig config) {
		logger.setConfig(config);
	}

	public synchronized void resetCurrentLog() {
		if (logFile.exists()) {
			logFile.renameTo(new File(logFile.getPath() + "." + System.currentTimeMillis()));
		}
	}
}
