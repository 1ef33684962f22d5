package com.esri.arcgis.discovery.admin.security;

/**
 * The kinds of user and role store.
 */
public enum IdentityStoreType {
	/**
	 * Types other than ARCGIS_PORTAL and DOTNET are loaded by their class name.
	 */
	ARCGIS_PORTAL, DOTNET, CUSTOM
}
