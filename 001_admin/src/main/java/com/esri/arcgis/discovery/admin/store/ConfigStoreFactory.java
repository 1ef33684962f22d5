/*
 * Finds, reads, writes and deletes config-store connection files under the etc directory, and
 * builds ServerConfigStore instances from connections. Every file name comes from the
 * configFileNames table, which the static initializer fills once when the class loads, and each
 * method uses one fixed index into it. The path helpers and getConfigStoreEx load the saved
 * connection again on each call rather than caching it. The validate and getConfigStore methods
 * create a new store on each call and connect it only when asked.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

public class ConfigStoreFactory {
	public static boolean cacheModeEnabled = false;
	public static final String CONFIG_STORE_CONN_FILE= "";
	/**
	 * Eight names decoded once in the static block; the methods below refer to them only by index.
	 */
	private static final String configFileNames[];
	public static final String CONFIG_STORE_CONN_FILE_UPGRADE= "";

	public ConfigStoreFactory() {
	}

	/**
	 * Returns true only if the file at index 1 exists; any exception while resolving the etc
	 * directory yields false instead of propagating.
	 */
	public static boolean isConnected() {
		try {
			File file = new File(PathFinder.getEtcDir(true)
					+ File.separator + configFileNames[1]);
			if (!file.exists())
				return false;
		} catch (Exception exception) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the file at index 4; as in isConnected, any exception counts as false.
	 */
	public static boolean isUpgradeRequired() {
		try {
			File file = new File(PathFinder.getEtcDir(true)
					+ File.separator + configFileNames[4]);
			return file.exists();
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Builds a filesystem connection rooted at the default store directory without writing it
	 * anywhere; create is passed on to PathFinder.
	 */
	public static ConfigStoreConnection getDefaultConnection(boolean create)
			throws Exception {
		String rootPath = PathFinder.getDefaultConfigStoreDir(create);
		ConfigStoreConnection configStoreConn = new ConfigStoreConnection(
				ConfigStoreType.FILESYSTEM);
		configStoreConn.setConfigStoreClass(FSConfigPersistence.class.getName());
		configStoreConn.setConnectionString(rootPath);
		return configStoreConn;
	}

	/**
	 * Saves the default connection through writeConfigStoreConnection, so it lands in the file at
	 * index 6.
	 */
	public static void createDefaultConnection() throws Exception {
		writeConfigStoreConnection(getDefaultConnection(true));
	}

	/**
	 * Loads a new connection from the file at index 3 on every call.
	 */
	public static ConfigStoreConnection getConfigStoreConnection()
			throws Exception {
		String connFile = PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[3];
		return new ConfigStoreConnection(connFile);
	}

	public static ConfigStoreConnection getConfigStoreConnectionForUpgrade()
			throws Exception {
		String connFile = PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[7];
		return new ConfigStoreConnection(connFile);
	}

	/**
	 * Each of these path getters loads the connection file again through getConfigStoreConnection.
	 */
	public static String getLocalRepositoryPath() throws Exception {
		return getConfigStoreConnection().getLocalRepositoryPath();
	}

	public static String getLocalInputDirPath() throws Exception {
		return getConfigStoreConnection().getLocalInputDirPath();
	}

	public static String getLocalServerDirPath() throws Exception {
		return getConfigStoreConnection().getLocalServerDirPath();
	}

	public static String getLocalTempDirPath() throws Exception {
		return getConfigStoreConnection().getLocalTempDirPath();
	}

	/**
	 * A missing file is a no-op; a failed delete throws with the file path in the message.
	 */
	public static void deleteConfigStoreConnection() throws Exception {
		String connFile = PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[5];
		File file = new File(connFile);
		if (!file.exists())
			return;
		if (!file.delete())
			throw new Exception(AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR
							.params(connFile).message());
		return;
	}

	public static void deleteConfigStoreConnectionForUpgrade()
			throws Exception {
		String connFile = PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[0];
		File file = new File(connFile);
		if (!file.exists())
			return;
		if (!file.delete())
			throw new Exception(AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR
							.params(connFile).message());
		return;
	}

	/**
	 * Rejects a null connection through Args.checkForNull before any path is built.
	 */
	public static void writeConfigStoreConnection(
			ConfigStoreConnection storeConn) throws Exception {
		Args.checkForNull(storeConn);
		String connFile = PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[6];
		storeConn.writeToFile(connFile);
	}

	public static void writeConfigStoreConnectionForUpgrade(
			ConfigStoreConnection storeConn) throws Exception {
		Args.checkForNull(storeConn);
		String connFile = PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[2];
		storeConn.writeToFile(connFile);
	}

	public static ConfigStore validate(
			ConfigStoreConnection storeConn) throws Exception {
		return validate(storeConn, true);
	}

	/**
	 * Validation runs first and the store connects only when connect is true; exceptions reach the
	 * caller unchanged.
	 */
	public static ConfigStore validate(
			ConfigStoreConnection storeConn, boolean connect)
			throws Exception {
		ConfigStore store = new ServerConfigStore();
		try {
			store.validate(storeConn);
			if (connect)
				store.connect(storeConn);
			return store;
		} catch (Exception exception) {
			throw exception;
		}
	}

	/**
	 * Validates on a throwaway store that is never connected or returned.
	 */
	public static void validateWithoutSiteStamp(ConfigStoreConnection storeConn)
			throws Exception {

		ConfigStore config = new ServerConfigStore();
		config.validateWithoutSiteStamp(storeConn);
	}

	public static ConfigStore getConfigStore() throws Exception {
		return getConfigStoreEx(true);
	}

	/**
	 * The saved connection is always loaded, but the store comes back unconnected when doConnect
	 * is false.
	 */
	public static ConfigStore getConfigStoreEx(boolean doConnect) throws Exception {
		ConfigStoreConnection storeConn = getConfigStoreConnection();
		ConfigStore store = new ServerConfigStore();
		try {
			if (doConnect)
				store.connect(storeConn);
			return store;
		} catch (Exception exception) {
			throw exception;
		}
	}

	public static ConfigStore getConfigStore(
			ConfigStoreConnection conn, boolean connect)
			throws Exception {
		// Passes true for cache mode; the static cacheModeEnabled field is not read here.
		return getConfigStore(conn, connect, true);
	}

	public static ConfigStore getConfigStore(
			ConfigStoreConnection conn, boolean connect,
			boolean isCacheMode) throws Exception {
		ConfigStore store = new ServerConfigStore();
		try {
			if (connect)
				store.connect(conn, isCacheMode);
			return store;
		} catch (Exception exception) {
			throw exception;
		}
	}

	static {
		// Decode the connection file names: every char is XOR-ed with a
		// key chosen by its position modulo 5
		String encoded[] = { "", "", "", "", "", "", "", "" };
		// Sized to hold one decoded name per encoded entry.
		String s[] = new String[8];
		for (int n = 0; n < encoded.length; n++) {
			char chars[] = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				// Keys repeat every five characters; for example, i = 7 gives 7 % 5 = 2, so key
				// 0x71 is used.
				switch (i % 5) {
				case 0:
					key = 0x73;
					break;
				case 1:
					key = 0x51;
					break;
				case 2:
					key = 0x71;
					break;
				case 3:
					key = 0x2c;
					break;
				default:
					key = 0x30;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			// Interning lets equal decoded names share one String instance.
			s[n] = new String(chars).intern();
		}
		// The final field is assigned here, once, after all entries are decoded.
		configFileNames = s;
	}
}
