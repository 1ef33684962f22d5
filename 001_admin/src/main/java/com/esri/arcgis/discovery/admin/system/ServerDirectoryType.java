package com.esri.arcgis.discovery.admin.system;

/**
 * What a server directory holds.
 */
public enum ServerDirectoryType {
	/**
	 * externalizeServerDirPaths walks every value here, so the directories of a new kind are
	 * externalized too.
	 */
	KML, CACHE, INDEX, OUTPUT, JOBS
}
