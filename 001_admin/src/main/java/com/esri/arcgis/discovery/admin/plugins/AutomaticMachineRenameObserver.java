package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.List;
import java.util.Map;

/**
 * This class allows the Node Agent to automatically rename a stale ServerMachine record within the Admin Config Store when
 * the machine name stored in the local machine config is no longer a valid name for the local host. To do this,
 * before the Node Agent starts, it checks if the Admin Config Store has a stale host name reference for this machine. If it does,
 * it first deletes the ServerMachineConfig file found on disk, and then it triggers a rename of the ServerMachine record so that it
 * reflects the host name provided by the OS.
 */
public class AutomaticMachineRenameObserver implements NodeAgentObserver {
	
	private static final String logTag = decode("");

	private Logger logger;
	
	private boolean renamed = false;
	
	private String oldMachineName = null;
	
	/**
	 * Decodes an obfuscated text by xor-ing each character with a rotating mask.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 56;
				break;
			case 1:
				mask = 66;
				break;
			case 2:
				mask = 71;
				break;
			case 3:
				mask = 122;
				break;
			default:
				mask = 9;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		return new String(chars).intern();
	}
	
	public String getName() {		
		return this.getClass().getSimpleName();
	}

	public void load(Map<String, String> args, NodeAgentContext context) throws NodeAgentException {
		logger = context.getLogger();		
	}

	public void install() throws NodeAgentException {
		//Not needed for this observer
	}

	public boolean beforeStart() throws NodeAgentException {
		try {
			if (isMachineNameStale()) {
				renamed = true;
				oldMachineName = getServerMachineConfig().getMachineName();
				deleteMachineConfig();
				ServerMachineManager smm = getServerMachineManager();
				smm.renameServerMachine(oldMachineName, AGSIPUtil.getFQLocalHost());
			}
		} catch (Exception e) {
			StartupLogger.error(logTag, e);
			if (!NodeAgentContext.isRunningOnAWS()) {
				// on AWS the failure is only logged
				throw new NodeAgentException(e);
			}
		}
		return true;
	}

	public void afterStart() throws NodeAgentException {
		if (renamed) {
			try {
				logger.log(Level.WARNING,
					    NodeAgentLogCode.MACHINE_NAME_CHANGED.params(oldMachineName, AGSIPUtil.getFQLocalHost()));
			} catch (Exception e) {
				//Do nothing
			}
			
		}
	}

	public void beforeStop() throws NodeAgentException {
		//Not needed for this observer
	}

	public void afterStop() throws NodeAgentException {
		//Not needed for this observer
	}

	public void beforeUninstall() throws NodeAgentException {
		//Not needed for this observer
	}

	public void afterUninstall() throws NodeAgentException {
		//Not needed for this observer
	}

	public void upgrade() throws NodeAgentException {
		//Not needed for this observer
	}
	
	/**
	 *  Returns true if the following criteria are met 
	 *   
	 *   1. The config store is connected and the machine name of the local machine config matches an existing ServerMachine record 
	 *   2. That name is not a valid local host name (such as an IP address, or another host name)  
	 */
	private boolean isMachineNameStale() throws Exception {
		if (isConfigStoreConnected()) {
			ServerMachineConfig smc = getServerMachineConfig();
			if (smc != null) {
				String machineName = smc.getMachineName();			
				ServerMachine sm = getServerMachine(machineName);
				return sm != null && !(IPUtil.isValidNameForLocalHost(machineName));
			}
		}
		return false;
	}

	protected ServerMachineManager getServerMachineManager() throws AdminException {
		return SiteManager.getInstance().getServerMachineManager();
	}

	protected void deleteMachineConfig() throws Exception {
		ServerMachineConfigurator.deleteMachineConfig();
	}
	
	protected List<String> getAllIPsForLocalHost() throws Exception {
		return IPUtil.getAllIPsForLocalHost();
	}
	
	protected List<String> getAllNamesForLocalHost() throws Exception {
		return IPUtil.getAllNamesForLocalHost();
	}
	
	protected ServerMachine getServerMachine(String name) throws Exception {
		return ConfigStoreFactory.getConfigStore().getServerMachine(name);
	}

	protected ServerMachineConfig getServerMachineConfig() throws AdminException {
		return ServerMachineConfigurator.getServerMachineConfig();
	}
	
	protected boolean isConfigStoreConnected() {
		return ConfigStoreFactory.isConnected();
	}
}
