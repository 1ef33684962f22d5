package com.esri.arcgis.discovery.admin.security;

/**
 * The kinds of token manager: the server's own, or one loaded by class name.
 */
public enum TokenManagerType {
	/**
	 * valueOf must get these exact names, and moving a constant changes its ordinal().
	 */
	BUILTIN, CUSTOM
}
