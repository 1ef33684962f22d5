package com.esri.arcgis.discovery.admin.plugins;

/**
 * Watches the server's processes for the node agent's plug-ins.
 */
public class ProcessMonitor {
	static boolean controlFlag = false;
}
