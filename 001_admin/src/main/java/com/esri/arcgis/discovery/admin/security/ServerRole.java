package com.esri.arcgis.discovery.admin.security;

/**
 * The part the server plays beside a portal.
 */
public enum ServerRole {
	/**
	 * valueOf must get these exact names, and moving a constant changes its ordinal().
	 */
	STANDALONE_SERVER, FEDERATED_SERVER, FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING, HOSTING_SERVER
}
