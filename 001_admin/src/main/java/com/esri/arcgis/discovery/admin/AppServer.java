package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.IPUtil;

/**
 * The application server on this machine that hosts the service instances.
 */
public class AppServer {
	/**
	 * Built when the class loads. Every caller shares this one instance and its machine
	 * configuration.
	 */
	private static final AppServer instance = new AppServer();

	private ServerMachineConfig machineConfig;

	private AppServer() {
	}

	public static AppServer getInstance() {
		return instance;
	}

	/**
	 * Sets the application server up for this machine and its default account.
	 */
	public synchronized void configure(ServerMachineConfig machineConfig, String defaultUser, String defaultPassword) {
		// Only the machine configuration is kept. The default user and password are not stored.
		this.machineConfig = machineConfig;
	}

	/**
	 * @return the HTTP port the service answers on in this machine's service runtime (0 if the
	 *         machine's ports are not known), or -1 if it has not started
	 */
	public synchronized int isServiceStarted(String folderName, String serviceName, String serviceType,
			String serverProperty, String sitePassword) throws AdminException {
		// A service whose context is not alive counts as not started, whatever ports the machine
		// has.
		if (!ServerContextFactory.isContextAlive(new FQServiceName(folderName, serviceName, serviceType).getFQSN())) {
			return -1;
		}
		// Before configure, or when no HTTP port is known, a running service reports 0 rather than
		// a port.
		Integer port = machineConfig == null ? null : machineConfig.getAllPorts().get(ServerMachineConfig.HTTP_PORT);
		return port == null ? 0 : port;
	}

	/**
	 * @return as {@link #isServiceStarted}, for the machine whose configuration is given; -1 for
	 *         another machine, whose service runtime this one cannot see
	 */
	public int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType,
			String serverProperty, String sitePassword, ServerMachineConfig config) throws AdminException {
		// A null configuration is treated like another machine's and gives -1.
		if (config == null || !IPUtil.isLocalHost(config.getMachineName())) {
			return -1;
		}
		return isServiceStarted(folderName, serviceName, serviceType, serverProperty, sitePassword);
	}
}
