/*
 * Tests the node-agent plug-ins that tie this machine to the site. ConfigSynchronizer brings a
 * flagged machine in line with the site's configuration. Two observers check or rename the machine
 * record before start. openSite writes a machine record straight into the store as JSON, then
 * reinitializes the SiteManager singleton so the record is loaded from file. Results are checked
 * through the store and through admin.log, written by the context's logger.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.*;
import com.esri.arcgis.discovery.admin.machine.*;
import com.esri.arcgis.discovery.admin.store.*;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.*;
import com.esri.arcgis.discovery.util.*;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MachinePluginsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This host's fully qualified name. Machine records and admin URLs for this machine are named
	 * after it.
	 */
	private String host = AGSIPUtil.getFQLocalHost();
	private NodeAgentContext context;

	@Before
	public void setHome() {
		System.setProperty("server.home", tmp.getRoot().getPath());
		context = new NodeAgentContext(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()), Map.of());
	}

	/**
	 * Creates the store and writes one machine file under machines/ with STARTED state and the
	 * synchronize flag set. It then reopens the site so the record is loaded.
	 */
	private ConfigStore openSite(String machine, String adminUrl) throws Exception {
		String root = ConfigStoreFactory.getDefaultConnection(true).getConnectionString();
		FileUtil.writeStringToFile(root + "/machines/" + machine + ".json", "{\"machineName\":\"" + machine
				+ "\",\"adminURL\":\"" + adminUrl + "\",\"configuredState\":\"STARTED\",\"synchronize\":true}", false);
		SiteManager.getInstance().reinitialize();
		return SiteManager.getInstance().getConfigStore();
	}

	/**
	 * The admin logger writes admin.log under the default log folder, and tests search it for
	 * expected messages.
	 */
	private String adminLog() throws Exception {
		return FileUtil.readFileAsString(PathFinder.getDefaultLogHomeDir() + "/admin.log");
	}

	@Test
	public void flaggedMachineStaysFlaggedAsItsAdminUrlNeverAnswers() throws Exception {
		// A local HTTP server on a free port that answers any path with 200 and no body.
		HttpServer admin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		admin.createContext("/", x -> {
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		admin.start();
		ConfigStore store = openSite(host, "http://localhost:" + admin.getAddress().getPort() + "/server/admin");
		// A started map service in the store, used to check whether synchronizing deploys it.
		FileUtil.writeStringToFile(ConfigStoreFactory.getDefaultConnection(false).getConnectionString()
				+ "/services/roads.MapServer.json", "{\"serviceName\":\"roads\",\"configuredState\":\"STARTED\"}", false);
		ConfigSynchronizer sync = new ConfigSynchronizer();
		sync.load(Map.of("", "0"), context);
		sync.start();
		// The sync runs on its own thread. It is found by class name so the test can wait for it
		// and join it.
		Thread thread = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("$SiteSyncThread")).findFirst().get();
		// Polls up to 500 times at 10 ms for the thread to reach waitForAdminUrl, so that stop
		// arrives during the wait.
		for (int i = 0; i < 500 && !Arrays.toString(thread.getStackTrace()).contains("waitForAdminUrl"); i++) {
			Thread.sleep(10);
		}
		sync.stop();
		// The 15 s bound makes a hung thread fail the test instead of blocking it.
		thread.join(15000);
		admin.stop(0);
		assertFalse(thread.isAlive());
		// HttpUtil.isURLAlive asks for an SSL context of blank name, so the admin URL never answers:
		// the stop cuts the wait short, and neither deploys the site's services nor clears the flag
		assertTrue(adminLog().contains("The machine could not take the site's configuration."));
		assertTrue(store.getServerMachine(host).shouldSynchronize());
		assertEquals(-1, AppServer.getInstance().isServiceStarted("", "roads", "MapServer", null, null));
	}

	@Test
	public void startStopsWhereTheMachineConfigOrConnectionFileIsRead() {
		// both files have blank names: the etc folder itself is read
		for (NodeAgentObserver observer : new NodeAgentObserver[] { new AutomaticMachineRenameObserver(),
				new VerifyMachineRegistrationObserver() }) {
			observer.load(Map.of(), context);
			try {
				observer.beforeStart();
				fail();
			} catch (NodeAgentException expected) {
				// The rename observer fails with AdminException and the registration check with
				// InvalidSiteException, each wrapped in NodeAgentException.
				assertEquals(observer instanceof AutomaticMachineRenameObserver ? AdminException.class
						: InvalidSiteException.class, expected.getCause().getClass());
			}
		}
	}

	@Test
	public void staleMachineRecordIsRenamedToThisHost() throws Exception {
		ConfigStore store = openSite("192.0.2.1", "https://192.0.2.1:6443/server/admin");
		// An array, so the anonymous subclass can record that the call happened.
		boolean[] deleted = { false };
		// The overrides replace the connection check, the stored machine config, the lookup and
		// the delete, so beforeStart runs without those files.
		AutomaticMachineRenameObserver observer = new AutomaticMachineRenameObserver() {
			protected boolean isConfigStoreConnected() {
				return true;
			}

			protected ServerMachineConfig getServerMachineConfig() {
				// The machine config still carries the old name, which is what makes the observer
				// rename the record.
				return new ServerMachineConfig("192.0.2.1", 0, 0);
			}

			protected ServerMachine getServerMachine(String name) throws Exception {
				return store.getServerMachine(name);
			}

			protected void deleteMachineConfig() {
				deleted[0] = true;
			}
		};
		observer.load(Map.of(), context);
		// beforeStart deletes the machine config, drops the record under the old name and stores
		// it again under this host.
		assertTrue(observer.beforeStart());
		assertTrue(deleted[0]);
		assertNull(store.getServerMachine("192.0.2.1"));
		// Scheme, port and path of the admin URL are kept, and only the host is replaced.
		assertEquals("https://" + host + ":6443/server/admin", store.getServerMachine(host).getAdminURL());
		observer.afterStart();
		// The rename warning names the old name and then the new one, and is checked once
		// afterStart has run.
		assertTrue(adminLog().contains("WARNING The machine's name changed: 192.0.2.1 " + host));
	}
}
