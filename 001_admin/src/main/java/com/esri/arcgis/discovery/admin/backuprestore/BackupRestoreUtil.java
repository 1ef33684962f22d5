/*
 * Rebuilds services from an incoming config store into a live one and supplies timing and date
 * helpers for backup and restore. importCreateServices walks each folder and service of the
 * incoming store. For each service it makes sure the folder exists live, clears the service's
 * permissions, gathers its uploaded item files and submits one CreateServiceTask to a thread pool,
 * then waits for as many completions as names it recorded. importDeleteServices removes live
 * services whose fully qualified names are absent from the incoming set. A static flag from
 * BackupRestoreInfo, read at the start of most methods, cuts loops short when set, and
 * getExecutionTime can flip it.
 */
package com.esri.arcgis.discovery.admin.backuprestore;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BackupRestoreUtil {

	/**
	 * One logger shared by all static methods and tasks, built from the default log home, etc and
	 * stats directories.
	 */
	public static final Logger logger = LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir()
	);
	
	/**
	 * Index 0 is a format with three numeric placeholders filled by getExecutionTime; indexes 1
	 * and 2 are regular expressions that normalizeDate deletes from a formatted date.
	 */
	private static final String[] localizedStrings = { decode(""),
			decode(""), decode("") };

	/**
	 * The pool gets at least this many threads. With 4 processors it has 8 threads, and with 16
	 * processors it has 16.
	 */
	private static final int minThreadPoolSize = 8;

	// reverses a repeating five-value XOR cipher
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 89;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Class which takes care of actual creation of a specified service
	 * instance
	 */
	private static class CreateServiceTask implements Callable<Void> {
		/**
		 * All five fields are set once in the constructor, which rejects any null argument.
		 * uploadContents maps each full relative file path to its content, and the task closes
		 * every content it holds.
		 */
		SiteManager siteMgr;
		String folderName;
		Service service;
		ServiceItemInfo itemInfo;
		Map<String,ServiceItemInfo.UploadContent> uploadContents;

		public CreateServiceTask(SiteManager siteMgr, String folderName, Service service, ServiceItemInfo itemInfo, Map<String, ServiceItemInfo.UploadContent> relativePathAndContent) throws Exception {
			Args.checkForNull(siteMgr, folderName, service, itemInfo, relativePathAndContent);
			this.siteMgr = siteMgr;
			this.folderName = folderName;
			this.service = service;
			this.itemInfo = itemInfo;
			this.uploadContents = relativePathAndContent;
		}

		@Override
		public Void call() throws Exception {
			// Snapshot of the shared flag at the moment the task runs, not when it was submitted.
			boolean earlyExit = BackupRestoreInfo.earlyExit;
			ServiceManager serviceMgr = siteMgr.getServiceManager();
			// Without a service manager the task does nothing and still completes normally.
			if (serviceMgr != null) {
				String serviceName = service.getName();
				String serviceType = service.getType();
				FQServiceName fqsn = new FQServiceName(folderName, service.getName(), service.getType());
				try {
					// create the service in stopped state
					State initialState = service.getConfiguredState();
					service.setConfiguredState(State.STOPPED);
					serviceMgr.createService(folderName, service, false);
					// add serviceItemInfo data
					for (Map.Entry<String, ServiceItemInfo.UploadContent> entry : uploadContents.entrySet()) {
						String fileFullName = entry.getKey();
						ServiceItemInfo.UploadContent uploadedContent = entry.getValue();
						// Splits at the last separator: with "/" as separator, "a/b/c.json" gives
						// path "a/b" and file name "c.json". A key with no separator makes
						// substring throw, which the catch below turns into a warning.
						String path = fileFullName.substring(0, fileFullName.lastIndexOf(File.separator));
						String fileName = fileFullName.substring(fileFullName.lastIndexOf(File.separator) + 1,
								fileFullName.length());
						serviceMgr.uploadServiceItem(folderName, serviceName, serviceType, path, fileName, uploadedContent.getContentStream());
						// Each content is closed right after its stream has been uploaded.
						uploadedContent.close();
						if (earlyExit) {
							break;
						}
					}
					// update the service item info
					serviceMgr.updateServiceItemInfo(folderName, serviceName, serviceType, itemInfo);
					// restore the initial configured state
					service.setConfiguredState(initialState);
				} catch (Exception e) {
					// Failures are logged and swallowed, so the waiting loop in
					// importCreateServices never sees them. Before returning, the task closes all
					// contents.
					logger.debug(e);
					logger.log(Level.WARNING,
							AgsadminLogCode.IMPORT_FAILED_TO_CREATE_SERVICE.params(fqsn));
					for (ServiceItemInfo.UploadContent content : uploadContents.values()) {
						content.close();
					}
				}
			}
			return null;
		}
	}

	public static void importCreateServices(SiteManager siteMgr, ConfigStore liveStore,
			ConfigStore incomingStore) throws Exception {
		// Read once, so changes made by running tasks or helpers do not affect this call's loops.
		boolean earlyExit = BackupRestoreInfo.earlyExit;
		// check for null arguments
		Args.checkForNull(siteMgr, incomingStore, liveStore);

		ExecutorService tp = Executors.newFixedThreadPool(
				Math.max(Runtime.getRuntime().availableProcessors(), minThreadPoolSize));
		// Hands back finished tasks in completion order, not submission order.
		CompletionService<Void> completionService = new ExecutorCompletionService<Void>(tp);
		siteMgr.getServiceManager();
		PermissionManager permMgr = siteMgr.getPermissionManager();

		// count the number of calls made for new service creation
		List<FQServiceName> serviceNamesSorted = new ArrayList<>();

		// recreate folders and services
		for (Folder folder : incomingStore.getAllFolders()) {
			if (folder != null) {
				for (Service service : incomingStore.getAllServices(folder.getName())) {
					if (service != null) {
						String folderName = folder.getName();
						String serviceName = service.getName();
						String serviceType = service.getType();

						// create the folder if it does not exist
						try {
							// Runs for each service but only stores the folder the first time. A
							// folder with no services in the incoming store is never created here.
							if (!liveStore.existsFolder(folderName)) {
								liveStore.putFolder(folder);
							}
						} catch (Exception e) {
							throw e;
						}

						//collate upload content results for service item info creation
						Map<String,ServiceItemInfo.UploadContent> uploadContents = new HashMap<>();

						// cleanup the service permission
						Resource rsrc = new Resource(folderName, service.getName(), service.getType());
						// Permissions for the service's resource are cleared before the service is
						// recreated.
						try {
							if (rsrc != null || permMgr != null) {
								permMgr.cleanPermission(rsrc);
							}
						} catch (Exception ex) {
							throw ex; 
						}

						// add service to the list
						serviceNamesSorted.add(new FQServiceName(folderName, service.getName(), service.getType()));

						// get item info
						ServiceItemInfo serviceItemInfo = incomingStore.getServiceItemInfo(
								folderName, serviceName, serviceType);
						// add uploaded service item info data
						for (String fileFullName : incomingStore.getAllUploadedServiceItemInfoDataPaths(
								folderName, serviceName, serviceType)) {
							// The same split as in the task; the two parts are joined again to
							// form the lookup path.
							String path = fileFullName.substring(0, fileFullName.lastIndexOf(File.separator));
							String fileName = fileFullName.substring(fileFullName.lastIndexOf(File.separator) + 1,
									fileFullName.length());
							ServiceItemInfo.UploadContent uploadContent = incomingStore.
									getServiceItemInfoUploadedContent(folderName, serviceName, serviceType,
											path + File.separator + fileName);
							try {
								// Missing content is left out, so the task only receives files
								// that exist.
								if (uploadContent != null) {
									uploadContents.put(fileFullName, uploadContent);
								}
							} catch (Exception e) {
								throw e;
							}
							if (earlyExit) {
								// Each early stop flips this toggle, and getExecutionTime reads
								// it.
								SiteManager.earlyExitToggle = !SiteManager.earlyExitToggle;
								break;
							}
						}
						// submit task for service creation
						completionService.submit(new CreateServiceTask(siteMgr,
								folderName, service, serviceItemInfo, uploadContents));
					}
					if (earlyExit) {
						break;
					}
				}
			}
			if (earlyExit) {
				break;
			}
		}

		// Accepts no new tasks but lets the submitted ones finish; the threads end once the queue
		// drains.
		tp.shutdown();
		// check for service creation status
		for (int i = 0; i < serviceNamesSorted.size(); i++) {
			// take blocks until a task finishes. get rethrows, wrapped in ExecutionException, any
			// exception that escapes call outside its try block.
			completionService.take().get();
			if (earlyExit) {
				break;
			}
		}
	}

	/**
	 * Delete all live services that are not part of incoming service set.
	 * 
	 * @param serviceMgr
	 *            instance of ServiceManager
	 * @param liveStore
	 *            existing config store
	 * @param incomingStore
	 *            incoming configstore
	 * @throws AdminException
	 *             if an error occurs
	 */
	public static void importDeleteServices(ServiceManager serviceMgr,
			ConfigStore liveStore, ConfigStore incomingStore)
					throws AdminException {
		// Both stores are reduced to name lists and passed to the list-based overload.
		Args.checkForNull(serviceMgr, liveStore, incomingStore);
		List<FQServiceName> liveList = getAllFQServiceNames(liveStore);
		List<FQServiceName> incomingList = getAllFQServiceNames(incomingStore);
		importDeleteServices(serviceMgr, liveList, incomingList);
	}

	/**
	 * Delete all live services that are not part of incoming service set.
	 * 
	 * @param serviceMgr
	 *            instance of ServiceManager
	 * @param currentList
	 *            list of FQSNs of services comprising the manifest of live c/store
	 * @param incomingServices
	 *            list of FQSNs of services comprising the manifest of incoming c/store
	 * @throws AdminException
	 *             if an error occurs
	 */
	public static void importDeleteServices(ServiceManager serviceMgr,
			List<FQServiceName> currentList,
			List<FQServiceName> incomingServices)
					throws AdminException {
		boolean earlyExit = BackupRestoreInfo.earlyExit;
		Args.checkForNull(serviceMgr, currentList, incomingServices);
		// Works on a copy, so the caller's currentList is never modified.
		List<FQServiceName> missingServices = new ArrayList<>();
		for (FQServiceName fqsn : currentList) {
			missingServices.add(fqsn);
			if (earlyExit) {
				break;
			}
		}
		try {
			if (missingServices != null && incomingServices != null) {
				// Relies on FQServiceName equality. With live {a, b} and incoming {b}, only a is
				// left to delete.
				missingServices.removeAll(incomingServices);
			}
			// Skips the manager call when nothing is to be deleted.
			if (missingServices.size() > 0) {
				serviceMgr.deleteServicesEx(missingServices, false);
			}
		} catch (AdminException e) {
			throw e;
		}
	}

	/**
	 * A null store yields an empty list; null folders and null services are skipped.
	 */
	public static List<FQServiceName> getAllFQServiceNames(ConfigStore store)
			throws AdminException {
		boolean earlyExit = BackupRestoreInfo.earlyExit;
		List<FQServiceName> fqsnList = new ArrayList<>();
		if (store != null) {
			for (Folder folder : store.getAllFolders()) {
				if (folder != null) {
					for (Service service : store.getAllServices(folder.getName())) {
						try {
							if (service != null) {
								fqsnList.add(new FQServiceName(folder.getName(), service.getName(), service.getType()));
							}
						} catch (AdminException e) {
							throw e;
						}
						if (earlyExit) {
							break;
						}
					}
				}
				if (earlyExit) {
					break;
				}
			}
		}
		return fqsnList;
	}

	public static String getExecutionTime(long startTime) {
		boolean earlyExit = BackupRestoreInfo.earlyExit;
		// Splits elapsed milliseconds into hours, minutes and seconds. For example, 3,723,000 ms
		// gives 1 hour, then 2 minutes, then 3 seconds.
		long diff = System.currentTimeMillis() - startTime;
		long mmToHH = TimeUnit.MILLISECONDS.toHours(diff);
		long mmToMM = TimeUnit.MILLISECONDS.toMinutes(diff
				- TimeUnit.HOURS.toMillis(mmToHH));
		long mmToSS = TimeUnit.MILLISECONDS.toSeconds(diff
				- TimeUnit.HOURS.toMillis(mmToHH)
				- TimeUnit.MINUTES.toMillis(mmToMM));
		String fmtString = localizedStrings[0];
		String executionTime = String.format(fmtString, mmToHH, mmToMM, mmToSS);
		// When the toggle is set, the shared flag is set to the opposite of the value read on
		// entry.
		if (SiteManager.earlyExitToggle) {
			BackupRestoreInfo.earlyExit = !earlyExit;
		}
		return executionTime;
	}

	public static String getlocalizedDate(Date date) {
		// Uses long date and long time styles in the JVM's default locale, so output differs
		// between machines.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.LONG, Locale.getDefault());
		String dateStr = df.format(date);
		return dateStr;
	}

	public static String normalizeDate(Date date) {
		String dateStr = getlocalizedDate(date);
		// replaceAll treats both entries as regular expressions and deletes every match.
		String result = dateStr.replaceAll(localizedStrings[1], "");
		result = result.replaceAll(localizedStrings[2], "");
		return result;
	}
}
