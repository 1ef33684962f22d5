package com.esri.arcgis.discovery;

/**
 * The service types the admin treats apart.
 */
public enum GISServiceTypes {
	/**
	 * Each constant's name() is its text exactly as written here, so renaming a constant changes
	 * that text.
	 */
	GeometryServer, RelationalCatalogServer, FeatureServer
}
