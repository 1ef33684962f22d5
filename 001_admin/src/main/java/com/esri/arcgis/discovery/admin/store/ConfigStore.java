package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.LogConfig;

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

	/**
	 * @return the site's password, or {@code null} if none is kept
	 */
	String getSitePassword() throws AdminException;

	boolean existsMetric(String metricName) throws AdminException;

	/**
	 * @return the metric, or {@code null} if there is no such metric
	 */
	Metric getMetric(String metricName) throws AdminException;

	Metric[] getAllMetrics() throws AdminException;

	void putMetric(Metric metric) throws AdminException;

	void removeMetric(String metricName) throws AdminException;

	/**
	 * Waits, at most the given milliseconds, until the metric is locked for this caller.
	 */
	void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException;

	void releaseMetricLock(String metricName) throws AdminException;

	/**
	 * @return the site's log settings, or {@code null} if none are kept
	 */
	LogConfig getLogConfig() throws AdminException;

	void putLogConfig(LogConfig config) throws AdminException;

	ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException;

	boolean existsPkg(String itemId) throws AdminException;

	Item[] getAllPkgs() throws AdminException;

	void putPkg(Item item) throws AdminException;

	/**
	 * @return whether the server directories' files are also kept in the store
	 */
	boolean doBackupServerDirectories();

	/**
	 * Keeps a copy of a KMZ file in the store.
	 */
	void putKmzBackup(String kmzItemName, String pathToKmz) throws AdminException;
}
