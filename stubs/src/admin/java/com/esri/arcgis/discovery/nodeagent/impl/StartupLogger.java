// Stand-in for the node agent's API: what the node agent prints while it starts.
package com.esri.arcgis.discovery.nodeagent.impl;

public class StartupLogger {
	public static void sysout(String message) {
		System.out.println(message);
	}

	public static void error(String message, Throwable t) {
		System.err.println(message + " " + t);
	}
}
