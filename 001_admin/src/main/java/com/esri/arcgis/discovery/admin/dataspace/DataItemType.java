package com.esri.arcgis.discovery.admin.dataspace;

/**
 * What a data item is; an item made only to look another up is of no type.
 */
public enum DataItemType {
	/**
	 * Names are written to the XML and read back with valueOf, so renaming one breaks saved
	 * dataspaces.
	 */
	FOLDER, DATABASE, IGNORE
}
