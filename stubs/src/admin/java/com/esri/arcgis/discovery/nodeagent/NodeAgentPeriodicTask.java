// Stand-in for the node agent's API: a plug-in the node agent runs every so often.
package com.esri.arcgis.discovery.nodeagent;

public abstract class NodeAgentPeriodicTask implements Runnable {
	protected NodeAgentPeriodicTask() {
	}
}
