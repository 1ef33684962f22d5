package com.esri.arcgis.discovery.admin.services;

import java.io.File;

/**
 * Finds the service extensions deployed to a folder.
 */
public class ExtensionManager {
	/**
	 * @return the names of the folder's extension files
	 */
	public String[] getExtensionFiles(File dir) {
		String[] names = dir.list(new ExtensionFilter(this));
		return names == null ? new String[0] : names;
	}
}
