// Stand-in for the node agent's API: a plug-in told of the node agent's life-cycle steps.
package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

public interface NodeAgentObserver {
	String getName();

	void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	boolean beforeStart() throws NodeAgentException;

	void afterStart() throws NodeAgentException;

	void beforeStop() throws NodeAgentException;

	void afterStop() throws NodeAgentException;

	void beforeUninstall() throws NodeAgentException;

	void afterUninstall() throws NodeAgentException;

	void upgrade() throws NodeAgentException;
}
