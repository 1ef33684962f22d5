package com.esri.arcgis.discovery.admin;

/**
 * The site's connection cannot be had.
 */
public class InvalidSiteException extends AdminException {
	/**
	 * Keeps the default HTTP error code of 500.
	 */
	public InvalidSiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
