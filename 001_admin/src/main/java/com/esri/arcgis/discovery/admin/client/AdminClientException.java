package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AdminException;

/**
 * A call to another machine's admin that failed.
 */
public class AdminClientException extends AdminException {
	/**
	 * The cause is kept so the failure on the other machine can still be traced.
	 */
	public AdminClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
