package com.esri.arcgis.discovery.admin.security;

/**
 * A token whose time is up.
 */
public class ExpiredTokenException extends InvalidTokenException {
	/**
	 * An InvalidTokenException, so handlers catching that exception also catch this one.
	 */
	public ExpiredTokenException(String message) {
		super(message);
	}
}
