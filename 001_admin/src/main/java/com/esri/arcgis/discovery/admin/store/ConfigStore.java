package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;

/**
 * The site's configuration: where every record of the site is kept.
 */
public interface ConfigStore {
	/**
	 * Checks that the connection's location holds a usable store for the connection's site.
	 */
	void validate(ConfigStoreConnection conn) throws AdminException;

	/**
	 * Checks that the connection's location holds a usable store, whatever its site.
	 */
	void validateWithoutSiteStamp(ConfigStoreConnection conn) throws AdminException;

	void connect(ConfigStoreConnection conn) throws AdminException;

	/**
	 * @param isCacheMode whether records once read are kept in memory until they change
	 */
	void connect(ConfigStoreConnection conn, boolean isCacheMode) throws AdminException;

	/**
	 * @return the machine, or {@code null} if the site has no such machine
	 */
	ServerMachine getServerMachine(String machineName) throws AdminException;

	ServerMachine[] getAllServerMachines() throws AdminException;

	void putServerMachine(ServerMachine machine) throws AdminException;
}
