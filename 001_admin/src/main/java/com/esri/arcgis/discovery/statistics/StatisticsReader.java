package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Reads one machine's statistics file of one kind.
 */
public class StatisticsReader {
	private final String machineName;
	private final List<String> lines;
	private final TimeSpan timeSpan;

	StatisticsReader(String machineName, File file) throws IOException {
		this.machineName = machineName;
		// The whole file is read once; every later query works on these lines.
		this.lines = Files.readAllLines(file.toPath());
		// Starting from the extremes lets the first line set both ends. An empty file leaves from
		// at Long.MAX_VALUE and to at Long.MIN_VALUE.
		long from = Long.MAX_VALUE;
		long to = Long.MIN_VALUE;
		for (String line : lines) {
			// A line whose first field is not a number throws NumberFormatException, and no reader
			// is made.
			long time = Long.parseLong(line.split(",")[0].trim());
			from = Math.min(from, time);
			to = Math.max(to, time);
		}
		timeSpan = new TimeSpan(from, to);
	}

	public String getMachineName() {
		return machineName;
	}

	/**
	 * @return the span from the first to the last sample
	 */
	public TimeSpan getTimeSpan() {
		return timeSpan;
	}

	/**
	 * @return for each resource and metric type ("resource,type"), the sum of its values in each time span
	 */
	public HashMap getData(Set<String> resources, TimeSpan[] timeSpans) {
		HashMap<String, double[]> data = new HashMap<String, double[]>();
		for (String line : lines) {
			String[] fields = line.split(",");
			if (!resources.contains(fields[1].trim())) {
				continue;
			}
			long time = Long.parseLong(fields[0].trim());
			for (int i = 0; i < timeSpans.length; i++) {
				// Each sample is an instant and counts only in the first span that holds it, so
				// overlapping spans never count it twice.
				if (timeSpans[i].overlaps(new TimeSpan(time, time))) {
					String key = fields[1].trim() + "," + fields[2].trim();
					// Values are summed per span. For example, "1000,svc,hits,2" and
					// "2000,svc,hits,3" in span 0 give "svc,hits" -> {5.0, 0.0, ...}; spans with
					// no samples stay 0.
					data.computeIfAbsent(key, k -> new double[timeSpans.length])[i] += Double.parseDouble(fields[3].trim());
					break;
				}
			}
		}
		return data;
	}

	/**
	 * @return for each named resource, the times and values of its samples
	 */
	public HashMap getLifecycleData(Set<String> names) {
		HashMap<String, HashMap<Long, String>> data = new HashMap<String, HashMap<Long, String>>();
		for (String line : lines) {
			String[] fields = line.split(",");
			if (names.contains(fields[1].trim())) {
				// A later line with the same time replaces the earlier value. Values are kept as
				// text.
				data.computeIfAbsent(fields[1].trim(), k -> new HashMap<Long, String>())
						.put(Long.valueOf(fields[0].trim()), fields[3].trim());
			}
		}
		return data;
	}
}
