package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Finds the server's folders. Every folder lies under the server home, which
 * the system property {@code server.home} names (default: the working folder).
 */
public class PathFinder {
	public static final String SERVER_HOME_PROPERTY = "server.home";

	public static String getArcGISHomeDir() {
		// The property is read on every call, so changing it moves every folder at once. A
		// relative value is resolved against the working folder.
		return new File(System.getProperty(SERVER_HOME_PROPERTY, System.getProperty("user.dir")))
				.getAbsolutePath();
	}

	private static String getDir(String name, boolean create) {
		File dir = new File(getArcGISHomeDir(), name);
		if (create) {
			// The folder is only created here, and a failure to create it is not reported.
			dir.mkdirs();
		}
		return dir.getPath();
	}

	/**
	 * The default log and statistics folders are never created here.
	 */
	public static String getDefaultLogHomeDir() {
		return getDir("logs", false);
	}

	public static String getDefaultStatsDir() {
		return getDir("statistics", false);
	}

	public static String getEtcDir(boolean create) {
		return getDir("etc", create);
	}

	public static String getDefaultConfigStoreDir(boolean create) {
		return getDir("config-store", create);
	}

	/**
	 * @return the server's own tool that ends processes, by name or id
	 */
	public static String getPathToPkillExe() {
		return new File(new File(getArcGISHomeDir(), "bin"), "pkill").getPath();
	}

	public static String getArcGISLibDir(boolean create) {
		return getDir("lib", create);
	}

	public static String getArcGISServerLibDir(boolean create) {
		// That is framework/lib under the home, using the platform's separator.
		return getDir("framework" + File.separator + "lib", create);
	}

	public static String getWebServerHomeDir(boolean create) {
		return getDir("webserver", create);
	}

	/**
	 * @return the file the log service keeps its settings in, in the etc folder
	 */
	public static String getLogConfigFilePath() {
		// The file's parent is the etc folder; LogServiceLoader derives the etc folder from this
		// path.
		return new File(getEtcDir(false), "logsettings.json").getPath();
	}

	public static String getRuntimeDir(boolean create) {
		return getDir("runtime", create);
	}

	public static String getRelationalTypesDir(boolean create) {
		return getDir("relationaltypes", create);
	}

	/**
	 * @return the file that lists the driver libraries of unregistered relational data store types
	 */
	public static String getUnregisteredDriverFileName() {
		// This always creates the relationaltypes folder, whether or not the file exists.
		return new File(getRelationalTypesDir(true), "unregistered.txt").getPath();
	}

	public static String getDefaultLocalRepositoryDir(boolean create) {
		return getDir("local", create);
	}
}
