package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The admin's tunable settings, read from the file admin.properties in the etc folder where
 * there is one.
 */
public class AdminProperties {
	private static final String FILE_NAME = "admin.properties";

	/**
	 * The file is read anew on every call. Null is returned if the file is absent, cannot be read
	 * or lacks the name.
	 */
	public static String get(String name) {
		File file = new File(PathFinder.getEtcDir(false), FILE_NAME);
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				return null;
			}
		}
		return properties.getProperty(name);
	}
}
