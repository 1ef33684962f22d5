/*
 * Outcomes that unregistering a data item by path reports; only SUCCESS makes the manager save.
 */
package com.esri.arcgis.discovery.admin.dataspace;

public enum DataItemUnregisterResult {
	SUCCESS, DOES_NOT_EXIST, HAS_REFERENCES
}
