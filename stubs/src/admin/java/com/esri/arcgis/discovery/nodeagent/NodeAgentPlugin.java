// Stand-in for the node agent's API: a plug-in that the node agent loads, starts and stops.
package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

public interface NodeAgentPlugin {
	String getName();

	void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	void start() throws NodeAgentException;

	void stop() throws NodeAgentException;

	void uninstall() throws NodeAgentException;

	boolean isPeriodicTask();

	/**
	 * @return minutes between two runs of a periodic task
	 */
	long getPeriodicInterval();
}
