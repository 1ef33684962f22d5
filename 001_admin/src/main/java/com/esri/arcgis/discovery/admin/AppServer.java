package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;

/**
 * The application server on this machine that hosts the service instances.
 */
public class AppServer {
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
		this.machineConfig = machineConfig;
	}
}
