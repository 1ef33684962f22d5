package com.esri.arcgis.discovery.admin.util;

/**
 * An HTTP call that a server answered with an error.
 */
public class HttpException extends Exception {
	private final int errorCode;

	public HttpException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
}
