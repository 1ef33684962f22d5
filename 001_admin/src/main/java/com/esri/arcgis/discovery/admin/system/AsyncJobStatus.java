package com.esri.arcgis.discovery.admin.system;

/**
 * Where an asynchronous job stands.
 */
public enum AsyncJobStatus {
	/**
	 * Any code that compares these by ordinal depends on this order, so add new states at the end.
	 */
	EXECUTING, CANCELLING, CANCELLED, COMPLETED
}
