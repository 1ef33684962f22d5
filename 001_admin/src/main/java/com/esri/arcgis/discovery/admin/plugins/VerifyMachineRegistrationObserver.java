/*
 * Checks, before the node agent starts, whether this machine's configuration has a matching
 * server-machine entry in the connected config store. If no matching entry is found, it
 * disconnects the machine from the site. load must run first, because it sets the logger that
 * beforeStart and verifyRegistration use. beforeStart sets the disconnected flag, and afterStart
 * reads that flag to log a disconnection notice with the resolved machine name.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

public class VerifyMachineRegistrationObserver implements NodeAgentObserver {
	
	private Logger logger;
	/**
	 * Set only by beforeStart when the registration check fails, and read later by afterStart, so
	 * the same instance must receive both calls.
	 */
	private boolean disconnected = false;
	private static final String[] messages = { 
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	// messages are stored XOR-encoded with a five-value rolling key
	private static String decode(String encoded) {
		// Each character is XORed with key[i % 5], so the sixth character reuses the first key
		// value; the result is interned.
		int[] key = { 86, 17, 121, 75, 53 };
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
			i++;
		}
		return new String(chars).intern();
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException {
		// The props map is ignored; until this runs the logger is null, and beforeStart would fail
		// on it.
		logger = context.getLogger();
		
	}

	public void install() throws NodeAgentException {
	}

	/**
	 * Any exception from the check or the disconnect is logged and rethrown as NodeAgentException,
	 * except on AWS, where it is swallowed; true is returned whenever nothing escapes.
	 */
	public boolean beforeStart() throws NodeAgentException {
		try {
			boolean forceReinstall = verifyRegistration();
			if (forceReinstall) {
				disconnected = true;
				
				logger.debug(messages[1]);
				SiteManager.getInstance().disconnectFromSite();
			}
		} catch (Exception e) {
			if (!NodeAgentContext.isRunningOnAWS()) {
				StartupLogger.error(messages[0], e);
				throw new NodeAgentException(e);
			}
		}
		return true;
	}

	public void afterStart() throws NodeAgentException {
		try {
			if (disconnected) {
				logger.debug(NodeAgentLogCode.MACHINE_DISCONNECTED
						.params(resolveMachineName())
						.message());
			}

		} catch (NodeAgentException ne) {
			throw ne;
		}
	}

	public void beforeStop() throws NodeAgentException {
	}

	public void afterStop() throws NodeAgentException {
	}

	public void beforeUninstall() throws NodeAgentException {
	}

	public void afterUninstall() throws NodeAgentException {
	}

	public void upgrade() throws NodeAgentException {
	}

	/**
	 * Uses the configured machine name, or the fully qualified local host name when no config
	 * exists or reading it throws AdminException; if that fallback lookup fails too, a fixed
	 * message is returned.
	 */
	private String resolveMachineName() {
		String machineName = null;
		try {
			ServerMachineConfig machConfig = ServerMachineConfigurator.getServerMachineConfig();
			machineName = machConfig == null ? AGSIPUtil.getFQLocalHost() : machConfig.getMachineName();
		} catch (AdminException e) {
			try {
				machineName = AGSIPUtil.getFQLocalHost();
			} catch (Exception e1) {
				machineName = messages[8];
			}
		}

		return machineName;
	}
	
	/**
	 * The loop makes six passes (retries 0 through 5) and returns false as soon as the store holds
	 * this machine. A store that is never connected makes no sleep and gives false, so the result
	 * is true only when some connected pass found no entry and no later pass found one.
	 */
	private boolean verifyRegistration() throws Exception {
		final int MAX_RETRIES = 5;		
		int retries = 0;
		boolean badRegistration = false;
		do {
			logger.debug(messages[2]);
			if (ConfigStoreFactory.isConnected()) {
				logger.debug(messages[6]);
				ConfigStore store = ConfigStoreFactory.getConfigStore();
				logger.debug(messages[7]);
				ServerMachineConfig machConfig = ServerMachineConfigurator.getServerMachineConfig();
				try {
					logger.debug(messages[5] + (machConfig == null ? null : machConfig.getMachineName()));
					// A missing local config counts as a bad registration, the same as a missing
					// store entry; the 5 s sleep spaces out the retries.
					if (machConfig == null || store.getServerMachine(machConfig.getMachineName()) == null) {
						badRegistration = true;
						Thread.sleep(5000);
					} else {
						logger.debug(messages[3]);
						return false;
					}
				} catch (Exception e) {
					throw e;
				}
			}
		} while (++retries <= MAX_RETRIES);
		logger.debug(messages[4]);
		return badRegistration;
	}
}
