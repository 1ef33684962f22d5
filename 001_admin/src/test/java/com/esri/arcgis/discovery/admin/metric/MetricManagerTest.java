/*
 * Drives MetricManager through one shared site opened once for the whole class. It covers adding,
 * reading, editing and deleting metric definitions, the metric lock that guards writes, usage
 * reports, and the statistics settings. The metric() helper builds every metric from one JSON
 * template, so metrics differ only in name and period. Because the manager singleton and the store
 * are shared, tests that add metrics delete them again.
 */
package com.esri.arcgis.discovery.admin.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricManagerTest {
	/**
	 * One temporary server home for all tests, matching the static manager below.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test and set once in openSite.
	 */
	private static MetricManager metrics;

	@BeforeClass
	public static void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		// the metric lock timeout, in minutes, is the admin property of blank name
		FileUtil.writeStringToFile(PathFinder.getEtcDir(true) + "/admin.properties", "=0\n", false);
		ConfigStoreFactory.getDefaultConnection(true);
		SiteManager.getInstance().reinitialize();
		metrics = MetricManager.getInstance();
	}

	private static Metric metric(String name, String since) {
		// One query over services/maps with RequestCount_sum. Only the name and the period change
		// between calls.
		Metric metric = Metric.fromJSONString("{\"metricName\":\"" + name + "\",\"since\":\"" + since + "\","
				+ "\"queries\":[{\"resourceURIs\":[\"services/maps\"],\"metricType\":[\"RequestCount_sum\"]}]}");
		// The fixed range lets the update test check that getDateTo survives an edit.
		metric.setDateRange(1000L, 4000000L);
		return metric;
	}

	@Test
	public void metricsAreAddedReadEditedAndDeleted() throws Exception {
		metrics.addMetric(metric("load", "LAST_DAY"));
		try {
			// A second add under the same name is refused, and the first definition stays, as the
			// LAST_DAY check below shows.
			metrics.addMetric(metric("load", "LAST_WEEK"));
			fail();
		} catch (AdminException expected) {
			assertTrue(expected.getCause().getMessage().contains("The metric already exists"));
		}
		assertEquals("LAST_DAY", metrics.getMetric("load").getSince());
		assertNull(metrics.getMetric("none"));

		// updateMetric takes the stored metric and its replacement. The replacement's period,
		// dates and queries are all saved.
		metrics.updateMetric(metrics.getMetric("load"), metric("load", "LAST_MONTH"));
		Metric edited = metrics.getMetric("load");
		assertEquals("LAST_MONTH", edited.getSince());
		assertEquals(4000000L, edited.getDateTo());
		assertEquals("services/maps", edited.getMetricQueries()[0].resources[0]);
		try {
			// Updating a name that was never added fails with its own message, not through the
			// cause as the duplicate add does.
			metrics.updateMetric(metric("none", ""), metric("none", ""));
			fail();
		} catch (AdminException expected) {
			assertTrue(expected.getMessage().startsWith("The metric does not exist"));
		}

		metrics.addMetric(metric("other", "LAST_DAY"));
		assertEquals(2, metrics.getAllMetrics().length);
		metrics.deleteMetric("load");
		assertEquals(1, metrics.getAllMetrics().length);
		// cleanup removes whatever metrics remain.
		metrics.cleanup();
		assertEquals(0, metrics.getAllMetrics().length);
	}

	@Test
	public void metricLockedByAnotherHolderStaysLocked() throws Exception {
		// A second store connection takes the lock for "held", as another server process would.
		ConfigStore other = ConfigStoreFactory.validate(ConfigStoreFactory.getDefaultConnection(false));
		other.acquireMetricLock("held", 0);
		// Repeating the add shows that a failed attempt neither clears the other holder's lock nor
		// takes it over.
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				metrics.addMetric(metric("held", "LAST_DAY"));
				fail("the other holder's lock is still in place");
			} catch (AdminException expected) {
				assertTrue(expected.getCause().getMessage().startsWith("The lock could not be acquired in time"));
			}
		}
		other.releaseMetricLock("held");
		// Once the lock is released, the same add goes through.
		metrics.addMetric(metric("held", "LAST_DAY"));
		metrics.deleteMetric("held");
	}

	@Test
	public void reportsStopAtTheHiddenPeriodNames() throws Exception {
		// Usage files go where the stat config points, one file per machine.
		File stats = new File(metrics.getStatConfig().getStatisticsDir());
		stats.mkdirs();
		// Each line names the same resource and metric type as the helper's query, with a time
		// inside its 1000 to 4000000 range.
		FileUtil.writeStringToFile(new File(stats, "m1.usage").getPath(), "2000,services/maps,RequestCount_sum,3\n", false);
		FileUtil.writeStringToFile(new File(stats, "m2.usage").getPath(), "3000,services/maps,RequestCount_sum,4\n", false);
		// A named period, CUSTOM and an empty period all fail, so the failure does not depend on
		// which period is asked for.
		for (String since : new String[] { "LAST_DAY", "CUSTOM", "" }) {
			try {
				metrics.getMetricReport(metric("load", since), new Filter(Collections.<String>emptySet()));
				fail("no period name matches the blank ones");
			} catch (AdminException expected) {
			}
		}
	}

	@Test
	public void statisticsSettingsReachTheLogService() throws Exception {
		// A logger bound to this server home's log, etc and stats folders. Its config is read back
		// below.
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
		assertEquals(PathFinder.getDefaultStatsDir(), metrics.getStatConfig().getStatisticsDir());
		StatConfig changed = StatConfig.defaultStatConfig(tmp.newFolder("stats").getPath());
		changed.setSamplingInterval(5);
		try {
			// The site-wide save fails, so the local variant below is then tried on its own.
			metrics.updateStatConfig(changed);
			fail("the site-wide settings are saved through the connection file, whose name is blank");
		} catch (AdminException expected) {
			assertEquals("The log settings could not be saved.", expected.getMessage());
		}

		// A running log service must exist before the local update, which hands the new settings
		// to it.
		LogServiceLoader.createLogService(LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getDefaultStatsDir()), PathFinder.getLogConfigFilePath(), PathFinder.getDefaultLogHomeDir(),
				PathFinder.getDefaultStatsDir(), "m1", LogServiceType.SERVER);
		LogConfig before = logger.getConfig();
		metrics.updateStatConfigLocal(changed);
		assertNotSame("the log service hands on a copy of the settings", before, logger.getConfig());
		assertEquals(5, logger.getConfig().getStatConfig().getSamplingInterval());
		assertEquals(5, metrics.getStatConfig().getSamplingInterval());
		// Destroyed so the service, registered under the etc folder, does not outlive this test.
		LogServiceLoader.destroyLogService(PathFinder.getEtcDir(false));
	}
}
