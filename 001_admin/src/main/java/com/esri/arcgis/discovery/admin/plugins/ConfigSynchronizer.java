/*
 * Runs a background daemon thread that, after each sleep interval, checks whether the site is
 * ready and reinitializes it once for each stretch of readiness. If the local machine's record is
 * flagged for synchronization, the thread waits for that machine's admin endpoint to answer,
 * synchronizes it with the site and clears the flag. The call order is load, then start, then
 * stop: load sets the logger and interval, start launches the thread, and stop sets a flag and
 * interrupts the thread. The plugin reports itself as non-periodic because the thread runs its own
 * loop.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

/**
 * This plugin periodically checks whether the local machine is flagged for synchronization
 * and, if so, synchronizes it with the site information from the config store. The site is
 * reinitialized whenever it was not ready or the local machine was not found.
 */
public class ConfigSynchronizer implements NodeAgentPlugin {

	private Logger logger = null;

	// pause time unit minutes
	private long intervalMinutes = defaultIntervalMinutes;

	private long initialIntervalMinutes = defaultIntervalMinutes;

	private SiteSyncThread syncThread = null;
	
	/**
	 * Written only by the sync thread. It is reset to false whenever the site is not ready or the
	 * local machine record is missing, so the next ready pass reinitializes the site.
	 */
	private volatile boolean siteReinitialized = false;
	
	// default number of minutes of pause between two loops
	private static final long defaultIntervalMinutes = 5;

	/**
	 * Log texts, the plugin name and argument keys, each looked up by its index.
	 */
	private static final String[] messages = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};
	// decoded but not referenced
	private static final String unusedText = decode("");
	private static final String otherUnusedText = decode("");

	/**
	 * Decodes an obfuscated text by xor-ing each character with a rotating mask.
	 */
	private static String decode(String encoded) {
		// Each character is xored with one of five masks, chosen by index modulo 5, so index 7
		// uses the third mask. Applying the same routine twice returns the input.
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 77;
				break;
			case 1:
				mask = 54;
				break;
			case 2:
				mask = 63;
				break;
			case 3:
				mask = 24;
				break;
			default:
				mask = 22;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		return new String(chars).intern();
	}

	/**
	 * Decodes an obfuscated text of the sync thread by xor-ing each character with a rotating mask.
	 */
	private static String decodeThreadText(String encoded) {
		// Same scheme as decode but with its own masks. It builds the thread's strings.
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 69;
				break;
			case 1:
				mask = 5;
				break;
			case 2:
				mask = 46;
				break;
			case 3:
				mask = 37;
				break;
			default:
				mask = 49;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		return new String(chars).intern();
	}

	public String getName() {
		return messages[4];
	}

	public void load(Map<String, String> args, NodeAgentContext context) throws NodeAgentException {
		try {
			logger = context.getLogger();

			// A missing or non-numeric value makes Long.parseLong throw NumberFormatException,
			// which the catch below does not handle.
			if (args.containsKey(messages[1])) {
				String interval = args.get(messages[2]);
				intervalMinutes = Long.parseLong(interval);
				initialIntervalMinutes = intervalMinutes;
			}
		} catch (NodeAgentException e) {
			throw e;
		}
	}

	public void install() throws NodeAgentException {
		// nothing to do
	}

	public void start() {
		logger.debug(messages[0]);

		// Every call creates a new thread and replaces the stored reference.
		syncThread = new SiteSyncThread();
		syncThread.start();
	}

	public void stop() {
		logger.debug(messages[7]);

		// Guards against stop being called before start.
		if (syncThread != null) {
			syncThread.stopThread();
		}
	}

	public void uninstall() throws NodeAgentException {
		// nothing to do
	}

	public boolean isPeriodicTask() {
		return false;
	}

	public long getPeriodicInterval() {
		return 0L;
	}

	/**
	 * Wait until the admin URL of the local machine responds, giving up after ten attempts.
	 */
	private void waitForAdminUrl(ServerMachine machine) throws Exception {
		boolean machineStarted = false;
		// Each failed probe is followed by a one-second sleep, including the tenth. A machine that
		// never answers costs about ten seconds before the exception.
		int maxAttempts = 10;
		int i = 0;

		while (i < maxAttempts) {
			machineStarted = isAdminUrlAlive(machine);

			if (machineStarted) {
				break;
			}

			Thread.sleep(1 * 1000); // Wait for 1 sec
			i++;
		}

		if (!machineStarted) {
			// The exception reaches the catch in run, which logs it. The machine's flag stays set,
			// so synchronization is retried on the next pass.
			throw new Exception(messages[3]);
		}
	}

	private class SiteSyncThread extends Thread {

		private volatile boolean stopRequested = false;
		
		private static final String[] messages = {
				decodeThreadText(""),
				decodeThreadText(""),
				decodeThreadText(""),
				decodeThreadText(""),
				decodeThreadText(""),
				decodeThreadText(""),
				decodeThreadText(""),
				decodeThreadText(""),
				decodeThreadText(""),
				decodeThreadText(""),
				decodeThreadText("")
		};

		private SiteSyncThread() {
			setName(messages[0]);
			// A daemon thread does not keep the JVM alive at shutdown.
			setDaemon(true);
		}

		public void stopThread() {
			stopRequested = true;			
			// The interrupt wakes the thread from its sleep so it can reach the stopRequested
			// checks without waiting out the interval.
			interrupt();
		}

		public void run() {
			// Computed once per run, so the default of 5 minutes gives 300000 ms.
			long intervalMillis = intervalMinutes * 60L * 1000L;
			boolean loop = true;

			while (!stopRequested && loop) {
				try {
					try {
						// The thread sleeps before its first check, so the first pass comes one
						// interval after start. After an interrupt the pass still runs, and the
						// stop checks below end the loop.
						Thread.sleep(intervalMillis);
					} catch (InterruptedException e) {
						if (stopRequested) {
							logger.debug(messages[4]);
						}
					}

					SiteManager site = SiteManager.getInstance();

					if (!site.isSiteReady()) {
						logger.debug(messages[6]);
						siteReinitialized = false;
					} else {
						if (!siteReinitialized) {
							// Done once per ready period; siteReinitialized stops it from
							// repeating on every pass.
							site.reinitialize();	
							siteReinitialized = true;
						}
						
						if (stopRequested) {
							logger.debug(messages[7]);
							loop = false; // exit loop
						} else {
							ServerMachineManager smm  = site.getServerMachineManager();
							// The record is looked up by the fully qualified local host name.
							String localMachineName = AGSIPUtil.getFQLocalHost();
							ServerMachine sm = smm.getServerMachine(localMachineName);

							if (sm != null) {
								if (sm.shouldSynchronize()) {
									waitForAdminUrl(sm);
									// This is local machine, should synchronize with site info
									logger.debug(messages[2] + localMachineName + messages[8]);
									SiteManager.SyncWithSiteRequestParams reqParams = site
											.new SyncWithSiteRequestParams();
									site.synchronizeWithSiteLocal(reqParams);
									logger.debug(messages[9]);
									// The flag is cleared only after synchronizeWithSiteLocal
									// returns. Any exception before this line leaves it set for a
									// retry.
									smm.setSynchronizeFlag(false, localMachineName);
									logger.debug(messages[10] + localMachineName + messages[3]);
								}
							} else {
								logger.debug(messages[5]);
								siteReinitialized = false;
							}

							if (stopRequested) {
								logger.debug(messages[1]);
								loop = false; // exit loop
							}
						}
					}
				} catch (Exception e) {
					// Catching every exception keeps the loop alive. This includes an
					// InterruptedException thrown while waitForAdminUrl sleeps.
					logger.log(Level.WARNING, NodeAgentLogCode.ERROR_IN_SYNCHRONIZING, e);
				}
			}
		}
	}

	private boolean isAdminUrlAlive(ServerMachine machine) {
		String adminUrl = machine.getAdminURL();
		// Cuts the admin URL at the last occurrence of one fixed string and appends another. If
		// that string is absent, lastIndexOf returns -1 and substring throws.
		String restUrl = adminUrl.substring(0, adminUrl.lastIndexOf(messages[5])) + messages[6];
		return HttpUtil.isURLAlive(restUrl);
	}

}
