package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.Map;
import java.util.TreeMap;

/**
 * The site's server machines, as the config store holds them.
 */
public class ServerMachineManager {
	private final ConfigStore store;

	public ServerMachineManager(ConfigStore store) {
		this.store = store;
	}

	public ConfigStore getConfigStore() {
		return store;
	}

	public ServerMachine[] getAllServerMachines() throws AdminException {
		return store.getAllServerMachines();
	}

	/**
	 * @return the machine, or {@code null} if the site has no such machine
	 */
	public ServerMachine getServerMachine(String machineName) throws AdminException {
		return store.getServerMachine(machineName);
	}

	/**
	 * Marks whether the machine is to take the site's configuration when its node agent next looks.
	 */
	public void setSynchronizeFlag(boolean synchronize, String machineName) throws AdminException {
		// Read, change and write back: the store holds the change only after putServerMachine.
		ServerMachine machine = store.getServerMachine(machineName);
		if (machine == null) {
			throw new AdminException(AgsadminLogCode.MACHINE_NOT_FOUND.params(machineName));
		}
		machine.setSynchronize(synchronize);
		store.putServerMachine(machine);
	}

	/**
	 * @return the machine's local configuration if it is this machine, {@code null} otherwise
	 */
	public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException {
		// Only this machine's own local configuration can be read here.
		return IPUtil.isLocalHost(machineName) ? ServerMachineConfigurator.getServerMachineConfig() : null;
	}

	/**
	 * @return the machines configured to run, by name
	 */
	public Map<String, ServerMachine> getAvailableServerMachines() throws AdminException {
		// A TreeMap, so the machines are ordered by name.
		Map<String, ServerMachine> available = new TreeMap<String, ServerMachine>();
		for (ServerMachine machine : getAllServerMachines()) {
			// Uses the configured state, not whether the machine is running now.
			if (machine.getConfiguredState() == State.STARTED) {
				available.put(machine.getMachineName(), machine);
			}
		}
		return available;
	}

	/**
	 * Gives the machine a new name, as when the machine's own name changed.
	 */
	public void renameServerMachine(String oldName, String newName) throws AdminException {
		ServerMachine machine = store.getServerMachine(oldName);
		if (machine == null) {
			throw new AdminException(AgsadminLogCode.MACHINE_NOT_FOUND.params(oldName));
		}
		machine.setMachineName(newName);
		if (machine.getAdminURL() != null) {
			machine.setAdminURL(machine.getAdminURL().replace(oldName, newName));
		}
		// The machine is stored under its new name before the old entry is removed, so a failure
		// in between leaves it under both names rather than neither.
		store.putServerMachine(machine);
		// When the names are equal, the put has already replaced the entry, and removing it would
		// delete the machine.
		if (!oldName.equals(newName)) {
			store.removeServerMachine(oldName);
		}
	}
}
