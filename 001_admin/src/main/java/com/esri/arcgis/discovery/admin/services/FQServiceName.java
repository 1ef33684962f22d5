/*
 * Identifies a service by folder, name and type; equality, hashing and toString all use the
 * classic full name built from them. It converts to and from JSON with the three keys below.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * The full name of a service: its folder, name and type.
 */
public class FQServiceName {
	public static final String FOLDER_NAME = "folderName";
	public static final String SERVICE_NAME = "serviceName";
	public static final String TYPE = "type";

	private final String folderName;
	private final String serviceName;
	private final String serviceType;

	/**
	 * Name and type are required; a null folder becomes the empty string, the root folder, so
	 * (null, "a", "MapServer") equals ("", "a", "MapServer").
	 */
	public FQServiceName(String folderName, String serviceName, String serviceType) throws AdminException {
		if (serviceName == null || serviceType == null) {
			throw new AdminException(AgsadminLogCode.INVALID_SERVICE_NAME.params(serviceName, serviceType));
		}
		this.folderName = folderName == null ? "" : folderName;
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

	/**
	 * @return "folder/name.Type", or "name.Type" for a service in the root folder
	 */
	public String getFQSN() {
		return ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
	}

	public static JSONObject toJSON(FQServiceName name) {
		// Writes the stored folder, which is never null, so the root folder appears as an empty
		// string.
		return new JSONObject().put(FOLDER_NAME, name.folderName).put(SERVICE_NAME, name.serviceName).put(TYPE,
				name.serviceType);
	}

	public static FQServiceName fromJSONString(String text) throws AdminException {
		JSONObject json = new JSONObject(text);
		// optString lets the folder be missing, while getString requires name and type; the
		// constructor then applies the same null checks.
		return new FQServiceName(json.optString(FOLDER_NAME), json.getString(SERVICE_NAME), json.getString(TYPE));
	}

	@Override
	public boolean equals(Object other) {
		// Equality and hashCode both compare the built full name, which keeps them consistent; the
		// string is rebuilt on each call.
		return other instanceof FQServiceName && getFQSN().equals(((FQServiceName) other).getFQSN());
	}

	@Override
	public int hashCode() {
		return getFQSN().hashCode();
	}

	@Override
	public String toString() {
		return getFQSN();
	}
}
