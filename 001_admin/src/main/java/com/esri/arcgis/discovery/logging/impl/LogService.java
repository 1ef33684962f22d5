package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.AttributeChangeNotification;
import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * A machine's log service, registered as an MXBean in this JVM under the machine's etc folder:
 * it hands the log settings it is given to the machine's admin logger, tells its listeners of
 * them, and starts its log files.
 */
public class LogService extends NotificationBroadcasterSupport implements LogServiceMXBean {
	public static final String CONFIG_ATTRIBUTE = "Config";

	private final Logger logger;
	private final File logFile;
	private long sequence;

	LogService(Logger logger, File logFile) {
		this.logger = logger;
		this.logFile = logFile;
	}

	/**
	 * There is one name per etc folder, made absolute and quoted. Two spellings of the same folder
	 * share it, and characters such as ':' or ',' stay legal.
	 */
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
		// A proxy is made only for a registered name, so the caller gets null instead of a proxy
		// that fails on first use.
		return server.isRegistered(name) ? JMX.newMXBeanProxy(server, name, LogServiceMXBean.class) : null;
	}

	/**
	 * @return as {@link #getLogServiceMXBean(String)}, the listener told of each new configuration
	 */
	public static LogServiceMXBean getLogServiceMXBean(NotificationListener listener, String etcDir) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			// Fails, giving null, when no service is registered for the folder.
			server.addNotificationListener(objectName(etcDir), listener, null, null);
		} catch (JMException e) {
			return null;
		}
		return getLogServiceMXBean(etcDir);
	}

	/**
	 * Stops telling the listener of new configurations; nothing happens if the service is gone.
	 */
	public static void removeLogServiceListener(NotificationListener listener, String etcDir) {
		try {
			ManagementFactory.getPlatformMBeanServer().removeNotificationListener(objectName(etcDir), listener);
		} catch (JMException e) {
			// the service or the listener is gone already
		}
	}

	/**
	 * Synchronized so that two configurations cannot interleave their swap and sequence number.
	 */
	public synchronized void configure(LogConfig config) {
		// The old settings are read before the swap, so the notification carries both old and new.
		LogConfig old = logger.getConfig();
		logger.setConfig(config);
		// The sequence number grows with each notification, so listeners can order them.
		sendNotification(new AttributeChangeNotification(this, ++sequence, System.currentTimeMillis(),
				CONFIG_ATTRIBUTE, CONFIG_ATTRIBUTE, LogConfig.class.getName(), old, config));
	}

	public synchronized void resetCurrentLog() {
		if (logFile.exists()) {
			// The file is renamed with a millisecond suffix, as admin.log.<millis>. A failed
			// rename is not reported.
			logFile.renameTo(new File(logFile.getPath() + "." + System.currentTimeMillis()));
		}
	}
}
