package com.esri.arcgis.discovery.admin.security;

/**
 * A token that cannot be accepted.
 */
public class InvalidTokenException extends AGSSecurityException {
	/**
	 * The checked parent lets callers handle every token failure as an AGSSecurityException.
	 */
	public InvalidTokenException(String message) {
		super(message);
	}

	public InvalidTokenException(Throwable cause) {
		super(cause);
	}
}
