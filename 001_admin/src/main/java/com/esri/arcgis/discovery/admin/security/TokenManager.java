/*
 * Declares a token manager, which is set up with a property map and the user and role stores, then
 * issues a token from token parameters and maps a token string back to its parameters.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

/**
 * Issues and validates the site's tokens.
 */
public interface TokenManager {
	void initialize(Map<String, String> properties, UserStore userStore, RoleStore roleStore)
			throws AGSSecurityException;

	Token generateToken(TokenParams tokenParams) throws AGSSecurityException;

	TokenParams validateToken(String token, RequestParams requestParams)
			throws InvalidTokenException, AGSSecurityException;

	String encrypt(String data);

	String decrypt(String data);
}
