package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The elements of the dataspace XML.
 */
public enum XmlNode {
	/**
	 * DataItem writes and reads elements by ITEM's name; changing it breaks saved XML.
	 */
	ITEMS("items"), ITEM("item");

	private final String name;

	XmlNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
