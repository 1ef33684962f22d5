/*
 * Tests two log plug-ins that a node agent loads. LogFileLimiter trims and ages out entries under
 * the log folder. LogServiceObserver brings the log service up in beforeStart and down in
 * afterStop. Each test gets its own server home, logger and NodeAgentContext, and plug-ins are
 * loaded with an empty settings map before use. The limiter takes its limits from the running log
 * service, so the second test starts the observer first and pushes new limits through the
 * service's MXBean.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.logging.*;
import com.esri.arcgis.discovery.logging.impl.*;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.util.*;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogPluginsTest {
	/**
	 * Milliseconds in an hour and in a day, used for file ages.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File logs;
	private Logger logger;
	private NodeAgentContext context;
	/**
	 * JUnit builds a new test instance per method, so each test gets a fresh limiter.
	 */
	private LogFileLimiter limiter = new LogFileLimiter();

	@Before
	public void setHome() {
		System.setProperty("server.home", tmp.getRoot().getPath());
		logs = new File(PathFinder.getDefaultLogHomeDir());
		logger = LoggerFactory.getAdminLogger(logs.getPath(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		context = new NodeAgentContext(logger, Map.of());
	}

	/**
	 * Creates an empty file under the log folder, making parent folders as needed, and moves its
	 * modification time back by age milliseconds.
	 */
	private File file(String path, long age) throws Exception {
		File file = new File(logs, path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}

	private LogServiceObserver observer() {
		LogServiceObserver observer = new LogServiceObserver();
		observer.load(Map.of(), context);
		return observer;
	}

	/**
	 * Sorted, comma-joined listing, so a folder's contents can be compared as one string.
	 */
	private String list(File dir) {
		String[] names = dir.list();
		Arrays.sort(names);
		return String.join(",", names);
	}

	@Test
	public void limiterTrimsTheLogFolderItselfAndDeletesOldFilesBelowIt() throws Exception {
		// the error-report and log sub-folder names are blank: both limits apply to the log folder itself
		for (int i = 0; i < 11; i++) {
			// r0 is one hour old and r10 eleven hours, so higher numbers are older.
			file("r" + i, (i + 1) * HOUR);
		}
		file("old.log", 100 * DAY);
		file("m1/old.log", 100 * DAY);
		file("m1/new.log", 0);
		limiter.load(Map.of(), context);
		limiter.run(); // 13 entries, 10 at most: the 3 oldest go, then the files older than 90 days
		// The three oldest of the 13 entries go first: old.log at 100 days, then r10 and r9.
		// m1/old.log then goes for its age, while m1 stays because new.log keeps it recent.
		assertEquals("m1,r0,r1,r2,r3,r4,r5,r6,r7,r8", list(logs));
		assertEquals("new.log", list(new File(logs, "m1")));
	}

	@Test
	public void limiterTakesNewLimitsFromTheLogServiceUntilStopped() throws Exception {
		LogServiceObserver observer = observer();
		// beforeStart brings up the log service, and start lets the limiter take limits from it.
		observer.beforeStart();
		limiter.load(Map.of(), context);
		limiter.start();
		LogConfig config = LogConfig.defaultLogConfig(logs.getPath(), PathFinder.getDefaultStatsDir());
		config.setMaxLogFileAge(1);
		config.setMaxErrReportFileCount(3);
		LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)).configure(config);
		file("y1", 3 * HOUR);
		file("y2", 2 * HOUR);
		// m1 itself is reset to now, so the folder is not the oldest entry.
		file("m1/old.log", 2 * DAY).getParentFile().setLastModified(System.currentTimeMillis());
		// With at most 3 entries, the four entries y1, y2, m1 and the host folder lose the oldest,
		// y1. m1/old.log, at 2 days, is past the age limit of 1.
		limiter.run();
		assertFalse(new File(logs, "y1").exists());
		assertEquals(3, logs.list().length); // with y2, m1 and the host folder made by beforeStart
		assertEquals("", list(new File(logs, "m1")));

		// After stop the limiter no longer takes new limits, so the count of 0 removes nothing.
		limiter.stop();
		config.setMaxErrReportFileCount(0);
		LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)).configure(config);
		limiter.run();
		assertEquals(3, logs.list().length);
		// Stops the log service so it does not carry over into other tests.
		observer.afterStop();
	}

	@Test
	public void logServiceLivesFromBeforeStartToAfterStop() {
		LogServiceObserver observer = observer();
		// beforeStart returns true and registers the service under the etc folder.
		assertTrue(observer.beforeStart());
		assertNotNull(LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)));
		// the stored settings cannot be read (blank connection file name): the default ones apply
		assertEquals(Level.WARNING, logger.getLevel());
		// beforeStart also creates an errorreports folder inside a folder named after this host.
		assertTrue(new File(logs, AGSIPUtil.getFQLocalHost() + "/errorreports").isDirectory());
		observer.afterStart();
		observer.afterStop();
		// afterStop unregisters the service.
		assertNull(LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)));
	}

	@Test
	public void upgradeRaisesTheDefaultLevelToVerboseUntilAfterStart() {
		LogServiceObserver observer = observer();
		observer.upgrade(); // WARNING ranks below VERBOSE
		assertEquals(Level.VERBOSE, logger.getLevel());
		// beforeStart keeps the raised level.
		observer.beforeStart();
		assertEquals(Level.VERBOSE, logger.getLevel());
		observer.afterStart(); // configures the stored (default) settings again
		assertEquals(Level.WARNING, logger.getLevel());
		observer.afterStop();
	}
}
