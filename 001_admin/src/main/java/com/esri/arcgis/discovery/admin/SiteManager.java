/*
 * Keeps one lazily opened site. getInstance builds it and opens the default config store, which
 * constructs the per-site managers and initializes the shared singleton managers with that store.
 * The configStore field is set only after every step succeeds, so it serves as the readiness flag
 * tested by checkReady, isSiteReady and the manager getters. reinitialize and
 * synchronizeWithSiteLocal clear everything and reopen. Every public instance method is
 * synchronized on the instance, so opening, reading and clearing never interleave.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.impl.ServerPermissionManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProviderFactory;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.services.ads.ServiceManagerImpl;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The site this machine belongs to: opens the site's config store and starts the managers
 * of the site's resources.
 */
public class SiteManager {
	public static long _maxLockWaitTime = 60000L;

	public static boolean F = false;
	public static boolean earlyExitToggle = false;
	public static boolean flowToggle = false;
	public static boolean guardFlag = false;
	public static boolean stateFlag = false;
	public static boolean toggleState = false;

	private static SiteManager instance;

	/**
	 * Built from the default log home, etc and statistics folders; it reports an open that fails
	 * and metrics that fail to start.
	 */
	private final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	private ConfigStore configStore;
	private ServerMachineManager serverMachineManager;
	private SiteSecurityManager securityManager;
	private ServiceManager serviceManager;
	private SystemManager systemManager;
	private ClusterManager clusterManager;
	private PermissionManager permissionManager;
	private DataspaceManager dataspaceManager;
	private UploadsManager uploadsManager;

	private SiteManager() {
	}

	/**
	 * Opens the site only on the first call. If that open fails, the instance is kept not ready
	 * and later calls return it without retrying; only reinitialize or synchronizeWithSiteLocal
	 * reopen it.
	 */
	public static synchronized SiteManager getInstance() {
		if (instance == null) {
			instance = new SiteManager();
			instance.open();
		}
		return instance;
	}

	/**
	 * Opens the config store at the default connection and starts the resource managers.
	 * The site is ready only if this worked.
	 */
	private synchronized void open() {
		try {
			// Any exception from here to the end of the block skips the assignment of configStore,
			// so the site stays not ready.
			ConfigStore store = ConfigStoreFactory.getConfigStore(ConfigStoreFactory.getDefaultConnection(false), true);
			serverMachineManager = new ServerMachineManager(store);
			securityManager = new SiteSecurityManager(store);
			serviceManager = new ServiceManager(store);
			systemManager = new SystemManager(store);
			clusterManager = new ClusterManager(store);
			permissionManager = new ServerPermissionManager();
			// The permission manager is built empty and then given the store, unlike the managers
			// above, which take it in their constructors.
			permissionManager.initialize(store);
			// The singletons from here on outlive each reopening; every open hands them the newly
			// opened store again.
			AsyncJobsManager.getInstance().initialize(store, this);
			KmlContentManager.getInstance().initialize(store);
			dataspaceManager = new DataspaceManager(store);
			uploadsManager = new UploadsManager(store);
			RelationalDatastoreTypeResourceManager.getInstance().initialize(store, this);
			ServiceManagerImpl.getInstance().initialize(store);
			SDSServiceManager.getInstance().initialize(store);
			ServiceManagementProviderFactory.getInstance().initialize(store, this);
			PlatformServicesManager.getInstance().initialize(store, this);
			// Metrics failures are caught inside initializeMetrics, so they never stop the site
			// from becoming ready.
			initializeMetrics(store);
			// Assigned last. A non-null configStore means every manager field above was set, which
			// is why the getters can return those fields after checkReady alone.
			configStore = store;
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.SITE_NOT_READY, e);
			// Clears the manager fields built before the failure so none outlives a site that is
			// not ready; singletons initialized before the failure are not touched here.
			disconnectFromSite();
		}
	}

	/**
	 * Starts the metrics; a site whose admin properties lack the metric lock timeout opens without them.
	 */
	private void initializeMetrics(ConfigStore store) {
		try {
			MetricManager.getInstance().initialize(store, this);
		} catch (Exception | LinkageError e) {
			logger.log(Level.WARNING, AgsadminLogCode.METRIC_MANAGER_NOT_STARTED, e);
		}
	}

	/**
	 * What a machine is to take of the site's configuration.
	 */
	public class SyncWithSiteRequestParams {
	}

	/**
	 * Has this machine take the site's configuration: the site is opened anew and the services
	 * configured to run are deployed on this machine.
	 */
	public synchronized void synchronizeWithSiteLocal(SyncWithSiteRequestParams params) throws AdminException {
		// Reopens first so the services are read from the store as it is now, not as it was at the
		// last open.
		reinitialize();
		// Throws SITE_NOT_READY if the reopen failed, before configStore would be dereferenced.
		checkReady();
		List<FQServiceName> started = new ArrayList<FQServiceName>();
		for (Folder folder : configStore.getAllFolders()) {
			for (Service service : configStore.getAllServices(folder.getName())) {
				// Only services configured as STARTED are deployed. For folder A holding s1
				// STARTED and s2 STOPPED, the list holds just A's s1 with its type.
				if (service.getConfiguredState() == State.STARTED) {
					started.add(new FQServiceName(folder.getName(), service.getName(), service.getType()));
				}
			}
		}
		serviceManager.deployServicesLocal(started, false);
	}

	public synchronized boolean isSiteReady() {
		return configStore != null;
	}

	/**
	 * @return whether the site is ready and holds at least one server machine
	 */
	public synchronized boolean isSiteConfigured() {
		try {
			// Short-circuits, so serverMachineManager is not touched while it is null; a failure
			// listing the machines counts as not configured.
			return isSiteReady() && serverMachineManager.getAllServerMachines().length > 0;
		} catch (AdminException e) {
			return false;
		}
	}

	/**
	 * Opens the site anew, as after a change to its config store.
	 */
	public synchronized void reinitialize() {
		// Disconnecting first means a failed open leaves the site not ready instead of still
		// holding the managers of the old store.
		disconnectFromSite();
		open();
	}

	/**
	 * Leaves the site: its config store and managers are let go, and the site is not ready.
	 */
	public synchronized void disconnectFromSite() {
		// Cleared first; since readiness is tested through this field, the site stops being ready
		// at once.
		configStore = null;
		serverMachineManager = null;
		securityManager = null;
		serviceManager = null;
		systemManager = null;
		clusterManager = null;
		permissionManager = null;
		dataspaceManager = null;
		uploadsManager = null;
	}

	public synchronized ConfigStore getConfigStore() {
		return configStore;
	}

	public synchronized ServerMachineManager getServerMachineManager() throws AdminException {
		// Like each getter below, this throws rather than returning null when the site is not
		// ready.
		checkReady();
		return serverMachineManager;
	}

	public synchronized SiteSecurityManager getSecurityManager() throws AdminException {
		checkReady();
		return securityManager;
	}

	public synchronized ServiceManager getServiceManager() throws AdminException {
		checkReady();
		return serviceManager;
	}

	public synchronized SystemManager getSystemManager() throws AdminException {
		checkReady();
		return systemManager;
	}

	public synchronized ClusterManager getClusterManager() throws AdminException {
		checkReady();
		return clusterManager;
	}

	public synchronized PermissionManager getPermissionManager() throws AdminException {
		checkReady();
		return permissionManager;
	}

	public synchronized DataspaceManager getDataspaceManager() throws AdminException {
		checkReady();
		return dataspaceManager;
	}

	public synchronized UploadsManager getUploadsManager() throws AdminException {
		checkReady();
		return uploadsManager;
	}

	public synchronized RelationalDatastoreTypeResourceManager getRelationalDatastoreTypeManager()
			throws AdminException {
		checkReady();
		// The singleton is returned whatever the site's state; the check only keeps callers from
		// reaching it while the site is not ready.
		return RelationalDatastoreTypeResourceManager.getInstance();
	}

	/**
	 * Not synchronized itself, but every caller in this class is, so it reads configStore under
	 * the instance lock.
	 */
	private void checkReady() throws AdminException {
		if (!isSiteReady()) {
			throw new AdminException(AgsadminLogCode.SITE_NOT_READY);
		}
	}
}
