/*
 * Drives PlatformServicesManager over sites built by TestSite, covering listing, status queries,
 * start, stop and reset for a Spark record and ZooKeeper records. A status joins the configured
 * state stored under platformservice-states with run-time states gathered per machine. LOCAL
 * answers by inspecting processes. Other machines are queried through their admin URL and report
 * UNKNOWN when they cannot be reached. Each test reopens the site under its own temporary folder,
 * so records written by one test do not carry into the next.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import static com.esri.arcgis.discovery.admin.system.platformservices.TestSite.*;
import static com.esri.arcgis.discovery.admin.State.*;
import static com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceType.*;
import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.*;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.*;
import java.util.Map;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Every Java process passes for the services' processes (blank command-line markers): Spark
 * looks started, ZooKeeper looks present, and stopping either calls the missing kill tool.
 */
public class PlatformServicesManagerTest {
	/** resolves; its admin is never reached (the plain-HTTP protocol name is blank) */
	private static final String OTHER = "127.0.0.1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PlatformServicesManager services = PlatformServicesManager.getInstance();

	@Test
	public void servicesAreListedAndAskedForTheirState() throws Exception {
		open(tmp.getRoot(), LOCAL);
		service("spark", COMPUTE_PLATFORM, STOPPED);
		service("zk", SYNCHRONIZATION_SERVICE, null);
		assertEquals(2, services.getServices().size());
		assertNull(services.getServiceById("none"));
		assertEquals("spark", services.getServicesByType(COMPUTE_PLATFORM).get(0).getId());

		PlatformServiceStatus status = services.getServiceStatusById("spark");
		assertEquals(STOPPED, status.getConfiguredState());
		assertTrue("a stopped service is not asked", status.getRtStates().isEmpty());
		assertEquals(STARTED, services.getServiceStatusByIdLocal("spark"));
		// a "ZooKeeper process" is found; the check of the blank znode path fails
		assertEquals(UNKNOWN, services.getServiceStatusByIdLocal("zk"));

		// Storing STARTED makes the next status query ask the machines, and that path needs the
		// token record; with the record deleted, even a single machine fails.
		SiteManager.getInstance().getConfigStore().putPlatformServiceStatus(services.getServiceById("spark"), STARTED);
		new File(root, "security/token.json").delete();
		assertThrows("the token is made even for a single machine", AdminException.class,
				() -> services.getServiceStatusById("spark"));
		open(tmp.getRoot(), OTHER); // the token settings back, and a second machine
		status = services.getServiceStatusById("spark");
		assertEquals(STARTED, status.getConfiguredState());
		// LOCAL answers from its process check, while OTHER cannot be reached and comes back
		// UNKNOWN.
		assertEquals(Map.of(LOCAL, STARTED, OTHER, UNKNOWN), status.getRtStates());
	}

	@Test
	public void sparkStartsAtOnceButCannotBeStopped() throws Exception {
		open(tmp.getRoot(), LOCAL, "m2.invalid");
		service("spark", COMPUTE_PLATFORM, null);
		PlatformServiceStatus status = services.startService("spark");
		assertEquals(STARTED, status.getConfiguredState());
		assertEquals("the unresolved machine is to synchronise instead", Map.of(LOCAL, STARTED), status.getRtStates());
		assertEquals(STARTED, stored("spark"));
		assertTrue(SiteManager.getInstance().getServerMachineManager().getServerMachine("m2.invalid").shouldSynchronize());
		// started already: the answer is the status query's, which asks the unresolved machine too
		assertEquals(Map.of(LOCAL, STARTED, "m2.invalid", UNKNOWN), services.startService("spark").getRtStates());
		// A local start of the already-running service also reports STARTED.
		assertEquals(STARTED, services.startServiceLocal("spark"));

		// Stopping runs the pkill executable named in the error message, and its failure reaches
		// the caller as AdminException.
		assertTrue(assertThrows(AdminException.class, () -> services.stopServiceLocal("spark")).getMessage()
				.contains(PathFinder.getPathToPkillExe()));
		assertThrows(AdminException.class, () -> services.stopAllServiceLocal());
		assertThrows(AdminException.class, () -> services.stopService("spark"));
		// The failed stop resets the stored state to the run-time STARTED and leaves no
		// site-workflow lock file behind.
		assertEquals("reset to the run-time state", STARTED, stored("spark"));
		assertFalse(new File(root, "locks/site-workflow.lock").exists());
	}

	@Test
	public void zooKeeperStopsEverywhereButCannotStart() throws Exception {
		open(tmp.getRoot(), LOCAL, OTHER);
		service("zk", SYNCHRONIZATION_SERVICE, STARTED);
		services.stopAllServiceLocal();
		// A local stop-all leaves the stored state alone; only stopService writes STOPPED.
		assertEquals(STARTED, stored("zk"));
		PlatformServiceStatus status = services.stopService("zk");
		assertEquals(STOPPED, status.getConfiguredState());
		// LOCAL reports STOPPING after its stop request, and the unreachable OTHER reports
		// UNKNOWN.
		assertEquals(Map.of(LOCAL, STOPPING, OTHER, UNKNOWN), status.getRtStates());
		assertEquals(STOPPED, stored("zk"));
		assertEquals(STOPPING, services.stopServiceLocal("zk"));

		// the "ZooKeeper process" found is to be killed first, with the missing kill tool
		Throwable failed = assertThrows(AdminException.class, () -> services.startServiceLocal("zk"));
		// The IOException sits two causes down, wrapped twice on its way to the caller.
		assertTrue(failed.getCause().getCause() instanceof IOException);
		assertThrows(AdminException.class, () -> services.startService("zk"));
		// The failed start leaves the stored STOPPED unchanged.
		assertEquals(STOPPED, stored("zk"));
	}

	@Test
	public void resetTakesOnlyTheServiceOfBlankProvider() throws Exception {
		open(tmp.getRoot(), LOCAL);
		service("zk", SYNCHRONIZATION_SERVICE, STARTED);
		// A second record with an empty id, so its provider, which TestSite sets to the id, is
		// empty too.
		service("", SYNCHRONIZATION_SERVICE, STARTED);
		File zkBase = ZooKeeper.zkBaseDir.toFile();
		assertEquals("the ZooKeeper folder is the local repository itself", "local", zkBase.getName());
		assertTrue(new File(zkBase, "keep").mkdirs());
		// Resetting zk returns normally and touches neither its stored state nor the folder.
		services.resetService("zk");
		assertEquals(STARTED, stored("zk"));
		assertTrue(zkBase.exists());

		// Resetting the empty-provider service deletes the ZooKeeper folder and stores STOPPED,
		// then throws when the restart fails.
		assertThrows(AdminException.class, () -> services.resetService(""));
		assertFalse(zkBase.exists());
		assertEquals("stopped, and the restart fails", STOPPED, stored(""));
		machine(OTHER);
		// With a second machine registered, the reset also calls OTHER through the admin client
		// and fails with that client's exception.
		assertThrows(AdminClientException.class, () -> services.resetService(""));
	}
}
