/*
 * Keeps the site's configuration as JSON text records, each named by a kind and a name and read
 * and written through FSConfigPersistence. A kind is a folder path, such as services alone or
 * services followed by a folder's name. connect must come first, because it sets the root, the
 * persistence and, in cache mode, the text cache. Every record read goes through read, and write
 * and delete drop the cached entry. Locks are files under the locks folder, polled until created.
 * Backups, item uploads and relational type files are copied as plain files under the root,
 * outside the records.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerType;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The config store on the file system: each record is a JSON file under the connection's
 * location, in a folder for its kind.
 */
public class ServerConfigStore implements ConfigStore {
	private static final String MACHINES = "machines";
	private static final String SECURITY = "security";
	private static final String SECURITY_CONFIG = "config";
	private static final String TOKEN_MANAGER_CONFIG = "token";
	private static final String SERVICES = "services";
	private static final String PROTOCOL = "protocol";
	private static final String SYSTEM = "system";
	private static final String PROPERTIES = "properties";
	private static final String JOBS = "jobs";
	/**
	 * Keys inside a job's single JSON record: messages and errors are arrays that are appended to,
	 * and attributes is an object.
	 */
	private static final String JOB_NAME = "name";
	private static final String JOB_STATUS = "status";
	private static final String JOB_ATTRIBUTES = "attributes";
	private static final String JOB_MESSAGES = "messages";
	private static final String JOB_ERRORS = "errors";
	private static final String JOB_RESULT = "result";
	private static final String SITE = "site";
	private static final String PASSWORD = "password";
	private static final String METRICS = "metrics";
	private static final String LOCKS = "locks";
	private static final String LOG = "log";
	private static final String DIRECTORIES = "directories";
	private static final String UPLOADS = "uploads";
	private static final String KMZ_BACKUPS = "backups" + File.separator + "kml";
	private static final String SERVICE_BACKUPS = "backups" + File.separator + "services";
	private static final String LAST_EDITED = "lastEdited";
	private static final String FOLDERS = "folders";
	private static final String FOLDER_NAME = "folderName";
	private static final String DESCRIPTION = "description";
	private static final String CLUSTERS = "clusters";
	private static final String MACHINE_NAMES = "machineNames";
	/**
	 * The startup kind holds one record per service and machine, with minInstances and a reports
	 * array; each report has a state, a message and a code.
	 */
	private static final String STARTUP = "startup";
	private static final String MIN_INSTANCES = "minInstances";
	private static final String REPORTS = "reports";
	private static final String REPORT_STATE = "state";
	private static final String REPORT_MESSAGE = "message";
	private static final String REPORT_CODE = "code";
	private static final String ITEM_INFO = "iteminfo";
	private static final String ITEM_UPLOADS = "iteminfo-uploads";
	private static final String PERMISSIONS = "permissions";
	private static final String RELATIONAL_TYPES = "relationaltypes";
	private static final String RELATIONAL_TYPE_FILES = "relationaltype-files";
	private static final String DATASPACE = "dataspace";
	private static final String PLATFORM_SERVICES = "platformservices";
	/**
	 * Records of this kind hold a platform service's configured state under the same key a startup
	 * report uses for its state.
	 */
	private static final String PLATFORM_SERVICE_STATES = "platformservice-states";
	/**
	 * Name of the single lock that site workflows take, not a record kind.
	 */
	private static final String SITE_WORKFLOW = "site-workflow";

	/**
	 * Set by connect. Lock files, backups, uploads and relational type files are built directly on
	 * it rather than through the persistence.
	 */
	private File root;
	/**
	 * Only doBackupServerDirectories reads it; since checkLocation accepts nothing but FILESYSTEM,
	 * a connected store always holds FILESYSTEM here.
	 */
	private ConfigStoreType type;

	private FSConfigPersistence persistence;
	/** Each record's text, read when its file had the version that is the entry's key. */
	private Map<String, Map.Entry<Object, String>> cache;
	/**
	 * Maps each lock name to the thread that created its file through this store object. Locks
	 * taken by other store objects or machines never appear here, so releaseLock leaves their
	 * files alone.
	 */
	private final Map<String, Thread> heldLocks = new ConcurrentHashMap<String, Thread>();

	public ServerConfigStore() {
	}

	/**
	 * Shared by both validations and by connect. It rejects every store type except FILESYSTEM and
	 * requires the connection string to name an existing, writable directory, which then becomes
	 * the root.
	 */
	private static File checkLocation(ConfigStoreConnection conn) throws AdminException {
		if (conn.getType() != ConfigStoreType.FILESYSTEM) {
			throw new AdminException(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(conn.getType()));
		}
		File root = new File(conn.getConnectionString());
		if (!root.isDirectory() || !root.canWrite()) {
			throw new AdminException(AgsadminLogCode.CONFIG_STORE_INACCESSIBLE.params(root.getPath()));
		}
		return root;
	}

	public void validateWithoutSiteStamp(ConfigStoreConnection conn) throws AdminException {
		checkLocation(conn);
	}

	public void validate(ConfigStoreConnection conn) throws AdminException {
		File root = checkLocation(conn);
		// A site stamp, when given, must exist as a file or folder directly under the root. A null
		// stamp skips the check, which makes validate act like validateWithoutSiteStamp.
		if (conn.getSiteStamp() != null && !new File(root, conn.getSiteStamp()).exists()) {
			throw new AdminException(AgsadminLogCode.CONFIG_STORE_INACCESSIBLE.params(root.getPath()));
		}
	}

	public void connect(ConfigStoreConnection conn) throws AdminException {
		connect(conn, false);
	}

	/**
	 * Each call replaces the root, the persistence and the cache, so any text cached by an earlier
	 * connection is dropped.
	 */
	public void connect(ConfigStoreConnection conn, boolean isCacheMode) throws AdminException {
		root = checkLocation(conn);
		type = conn.getType();
		persistence = new FSConfigPersistence(root);
		// A concurrent map because reads from many threads fill it; in plain mode it stays null,
		// and read, write and delete each test for that.
		cache = isCacheMode ? new ConcurrentHashMap<String, Map.Entry<Object, String>>() : null;
	}

	/**
	 * @return the record's text; a cached text only while its file is the one it was read from
	 */
	private String read(String kind, String name) throws AdminException {
		// The cache key joins kind and name with the platform separator; for example, kind
		// machines and name m1 give machines/m1 on Unix. write and delete remove the same key.
		String key = kind + File.separator + name;
		// The version is asked for on every call, even in cache mode, so a file rewritten by
		// another machine is read again instead of served stale.
		Object version = persistence.version(kind, name);
		Map.Entry<Object, String> cached = cache == null ? null : cache.get(key);
		// Only non-null versions are ever stored as keys, so a null version never matches and
		// always leads to a fresh read.
		if (cached != null && cached.getKey().equals(version)) {
			return cached.getValue();
		}
		String text;
		try {
			text = persistence.read(kind, name);
		} catch (IOException e) {
			throw new AdminException(e);
		}
		// A missing record (null text) is never cached, so a record created later is seen on the
		// next read.
		if (text != null && version != null && cache != null) {
			cache.put(key, new AbstractMap.SimpleImmutableEntry<Object, String>(version, text));
		}
		return text;
	}

	private void write(String kind, String name, String text) throws AdminException {
		try {
			persistence.write(kind, name, text);
		} catch (IOException e) {
			throw new AdminException(e);
		}
		if (cache != null) {
			// The entry is dropped rather than refreshed, so the next read takes the new version
			// from the persistence.
			cache.remove(kind + File.separator + name);
		}
	}

	/**
	 * A missing record gives null.
	 */
	public ServerMachine getServerMachine(String machineName) throws AdminException {
		String text = read(MACHINES, machineName);
		if (text == null) {
			return null;
		}
		JSONObject json = new JSONObject(text);
		ServerMachine machine = new ServerMachine(json.getString(ServerMachine.MACHINE_NAME));
		machine.setAdminURL(json.optString(ServerMachine.ADMIN_URL, null));
		// A record without a configured state gives STOPPED, and one without an admin URL gives
		// null.
		machine.setConfiguredState(State.valueOf(json.optString(ServerMachine.CONFIGURED_STATE, "STOPPED")));
		machine.setSynchronize(json.optBoolean(ServerMachine.SYNCHRONIZE));
		return machine;
	}

	/**
	 * Each listed name is read again through getServerMachine; a name whose record reads as null
	 * leaves a null entry in the array.
	 */
	public ServerMachine[] getAllServerMachines() throws AdminException {
		List<String> names = persistence.list(MACHINES);
		ServerMachine[] machines = new ServerMachine[names.size()];
		for (int i = 0; i < machines.length; i++) {
			machines[i] = getServerMachine(names.get(i));
		}
		return machines;
	}

	public void putServerMachine(ServerMachine machine) throws AdminException {
		JSONObject json = new JSONObject();
		json.put(ServerMachine.MACHINE_NAME, machine.getMachineName());
		json.putOpt(ServerMachine.ADMIN_URL, machine.getAdminURL());
		json.put(ServerMachine.CONFIGURED_STATE, machine.getConfiguredState().toString());
		json.put(ServerMachine.SYNCHRONIZE, machine.shouldSynchronize());
		write(MACHINES, machine.getMachineName(), json.toString());
	}

	/**
	 * A null object gives an empty map rather than null, so an absent properties object still
	 * builds a config with no properties.
	 */
	private static Map<String, String> toMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		if (json != null) {
			for (Iterator<?> keys = json.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				map.put(key, json.getString(key));
			}
		}
		return map;
	}

	/**
	 * A null object means no store of that kind is kept, and null is passed on to SecurityConfig.
	 */
	private static IdentityStoreConfig toIdentityStoreConfig(JSONObject json) {
		if (json == null) {
			return null;
		}
		return new IdentityStoreConfig(IdentityStoreType.valueOf(json.getString(IdentityStoreConfig.TYPE)),
				toMap(json.optJSONObject(IdentityStoreConfig.PROPERTIES)), json.optString(IdentityStoreConfig.CLASS, null));
	}

	public SecurityConfig getSecurityConfig() throws AdminException {
		String text = read(SECURITY, SECURITY_CONFIG);
		if (text == null) {
			return new SecurityConfig(SecurityConfig.HTTP_AND_HTTPS, null, null);
		}
		JSONObject json = new JSONObject(text);
		// Only the protocol is required; the user and role stores are each optional.
		return new SecurityConfig(json.getString(PROTOCOL),
				toIdentityStoreConfig(json.optJSONObject(IdentityStoreConfig.USER_STORE_CONFIG)),
				toIdentityStoreConfig(json.optJSONObject(IdentityStoreConfig.ROLE_STORE_CONFIG)));
	}

	/**
	 * No token record gives null, unlike getSecurityConfig, which builds defaults.
	 */
	public TokenManagerConfig getTokenManagerConfig() throws AdminException {
		String text = read(SECURITY, TOKEN_MANAGER_CONFIG);
		if (text == null) {
			return null;
		}
		JSONObject json = new JSONObject(text);
		return new TokenManagerConfig(TokenManagerType.valueOf(json.getString(TokenManagerConfig.TYPE)),
				toMap(json.optJSONObject(TokenManagerConfig.PROPERTIES)));
	}

	/**
	 * The root folder, whether named null, empty or a slash, maps to the services kind itself. Any
	 * other folder maps to a subfolder; for example, folder Maps gives services/Maps.
	 */
	private static String serviceKind(String folderName) {
		return isRoot(folderName) ? SERVICES : SERVICES + File.separator + folderName;
	}

	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
		// Records are named service.type; for example, Roads of type MapServer is Roads.MapServer,
		// so one folder can hold services of the same name with different types.
		String text = read(serviceKind(folderName), serviceName + "." + serviceType);
		if (text == null) {
			return null;
		}
		// The type is taken from the caller's argument, not from the record's text.
		Service service = new Service(new ServiceTypeInfo(serviceType));
		service.setJSONProperties(new JSONObject(text));
		return service;
	}

	public SystemProperties getSystemProperties() throws AdminException {
		String text = read(SYSTEM, PROPERTIES);
		// A missing record gives default SystemProperties rather than null.
		return text == null ? new SystemProperties() : new SystemProperties(text);
	}

	/**
	 * Unlike most getters here, a missing job is an error rather than null. Every job getter and
	 * update goes through this method.
	 */
	private JSONObject readJob(String jobId) throws AdminException {
		String text = read(JOBS, jobId);
		if (text == null) {
			throw new AdminException(AgsadminLogCode.ASYNC_JOB_NOT_FOUND.params(jobId));
		}
		return new JSONObject(text);
	}

	private static String[] toStrings(JSONArray array) {
		String[] strings = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}

	public synchronized void putAsyncJob(String jobId) throws AdminException {
		// The record starts with an empty attributes object, which the attribute methods read with
		// getJSONObject. Calling this again on an existing id replaces the job with an empty
		// record.
		write(JOBS, jobId, new JSONObject().put(JOB_ATTRIBUTES, new JSONObject()).toString());
	}

	public String[] getAllAsyncJobs() throws AdminException {
		// The job ids are the record names under the jobs kind.
		return persistence.list(JOBS).toArray(new String[0]);
	}

	/**
	 * Reading, changing and rewriting happen under this object's monitor, so two updates through
	 * the same store object cannot lose each other's change. Writers using other store objects are
	 * not held off.
	 */
	private synchronized void updateJob(String jobId, String key, Object value) throws AdminException {
		write(JOBS, jobId, readJob(jobId).put(key, value).toString());
	}

	private synchronized void addToJob(String jobId, String key, String text) throws AdminException {
		JSONObject job = readJob(jobId);
		JSONArray list = job.optJSONArray(key);
		// The first entry creates the array; for example, a first message m gives ["m"], and a
		// second one appends to it.
		job.put(key, list == null ? new JSONArray().put(text) : list.put(text));
		write(JOBS, jobId, job.toString());
	}

	public void putAsyncJobName(String jobId, String name) throws AdminException {
		updateJob(jobId, JOB_NAME, name);
	}

	public String getAsyncJobName(String jobId) throws AdminException {
		return readJob(jobId).optString(JOB_NAME, null);
	}

	public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException {
		updateJob(jobId, JOB_STATUS, status.toString());
	}

	public AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException {
		String status = readJob(jobId).optString(JOB_STATUS, null);
		// A job whose status was never set gives null.
		return status == null ? null : AsyncJobStatus.valueOf(status);
	}

	public synchronized void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException {
		JSONObject job = readJob(jobId);
		job.getJSONObject(JOB_ATTRIBUTES).put(key, value);
		write(JOBS, jobId, job.toString());
	}

	public Object getAsyncJobAttr(String jobId, String key) throws AdminException {
		JSONObject attributes = readJob(jobId).getJSONObject(JOB_ATTRIBUTES);
		// has is checked first, so a missing attribute gives null.
		return attributes.has(key) ? attributes.get(key) : null;
	}

	/**
	 * Copies every attribute into a new map; a later change to the map does not reach the record.
	 */
	public Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException {
		JSONObject attributes = readJob(jobId).getJSONObject(JOB_ATTRIBUTES);
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<?> keys = attributes.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			map.put(key, attributes.get(key));
		}
		return map;
	}

	public void putAsyncJobMessage(String jobId, String message) throws AdminException {
		addToJob(jobId, JOB_MESSAGES, message);
	}

	public String[] getAsyncJobMessages(String jobId) throws AdminException {
		// A job with no messages gives an empty array, because toStrings treats a null array as
		// length zero.
		return toStrings(readJob(jobId).optJSONArray(JOB_MESSAGES));
	}

	public void putAsyncJobError(String jobId, String error) throws AdminException {
		addToJob(jobId, JOB_ERRORS, error);
	}

	public String[] getAsyncJobErrors(String jobId) throws AdminException {
		return toStrings(readJob(jobId).optJSONArray(JOB_ERRORS));
	}

	public void putAsyncJobResult(String jobId, Object result) throws AdminException {
		updateJob(jobId, JOB_RESULT, result);
	}

	public Object getAsyncJobResult(String jobId) throws AdminException {
		JSONObject job = readJob(jobId);
		// has is checked first, so a job with no result yet gives null.
		return job.has(JOB_RESULT) ? job.get(JOB_RESULT) : null;
	}

	public String getSitePassword() throws AdminException {
		String text = read(SECURITY, SITE);
		// The stored password is encrypted and is decrypted on each call; no site record gives
		// null.
		return text == null ? null : new Cryptographer().decrypt(new JSONObject(text).getString(PASSWORD));
	}

	public boolean existsMetric(String metricName) throws AdminException {
		return read(METRICS, metricName) != null;
	}

	public Metric getMetric(String metricName) throws AdminException {
		String text = read(METRICS, metricName);
		return text == null ? null : Metric.fromJSONString(text);
	}

	/**
	 * Metrics are read one by one through getMetric; a name whose record reads as null adds a null
	 * entry.
	 */
	public Metric[] getAllMetrics() throws AdminException {
		List<Metric> metrics = new ArrayList<Metric>();
		for (String name : persistence.list(METRICS)) {
			metrics.add(getMetric(name));
		}
		return metrics.toArray(new Metric[0]);
	}

	public void putMetric(Metric metric) throws AdminException {
		write(METRICS, metric.getMetricName(), Metric.toJSON(metric).toString());
	}

	public void removeMetric(String metricName) throws AdminException {
		delete(METRICS, metricName);
	}

	/**
	 * Removes the record through the persistence and drops any cached text, the same way write
	 * does.
	 */
	private void delete(String kind, String name) {
		persistence.delete(kind, name);
		if (cache != null) {
			cache.remove(kind + File.separator + name);
		}
	}

	/**
	 * A lock name becomes a file name; for example, metrics-cpu gives locks/metrics-cpu.lock under
	 * the root.
	 */
	private File lockFile(String name) {
		return new File(new File(root, LOCKS), name + ".lock");
	}

	/**
	 * Takes a lock kept as a file in the store, so that the site's machines see it, waiting at
	 * most the given milliseconds for it.
	 */
	private void acquireLock(String name, long timeoutMillis) throws AdminException {
		File lock = lockFile(name);
		// mkdirs creates the locks folder, so the first lock can be taken in a fresh store.
		lock.getParentFile().mkdirs();
		long deadline = System.currentTimeMillis() + timeoutMillis;
		try {
			// createNewFile checks for the file and creates it in one atomic step, so only one of
			// several racing callers gets true. The others poll every 100 milliseconds.
			while (!lock.createNewFile()) {
				// The deadline is checked only after a failed attempt, so a timeout of zero still
				// makes one attempt.
				if (System.currentTimeMillis() >= deadline) {
					throw new AdminException(AgsadminLogCode.LOCK_NOT_ACQUIRED.params(name));
				}
				Thread.sleep(100);
			}
			// The holder is recorded only after the file exists, which lets releaseLock on this
			// thread delete it later.
			heldLocks.put(name, Thread.currentThread());
		} catch (IOException e) {
			throw new AdminException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the exception, so callers can still see
			// that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new AdminException(e);
		}
	}

	/**
	 * Deletes the lock's file if this thread of the store holds the lock; another holder's lock stays.
	 */
	private void releaseLock(String name) {
		// The two-argument remove takes the entry out only when its value is this very thread, in
		// one step.
		if (heldLocks.remove(name, Thread.currentThread())) {
			lockFile(name).delete();
		}
	}

	public void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException {
		// Metric and service lock names carry their kind as a prefix, so they cannot share a file
		// with each other or with the site workflow lock.
		acquireLock(METRICS + "-" + metricName, timeoutMillis);
	}

	public void releaseMetricLock(String metricName) throws AdminException {
		releaseLock(METRICS + "-" + metricName);
	}

	public LogConfig getLogConfig() throws AdminException {
		String text = read(SYSTEM, LOG);
		if (text == null) {
			return null;
		}
		JSONObject json = new JSONObject(text);
		// defaultLogConfig is built from the log and statistics folders first. The level, maximum
		// age, error report count and sampling interval read next then replace its defaults.
		LogConfig config = LogConfig.defaultLogConfig(json.optString("logDir", null),
				json.getJSONObject("statConfig").optString("statisticsDir", null));
		config.setLogLevel(Level.valueOf(json.getString("logLevel")));
		config.setMaxLogFileAge(json.getInt("maxLogFileAge"));
		config.setMaxErrReportFileCount(json.getInt("maxErrReportFileCount"));
		// statConfig is required, since both its folder and its sampling interval are read with
		// getJSONObject.
		config.getStatConfig().setSamplingInterval(json.getJSONObject("statConfig").getInt("samplingInterval"));
		return config;
	}

	public void putLogConfig(LogConfig config) throws AdminException {
		JSONObject stats = new JSONObject().putOpt("statisticsDir", config.getStatConfig().getStatisticsDir())
				.put("samplingInterval", config.getStatConfig().getSamplingInterval());
		// Writes the same keys getLogConfig reads, with the statistics settings nested under
		// statConfig.
		write(SYSTEM, LOG, new JSONObject().putOpt("logDir", config.getLogDir())
				.put("logLevel", config.getLogLevel().toString()).put("maxLogFileAge", config.getMaxLogFileAge())
				.put("maxErrReportFileCount", config.getMaxErrReportFileCount()).put("statConfig", stats).toString());
	}

	/**
	 * Parses every directory record and keeps only those whose type field equals the enum's
	 * toString text, so each call reads all directories.
	 */
	public ServerDirectory[] getAllServerDirs(ServerDirectoryType dirType) throws AdminException {
		List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
		for (String name : persistence.list(DIRECTORIES)) {
			JSONObject json = new JSONObject(read(DIRECTORIES, name));
			if (dirType.toString().equals(json.getString("type"))) {
				dirs.add(new ServerDirectory(name, dirType, json.getString("physicalPath"),
						json.optString("virtualPath", null)));
			}
		}
		return dirs.toArray(new ServerDirectory[0]);
	}

	public boolean existsPkg(String itemId) throws AdminException {
		// A null id is answered false before any read.
		return itemId != null && read(UPLOADS, itemId) != null;
	}

	public Item[] getAllPkgs() throws AdminException {
		List<Item> items = new ArrayList<Item>();
		for (String id : persistence.list(UPLOADS)) {
			JSONObject json = new JSONObject(read(UPLOADS, id));
			// The item's id is the record's name, not a field inside its JSON.
			Item item = new Item(json.getString(Item.ITEM_NAME));
			item.setItemID(id);
			item.setPathOnServer(json.optString(Item.PATH_ON_SERVER, null));
			items.add(item);
		}
		return items.toArray(new Item[0]);
	}

	public void putPkg(Item item) throws AdminException {
		write(UPLOADS, item.getItemID(), Item.toJSON(item).toString());
	}

	public boolean doBackupServerDirectories() {
		return type != ConfigStoreType.FILESYSTEM;
	}

	public void putKmzBackup(String kmzItemName, String pathToKmz) throws AdminException {
		// The KMZ is copied under backups/kml by its item name, replacing any earlier copy of the
		// same name.
		File backup = new File(new File(root, KMZ_BACKUPS), kmzItemName);
		backup.getParentFile().mkdirs();
		try {
			Files.copy(new File(pathToKmz).toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	private static boolean isRoot(String folderName) {
		// null, empty and a slash all name the root folder.
		return folderName == null || folderName.isEmpty() || folderName.equals("/");
	}

	public Folder[] getAllFolders() throws AdminException {
		List<Folder> folders = new ArrayList<Folder>();
		// The root folder has no record, so it is built by hand with an empty name and placed
		// first.
		folders.add(new Folder(""));
		for (String name : persistence.list(FOLDERS)) {
			folders.add(getFolder(name));
		}
		return folders.toArray(new Folder[0]);
	}

	/**
	 * The root is answered without a read, so it always exists; any other folder is null without a
	 * record.
	 */
	public Folder getFolder(String folderName) throws AdminException {
		if (isRoot(folderName)) {
			return new Folder("");
		}
		String text = read(FOLDERS, folderName);
		if (text == null) {
			return null;
		}
		Folder folder = new Folder(folderName);
		folder.setDescription(new JSONObject(text).optString(DESCRIPTION, null));
		return folder;
	}

	public boolean existsFolder(String folderName) throws AdminException {
		return getFolder(folderName) != null;
	}

	public void putFolder(Folder folder) throws AdminException {
		// Nothing is written for the root folder, which getFolder builds without a record.
		if (!isRoot(folder.getName())) {
			write(FOLDERS, folder.getName(), new JSONObject().put(FOLDER_NAME, folder.getName())
					.putOpt(DESCRIPTION, folder.getDescription()).toString());
		}
	}

	public Service[] getAllServices(String folderName) throws AdminException {
		List<Service> services = new ArrayList<Service>();
		for (String name : persistence.list(serviceKind(folderName))) {
			// The name is split at the last dot; for example, a.b.MapServer gives service a.b and
			// type MapServer.
			int dot = name.lastIndexOf('.');
			services.add(getService(folderName, name.substring(0, dot), name.substring(dot + 1)));
		}
		return services.toArray(new Service[0]);
	}

	/**
	 * Uses the same folder kind and service.type name that getService reads, and replaces any
	 * earlier record.
	 */
	public void putService(String folderName, Service service) throws AdminException {
		write(serviceKind(folderName), service.getName() + "." + service.getType(),
				service.getJsonProperties().toString());
	}

	public void removeService(String folderName, String serviceName, String serviceType) throws AdminException {
		delete(serviceKind(folderName), serviceName + "." + serviceType);
	}

	private static String serviceKey(String folderName, String serviceName, String serviceType)
			throws AdminException {
		// Any slashes in the fully qualified name become underscores, so the key works as one flat
		// file name for locks and reports.
		return new FQServiceName(folderName, serviceName, serviceType).getFQSN().replace('/', '_');
	}

	public void acquireServiceLock(String folderName, String serviceName, String serviceType, long timeoutMillis)
			throws AdminException {
		acquireLock(SERVICES + "-" + serviceKey(folderName, serviceName, serviceType), timeoutMillis);
	}

	public void releaseServiceLock(String folderName, String serviceName, String serviceType) throws AdminException {
		releaseLock(SERVICES + "-" + serviceKey(folderName, serviceName, serviceType));
	}

	public Cluster[] getAllClusters() throws AdminException {
		List<Cluster> clusters = new ArrayList<Cluster>();
		for (String name : persistence.list(CLUSTERS)) {
			clusters.add(getCluster(name));
		}
		return clusters.toArray(new Cluster[0]);
	}

	public Cluster getCluster(String clusterName) throws AdminException {
		String text = read(CLUSTERS, clusterName);
		return text == null ? null
				: new Cluster(clusterName, toStrings(new JSONObject(text).optJSONArray(MACHINE_NAMES)));
	}

	private static String reportsName(String folderName, String serviceName, String serviceType, String machineName)
			throws AdminException {
		// Joins the service key and the machine name with @, so each service has one reports
		// record per machine.
		return serviceKey(folderName, serviceName, serviceType) + "@" + machineName;
	}

	public void activateServiceStartupReports(String folderName, String serviceName, String serviceType,
			String machineName, int minInstances) throws AdminException {
		// Activation writes a fresh record with an empty reports array, dropping any reports from
		// an earlier activation.
		write(STARTUP, reportsName(folderName, serviceName, serviceType, machineName),
				new JSONObject().put(MIN_INSTANCES, minInstances).put(REPORTS, new JSONArray()).toString());
	}

	public void deactivateServiceStartupReports(String folderName, String serviceName, String serviceType,
			String machineName) throws AdminException {
		delete(STARTUP, reportsName(folderName, serviceName, serviceType, machineName));
	}

	public boolean isServiceStartupReportsActive(String folderName, String serviceName, String serviceType,
			String machineName) throws AdminException {
		// Reports are active exactly while their record exists; deactivating deletes it.
		return read(STARTUP, reportsName(folderName, serviceName, serviceType, machineName)) != null;
	}

	public synchronized void putServiceStartupReport(String folderName, String serviceName, String serviceType,
			String machineName, ServiceStartupReport report) throws AdminException {
		String name = reportsName(folderName, serviceName, serviceType, machineName);
		String text = read(STARTUP, name);
		// Reports are refused unless collection is active for this service and machine.
		if (text == null) {
			throw new AdminException(AgsadminLogCode.STARTUP_REPORTS_NOT_ACTIVE.params(name));
		}
		JSONObject reports = new JSONObject(text);
		// Each report is appended as state text, optional message and code;
		// getAllServiceStartupReports reads these keys back in order.
		reports.getJSONArray(REPORTS).put(new JSONObject().put(REPORT_STATE, report.getState().toString())
				.putOpt(REPORT_MESSAGE, report.getMessage()).put(REPORT_CODE, report.getCode()));
		write(STARTUP, name, reports.toString());
	}

	public ServiceStartupReport[] getAllServiceStartupReports(String folderName, String serviceName,
			String serviceType, String machineName) throws AdminException {
		String text = read(STARTUP, reportsName(folderName, serviceName, serviceType, machineName));
		// Inactive collection gives null rather than an empty array; getNumberOfReports turns that
		// into 0.
		if (text == null) {
			return null;
		}
		JSONArray list = new JSONObject(text).getJSONArray(REPORTS);
		ServiceStartupReport[] reports = new ServiceStartupReport[list.length()];
		for (int i = 0; i < reports.length; i++) {
			JSONObject json = list.getJSONObject(i);
			reports[i] = new ServiceStartupReport(new FQServiceName(folderName, serviceName, serviceType), machineName);
			reports[i].putState(ServiceStartupState.valueOf(json.getString(REPORT_STATE)));
			reports[i].putMessage(json.optString(REPORT_MESSAGE, null));
			reports[i].putCode(json.optInt(REPORT_CODE));
		}
		return reports;
	}

	public int getNumberOfReports(String folderName, String serviceName, String serviceType, String machineName)
			throws AdminException {
		// Counts by parsing every report, so the cost grows with the number of reports collected.
		ServiceStartupReport[] reports = getAllServiceStartupReports(folderName, serviceName, serviceType, machineName);
		return reports == null ? 0 : reports.length;
	}

	/**
	 * The same root rule as serviceKind, applied under the iteminfo kind.
	 */
	private static String itemInfoKind(String folderName) {
		return isRoot(folderName) ? ITEM_INFO : ITEM_INFO + File.separator + folderName;
	}

	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType)
			throws AdminException {
		String text = read(itemInfoKind(folderName), serviceName + "." + serviceType);
		// No record gives an empty item info built from {} rather than null.
		return new ServiceItemInfo(text == null ? "{}" : text);
	}

	public void putServiceItemInfo(String folderName, String serviceName, String serviceType,
			ServiceItemInfo itemInfo) throws AdminException {
		write(itemInfoKind(folderName), serviceName + "." + serviceType, itemInfo.getInfo().toString());
	}

	private File uploadsDir(String folderName, String serviceName, String serviceType) throws AdminException {
		// Uploads sit under iteminfo-uploads in a path made from the service's fully qualified
		// name as it is, without the slash replacement that locks and reports use.
		return new File(new File(root, ITEM_UPLOADS), new FQServiceName(folderName, serviceName, serviceType).getFQSN());
	}

	public String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType)
			throws AdminException {
		File dir = uploadsDir(folderName, serviceName, serviceType);
		List<String> paths = new ArrayList<String>();
		for (File file : FileUtil.findFiles(dir, File::isFile, true)) {
			// Each found file's path is made relative to the uploads folder; for example,
			// dir/img/a.png gives img/a.png.
			paths.add(dir.toPath().relativize(file.toPath()).toString());
		}
		return paths.toArray(new String[0]);
	}

	public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName,
			String serviceType, String relativePath) throws AdminException {
		File file = new File(uploadsDir(folderName, serviceName, serviceType), relativePath);
		try {
			// A missing file gives null; otherwise the caller owns the open stream and closes it
			// through UploadContent.close.
			return file.isFile() ? new ServiceItemInfo.UploadContent(new FileInputStream(file)) : null;
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	public void putServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType,
			String relativePath, InputStream content) throws AdminException {
		File file = new File(uploadsDir(folderName, serviceName, serviceType), relativePath);
		// Parent folders are created, so a relative path with subfolders can be written; an
		// existing file is replaced.
		file.getParentFile().mkdirs();
		try {
			Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	public void putServiceBackup(String fqsn, String directoryName, File source, long lastEditedTimeStamp)
			throws AdminException {
		// Each directory's copy goes to backups/services, then the fqsn, then the directory name.
		// The lastEdited file sits one level up and is shared by all of the service's directories.
		File backup = new File(new File(new File(root, SERVICE_BACKUPS), fqsn), directoryName);
		try {
			for (File file : FileUtil.findFiles(source, File::isFile, true)) {
				// Each file keeps its path relative to the source, so the backup mirrors the
				// source's layout.
				File copy = new File(backup, source.toPath().relativize(file.toPath()).toString());
				copy.getParentFile().mkdirs();
				Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The timestamp is written only after every file is copied, so a failed copy leaves
			// the earlier timestamp in place.
			FileUtil.writeStringToFile(new File(backup.getParentFile(), LAST_EDITED).getPath(),
					String.valueOf(lastEditedTimeStamp), false);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	public void removeServiceBackup(String fqsn) throws AdminException {
		File backup = new File(new File(root, SERVICE_BACKUPS), fqsn);
		// A failed delete is reported as an error rather than passed over.
		if (!FileUtil.deleteDir(backup.getPath())) {
			throw new AdminException(AgsadminLogCode.SERVICE_BACKUP_NOT_REMOVED.params(fqsn));
		}
	}

	public void removePermissions(String resourceName) throws AdminException {
		// Slashes in the resource name become underscores, so a nested resource maps to one flat
		// record name.
		delete(PERMISSIONS, resourceName.replace('/', '_'));
	}

	public RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException {
		List<RelationalDatastoreType> types = new ArrayList<RelationalDatastoreType>();
		for (String id : persistence.list(RELATIONAL_TYPES)) {
			// The record's text is handed whole to the type's constructor, the same text
			// putRelationalDatastoreType writes with toString.
			types.add(new RelationalDatastoreType(read(RELATIONAL_TYPES, id)));
		}
		return types.toArray(new RelationalDatastoreType[0]);
	}

	public RelationalDatastoreType getRelationalDatastoreType(String typeId) throws AdminException {
		String text = read(RELATIONAL_TYPES, typeId);
		return text == null ? null : new RelationalDatastoreType(text);
	}

	public void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException {
		write(RELATIONAL_TYPES, type.getId(), type.toString());
	}

	public void removeRelationalDatastoreType(String typeId) throws AdminException {
		delete(RELATIONAL_TYPES, typeId);
	}

	private File relationalTypeFile(String fileName) {
		return new File(new File(root, RELATIONAL_TYPE_FILES), fileName);
	}

	public InputStream getRelationalDatastoreTypeFile(String fileName) throws AdminException {
		File file = relationalTypeFile(fileName);
		try {
			return file.isFile() ? new FileInputStream(file) : null;
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	public void putRelationalDatastoreTypeFile(String fileName, InputStream content) throws AdminException {
		File file = relationalTypeFile(fileName);
		file.getParentFile().mkdirs();
		try {
			Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	public void removeRelationalDatastoreTypeFile(String fileName) throws AdminException {
		// Deleting a file that is absent does nothing.
		relationalTypeFile(fileName).delete();
	}

	public String getDataspaceXml() throws AdminException {
		String text = read(SYSTEM, DATASPACE);
		// The XML is kept as a string inside a JSON object under the dataspace key, since every
		// record here is JSON text.
		return text == null ? null : new JSONObject(text).getString(DATASPACE);
	}

	public void putDataspaceXml(String xml) throws AdminException {
		write(SYSTEM, DATASPACE, new JSONObject().put(DATASPACE, xml).toString());
	}

	public List<PlatformService> getAllPlatformServices() throws AdminException {
		List<PlatformService> services = new ArrayList<PlatformService>();
		for (String id : persistence.list(PLATFORM_SERVICES)) {
			services.add(getPlatformService(id));
		}
		return services;
	}

	public PlatformService getPlatformService(String serviceId) throws AdminException {
		String text = read(PLATFORM_SERVICES, serviceId);
		// Each platform service is rebuilt from its JSON through the factory singleton.
		return text == null ? null : PlatformServiceFactory.getInstance().create(new JSONObject(text));
	}

	public void putPlatformService(PlatformService service) throws AdminException {
		write(PLATFORM_SERVICES, service.getId(), service.toJSON().toString());
	}

	public State getPlatformServiceStatus(String serviceId) throws AdminException {
		String text = read(PLATFORM_SERVICE_STATES, serviceId);
		// No state record gives STOPPED.
		return text == null ? State.STOPPED : State.valueOf(new JSONObject(text).getString(REPORT_STATE));
	}

	public void putPlatformServiceStatus(PlatformService service, State state) throws AdminException {
		write(PLATFORM_SERVICE_STATES, service.getId(), new JSONObject().put(REPORT_STATE, state.toString()).toString());
	}

	public void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException {
		// One lock for the whole site, shared through the store with every machine that uses the
		// same root.
		acquireLock(SITE_WORKFLOW, timeoutMillis);
	}

	public void releaseSiteWorkflowLock() throws AdminException {
		releaseLock(SITE_WORKFLOW);
	}

	public void removeServerMachine(String machineName) throws AdminException {
		// Only the machine's record is removed, along with its cached text.
		delete(MACHINES, machineName);
	}
}
