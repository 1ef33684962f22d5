/*
 * Holds, unchangeable after construction, the protocol string the site serves and the identity
 * store settings for its users and its roles.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * The site's security settings: the protocols it serves and where its users and roles are kept.
 */
public class SecurityConfig {
	public static final String HTTP = "HTTP";
	public static final String HTTPS = "HTTPS";
	public static final String HTTP_AND_HTTPS = "HTTP_AND_HTTPS";

	private final String protocol;
	private final IdentityStoreConfig userStoreConfig;
	private final IdentityStoreConfig roleStoreConfig;

	public SecurityConfig(String protocol, IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig) {
		this.protocol = protocol;
		this.userStoreConfig = userStoreConfig;
		this.roleStoreConfig = roleStoreConfig;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * True only for HTTPS or HTTP_AND_HTTPS; because the constant is the receiver of equals, a
	 * null protocol gives false instead of throwing.
	 */
	public boolean isSslEnabled() {
		return HTTPS.equals(protocol) || HTTP_AND_HTTPS.equals(protocol);
	}

	/**
	 * For HTTP_AND_HTTPS this and isSslEnabled are both true; any unknown protocol string makes
	 * both false.
	 */
	public boolean isHttpEnabled() {
		return HTTP.equals(protocol) || HTTP_AND_HTTPS.equals(protocol);
	}

	public IdentityStoreConfig getUserStoreConfig() {
		return userStoreConfig;
	}

	public IdentityStoreConfig getRoleStoreConfig() {
		return roleStoreConfig;
	}
}
