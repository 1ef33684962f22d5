package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the web server's settings: its ports and its SSL keystore, in the properties file
 * {@code conf/server.properties} of the web server's folder.
 */
public class TomcatUtil {
	public static final String HTTP_PORT = "httpPort";
	public static final String HTTPS_PORT = "httpsPort";
	public static final String KEYSTORE_FILE = "keystoreFile";
	public static final String KEYSTORE_PASS = "keystorePass";

	public static File getConfigFile(String webServerHome) {
		return new File(new File(webServerHome, "conf"), "server.properties");
	}

	/**
	 * Sets the settings given and keeps the others.
	 */
	public static void updateSettings(String webServerHome, Map<String, String> settings) throws IOException {
		File file = getConfigFile(webServerHome);
		Properties properties = new Properties();
		// A missing file starts from no settings.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		// Given settings replace those of the same key; the others keep their values.
		properties.putAll(settings);
		// The conf folder is made if missing, before the file is opened for writing.
		file.getParentFile().mkdirs();
		// The file is rewritten whole, and comments in the old file are not kept.
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	public static void updatePortNumbers(int httpPort, int httpsPort, String webServerHome) throws IOException {
		updateSettings(webServerHome, Map.of(HTTP_PORT, String.valueOf(httpPort), HTTPS_PORT, String.valueOf(httpsPort)));
	}
}
