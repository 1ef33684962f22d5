package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The config store on the file system: each record is a JSON file under the connection's
 * location, in a folder for its kind.
 */
public class ServerConfigStore implements ConfigStore {
	private static final String MACHINES = "machines";

	private FSConfigPersistence persistence;
	private Map<String, String> cache;

	public ServerConfigStore() {
	}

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
		if (conn.getSiteStamp() != null && !new File(root, conn.getSiteStamp()).exists()) {
			throw new AdminException(AgsadminLogCode.CONFIG_STORE_INACCESSIBLE.params(root.getPath()));
		}
	}

	public void connect(ConfigStoreConnection conn) throws AdminException {
		connect(conn, false);
	}

	public void connect(ConfigStoreConnection conn, boolean isCacheMode) throws AdminException {
		persistence = new FSConfigPersistence(checkLocation(conn));
		cache = isCacheMode ? new ConcurrentHashMap<String, String>() : null;
	}

	private String read(String kind, String name) throws AdminException {
		String key = kind + File.separator + name;
		String text = cache == null ? null : cache.get(key);
		if (text == null) {
			try {
				text = persistence.read(kind, name);
			} catch (IOException e) {
				throw new AdminException(e);
			}
			if (text != null && cache != null) {
				cache.put(key, text);
			}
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
			cache.put(kind + File.separator + name, text);
		}
	}

	public ServerMachine getServerMachine(String machineName) throws AdminException {
		String text = read(MACHINES, machineName);
		if (text == null) {
			return null;
		}
		JSONObject json = new JSONObject(text);
		ServerMachine machine = new ServerMachine(json.getString(ServerMachine.MACHINE_NAME));
		machine.setAdminURL(json.optString(ServerMachine.ADMIN_URL, null));
		machine.setConfiguredState(State.valueOf(json.optString(ServerMachine.CONFIGURED_STATE, "STOPPED")));
		machine.setSynchronize(json.optBoolean(ServerMachine.SYNCHRONIZE));
		return machine;
	}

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
}
