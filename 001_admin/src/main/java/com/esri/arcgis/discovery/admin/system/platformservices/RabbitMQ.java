/*
 * Runs a local message-bus node as a platform service by launching external shell commands, built
 * from static paths and one shared environment map. start() takes a non-blocking lock and
 * refreshes host entries in the environment. If the main config file is already configured, it
 * rewrites its paths. It then stops any running node, clears temporary files, launches, waits,
 * checks status, and runs configuration commands with values from the JSON config. On a
 * multi-machine site it tries to link with another machine, then sends a started notification.
 * initialize() must run before getId, getProvider or start, since they read the stored config.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.notifications.NotificationManager;
import com.esri.arcgis.discovery.admin.notifications.Notifications;
import com.esri.arcgis.discovery.admin.notifications.NotificationsUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class RabbitMQ implements PlatformService {
	/**
	 * ProbeTask also logs through this field; the static block below assigns it before the second
	 * static block, which may log, because static initializers run in textual order.
	 */
	static Logger logger = null;
    
    public static final String PROP_SSL = "ssl";
    public static final String PROP_PORT = "";
    public static final String PROP_USER = "";
    public static final String PROP_PASSWORD = "";
    public static final String PROP_TOPICS = "";
    public static final String PROP_VERSION = "";
    
	public static final String NAME = "";
	public static final String ALIAS = "";
	/**
	 * awaitNodeDown falls back to checking whether SSL_PORT is free when its status timer cannot
	 * be scheduled.
	 */
	public static final int SSL_PORT = 27271;
	public static final int EPMD_PORT = 27272;
	public static final int DIST_PORT = 27273;
	public static final int MGTM_PORT = 27274;

	public static final String VERSION = "";

	static {
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	}

	static final String nodeName = "";
	static final String cookieFile = "";
	/**
	 * These absolute paths are resolved once at class load, so later changes to the runtime or
	 * home directory are not seen.
	 */
	static final String dataDir = Paths.get(PathFinder.getRuntimeDir(false), "", "").toAbsolutePath().toString();
	static final String configDir = Paths.get(PathFinder.getRuntimeDir(false), "", "", "", "").toAbsolutePath().toString();
	static final String binDir = Paths.get(PathFinder.getRuntimeDir(false), "").toAbsolutePath().toString();
	static final String erlangHome = Paths.get(PathFinder.getRuntimeDir(false), "", "").toAbsolutePath().toString();
	static final String installDir = Paths.get(PathFinder.getRuntimeDir(false), "", "", "").toAbsolutePath().toString();
	static final String serviceHome = Paths.get(PathFinder.getArcGISHomeDir(), "", "", "", "", "").toAbsolutePath().toString();
	/**
	 * The environment variable read here must be set: if getenv returns null, Paths.get throws and
	 * class initialization fails.
	 */
	static final String tempDir = Paths.get(System.getenv(""), "", "").toAbsolutePath().toString();
	static final String cacheDir = Paths.get(binDir, "", "", "", "").toAbsolutePath().toString();
	static final String configFile = Paths.get(PathFinder.getRuntimeDir(false), "", "", "", "").toAbsolutePath().toString();
	static final String mainConfigFile = Paths.get(PathFinder.getRuntimeDir(false), "", "", "", "")
			.toAbsolutePath().toString();

	/**
	 * Set only by initialize(); the getters and configure steps dereference it, so they throw if
	 * called before initialize().
	 */
	JSONObject config = null;
	/**
	 * Each builder field keeps the last command built for its step; hasNoRunningProcess reruns
	 * statusProcess, so isNodeDown must have run first.
	 */
	private ProcessBuilder versionProcess;
	private ProcessBuilder stopProcess;
	private ProcessBuilder secondaryProcess;
	private ProcessBuilder prepareProcess;
	private ProcessBuilder listProcess;
	private ProcessBuilder pingProcess;
	private ProcessBuilder checkProcess;
	private ProcessBuilder statusProcess;
	private ProcessBuilder initProcess;
	private ProcessBuilder registerProcess;
	private ProcessBuilder configureProcess;
	private ProcessBuilder setupProcess;
	private ProcessBuilder bootstrapProcess;
	private ProcessBuilder finalizeProcess;
	/**
	 * Static, so every instance shares it and every command below is launched with it; start()
	 * rewrites its host entries on each run.
	 */
	static Map<String, String> environment = new HashMap<String, String>();
	private static String pathPrefix = null;
	private static String rabbitHome = null;
	private static String sbinDir = null;
	/**
	 * Static, so at most one start() runs at a time across all instances.
	 */
	private static ReentrantLock startLock;

	static {
		// A failure here, such as from host lookup, is only logged, so entries after the failing
		// step and the three path prefixes can stay unset.
		try {
			if (OSUtil.isWindows()) {
				environment.put("", dataDir);
				environment.put("", configDir);
				environment.put("", "");
				environment.put("", "");
				environment.put("", "" + AGSIPUtil.getFQLocalHost());
			} else {
				environment.put("", System.getenv("") + "" + installDir);
				environment.put("", System.getenv("") + "" + serviceHome);
				environment.put("", "");
				environment.put("", "");
				environment.put("", "" + AGSIPUtil.getFQLocalHost());
			}
			// pathPrefix is used only by launchNode and sbinDir only by runInitCommand; the other
			// commands all start from rabbitHome.
			if (OSUtil.isWindows()) {
				pathPrefix = erlangHome + File.separator + "";
				rabbitHome = erlangHome + File.separator + "";
				sbinDir = erlangHome + File.separator + "";
			} else {
				pathPrefix = erlangHome + File.separator + "";
				rabbitHome = erlangHome + File.separator + "";
				sbinDir = erlangHome + File.separator + "";
			}
		} catch (Exception ex) {
			logger.debug(ex);
		}

		// Created outside the try, so the lock exists even when the environment setup above
		// throws.
		startLock = new ReentrantLock();
	}

	protected RabbitMQ() {
	}

	@Override
	public JSONObject toJSON(Object... keyValues) {
		// Ignores keyValues and returns the stored object itself, so changes a caller makes to it
		// reach this service's config.
		return config;
	}

	@Override
	public void initialize(JSONObject jsonObject) {
		config = jsonObject;
	}

	@Override
	public String getId() {
		return config.getString("");
	}

	@Override
	public String getProvider() {
		return config.getString("");
	}

	@Override
	public PlatformServiceType getType() {
		return PlatformServiceType.MESSAGE_BUS;
	}

	@Override
	public boolean supportsStart() {
		return true;
	}

	@Override
	public boolean supportsStop() {
		return true;
	}

	@Override
	public State start() throws AdminException {
		try {
			// tryLock does not wait: a second caller during a start returns STARTING at once
			// instead of blocking behind the first.
			if (startLock.tryLock()) {
				logger.debug("" + AGSIPUtil.getFQLocalHost());
				try {
					// The host entry is refreshed on every start, and the short-name check chooses
					// between two values for the next entry, so the environment follows the
					// current fully qualified host name.
					environment.put("", "" + AGSIPUtil.getFQLocalHost());
					if (IPUtil.isShortName(AGSIPUtil.getFQLocalHost())) {
						environment.put("", "");
					} else {
						environment.put("", "");
					}
				} catch (Exception e) {
					throw e;
				}
				String updatedpath = PathFinder.getArcGISHomeDir();
				if (OSUtil.isWindows()) {
					updatedpath = updatedpath.replaceAll("", "");
					logger.debug(updatedpath);
				}
				// Only a main config file that already holds the marker text has its paths
				// rewritten, which also reruns the init command.
				boolean flag = isAlreadyConfigured();
				try {
					if (flag) {
						updateConfigPaths(updatedpath);
					}
				} catch (Exception e) {
					throw e;
				}
				try {
					// The order matters: any running node is stopped and its temporary files
					// deleted before launch. The node then gets a fixed 15 s before status is
					// checked. A status other than STARTED throws, and the outer catch wraps that
					// into AdminException.
					cleanupDirectories();
					launchNode();
					Thread.sleep(15000L);
					if (!status().equals(State.STARTED))
						throw new RuntimeException();
				} catch (Exception e) {
					throw e;
				}
				// These steps need a started node; each wraps its failure in AdminException, which
				// ends the start before any notification is sent.
				configureNodeName();
				configureCredentials();
				configureEpmd();
				configureMgmt();
				runNetworkSetup();
				ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
				// On a multi-machine site the local machine is skipped by comparing fully
				// qualified names. The loop stops at the first remote machine that
				// pingRemoteMachine reports true for. runAdminCommand runs whether or not any ping
				// succeeded.
				if (machines.length > 1) {
					runPrepareCommand();
					for (ServerMachine machine : machines) {
						try {
							if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName()) && pingRemoteMachine(machine.getMachineName())) {
								logger.debug(
										AGSIPUtil.getFQLocalHost() + "" + machine.getMachineName()
								);
								break;
							}
						} catch (Exception e) {
							throw e;
						}
					}

					runAdminCommand();
				}
				// notifyStarted sleeps another 15 s, so a successful start takes at least 30 s
				// after launch.
				notifyStarted();
			} else {
				return State.STARTING;
			}
		} catch (Exception ex) {
			logger.debug("" + AGSIPUtil.getFQLocalHost());
			logger.debug(ex);
			throw new AdminException(ex);
		} finally {
			// A thread whose tryLock failed does not hold the lock, and unlocking would throw
			// IllegalMonitorStateException, so unlock only when it is held.
			if (startLock.isHeldByCurrentThread()) {
				startLock.unlock();
			}
		}
		// STARTED is returned only after every step above has finished without throwing.
		return State.STARTED;
	}

	/**
	 * Each config file is rewritten only if it contains the marker text. The replacement goes
	 * through replaceAll, where backslashes and dollar signs in updatedpath are special. The
	 * Windows directory is then created if missing, and the init command runs last.
	 */
	private void updateConfigPaths(String updatedpath)
			throws Exception {
		String content = FileUtil.readFileAsString(mainConfigFile);
		if (content.contains("")) {
			String conf = content.replaceAll("", updatedpath);
			FileUtil.writeStringToFile(mainConfigFile, conf, true);
			logger.debug(conf);
		}
		content = FileUtil.readFileAsString(configFile);
		if (content.contains("")) {
			String conf = content.replaceAll("", updatedpath);
			FileUtil.writeStringToFile(configFile, conf, true);
			logger.debug(conf);
		}
		try {
			if (OSUtil.isWindows() && !Files.exists(Paths.get(System.getenv(""), ""))) {

				Files.createDirectories(Paths.get(System.getenv(""), ""));
			}
		} catch (Exception e) {
			throw e;
		}
		runInitCommand();
	}

	/**
	 * Reads the whole main config file and reports whether it contains the marker text; any read
	 * error propagates to start().
	 */
	private boolean isAlreadyConfigured() throws Exception {
		String content = FileUtil.readFileAsString(mainConfigFile);
		try {
			if (content.contains(""))
				return true;
		} catch (Exception e) {
			throw e;
		}
		return false;
	}

	@Override
	public State stop() throws AdminException {
		try {
			shutdownNotifications();
			logger.debug("" + AGSIPUtil.getFQLocalHost());
			stopProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome, new String[] { "" }, environment);
			ProcessUtil.waitForProcessExec(stopProcess);
			ProcessUtil.kill("", null, PathFinder.getPathToPkillExe());
			ProcessUtil.kill("", null, PathFinder.getPathToPkillExe());
		} catch (Exception e) {
			logger.debug("" + AGSIPUtil.getFQLocalHost());
			logger.debug(e);
		}
		return State.STOPPED;
	}

	@Override
	public State status() throws AdminException {
		try {
			if (isNodeDown()) {
				return State.STOPPED;
			}
		} catch (AdminException e) {
			throw e;
		}
		return State.STARTED;
	}

	/**
	 * Runs the command from pathPrefix with the shared environment and logs its captured output;
	 * start() relies on the fixed sleep afterwards, not on this call, to judge readiness.
	 */
	private void launchNode() throws AdminException {
		try {
			versionProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, pathPrefix,
					new String[] { "" }, environment);
			logger.debug(versionProcess.command().toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(versionProcess, out);
			String response = new String(out.toByteArray());
			logger.debug(response);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Output is captured but not logged, and errors are rethrown unwrapped, unlike the configure
	 * steps.
	 */
	private void runPrepareCommand() throws Exception {
		try {
			prepareProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome, new String[] {
					"" }, environment);
			logger.debug(prepareProcess.command().toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(prepareProcess, out);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw e;
		}
	}

	private void runAdminCommand() throws Exception {
		try {
			secondaryProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome, new String[] {
					"" }, environment);
			logger.debug(secondaryProcess.command().toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(secondaryProcess, out);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw e;
		}
	}

	/**
	 * Any failure is wrapped in AdminException, which aborts start() before the cluster steps.
	 */
	private void runNetworkSetup() throws AdminException {
		try {
			registerProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome,
					new String[] { "", "" }, environment);
			logger.debug(registerProcess.command().toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(registerProcess, out);
			String response = new String(out.toByteArray());
			logger.debug(response);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	private void configureNodeName() throws AdminException {
		try {
			// Reads a value nested in the JSON config; a missing object or key throws, and that is
			// wrapped in AdminException.
			String nodename = config.getJSONObject("").getString("");
			configureProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome,
					new String[] { "", nodename }, environment);
			logger.debug(configureProcess.command().toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(configureProcess, out);
			String response = new String(out.toByteArray());
			logger.debug(response);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	private void configureCredentials() throws AdminException {
		try {
			String username = config.getJSONObject("").getString("");
			String password = config.getJSONObject("").getString("");
			setupProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome,
					new String[] { "", username, password }, environment);
			// The logged command leaves out its last element, the password argument, so the
			// password does not reach the log.
			logger.debug(setupProcess.command().subList(0, setupProcess.command().size() - 1).toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(setupProcess, out);
			String response = new String(out.toByteArray());
			logger.debug(response);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	private void configureEpmd() throws AdminException {
		try {
			// The port is passed as a string exactly as it appears in the config; it is not parsed
			// or range-checked here.
			String portno = config.getJSONObject("").getString("");
			bootstrapProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome,
					new String[] { "", portno, "" }, environment);
			logger.debug(bootstrapProcess.command().toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(bootstrapProcess, out);
			String response = new String(out.toByteArray());
			logger.debug(response);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	private void configureMgmt() throws AdminException {
		try {
			// Like configureEpmd, it reads the port from the config unchecked and places it inside
			// a longer fixed argument list.
			String portno = config.getJSONObject("").getString("");
			finalizeProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome,
					new String[] { "", "", "", portno, "", "", "" }, environment);
			logger.debug(finalizeProcess.command().toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(finalizeProcess, out);
			String response = new String(out.toByteArray());
			logger.debug(response);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	private void runInitCommand() throws AdminException {
		try {
			// Runs from sbinDir, unlike the other steps; only updateConfigPaths calls it.
			initProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, sbinDir,
					new String[] { "", "" }, environment);
			logger.debug(initProcess.command().toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(initProcess, out);
			String response = new String(out.toByteArray());
			logger.debug(response);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Appends the host to the listing command, then returns a result chosen by markers in the
	 * output. The first marker gives false. The second runs a join command for the remote and
	 * local hosts, then reruns the listing and returns false even if the join worked, so start()
	 * moves on to the next machine. Otherwise the result is whether a third marker appears.
	 */
	private boolean pingRemoteMachine(String hostname) throws Exception {
		boolean flag = false;
		List cmdargs = null;
		try {
			listProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome,
					new String[] { "" }, environment);
			// ProcessBuilder.command() returns the builder's live list, so the original is kept
			// here and a copy with the host appended is installed instead.
			cmdargs = listProcess.command();
			logger.debug(listProcess.command().toString());
			List args = new ArrayList();
			args.addAll(cmdargs);
			args.add("" + hostname);
			logger.debug(args.toString());
			listProcess.command(args);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(listProcess, out);
			String response = new String(out.toByteArray());
			if (response.contains(""))
				flag = false;
			else if (response.contains(""))
			{
				String localhost = AGSIPUtil.getFQLocalHost();
				ProcessBuilder joinProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome, new String[] {
						"", "" + hostname, "",
						"" + localhost }, environment);
				logger.debug(String.format("", hostname, localhost));
				out = new ByteArrayOutputStream();
				ProcessUtil.waitForProcessExec(joinProcess, out);
				response = new String(out.toByteArray());
				// the listing output is read on its own
				out = new ByteArrayOutputStream();
				// listProcess still has the host appended at this point, so the rerun lists the
				// same target as the first run.
				ProcessUtil.waitForProcessExec(listProcess, out);
				response = new String(out.toByteArray());
				if (!response.contains(""))
					logger.debug("" + hostname);
				flag = false;
			}
			else
				flag = response.contains("");
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e.getMessage());
			throw e;
		} finally {
			// Puts back the original list so later calls do not inherit this host argument.
			if (cmdargs != null)
				listProcess.command(cmdargs);
		}
		return flag;
	}

	private List<String> newCommandList() {
		return new ArrayList();
	}

	/**
	 * Probes every 5 s from time zero and waits up to 45 s. That gives probes at 0, 5, …, 40 s
	 * (nine, plus one racing the timeout) before it gives up. True means a probe saw the node
	 * down; cancel stops the timer thread in both cases.
	 */
	private boolean awaitNodeDown() throws InterruptedException {
		final CountDownLatch crashSignal = new CountDownLatch(1);
		final Timer timer = new Timer();
		try {
			timer.scheduleAtFixedRate(new ProbeTask(this, crashSignal), 0L, 5000L);
		} catch (Exception e) {
			// If the timer cannot be scheduled, an occupied SSL_PORT is taken as the answer
			// instead.
			return !IPUtil.isPortAvailable(SSL_PORT);
		}
		boolean nodeDown = crashSignal.await(45L, TimeUnit.SECONDS);
		timer.cancel();
		return nodeDown;
	}

	/**
	 * Package-private so ProbeTask can call it; each call replaces statusProcess with a new
	 * builder.
	 */
	final boolean isNodeDown() throws AdminException {
		try {
			statusProcess = ProcessUtil.generateShellProcessBuilder(erlangHome, rabbitHome,
					new String[] { "" }, environment);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(statusProcess, out);
			String response = new String(out.toByteArray());
			if (response.contains(""))
				return true;
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return false;
	}

	/**
	 * Reruns the builder left by isNodeDown. A marker in the output or any failure gives false,
	 * and only clean output without the marker gives true.
	 */
	private boolean hasNoRunningProcess() throws AdminException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(statusProcess, out);
			String response = new String(out.toByteArray());
			if (response.contains(""))
				return false;
		} catch (Exception e) {
			new AdminException(e);
			return false;
		}
		return true;
	}

	/**
	 * Stops a running node before deleting its files so they are not in use. stop() swallows its
	 * own errors, so deletion goes ahead even if the stop failed.
	 */
	private void cleanupDirectories() throws Exception {
		try {
			if (!isNodeDown())
				stop();
		} catch (Exception ex) {
			throw ex;
		}
		try {
			if (OSUtil.isWindows()) {
				FileUtil.deleteDir(tempDir);
			} else {
				FileUtil.deleteDir(cacheDir);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Acts only when the node is down, and returns UNKNOWN if it is already up. If the node goes
	 * down within 45 s of a relaunch, it cleans up and tries once more. A second failure gives
	 * STOPPED; otherwise the cluster steps run and the result is STARTED.
	 */
	private State restartService() throws Exception {
		State state = State.UNKNOWN;
		try {
			if (isNodeDown()) {
				launchNode();
				if (awaitNodeDown()) {
					cleanupDirectories();
					launchNode();
					if (awaitNodeDown()) {
						logger.debug("" + AGSIPUtil.getFQLocalHost());
						state = State.STOPPED;
						return state;
					}
				}
				ServerMachine machines[] = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
				if (machines.length > 1) {
					runPrepareCommand();
					for(ServerMachine machine : machines) {
						try {
							if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName()) &&
									pingRemoteMachine(machine.getMachineName()))
							{
								logger.debug(
										AGSIPUtil.getFQLocalHost() + "" + machine.getMachineName()
								);
								break;
							}
						} catch (Exception e) {
							throw e;
						}
					}
					runAdminCommand();
				}
				logger.debug("");
				state = State.STARTED;
			}
		} catch (Exception e) {
			throw e;
		}
		return state;
	}

	/**
	 * The 15 s pause comes before the notification manager is re-initialized. When no manager
	 * exists, init is skipped but the started notification is still sent.
	 */
	private void notifyStarted() throws InterruptedException {
		Thread.sleep(15000L);
		logger.debug("");
		NotificationManager nm = NotificationManager.getInstance();
		if (nm != null)
			nm.init();
		NotificationsUtil.notify(Notifications.PLATFORM_SERVICE_STARTED,
				"", "");
		logger.debug("");
	}

	/**
	 * The stopped notification is sent before subscribers are cleared and the connection is
	 * closed; errors from closing propagate to stop(), which logs them.
	 */
	private void shutdownNotifications() {
		logger.debug("");
		NotificationsUtil.notify(Notifications.PLATFORM_SERVICE_STOPPED, "", "");
		NotificationManager nm = NotificationManager.getInstance();
		try {
			if (nm != null) {
				nm.clearAllSubscribers();
				nm.closeConnection();
			}
		} catch (RuntimeException e) {
			throw e;
		}
		logger.debug("");
	}
}
