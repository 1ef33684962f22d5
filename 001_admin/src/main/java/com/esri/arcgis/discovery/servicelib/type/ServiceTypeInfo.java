package com.esri.arcgis.discovery.servicelib.type;

/**
 * What the server knows of a type of service.
 */
public class ServiceTypeInfo {
	private final String name;

	/**
	 * Holds only the name; TypeManager makes one only for a type whose file exists.
	 */
	public ServiceTypeInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
