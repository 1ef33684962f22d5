package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.File;

/**
 * The log settings: level, where logs and error reports go and how long they are kept, and
 * the statistics settings.
 */
public class LogConfig {
	private static final String ERROR_REPORTS = "errorreports";

	private String logDir;
	/**
	 * The defaults are level WARNING, logs kept 90 days and at most 10 error reports.
	 */
	private Level logLevel = Level.WARNING;
	private int maxLogFileAge = 90;
	private int maxErrReportFileCount = 10;
	private StatConfig statConfig;

	public LogConfig() {
	}

	/**
	 * Only the folders are set; level, age and count keep the field defaults.
	 */
	public static LogConfig defaultLogConfig(String logDir, String statisticsDir) {
		LogConfig config = new LogConfig();
		config.setLogDir(logDir);
		config.setStatConfig(StatConfig.defaultStatConfig(statisticsDir));
		return config;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	/**
	 * @return the folder of the machine's error reports
	 */
	public String getErrorReportsDirOnMachine(String machineName) {
		// For example, log dir /logs and machine m1 give /logs/m1/errorreports on Unix.
		return logDir + File.separator + machineName + File.separator + ERROR_REPORTS;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * @return days a log file is kept
	 */
	public int getMaxLogFileAge() {
		return maxLogFileAge;
	}

	public void setMaxLogFileAge(int maxLogFileAge) {
		this.maxLogFileAge = maxLogFileAge;
	}

	public int getMaxErrReportFileCount() {
		return maxErrReportFileCount;
	}

	public void setMaxErrReportFileCount(int maxErrReportFileCount) {
		this.maxErrReportFileCount = maxErrReportFileCount;
	}

	public StatConfig getStatConfig() {
		return statConfig;
	}

	public void setStatConfig(StatConfig statConfig) {
		this.statConfig = statConfig;
	}
}
