package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Writes log records at or below its level to one file.
 */
public class Logger {
	private final File logFile;
	/**
	 * Not final, because the log service swaps it at run time. The level is read from it for each
	 * record.
	 */
	private LogConfig config;

	Logger(File logFile, LogConfig config) {
		this.logFile = logFile;
		this.config = config;
	}

	public Level getLevel() {
		return config.getLogLevel();
	}

	/**
	 * @return the settings this logger writes under
	 */
	public LogConfig getConfig() {
		return config;
	}

	/**
	 * Takes new settings, as the log service hands them on.
	 */
	public void setConfig(LogConfig config) {
		this.config = config;
	}

	public void debug(String message) {
		write(Level.DEBUG, message);
	}

	public void debug(Throwable t) {
		write(Level.DEBUG, stackTrace(t));
	}

	public void log(Level level, LogCode code) {
		write(level, code.message());
	}

	public void log(Level level, LogCode code, String... details) {
		StringBuilder text = new StringBuilder(code.message());
		for (String detail : details) {
			// Each detail follows the message after one space.
			text.append(' ').append(detail);
		}
		write(level, text.toString());
	}

	public void log(Level level, LogCode code, Throwable t) {
		write(level, code.message() + System.lineSeparator() + stackTrace(t));
	}

	private static String stackTrace(Throwable t) {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/**
	 * Synchronized so that records from threads sharing this logger are not interleaved in the
	 * file.
	 */
	private synchronized void write(Level recordLevel, String message) {
		// A higher ordinal is more verbose. At WARNING, SEVERE and WARNING records are written and
		// INFO and above are dropped.
		if (recordLevel.compareTo(getLevel()) > 0) {
			return;
		}
		// The file is opened in append mode and closed after each record, so no handle is held
		// between records.
		try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
			out.println(new Date() + " " + recordLevel + " " + message);
		} catch (IOException e) {
			// a log that cannot be written must not stop the caller
		}
	}
}
