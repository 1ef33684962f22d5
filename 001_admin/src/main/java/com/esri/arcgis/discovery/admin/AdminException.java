/*
 * Carries an admin failure's message, cause and HTTP status; the LogCode constructors use the
 * code's message() as the exception text.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * A failed admin operation, with the HTTP error code to report it under.
 */
public class AdminException extends Exception {
	/**
	 * Defaults to 500; only subclasses and this package can change it, through the protected
	 * setter.
	 */
	private int httpErrorCode = 500;

	public AdminException(String message) {
		super(message);
	}

	public AdminException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdminException(Throwable cause) {
		super(cause);
	}

	public AdminException(LogCode code) {
		super(code.message());
	}

	public AdminException(LogCode code, Throwable cause) {
		super(code.message(), cause);
	}

	protected void setHttpErrorCode(int httpErrorCode) {
		this.httpErrorCode = httpErrorCode;
	}
}
