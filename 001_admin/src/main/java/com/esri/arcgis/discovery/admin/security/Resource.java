/*
 * Immutable identifier of a service by folder, name and type, as passed to
 * PermissionManager.cleanPermission. No equals or hashCode is defined, so instances compare by
 * identity.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * A service that permissions are given on.
 */
public class Resource {
	private final String folderName;
	private final String serviceName;
	private final String serviceType;

	public Resource(String folderName, String serviceName, String serviceType) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}
}
