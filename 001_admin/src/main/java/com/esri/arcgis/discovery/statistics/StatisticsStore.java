package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The statistics folder: one file a machine and kind of statistics, named
 * {@code <machine><suffix of the kind>}, each line {@code time,resource,metric type,value}
 * with the time in milliseconds.
 */
public class StatisticsStore {
	private final File dir;
	private Logger logger;

	public StatisticsStore(String dir) {
		this.dir = new File(dir);
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public List<StatisticsReader> getReaders(StatType type) {
		List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
		// A missing folder lists as null and yields no readers.
		File[] files = dir.listFiles((folder, name) -> name.endsWith(type.getSuffix()));
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				try {
					// The machine name is the file name less the suffix: "host1.usage" gives
					// "host1".
					readers.add(new StatisticsReader(name.substring(0, name.length() - type.getSuffix().length()), file));
				} catch (IOException | RuntimeException e) {
					if (logger != null) {
						logger.debug(e);
					}
				}
			}
		}
		return readers;
	}
}
