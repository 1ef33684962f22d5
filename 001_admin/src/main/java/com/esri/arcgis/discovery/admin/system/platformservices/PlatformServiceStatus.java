package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.State;

import java.util.Map;
import java.util.TreeMap;

/**
 * The state a platform service is configured to be in, and the state it is in on each machine.
 */
public class PlatformServiceStatus {
	private State configuredState;
	/**
	 * A TreeMap keeps machines sorted by name; setting a name twice keeps the last state.
	 */
	private final Map<String, State> rtStates = new TreeMap<String, State>();

	public PlatformServiceStatus() {
	}

	public State getConfiguredState() {
		return configuredState;
	}

	public void setConfiguredState(State configuredState) {
		this.configuredState = configuredState;
	}

	public void setRtState(String machineName, State state) {
		rtStates.put(machineName, state);
	}

	/**
	 * @return the state on each machine, by machine name
	 */
	public Map<String, State> getRtStates() {
		// This is the live map, not a copy, so a caller's changes show here.
		return rtStates;
	}
}
