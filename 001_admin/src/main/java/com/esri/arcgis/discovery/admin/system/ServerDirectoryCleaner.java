package com.esri.arcgis.discovery.admin.system;

import java.io.File;

/**
 * Removes the files of a server directory that outlived the file they belong to.
 */
public class ServerDirectoryCleaner {
	public void clean(String directory) {
		// listFiles returns null without calling the filter when the path is not a folder or
		// cannot be read.
		new File(directory).listFiles(new OrphanFileFilter(this));
	}
}
