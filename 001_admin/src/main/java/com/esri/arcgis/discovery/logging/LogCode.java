package com.esri.arcgis.discovery.logging;

/**
 * A log message known by its code.
 */
public interface LogCode {
	String message();
}
