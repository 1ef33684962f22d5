// Stand-in for the node agent's API: the node agent's log messages.
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;

public enum NodeAgentLogCode implements LogCode {
	MACHINE_NAME_CHANGED("The machine's name changed:"),
	ERROR_IN_SYNCHRONIZING("The machine could not take the site's configuration."),
	MACHINE_DISCONNECTED("The machine was disconnected from the site:");

	private final String message;

	NodeAgentLogCode(String message) {
		this.message = message;
	}

	public String message() {
		return message;
	}

	public LogCode params(Object... details) {
		StringBuilder text = new StringBuilder(message);
		for (Object detail : details) {
			text.append(' ').append(detail);
		}
		final String result = text.toString();
		return () -> result;
	}
}
