package com.esri.arcgis.discovery.admin.services;

/**
 * A folder of services; the root folder's name is empty.
 */
public class Folder {
	private final String name;
	private String description;

	/**
	 * The name is fixed, and the description stays null until it is set.
	 */
	public Folder(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
