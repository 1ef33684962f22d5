package com.esri.arcgis.discovery.statistics;

import java.util.Collection;
import java.util.HashSet;

/**
 * Which machines a metric report reads the statistics of; all of them if none are named.
 */
public class Filter {
	/**
	 * The names are copied into a set: duplicates collapse, and later changes to the caller's
	 * collection do not reach this filter.
	 */
	private final Collection<String> machineNames = new HashSet<String>();

	public Filter(Collection<String> machineNames) {
		this.machineNames.addAll(machineNames);
	}

	public Collection<String> getMachineNames() {
		return machineNames;
	}
}
