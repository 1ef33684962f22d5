/*
 * Outcome of registering a data item: added, already present, or parent missing.
 */
package com.esri.arcgis.discovery.admin.dataspace;

public enum DataItemRegisterResult {
	SUCCESS, EXISTS, PARENT_NOT_REGISTERED
}
