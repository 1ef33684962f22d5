package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.LogConfig;

import java.io.File;
import java.io.InputStream;
import java.util.List;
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

	/**
	 * Connects without caching. Apart from validation, the other methods need a connection first.
	 */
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

	/**
	 * Every job kept, whatever its status.
	 */
	String[] getAllAsyncJobs() throws AdminException;

	/**
	 * The job must have been added with putAsyncJob; an unknown id fails here and in every job
	 * method below.
	 */
	void putAsyncJobName(String jobId, String name) throws AdminException;

	String getAsyncJobName(String jobId) throws AdminException;

	void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException;

	AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException;

	void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException;

	Object getAsyncJobAttr(String jobId, String key) throws AdminException;

	Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException;

	/**
	 * Messages are appended in the order of the calls, and earlier ones are kept.
	 */
	void putAsyncJobMessage(String jobId, String message) throws AdminException;

	String[] getAsyncJobMessages(String jobId) throws AdminException;

	/**
	 * Errors are kept apart from messages, also in the order added.
	 */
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

	/**
	 * True only if a record of that name is kept.
	 */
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

	/**
	 * Pair every acquire with a release in a finally block; a lock left held makes every other
	 * caller wait out its timeout.
	 */
	void releaseMetricLock(String metricName) throws AdminException;

	/**
	 * @return the site's log settings, or {@code null} if none are kept
	 */
	LogConfig getLogConfig() throws AdminException;

	void putLogConfig(LogConfig config) throws AdminException;

	/**
	 * Only the directories of the given type.
	 */
	ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException;

	/**
	 * False for a null id.
	 */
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

	/**
	 * @return the site's folders, the root folder (of empty name) first
	 */
	Folder[] getAllFolders() throws AdminException;

	/**
	 * @return the folder, or {@code null} if there is no such folder
	 */
	Folder getFolder(String folderName) throws AdminException;

	/**
	 * Always true for the root folder.
	 */
	boolean existsFolder(String folderName) throws AdminException;

	void putFolder(Folder folder) throws AdminException;

	Service[] getAllServices(String folderName) throws AdminException;

	/**
	 * A service is identified by folder, name and type together, so two services in one folder may
	 * share a name if their types differ.
	 */
	void putService(String folderName, Service service) throws AdminException;

	/**
	 * Identified the same way as in putService.
	 */
	void removeService(String folderName, String serviceName, String serviceType) throws AdminException;

	/**
	 * Waits, at most the given milliseconds, until the service is locked for this caller.
	 */
	void acquireServiceLock(String folderName, String serviceName, String serviceType, long timeoutMillis)
			throws AdminException;

	/**
	 * Pair with acquireServiceLock in a finally block, as with the metric lock.
	 */
	void releaseServiceLock(String folderName, String serviceName, String serviceType) throws AdminException;

	Cluster[] getAllClusters() throws AdminException;

	/**
	 * @return the cluster, or {@code null} if there is no such cluster
	 */
	Cluster getCluster(String clusterName) throws AdminException;

	/**
	 * Opens the collection of the reports that a machine's instances of the service write as they start.
	 */
	void activateServiceStartupReports(String folderName, String serviceName, String serviceType, String machineName,
			int minInstances) throws AdminException;

	/**
	 * Drops the collection with its reports; later reports fail until it is activated again.
	 */
	void deactivateServiceStartupReports(String folderName, String serviceName, String serviceType,
			String machineName) throws AdminException;

	boolean isServiceStartupReportsActive(String folderName, String serviceName, String serviceType,
			String machineName) throws AdminException;

	/**
	 * Fails unless the collection for that machine is active.
	 */
	void putServiceStartupReport(String folderName, String serviceName, String serviceType, String machineName,
			ServiceStartupReport report) throws AdminException;

	/**
	 * Null, not an empty array, when the collection is not active.
	 */
	ServiceStartupReport[] getAllServiceStartupReports(String folderName, String serviceName, String serviceType,
			String machineName) throws AdminException;

	/**
	 * 0 when the collection is not active.
	 */
	int getNumberOfReports(String folderName, String serviceName, String serviceType, String machineName)
			throws AdminException;

	/**
	 * @return the service's item information; empty if it has none
	 */
	ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType)
			throws AdminException;

	void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo)
			throws AdminException;

	/**
	 * @return the paths, relative to the service's uploads, of the files uploaded with its item information
	 */
	String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType)
			throws AdminException;

	/**
	 * @return the uploaded file, or {@code null} if there is none at the path
	 */
	ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName,
			String serviceType, String relativePath) throws AdminException;

	/**
	 * The stream is read but not closed; the caller keeps ownership of it.
	 */
	void putServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType,
			String relativePath, InputStream content) throws AdminException;

	/**
	 * Keeps a copy of one of the service's folders in a server directory.
	 */
	void putServiceBackup(String fqsn, String directoryName, File source, long lastEditedTimeStamp)
			throws AdminException;

	/**
	 * Removes every directory backed up for the service, along with its last-edited time.
	 */
	void removeServiceBackup(String fqsn) throws AdminException;

	/**
	 * Forgets the permissions given on a resource.
	 */
	void removePermissions(String resourceName) throws AdminException;

	RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException;

	/**
	 * @return the registered type, or {@code null} if there is none of that id
	 */
	RelationalDatastoreType getRelationalDatastoreType(String typeId) throws AdminException;

	void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException;

	void removeRelationalDatastoreType(String typeId) throws AdminException;

	/**
	 * @return the stored file, or {@code null} if there is none of that name
	 */
	InputStream getRelationalDatastoreTypeFile(String fileName) throws AdminException;

	/**
	 * The stream is read but not closed; the caller keeps ownership of it.
	 */
	void putRelationalDatastoreTypeFile(String fileName, InputStream content) throws AdminException;

	void removeRelationalDatastoreTypeFile(String fileName) throws AdminException;

	/**
	 * @return the site's dataspace as XML, or {@code null} if none is kept
	 */
	String getDataspaceXml() throws AdminException;

	void putDataspaceXml(String xml) throws AdminException;

	List<PlatformService> getAllPlatformServices() throws AdminException;

	/**
	 * @return the platform service, or {@code null} if there is none of that id
	 */
	PlatformService getPlatformService(String serviceId) throws AdminException;

	void putPlatformService(PlatformService service) throws AdminException;

	/**
	 * @return the state the platform service is configured to be in; STOPPED if none is kept
	 */
	State getPlatformServiceStatus(String serviceId) throws AdminException;

	void putPlatformServiceStatus(PlatformService service, State state) throws AdminException;

	/**
	 * Waits, at most the given milliseconds, until the site's workflows are locked for this caller.
	 */
	void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException;

	/**
	 * Pair with acquireSiteWorkflowLock in a finally block.
	 */
	void releaseSiteWorkflowLock() throws AdminException;

	void removeServerMachine(String machineName) throws AdminException;
}
