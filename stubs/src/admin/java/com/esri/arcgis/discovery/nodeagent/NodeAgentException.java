// Stand-in for the node agent's API: the error a plug-in raises to the node agent.
package com.esri.arcgis.discovery.nodeagent;

public class NodeAgentException extends RuntimeException {
	public NodeAgentException(Throwable cause) {
		super(cause);
	}
}
