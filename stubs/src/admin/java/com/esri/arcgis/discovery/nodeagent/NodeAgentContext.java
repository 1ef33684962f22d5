// Stand-in for the node agent's API: what the node agent hands a plug-in when it loads it.
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.Logger;

import java.util.Map;

public class NodeAgentContext {
	private final Logger logger;
	private final Map<String, String> properties;

	public NodeAgentContext(Logger logger, Map<String, String> properties) {
		this.logger = logger;
		this.properties = properties;
	}

	public Logger getLogger() {
		return logger;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * @return whether the node agent runs on a cloud machine; it does not here
	 */
	public static boolean isRunningOnAWS() {
		return false;
	}
}
