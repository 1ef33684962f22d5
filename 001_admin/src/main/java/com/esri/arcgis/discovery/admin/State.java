package com.esri.arcgis.discovery.admin;

/**
 * The state of a machine, service or platform service.
 */
public enum State {
	/**
	 * These names must match the state text that other machines return, since AdminClient parses
	 * that text with valueOf.
	 */
	STARTING, STARTED, STOPPING, STOPPED, UNKNOWN
}
