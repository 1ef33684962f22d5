package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

import java.util.Map;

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

	/**
	 * @return the site's security settings; HTTP and HTTPS with no identity stores if none are kept
	 */
	SecurityConfig getSecurityConfig() throws AdminException;

	/**
	 * @return the token manager's settings, or {@code null} if none are kept
	 */
	TokenManagerConfig getTokenManagerConfig() throws AdminException;

	/**
	 * @return the service, or {@code null} if the site has no such service
	 */
	Service getService(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * @return the site's system properties; none set if none are kept
	 */
	SystemProperties getSystemProperties() throws AdminException;

	/**
	 * Adds the record of a new asynchronous job.
	 */
	void putAsyncJob(String jobId) throws AdminException;

	String[] getAllAsyncJobs() throws AdminException;

	void putAsyncJobName(String jobId, String name) throws AdminException;

	String getAsyncJobName(String jobId) throws AdminException;

	void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException;

	AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException;

	void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException;

	Object getAsyncJobAttr(String jobId, String key) throws AdminException;

	Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException;

	void putAsyncJobMessage(String jobId, String message) throws AdminException;

	String[] getAsyncJobMessages(String jobId) throws AdminException;

	void putAsyncJobError(String jobId, String error) throws AdminException;

	String[] getAsyncJobErrors(String jobId) throws AdminException;

	void putAsyncJobResult(String jobId, Object result) throws AdminException;

	/**
	 * @return the job's result, or {@code null} if it has none yet
	 */
	Object getAsyncJobResult(String jobId) throws AdminException;
}
