/*
 * Checks AutoDeployer against one site whose config store lives in a class-wide temporary server
 * home with a single default cluster. Each test deploys or reads from a folder, and two of them
 * then call assertStoreUntouched to confirm that no folder, service or metric reached the store.
 * Because all tests share that store, each relies on the others leaving it unchanged.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

public class AutoDeployerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A metric named load that sums request counts for services/maps over the last day; it is
	 * written both into the deploy folder and into the metrics folder.
	 */
	private static final String METRIC = "{\"metricName\":\"load\",\"since\":\"LAST_DAY\",\"queries\":"
			+ "[{\"resourceURIs\":[\"services/maps\"],\"metricType\":[\"RequestCount_sum\"]}]}";
	private static ConfigStore store;

	@BeforeClass
	public static void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		String root = ConfigStoreFactory.getDefaultConnection(true).getConnectionString();
		// The cluster file lists localhost, giving the default cluster that deploy("default")
		// targets.
		FileUtil.writeStringToFile(root + "/clusters/default.json", "{\"machineNames\":[\"localhost\"]}", false);
		SiteManager.getInstance().reinitialize();
		store = SiteManager.getInstance().getConfigStore();
	}

	private static void assertStoreUntouched() throws Exception {
		// A fresh store reports one folder and no services or metrics; any deployed item would
		// raise one of these counts.
		assertEquals(1, store.getAllFolders().length);
		assertEquals(0, store.getAllServices("").length);
		assertEquals(0, store.getAllMetrics().length);
	}

	@Test
	public void deployingAFolderParsesTheFolderItselfAsTheBlankNamedFoldersFile() throws Exception {
		File dir = tmp.newFolder("deploy");
		FileUtil.writeStringToFile(dir + "/folders.xml",
				"<Folders><Folder><FolderName>parks</FolderName></Folder></Folders>", false);
		FileUtil.writeStringToFile(dir + "/services.xml",
				"<Services><Service><ServiceName>trees</ServiceName><TypeName>MapServer</TypeName></Service></Services>", false);
		// The metric sits in a metrics subfolder, as a deploy folder would hold it.
		FileUtil.writeStringToFile(dir + "/metrics/load.json", METRIC, false);
		try {
			new AutoDeployer(dir.getPath()).deploy("default");
			fail();
		} catch (AdminException expected) {
			// the folder is read as its listing, which is no XML
			assertTrue(expected.getCause() instanceof SAXParseException);
		}
		assertStoreUntouched(); // the folders are read before anything is stored
	}

	@Test
	public void deployingAMissingFolderAddsNothing() throws Exception {
		// A folder that does not exist gives an empty result instead of an exception.
		assertTrue(new AutoDeployer(new File(tmp.getRoot(), "none").getPath()).deploy("default").isEmpty());
		assertStoreUntouched();
	}

	@Test
	public void metricsAreReadFromEveryEntryOfTheFolder() throws Exception {
		File dir = tmp.newFolder("metrics");
		FileUtil.writeStringToFile(dir + "/load.json", METRIC, false);
		FileUtil.writeStringToFile(dir + "/notes.txt", "not a metric", false);
		AutoDeployer deployer = new AutoDeployer(dir.getPath());
		assertEquals("load", deployer.getAllMetrics(dir.getPath())[0].getMetricName());
		// notes.txt yields no metric, so load.json is the only one counted.
		assertEquals(1, deployer.getAllMetrics(dir.getPath()).length);
		new File(dir, "old").mkdir(); // the blank suffix takes in folders, which cannot be read as files
		try {
			// Once a subfolder sits among the entries, reading the metrics fails with
			// AdminException.
			deployer.getAllMetrics(dir.getPath());
			fail();
		} catch (AdminException expected) {
		}
	}
}
