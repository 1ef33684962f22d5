/*
 * Runs and manages the local ZooKeeper server process as a platform service. start() takes a
 * non-blocking lock and looks for a running ZooKeeper Java process by its command line. It then
 * either relaunches that process with the existing config or kills any stray process, writes or
 * updates the config files through ZooKeeperConfig, launches a new process on a background thread
 * and asks the ensemble to add this machine by dynamic reconfiguration. A static
 * ZooKeeperConnectionsListener is shared across instances: the full start path sets it and stop()
 * clears it before killing the process and writing the site state to a node on the other machines.
 * The config-store state of this service steers config rewriting, the reconfiguration loop and the
 * state node.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.CuratorClientFactory;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperMachineInfo;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.admin.ZooKeeperAdmin;
import org.apache.zookeeper.data.Stat;

/**
 * Platform service that manages the local ZooKeeper server process.
 */
public class ZooKeeper implements PlatformService {

	/**
	 * Shared by every instance and by the static helpers; it is assigned in the static
	 * initializer.
	 */
	static Logger logger;

	public static final String PROP_SSL = "ssl";
    public static final String PROP_CLIENT_CONNECTION_PORT = "";
    public static final String PROP_PEER_CONNECTION_PORT = "";
    public static final String PROP_LEADER_ELECTION_PORT = "";
    public static final String PROP_VERSION = "";
    public static final String PROP_CONNECTSTRING = "";
	public static final String NAME  = "";
	public static final String VERSION  = "";

	/**
	 * Fallback ports used by getPortProperty when the service properties are absent or lack the
	 * matching key.
	 */
	public static final int DEFAULT_CLIENT_PORT = 2181;
	public static final int DEFAULT_PEER_PORT = 2182;
	public static final int DEFAULT_LEADER_ELECTION_PORT = 2190;

	public static final String ROOT_ZK_AGS_NODE = "";
	public static final String PS_SHUTDOWN_NODE = "";
	public static final String PS_STATE_NODE = "";

	/**
	 * Resolved once from PathFinder in the static initializer, so every instance in the JVM shares
	 * one local ZooKeeper layout.
	 */
	static final Path localRepoDir;
	static final Path zkBaseDir;
	static final Path dataDir;
	static final Path configFile;
	static final Path myIdFile;
    static final String zkRuntimePath;
	static final String zkStartArgs;

	/**
	 * Built once with the full command line; each startZooKeeperServer call reuses it to start a
	 * new process.
	 */
	private static ProcessBuilder zkProcessBuilder;
    /**
     * Set by the full start path and cleared by stop(); start() uses its presence to choose
     * between a bare relaunch and a fresh setup.
     */
    private static ZooKeeperConnectionsListener connectionsListener;

	/**
	 * releaseAllCurators is called on it before a fresh start and at the beginning of stop().
	 */
	public static final CuratorClientFactory cfcFactory;
	static int flowFlag = 0;

	private JSONObject jsonConfig;

	/**
	 * Taken with tryLock, so a concurrent caller of start() returns STARTING at once instead of
	 * waiting.
	 */
	private static ReentrantLock startLock;

	static {
		zkStartArgs = "";
        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		localRepoDir = Paths.get(PathFinder.getRuntimeDir(false), "");
		zkBaseDir = Paths.get(PathFinder.getDefaultLocalRepositoryDir(false), "");
		dataDir = Paths.get(zkBaseDir.toString(), "");
		configFile = Paths.get(zkBaseDir.toString(), "");
		myIdFile = Paths.get(zkBaseDir.toString(), "");
		zkRuntimePath = Paths.get(PathFinder.getRuntimeDir(false), "").toString();
        connectionsListener = null;
		cfcFactory = new CuratorClientFactory();
		startLock = new ReentrantLock();
		// The command is assembled once here, so the classpath and config file path (the last
		// argument) stay fixed for the JVM's lifetime.
		zkProcessBuilder = ProcessUtil.generateShellProcessBuilder(
				localRepoDir.toString(),
				Paths.get(zkRuntimePath, "", "").toString(),
				new String[] {
					"" + localRepoDir,
					"",
					buildClassPath(),
					"",
					"",
					"",
					configFile.toString()});
	}

	// Classpath of the ZooKeeper server process; every entry is relative to localRepoDir
	private static String buildClassPath() {
		String[] paths = {
			"",
			Paths.get("", "").toString(),
			Paths.get("", "").toString() + File.separator + "",
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "").toString(),
			Paths.get("", "", "").toString() + File.separator + "",
			Paths.get("").toString(),
			""};

		// Prefixes each entry with localRepoDir and joins the entries with the platform path
		// separator; the first flag keeps a separator from leading the result, e.g. entries a and
		// b on Linux give /repo/a:/repo/b.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String path : paths) {
			if (first) {
				first = false;
			} else {
				sb.append(File.pathSeparator);
			}
			sb.append(localRepoDir.toString()).append(File.separator).append(path);
		}
		return sb.toString();
	}

	@Override
	public void initialize(JSONObject config) {
		this.jsonConfig = config;
	}

	@Override
	public String getId() {
		return jsonConfig.getString("");
	}

	@Override
	public String getProvider() {
		return jsonConfig.getString("");
	}

	@Override
	public PlatformServiceType getType() {
		return PlatformServiceType.SYNCHRONIZATION_SERVICE;
	}

	@Override
	public boolean supportsStart() {
		return true;
	}

	@Override
	public boolean supportsStop() {
		return true;
	}

	/**
	 * Falls back to dflt when the properties object is null or lacks the key, e.g. a missing
	 * client key yields 2181.
	 */
	private int getPortProperty(final String key, final int dflt) {
		JSONObject props = jsonConfig.getJSONObject("");
		int port = dflt;
		try {
			if ((props != null) && (props.has(key))) {
				port = props.getInt(key);
			}
		} finally {}
		return port;
	}

	public int getClientConnectPort() {
		return getPortProperty("", DEFAULT_CLIENT_PORT);
	}

	public int getPeerPort() {
		return getPortProperty("", DEFAULT_PEER_PORT);
	}

	public int getLeaderElectionPort() {
		return getPortProperty("", DEFAULT_LEADER_ELECTION_PORT);
	}

	/**
	 * Writes fresh properties when either the config file or the myid file is missing; otherwise
	 * it updates the existing ones.
	 */
	private ZooKeeperConfig createConfig() throws Exception {
		ZooKeeperConfig config = new ZooKeeperConfig(
				configFile,
				myIdFile,
				dataDir,
				getClientConnectPort(),
				this);
		boolean configExists = Files.exists(configFile) && Files.exists(myIdFile);
		try {
			if (!configExists) {
				config.createZooKeeperProperties();
				return config;
			}

			boolean running = true;
			// The config-store state decides the flag, not the process: every state except
			// STARTING counts as running.
			if (State.STARTING.equals(this.getConfigState())) {
				running = false;
			}
			config.updateZooKeeperProperties(running);
		} catch (Exception ex) {
			throw ex;
		}

		return config;
	}

	/**
	 * The machine ID runs from after a fixed prefix up to the first '=', and the name runs from
	 * after that '=' to the next delimiter; a line without '=' makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private ZooKeeperMachineInfo parseMachineInfo(final String s) {
		final int equalsIndex = s.indexOf('=', "".length() + 1);
		final String machineID = s.substring("".length(), equalsIndex);

		final int endIndex = s.indexOf("", equalsIndex + 1);
		final String machineName = s.substring(equalsIndex + 1, endIndex);

		return new ZooKeeperMachineInfo(machineName, machineID);
	}

	/**
	 * Only lines starting with the server prefix are parsed; a config with no such line gives an
	 * empty list.
	 */
	public List<ZooKeeperMachineInfo> getMachineInfosFromConfig(final String configString) {
		List<ZooKeeperMachineInfo> infos = new ArrayList<>();
		for (String s : configString.split("")) {
			try {
				if (s.startsWith("")) {
					infos.add(parseMachineInfo(s));
				}
			} finally {}
		}

		return infos;
	}

	/**
	 * Names match case-insensitively, so HOST1 and host1 count as the same machine; this tells
	 * whether a reconfigure result already includes this machine.
	 */
	private boolean isLocalMachineListed(
			final ZooKeeperConfig config,
			final String newConfigString) {
		List<ZooKeeperMachineInfo> infos = getMachineInfosFromConfig(newConfigString);
		final String localMachineName = config.getMyMachineName();
		for (ZooKeeperMachineInfo info : infos) {
			try {
				if (info.getMachineName().equalsIgnoreCase(localMachineName)) {
					return true;
				}
			} finally {}
		}

		return false;
	}

	/**
	 * Adds this machine's server line to the ensemble through ZooKeeperAdmin.reconfigure in up to
	 * 10 attempts, each preceded by a one-second sleep. The loop ends early once the returned
	 * config lists this machine or the service state becomes STOPPED or STOPPING. It returns at
	 * once without an external connection; once a client is obtained, the finally block closes it.
	 */
	private void reconfigureCluster(final ZooKeeperConfig config) {

		final CuratorFramework client = config.getExternalConnectionForReconfig();
		if (client == null) {
			return;
		}

		String newConfigString = "";
		int retriesAllowed = 10;
		Stat stat = new Stat();

		// Only a LATENT client is started, since Curator rejects a second start().
		if (client.getState() == CuratorFrameworkState.LATENT) {
			client.start();
		}

		try {
			client.blockUntilConnected();
		} catch (InterruptedException iex) {
			// go on with the reconfiguration even if the wait was interrupted
		}

		try {
			while (retriesAllowed > 0) {
				// Checked on every attempt, so a stop issued during reconfiguration ends the loop.
				State configState = getConfigState();
				if (State.STOPPED.equals(configState) || State.STOPPING.equals(configState)) {
					break;
				}

				final List<String> server = new ArrayList<>();
				final String myid = config.getMyID();
				try {
					// An IOException here becomes a RuntimeException, which leaves the loop and is
					// only logged by the outer catch.
					server.add(config.getMyConfigLine());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}

				Uninterruptibles.sleepUninterruptibly(1L, TimeUnit.SECONDS);
				org.apache.zookeeper.ZooKeeper zk = client.getZookeeperClient().getZooKeeper();
				try {
					// Decremented before the calls, so a failing attempt still counts toward the
					// limit of 10.
					retriesAllowed--;
					// Loads the current config version into stat; the re-add below uses that
					// version as its expected version.
					zk.getConfig(false, stat);
					// Incremental reconfiguration: the joining list holds this server, there is no
					// leaving list, and version -1 skips the version check.
					byte[] configBytes = ((ZooKeeperAdmin) zk).reconfigure(server, null, null, -1, new Stat());
					newConfigString = new String(configBytes);
				} catch (KeeperException ke) {
					logger.debug(ke);
					// Other KeeperException codes fall through to the listing check with the
					// previous newConfigString.
					if (ke.code() == KeeperException.Code.NEWCONFIGNOQUORUM) {
						// Without a quorum for the new config, remove this server's id first and then add it again
						try {
							((ZooKeeperAdmin) zk).reconfigure(null, Arrays.asList(myid), null, -1, new Stat());
							// Re-adds this server with the version read by getConfig as the
							// expected version.
							byte[] configBytes = ((ZooKeeperAdmin) zk).reconfigure(server, null, null, stat.getVersion(), new Stat());
							newConfigString = new String(configBytes);
						} catch (KeeperException ke1) {
							// Kept the NEWCONFIGNOQUORUM error again. Try using different Id the next time
							config.incrementMyid();
							logger.debug(ke1);
							continue;
						}
					}
				} catch (Exception ex) {
					// A failure other than KeeperException uses up the attempt and skips the
					// listing check.
					logger.debug(ex);
					continue;
				}

				if (isLocalMachineListed(config, newConfigString)) {
					break;
				}
			}
			// Logged as severe only when all 10 attempts were used and the last result still lacks
			// this machine; a break on a stop state logs nothing.
			if (retriesAllowed == 0 && !isLocalMachineListed(config, newConfigString)) {
				logger.log(Level.SEVERE, AgsadminLogCode.ZK_FAILED_NEW_CONFIG.params(localMachineName()), new String[0]);
			}
		} catch (Throwable ex) {
			logger.debug(ex);
		} finally {
			client.close();
		}
	}

	/**
	 * Returns as soon as the launcher thread starts; the caller waits neither for the process nor
	 * for the reconfiguration. The thread pipes the process output to System.out, runs
	 * reconfigureCluster while the server starts, then blocks until the output ends and the
	 * process exits.
	 */
	public void startZooKeeperServer(final ZooKeeperConfig zkConfig) throws AdminException {
		try {
			final Runnable exec = new Runnable() {

				@Override
				public void run() {
					logger.debug(zkProcessBuilder.command().toString());
					Process process;
					Pipe outPipe;
					try {
						process = zkProcessBuilder.start();
						outPipe = new Pipe(process.getInputStream(),System.out);
						outPipe.start();
						// Runs right after launch, concurrently with server startup;
						// reconfigureCluster waits for its own connection before reconfiguring.
						reconfigureCluster(zkConfig);
						outPipe.join();
						process.waitFor();
						return;
					} catch (Throwable ex) {
						logger.debug(ex);
						return;
					}
				}
			};

			final Thread t = new Thread(exec);
			t.setName("");
			t.start();
		} catch (final Exception e) {
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Gives the first PID whose Java command line matches, or null when nothing matches or the
	 * lookup throws; with several matches only the first is used.
	 */
	private Integer findZooKeeperProcess() {
		Integer pid = null;
		try {
			List<Integer> pids = ProcessUtil.getJAVAProcessPIDUsingCommandLine("");
			if (pids.size() > 0) {
				pid = pids.get(0);
			}
		} catch (Throwable ex) {
			logger.debug(ex);
		}
		return pid;
	}

	private static String localMachineName() throws AdminException {
		String host = ServerMachineConfigurator.getServerMachineConfig().getMachineName();
		return host;
	}

	/**
	 * The state recorded in the site config store, which may differ from whether a process is
	 * actually running.
	 */
	public State getConfigState() throws AdminException {
		final String id = jsonConfig.getString("");
		final State state = SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(id);

		return state;
	}

	@Override
	public State start() throws AdminException {
		boolean startLockAcquired = false;
		startLockAcquired = startLock.tryLock();
		if (!startLockAcquired) return State.STARTING;

		try {
			Integer pid = findZooKeeperProcess();
			// With a listener already present, only a missing process is relaunched with the
			// listener's existing config: no config rewrite and no new monitoring thread.
			if (connectionsListener != null) {
				if(pid == null)
					startZooKeeperServer(connectionsListener.getZkConfig());
			} else {
				// Fresh start: any process found is killed first, so only the process launched
				// below remains.
				if (pid != null) {
					killZooKeeperProcess(pid);
				}

				final ZooKeeperConfig config = createConfig();
				cfcFactory.releaseAllCurators();
				startZooKeeperServer(config);
				connectionsListener = new ZooKeeperConnectionsListener(config);
				// Monitoring starts on its own thread, so start() returns without waiting for it
				// or for the server.
				final Thread t = new Thread(new Runnable() { public void run() { connectionsListener.startMonitoring(config.getZkClient(), getId()); } });
				t.start();
			}
		} catch (Exception ex) {
			logger.debug(ex);
			throw new AdminException(ex);
		}

		finally {
			if (startLockAcquired && this.startLock.isHeldByCurrentThread()){
				try {
					this.startLock.unlock();
				} finally {}
			}
		}


		// STARTED means the launch was initiated, not that the server answers requests; status()
		// checks that.
		return State.STARTED;
	}

	/**
	 * A null pid triggers a lookup and a quiet return when no process exists. The PID is killed
	 * through ProcessUtil with the pkill path; if a ZooKeeper process is still found,
	 * Spark.killProcess is tried on the newly found PID, and a process that survives both is only
	 * logged.
	 */
	public void killZooKeeperProcess(Integer pid) throws Exception {
		if (pid == null) {
			pid = findZooKeeperProcess();
			if (pid == null) {
				logger.debug("");
				return;
			}
		}

		try {
			logger.debug("" + pid);
			ProcessUtil.kill(pid, null, PathFinder.getPathToPkillExe());

			if (findZooKeeperProcess() == null) return;
			logger.debug("" + pid + "");
			Spark.killProcess(findZooKeeperProcess(), "");
			if (findZooKeeperProcess() == null) return;
			logger.debug("" + findZooKeeperProcess() + "");
			return;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Writes this service's config-store state as UTF-8 to the state node, creating it with its
	 * parents if needed. The connection string leaves out the local machine, so after the local
	 * server is killed the write goes to the other machines. Short timeouts and one retry keep it
	 * brief, and any failure is only logged.
	 */
	private void updateStateNode() {
		try {
			final String connectionString = buildConnectionString(getClientConnectPort(), false);
			try (CuratorFramework client = cfcFactory.newClient(connectionString,1000, 500, new RetryNTimes(1,500))) {
				client.start();
				if(client.checkExists().forPath("") == null){
					client.create().creatingParentsIfNeeded().forPath("");
				}

				logger.debug("");
				client.setData().forPath("", getConfigState().toString().getBytes(StandardCharsets.UTF_8));
				Uninterruptibles.sleepUninterruptibly(1L, TimeUnit.SECONDS);
			}
		} catch (Throwable ex) {
			logger.debug(ex);
		}
	}

	@Override
	public State stop() throws AdminException {
		logger.debug(this.getClass().getSimpleName() + "");
		try {
			cfcFactory.releaseAllCurators();

			if(connectionsListener != null){
				logger.debug("");
				connectionsListener.stopMonitoring();
				logger.debug("");
				connectionsListener = null;
			}

			logger.debug("");
			Integer pid = findZooKeeperProcess();
			logger.debug("" + pid);
			if (pid != null) {
				logger.debug("");
				killZooKeeperProcess(pid);
				logger.debug("");

				Thread t = new Thread(new Runnable() {

					public void run() {
						updateStateNode();
					}
				});

				t.start();
			}

		} catch (Throwable ex) {
			logger.debug(ex);
		}

		if (findZooKeeperProcess() == null) {
			return State.STOPPED;
		}
		return State.STOPPING;
	}

	@Override
	public State status() throws AdminException {
		if (findZooKeeperProcess() != null) {
			try {
				// Probes the local server by its fully qualified host name and client port;
				// because a process exists, any connection or check failure yields UNKNOWN rather
				// than STOPPED.
				final String connectionString = AGSIPUtil.getFQLocalHost() + "" + getClientConnectPort();
				try (CuratorFramework client = cfcFactory.newClient(connectionString,1000,1000,new RetryOneTime(1000))) {
					client.start();
					client.checkExists().forPath("");
					return State.STARTED;
				}
			} catch (Throwable ex) {
				logger.debug(ex);
				return State.UNKNOWN;
			}
		}

		return State.STOPPED;
	}

	public static String createConnectionString(int clientConnectPort) throws AdminException {
		return buildConnectionString(clientConnectPort, true);
	}

	/**
	 * Builds one name:port entry per available server machine, so machines a and b with port 2181
	 * give a:2181 and b:2181. A site with no machines, or one holding only the local machine when
	 * it is excluded, gives an empty string.
	 */
	private static String buildConnectionString(int port, boolean includeLocalMachine) throws AdminException {
		String zkConnectionString;
		SiteManager manager = SiteManager.getInstance();

		String localMachineName = localMachineName();
		Set<String> machineNames = manager.getServerMachineManager().getAvailableServerMachines().keySet();

		StringBuffer buff = new StringBuffer();
		for(String machineName : machineNames) {
			// A machine is skipped only when includeLocalMachine is false and its name equals the
			// local name; this comparison is case-sensitive, unlike isLocalMachineListed.
			if (!(includeLocalMachine || !machineName.equals(localMachineName)))continue;
			if (buff.length() > 0) {
				buff.append("");
			}
			buff.append(machineName).append(':').append(port);
		}
		zkConnectionString = buff.toString();

		return zkConnectionString;
	}

	private boolean hasRequiredKeys(JSONObject properties) {
		if (!(properties.has("") && properties.has(""))) {
				return false;
		}
		return true;
	}

	/**
	 * Refreshes the stored properties when a non-empty connection string built from all machines
	 * differs from the stored one, or required keys are missing. It then writes the connection
	 * string and the peer and leader-election ports back and persists the service through the
	 * config store. The same jsonConfig object is returned after in-place changes, and any failure
	 * is only logged.
	 */
	@Override
	public JSONObject toJSON(Object... arguments) {
		try {
			JSONObject serviceProperties = this.jsonConfig.getJSONObject("");

			String zkConnectString = createConnectionString(serviceProperties.getInt(""));
			try {
				if (zkConnectString.length() > 0 && (!zkConnectString.equals(serviceProperties.getString("")) || !hasRequiredKeys(serviceProperties))) {
					serviceProperties.put("", zkConnectString);
					serviceProperties.put("", getPeerPort());
					serviceProperties.put("", getLeaderElectionPort());

					SiteManager.getInstance().getConfigStore().putPlatformService( PlatformServiceFactory.getInstance().create(jsonConfig));
				}
			} finally {}
		} catch (Throwable ex) {
			logger.debug(ex);
		}
		return this.jsonConfig;
	}
    public ZooKeeperConnectionsListener getConnectionsListener(){
        return connectionsListener;
    }

	/**
	 * Deletes the whole base directory, which holds the data directory, config file and myid file,
	 * so the next createConfig writes fresh properties.
	 */
	public static boolean removeZKBaseConfigDir(){
		return FileUtil.deleteDir(ZooKeeper.zkBaseDir.toString());
	}

}
