package com.esri.arcgis.discovery.logging.impl;

/**
 * What a log service writes the logs of.
 */
public enum LogServiceType {
	/**
	 * This is the only kind of log service there is.
	 */
	SERVER
}
