/*
 * Immutable holder for a request's remote address, X-Forwarded-For header and Referer, read
 * through getters.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * Where a request that carries a token comes from.
 */
public class RequestParams {
	private final String remoteIPAddr;
	private final String xForwardedFor;
	private final String referer;

	public RequestParams(String remoteIPAddr, String xForwardedFor, String referer) {
		this.remoteIPAddr = remoteIPAddr;
		this.xForwardedFor = xForwardedFor;
		this.referer = referer;
	}

	public String getRemoteIPAddr() {
		return remoteIPAddr;
	}

	/**
	 * The getter name keeps the field's lowercase x.
	 */
	public String getxForwardedFor() {
		return xForwardedFor;
	}

	public String getReferer() {
		return referer;
	}
}
