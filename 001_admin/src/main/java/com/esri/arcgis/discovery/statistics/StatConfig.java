package com.esri.arcgis.discovery.statistics;

/**
 * Where the server's statistics are written, and how often they are sampled.
 */
public class StatConfig {
	/**
	 * One minute between samples unless set otherwise.
	 */
	public static final int DEFAULT_SAMPLING_INTERVAL = 1;

	private String statisticsDir;
	private int samplingInterval = DEFAULT_SAMPLING_INTERVAL;

	public StatConfig() {
	}

	/**
	 * Only the folder is set; the interval keeps its default.
	 */
	public static StatConfig defaultStatConfig(String statisticsDir) {
		StatConfig config = new StatConfig();
		config.setStatisticsDir(statisticsDir);
		return config;
	}

	public String getStatisticsDir() {
		return statisticsDir;
	}

	public void setStatisticsDir(String statisticsDir) {
		this.statisticsDir = statisticsDir;
	}

	/**
	 * @return minutes between two samples
	 */
	public int getSamplingInterval() {
		return samplingInterval;
	}

	public void setSamplingInterval(int samplingInterval) {
		this.samplingInterval = samplingInterval;
	}
}
