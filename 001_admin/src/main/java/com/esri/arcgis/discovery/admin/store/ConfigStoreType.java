package com.esri.arcgis.discovery.admin.store;

/**
 * Where a config store keeps its records.
 */
public enum ConfigStoreType {
	/**
	 * The file-system store accepts only FILESYSTEM.
	 */
	FILESYSTEM, AZURE, AMAZON, DATABASE
}
