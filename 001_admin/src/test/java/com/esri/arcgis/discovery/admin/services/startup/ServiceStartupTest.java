/*
 * Drives ServiceManager through the life of a service in the folder "maps" on a one-machine
 * cluster, and checks startup reports and results. One site is opened for all tests: an admin
 * property file, a default cluster listing localhost and the "maps" folder are written before and
 * after the site is reinitialized, and every test shares that store. The tests create, edit,
 * deploy and delete a service while watching AppServer's start state. They then show that starting
 * on create fails while the stored service stays stopped. Finally they write reports and results
 * to JSON and through Java serialization.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.*;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.*;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ServiceStartupTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File root;
	private static ServiceManager services;

	@BeforeClass
	public static void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		// ServiceStarter's startup timeout is the admin property of blank name
		FileUtil.writeStringToFile(PathFinder.getEtcDir(true) + "/admin.properties", "=1\n", false);
		root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		// The default cluster has localhost as its only machine; each service joins it through
		// CLUSTER_NAME.
		FileUtil.writeStringToFile(root + "/clusters/default.json", "{\"machineNames\":[\"localhost\"]}", false);
		SiteManager.getInstance().reinitialize();
		services = SiteManager.getInstance().getServiceManager();
		// The folder must exist before any service is created in it.
		services.createFolder(new Folder("maps"));
	}

	private static FQServiceName name(String name) throws AdminException {
		return new FQServiceName("maps", name, "MapServer");
	}

	/**
	 * Builds a MapServer service in the default cluster; the folder is passed separately to the
	 * manager calls.
	 */
	private static Service service(String name) {
		Service service = new Service(new ServiceTypeInfo("MapServer"));
		service.getJsonProperties().put(Service.SERVICE_NAME, name).put(Service.CLUSTER_NAME, "default");
		return service;
	}

	private static int started() throws Exception {
		// Asks AppServer about maps/roads; the tests see -1 while it is not deployed and 0 once it
		// is.
		return AppServer.getInstance().isServiceStarted("maps", "roads", "MapServer", null, null);
	}

	@Test
	public void serviceInAFolderIsCreatedEditedDeployedAndDeleted() throws Exception {
		List<FQServiceName> names = Collections.singletonList(name("roads"));
		// With false, the service is only stored, not started.
		services.createService("maps", service("roads"), false);
		// The store file path is folder/name.type.json.
		assertTrue(new File(root, "services/maps/roads.MapServer.json").isFile());
		Service edited = service("roads");
		edited.setDescription("Main roads");
		services.editService("maps", edited);
		assertEquals("Main roads", services.getService("maps", "roads", "MapServer").getDescription());

		assertEquals(-1, started());
		// Deploys on this machine only, after which the start check gives 0 instead of -1.
		services.deployServicesLocal(names, false);
		assertEquals(0, started()); // started; the machine's ports are not known
		services.deleteServicesEx(names, false);
		assertEquals(-1, started());
		assertNull(services.getService("maps", "roads", "MapServer"));
		// With true, deleting a service that is already gone raises no error; with false, as
		// below, it raises service-not-found.
		services.deleteServicesEx(names, true);
		try {
			services.deleteServicesEx(names, false);
			fail();
		} catch (AdminException expected) {
			assertTrue(expected.getMessage().startsWith(AgsadminLogCode.SERVICE_NOT_FOUND.message()));
		}
	}

	@Test
	public void startingReadsTheBlankNamedConnectionFileAndFails() throws Exception {
		try {
			// Creating with start set to true stores the service, then the start fails with an
			// invalid-site cause.
			services.createService("maps", service("lakes"), true);
			fail();
		} catch (AdminException expected) {
			assertTrue(expected.getCause() instanceof InvalidSiteException);
		}
		// stored, stopped, before the start failed
		assertEquals(State.STOPPED, services.getService("maps", "lakes", "MapServer").getConfiguredState());
		try {
			// Just constructing a deployer also reads the site and fails the same way.
			new ServiceDeployer(name("lakes"), new ServerMachine("localhost"), true);
			fail();
		} catch (InvalidSiteException expected) {
		}
		try {
			new ServiceStartupResult(name("lakes"), new ServiceStartupReport[0]);
			fail("the state over the reports needs the cluster from the store");
		} catch (InvalidSiteException expected) {
		}
	}

	@Test
	public void reportsAndResultsUnderBlankJsonKeys() throws Exception {
		FQServiceName roads = name("roads");
		ServiceStartupReport report = new ServiceStartupReport(roads, "localhost");
		report.putState(ServiceStartupState.STARTED);
		report.putMessage("up");
		report.putCode(7);
		// every value goes under the blank key: the last one put stays
		assertEquals("{\"\":\"7\"}", report.toJSON().toString());
		// toString joins the name, machine, state and message with no separators and leaves out
		// the code.
		assertEquals("maps/roads.MapServerlocalhostSTARTEDup", report.toString());
		try {
			report.fromJSON(report.toJSON());
			fail("the code is read back as the state");
		} catch (IllegalArgumentException expected) {
		}
		// A single blank-keyed value is read as both the state and the message.
		report.fromJSON(new JSONObject("{\"\":\"FAILED\"}"));
		assertEquals(ServiceStartupState.FAILED, report.getState());
		assertEquals("FAILED", report.getMessage());

		// This constructor holds one overall state and message, with no per-machine reports.
		ServiceStartupResult result = new ServiceStartupResult(roads, ServiceStartupState.FAILED, "boom");
		assertEquals("{\"\":\"boom\"}", result.toJSON().toString());
		try {
			// Asking for the state of a named machine raises the wrong-machine-name message, while
			// null asks for the overall state, as the copy below shows.
			result.getState("localhost");
			fail();
		} catch (AdminException expected) {
			assertTrue(expected.getMessage().startsWith(AgsadminLogCode.MACHINE_NAME_INCORRECT.message()));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The Java serialization round trip keeps the service name and the overall state.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(result);
		}
		ServiceStartupResult copy = (ServiceStartupResult) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(roads, copy.getFQServiceName());
		assertEquals(ServiceStartupState.FAILED, copy.getState(null));
		// After deserialization, toString gives the message followed by a newline.
		assertEquals("boom\n", copy.toString());
	}
}
