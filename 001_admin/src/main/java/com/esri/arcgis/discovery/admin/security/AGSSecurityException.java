/*
 * Checked exception for failed security operations, built from a message, a cause, or a log code's
 * message plus a cause.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * A failed security operation.
 */
public class AGSSecurityException extends Exception {
	public AGSSecurityException(String message) {
		super(message);
	}

	public AGSSecurityException(Throwable cause) {
		super(cause);
	}

	public AGSSecurityException(LogCode code, Throwable cause) {
		super(code.message(), cause);
	}
}
