package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.util.TimeSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The values of a metric: for each resource and metric type, one value a time span, summed over
 * the machines, and the samples of the resources whose life cycle it follows.
 */
public class MetricReport {
	private final Set<String> resources;
	private final TimeSpan[] timeSpans;
	private final Metric metric;
	/**
	 * Maps each key to one value per time span, by index into timeSpans.
	 */
	private Map<String, double[]> data = new HashMap<String, double[]>();
	private Map<String, Map<Long, String>> lifecycleData = new HashMap<String, Map<Long, String>>();

	public MetricReport(Set<String> resources, TimeSpan[] timeSpans, Metric metric) {
		this.resources = resources;
		this.timeSpans = timeSpans;
		this.metric = metric;
	}

	/**
	 * Adds one machine's values to the report's.
	 */
	public void addMachineData(HashMap machineData) {
		for (Object entry : machineData.entrySet()) {
			Map.Entry<String, double[]> values = (Map.Entry<String, double[]>) entry;
			// Each machine's arrays must be at least timeSpans.length long, or the loop throws;
			// any extra values are ignored.
			double[] sums = data.computeIfAbsent(values.getKey(), k -> new double[timeSpans.length]);
			for (int i = 0; i < sums.length; i++) {
				// Sums element by element. For example, machine A [1,2] plus machine B [3,0] gives
				// [4,2].
				sums[i] += values.getValue()[i];
			}
		}
	}

	public void addMachineLifecycleData(HashMap machineData) {
		for (Object entry : machineData.entrySet()) {
			Map.Entry<String, Map<Long, String>> samples = (Map.Entry<String, Map<Long, String>>) entry;
			// When two machines report the same timestamp, the later one's sample replaces the
			// earlier one.
			lifecycleData.computeIfAbsent(samples.getKey(), k -> new HashMap<Long, String>()).putAll(samples.getValue());
		}
	}

	/**
	 * Puts the resources, and each one's life-cycle samples, in order.
	 */
	public void sort() {
		Map<String, Map<Long, String>> sorted = new TreeMap<String, Map<Long, String>>();
		for (Map.Entry<String, Map<Long, String>> samples : lifecycleData.entrySet()) {
			// TreeMaps order the resources by name and the samples by timestamp.
			sorted.put(samples.getKey(), new TreeMap<Long, String>(samples.getValue()));
		}
		lifecycleData = sorted;
		data = new TreeMap<String, double[]>(data);
	}
}
