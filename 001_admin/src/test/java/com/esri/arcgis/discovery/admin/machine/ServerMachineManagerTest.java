/*
 * Exercises the site's machine registry through SiteManager and ServerMachineManager, against a
 * file-backed config store rooted in a per-test temporary server home. Each test points
 * server.home at that folder, creates the default connection, then reinitializes the SiteManager
 * singleton, since the manager can only be fetched while the site is ready. The second test writes
 * through a separate ConfigStore to show that changes made over another connection are seen by the
 * manager. The last test covers ServerMachineConfigurator, which assigns ports and writes the
 * machine config file.
 */
package com.esri.arcgis.discovery.admin.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerMachineManagerTest {
	/**
	 * A new folder per test, so machines and config files from one test do not reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setHome() {
		// This runs before any store or PathFinder call, because the paths used below are resolved
		// under this property.
		System.setProperty("server.home", tmp.getRoot().getPath());
	}

	@Test
	public void siteListsFindsAndFlagsItsMachines() throws Exception {
		// The true argument creates the default store. reinitialize then connects the singleton to
		// it.
		ConfigStoreFactory.getDefaultConnection(true);
		SiteManager site = SiteManager.getInstance();
		site.reinitialize();
		assertTrue(site.isSiteReady());
		// The site is ready but not yet configured, because a store with no machines counts as
		// unconfigured.
		assertFalse(site.isSiteConfigured());

		ServerMachine machine = new ServerMachine("m1.local");
		machine.setAdminURL("https://m1.local:6443/admin");
		site.getConfigStore().putServerMachine(machine);
		site.getConfigStore().putServerMachine(new ServerMachine("m2.local"));
		ServerMachineManager machines = site.getServerMachineManager();
		assertEquals(2, machines.getAllServerMachines().length);
		// Registering machines is what makes the site count as configured.
		assertTrue(site.isSiteConfigured());
		assertEquals("https://m1.local:6443/admin", machines.getServerMachine("m1.local").getAdminURL());
		// An unknown machine gives null here, whereas setSynchronizeFlag on an unknown machine
		// throws, as shown below.
		assertNull(machines.getServerMachine("m3.local"));

		machines.setSynchronizeFlag(true, "m1.local");
		assertTrue(machines.getServerMachine("m1.local").shouldSynchronize());
		try {
			machines.setSynchronizeFlag(true, "m3.local");
			fail();
		} catch (AdminException expected) {
		}

		// Once disconnected, the site refuses to hand out the manager. reinitialize restores
		// readiness from the same store.
		site.disconnectFromSite();
		assertFalse(site.isSiteReady());
		try {
			site.getServerMachineManager();
			fail();
		} catch (AdminException expected) {
		}
		site.reinitialize();
		assertTrue(site.isSiteReady());
	}

	@Test
	public void siteSeesMachinesThatAnotherProcessChanged() throws Exception {
		ConfigStoreFactory.getDefaultConnection(true);
		SiteManager site = SiteManager.getInstance();
		site.reinitialize();
		site.getConfigStore().putServerMachine(new ServerMachine("m1.local"));
		site.getConfigStore().putServerMachine(new ServerMachine("m2.local"));
		ServerMachineManager machines = site.getServerMachineManager();
		assertFalse(machines.getServerMachine("m1.local").shouldSynchronize());
		assertNotNull(machines.getServerMachine("m2.local"));

		// A second connection, opened without creation, acts as another process sharing the same
		// store.
		ConfigStore other = ConfigStoreFactory.validate(ConfigStoreFactory.getDefaultConnection(false));
		other.removeServerMachine("m2.local");
		ServerMachine m1 = other.getServerMachine("m1.local");
		m1.setSynchronize(true);
		other.putServerMachine(m1);
		// The manager sees both the removal and the flag change made through the other connection.
		assertNull(machines.getServerMachine("m2.local"));
		assertTrue(machines.getServerMachine("m1.local").shouldSynchronize());
		assertEquals(1, machines.getAllServerMachines().length);
	}

	@Test
	public void siteIsNotReadyWithoutItsStore() {
		// No default connection is made in this test, so reinitialize finds no store and the site
		// stays not ready.
		SiteManager site = SiteManager.getInstance();
		site.reinitialize();
		assertFalse(site.isSiteReady());
	}

	@Test
	public void configuratorPicksFreePortsThenCannotWriteUnderABlankName() throws Exception {
		int port = 0;
		// Draws random ports in 20000..39999 until one is free. The loop body is empty because the
		// condition does all the work.
		while (!IPUtil.isPortAvailable(port = 20000 + new Random().nextInt(20000))) {
		}
		// Every assigned port must lie above the base and at most base + 100, as the loop below
		// checks.
		ServerMachineConfig config = new ServerMachineConfig("localhost", port, port + 100);
		try {
			// The set passed in holds the base port, and no assigned port may equal it. Ports are
			// assigned into config before the file write fails, so the checks below still see
			// them.
			ServerMachineConfigurator.configure(config, Collections.singleton(port));
			fail("the machine config file name is blank: the etc folder itself");
		} catch (AdminException expected) {
			assertTrue(expected.getMessage().startsWith("The server machine could not be configured"));
		}
		Map<String, Integer> ports = config.getAllPorts();
		assertEquals(ServerMachineConfig.getAllPortNames().length, ports.size());
		for (int assigned : ports.values()) {
			assertTrue(assigned > port && assigned <= port + 100);
		}
		// HTTP and HTTPS must get two different ports.
		assertNotEquals(ports.get(ServerMachineConfig.HTTP_PORT), ports.get(ServerMachineConfig.HTTPS_PORT));

		try {
			// No config file was written, so reading it back fails.
			ServerMachineConfigurator.getServerMachineConfig();
			fail();
		} catch (AdminException expected) {
		}
		// Deleting removes the whole etc folder, not just one file inside it.
		ServerMachineConfigurator.deleteMachineConfig();
		assertFalse(new File(tmp.getRoot(), "etc").exists());

		try {
			// A machine name that is not this host is refused, and the reason is carried as the
			// exception's cause.
			ServerMachineConfigurator.configure(new ServerMachineConfig("192.0.2.1", port, port + 100), null);
			fail();
		} catch (AdminException expected) {
			assertTrue(expected.getCause().getMessage().startsWith("The machine to configure is not this machine"));
		}
	}
}
