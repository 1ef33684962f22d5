package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStarter;
import com.esri.arcgis.discovery.admin.services.startup.ServiceUndeployer;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * The site's folders and services, as its config store holds them; the services run in the
 * service runtime, one context a service.
 */
public class ServiceManager {
	/** Request variable: the token of the portal user asking for a service. */
	public static final String TOKEN = "token";
	/** Request variable: the referer the token was issued for. */
	public static final String REFERER = "referer";
	private static final String THUMBNAIL_DIR = "thumbnail";
	/** Feature service property: the full name of the relational catalog service it reads from. */
	public static final String SOURCE_RELATIONAL_CATALOG = "sourceRelationalCatalog";

	/**
	 * The logger is made per instance from the default log, etc and stats directories.
	 */
	Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	private final ConfigStore store;

	public ServiceManager(ConfigStore store) {
		this.store = store;
	}

	/**
	 * @return the folder, or {@code null} if there is no such folder
	 */
	public Folder getFolder(String folderName) throws AdminException {
		return store.getFolder(folderName);
	}

	public void createFolder(Folder folder) throws AdminException {
		store.putFolder(folder);
	}

	/**
	 * @return the service, or {@code null} if the site has no such service
	 */
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
		return store.getService(folderName, serviceName, serviceType);
	}

	/**
	 * Adds the service, stopped, and starts it if asked to.
	 */
	public void createService(String folderName, Service service, boolean start) throws AdminException {
		// A service with the same folder, name and type is refused before any factory runs.
		if (store.getService(folderName, service.getName(), service.getType()) != null) {
			throw new AdminException(AgsadminLogCode.SERVICE_EXISTS.params(service.getName(), service.getType()));
		}
		try {
			// onAdd may return a different Service object, and from here on the returned one is
			// what gets stored.
			service = ConfigFactoryProcessor.getInstance().onAdd(folderName, service);
		} catch (Exception e) {
			throw new AdminException(e);
		}
		// Every new service is stored stopped. It runs only if startServices is called after
		// storing it.
		service.setConfiguredState(State.STOPPED);
		ServiceManagementProvider provider = getProvider(service);
		try {
			// With no provider the site stores the service itself; otherwise the provider does the
			// storing.
			if (provider == null) {
				store.putService(folderName, service);
			} else {
				provider.createService(folderName, service, new HashMap<String, Object>());
			}
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
		if (start) {
			startServices(Collections.singletonList(new FQServiceName(folderName, service.getName(), service.getType())));
		}
	}

	public void editService(String folderName, Service service) throws AdminException {
		// Only an existing service can be edited, and it is looked up by the given folder, name
		// and type.
		if (store.getService(folderName, service.getName(), service.getType()) == null) {
			throw new AdminException(AgsadminLogCode.SERVICE_NOT_FOUND.params(service.getName(), service.getType()));
		}
		ServiceManagementProvider provider = getProvider(service);
		try {
			if (provider == null) {
				store.putService(folderName, service);
			} else {
				provider.editService(folderName, service);
			}
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * @return the provider that manages the service, or {@code null} if the site does itself
	 */
	private ServiceManagementProvider getProvider(Service service) throws AdminException {
		return ServiceManagementProviderFactory.getInstance().getServiceManagementProviderOpt(service);
	}

	/**
	 * Starts each service on the machines of its cluster.
	 */
	public void startServices(List<FQServiceName> services) throws AdminException {
		List<ServiceStarter> starters = new ArrayList<ServiceStarter>();
		try {
			for (FQServiceName service : services) {
				starters.add(new ServiceStarter(service));
			}
			// All starters are handed over at once. Each result is then awaited in list order, and
			// the first failure ends the wait.
			for (Future<Void> started : CallableUtil.execute(starters)) {
				started.get();
			}
		} catch (Exception | LinkageError e) {
			throw new AdminException(AgsadminLogCode.SERVICE_STARTUP_FAILED.params(services), e);
		}
	}

	/**
	 * Has the service runtime on this machine run each service, in a context of its own;
	 * a service that runs already is deployed anew only if forced.
	 */
	public void deployServicesLocal(List<FQServiceName> services, boolean forceDeploy) throws AdminException {
		// A missing service throws. Services earlier in the list stay deployed.
		for (FQServiceName name : services) {
			Service service = store.getService(name.getFolderName(), name.getServiceName(), name.getServiceType());
			if (service == null) {
				throw new AdminException(AgsadminLogCode.SERVICE_NOT_FOUND.params(name.getServiceName(),
						name.getServiceType()));
			}
			// The context is named by the service's full name. Any old context under that name is
			// ended before a new one is made, sized by minInstancesPerNode.
			if (forceDeploy || !ServerContextFactory.isContextAlive(name.getFQSN())) {
				ServerContextFactory.terminateContext(name.getFQSN());
				ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, service.getMinInstancesPerNode(),
						EsriProductCode.SERVER, name.getFQSN(), null);
			}
		}
	}

	/**
	 * Takes the services off this machine and out of the site.
	 *
	 * @param ignoreErrors whether a service that cannot be deleted is left and the others deleted
	 */
	public void deleteServicesEx(List<FQServiceName> services, boolean ignoreErrors) throws AdminException {
		// Each service goes through four steps in order: it is undeployed from this machine, the
		// factories are told, the provider or store removes it, and then its backup is dropped.
		for (FQServiceName name : services) {
			try {
				Service service = store.getService(name.getFolderName(), name.getServiceName(), name.getServiceType());
				if (service == null) {
					throw new AdminException(AgsadminLogCode.SERVICE_NOT_FOUND.params(name.getServiceName(),
							name.getServiceType()));
				}
				// Only this machine is undeployed here.
				new ServiceUndeployer(name).undeployService(
						new ServerMachine[] { new ServerMachine(AGSIPUtil.getFQLocalHost()) }, false);
				ConfigFactoryProcessor.getInstance().onRemove(name.getFolderName(), service);
				ServiceManagementProvider provider = getProvider(service);
				if (provider == null) {
					store.removeService(name.getFolderName(), name.getServiceName(), name.getServiceType());
				} else {
					provider.deleteService(name.getFolderName(), service);
				}
				if (store.doBackupServerDirectories()) {
					new RemoveBackupCallable(this, name).call();
				}
			} catch (Exception e) {
				// With ignoreErrors the failure is only logged at debug, and the loop goes on to
				// the next service.
				if (!ignoreErrors) {
					throw e instanceof AdminException ? (AdminException) e : new AdminException(e);
				}
				logger.debug(e);
			}
		}
	}

	private static List<ServerDirectory> getServerDirectories(ServiceManager manager) throws AdminException {
		List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
		// Directories of every type are gathered.
		for (ServerDirectoryType type : ServerDirectoryType.values()) {
			Collections.addAll(dirs, manager.store.getAllServerDirs(type));
		}
		return dirs;
	}

	/**
	 * Keeps a copy of the service's folders in the server directories in the config store.
	 */
	public static void backupService(ServiceManager manager, String folderName, Service service,
			long lastEditedTimeStamp) throws AdminException {
		FQServiceName name = new FQServiceName(folderName, service.getName(), service.getType());
		for (ServerDirectory dir : getServerDirectories(manager)) {
			// A copy is kept only for the directories that hold a folder named by the service's
			// full name.
			File serviceDir = new File(dir.getDirectoryPath(), name.getFQSN());
			if (serviceDir.isDirectory()) {
				manager.store.putServiceBackup(name.getFQSN(), dir.getName(), serviceDir, lastEditedTimeStamp);
			}
		}
	}

	public static void deleteServiceBackup(ServiceManager manager, FQServiceName name) throws AdminException {
		manager.store.removeServiceBackup(name.getFQSN());
	}

	/**
	 * @return the service's item information; empty if it has none
	 */
	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType)
			throws AdminException {
		return store.getServiceItemInfo(folderName, serviceName, serviceType);
	}

	public void updateServiceItemInfo(String folderName, String serviceName, String serviceType,
			ServiceItemInfo itemInfo) throws AdminException {
		// The item info is stored first. The thumbnail is written only when both its data and its
		// file name are set.
		store.putServiceItemInfo(folderName, serviceName, serviceType, itemInfo);
		if (itemInfo.getThumbnailData() != null && itemInfo.getThumbnailFilename() != null) {
			uploadServiceItem(folderName, serviceName, serviceType, THUMBNAIL_DIR, itemInfo.getThumbnailFilename(),
					itemInfo.getThumbnailData());
		}
	}

	/**
	 * Keeps a file uploaded with the service's item information.
	 */
	public void uploadServiceItem(String folderName, String serviceName, String serviceType, String path,
			String fileName, InputStream content) throws AdminException {
		// The path is built with the platform separator, e.g. "thumbnail" + "/" + "pic.png" on
		// Unix.
		store.putServiceItemInfoUploadedContent(folderName, serviceName, serviceType,
				path + File.separator + fileName, content);
	}

	/**
	 * @return the service if the portal user whose token the request variables hold may open it
	 *         with the privilege, {@code null} otherwise
	 */
	public Service getServiceInFederatedMode(String folderName, String serviceName, String serviceType,
			Privilege privilege, Map<String, String> requestVariables, boolean ignored) throws AdminException {
		Service service = getService(folderName, serviceName, serviceType);
		// A missing service gives null, and a service with no portal item is returned without
		// asking the portal.
		if (service == null || service.getPortalItemId() == null) {
			return service;
		}
		try {
			// The portal's address comes from the user store's properties.
			IdentityStoreConfig portalConfig = store.getSecurityConfig().getUserStoreConfig();
			ArcGISPortal portal = ArcGISPortal.getArcGISPortal(portalConfig.getAllProperties());
			return isSourceRelationalCatalogAccesible(service, portal, requestVariables.get(TOKEN),
					requestVariables.get(REFERER)) ? service : null;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * @return whether the portal lets the token's user open the portal item of the service's source
	 */
	public boolean isSourceRelationalCatalogAccesible(Service service, ArcGISPortal portal, String token,
			String referer) throws AdminException {
		String itemId = service.getPortalItemId();
		// This reads the portal item id of the service passed in. With no id the answer is true
		// and the portal is not asked.
		return itemId == null || portal.isItemAccessible(itemId, token, referer);
	}

	/**
	 * @return the folder and name ({"folderName", "serviceName"}) of each feature service that
	 *         reads from the relational catalog service of the full name
	 */
	public JSONArray getDependentFeatureServices(String relationalCatalogFullName) throws AdminException {
		JSONArray dependents = new JSONArray();
		// Every service in every folder is scanned.
		for (Folder folder : store.getAllFolders()) {
			for (Service service : store.getAllServices(folder.getName())) {
				// The full name must match sourceRelationalCatalog exactly, case included, and
				// only feature services are counted.
				if (service.getType().equals(GISServiceTypes.FeatureServer.toString()) && relationalCatalogFullName
						.equals(service.getJsonProperties().optString(SOURCE_RELATIONAL_CATALOG, null))) {
					dependents.put(new JSONObject().put(FQServiceName.FOLDER_NAME, folder.getName())
							.put(FQServiceName.SERVICE_NAME, service.getName()));
				}
			}
		}
		return dependents;
	}
}
