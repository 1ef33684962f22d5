/*
 * Uses TestSite to open a one-machine site and drives PlatformServiceFactory,
 * PlatformServicesManager and the notification utilities through cases other than Spark and
 * ZooKeeper. A MESSAGE_BUS record fails in its class initialiser and leaves that class unusable. A
 * record of unrecognised type becomes an UnknownPlatformService that reports UNKNOWN and stores
 * its state under the id null. Notifications are delivered only between NotificationManager.init
 * and closeConnection. Because the folder is a class rule and the setup runs in @BeforeClass, all
 * three tests share one site.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import static com.esri.arcgis.discovery.admin.system.platformservices.TestSite.*;
import static com.esri.arcgis.discovery.admin.State.*;
import static com.esri.arcgis.discovery.admin.notifications.Notifications.*;
import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.notifications.*;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.*;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** RabbitMQ and services of unknown type as the factory makes them, and the site's notifications. */
public class OtherPlatformServicesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private final PlatformServicesManager services = PlatformServicesManager.getInstance();

	@BeforeClass
	public static void openSite() throws Exception {
		open(tmp.getRoot(), LOCAL);
		// Written once for the whole class; unknownTypeGivesAnInertService starts this record by
		// its id x.
		write("platformservices/x", "{\"type\":\"OTHER\",\"\":\"x\"}");
	}

	private static PlatformService create(String json) {
		return PlatformServiceFactory.getInstance().create(new JSONObject(json));
	}

	@Test
	public void messageBusCannotLoad() throws Exception {
		String json = "{\"type\":\"MESSAGE_BUS\",\"\":\"mq\"}";
		// its temporary folder comes from the environment variable of blank name
		assertTrue(assertThrows(ExceptionInInitializerError.class, () -> create(json)).getCause() instanceof NullPointerException);
		// After a static initialiser has thrown, the JVM reports any later use of that class as
		// NoClassDefFoundError, so a second create fails this way.
		assertThrows(NoClassDefFoundError.class, () -> create(json));
		write("platformservices/mq", json);
		assertThrows("not caught as an Exception", NoClassDefFoundError.class, () -> services.stopAllServiceLocal());
		// Removed so the failing record does not reach other tests on the shared site.
		new File(root, "platformservices/mq.json").delete();
	}

	@Test
	public void unknownTypeGivesAnInertService() throws Exception {
		PlatformService unknown = create("{}");
		assertTrue(unknown instanceof UnknownPlatformService);
		// An empty object yields null for id, provider and type alike.
		assertArrayEquals(new Object[3], new Object[] { unknown.getId(), unknown.getProvider(), unknown.getType() });
		assertEquals(UNKNOWN, unknown.start());

		PlatformServiceStatus status = services.startService("x");
		assertEquals(STARTED, status.getConfiguredState());
		assertEquals(UNKNOWN, status.getRtStates().get(LOCAL));
		// the state is kept under the service's own id, which is null, so "x" reads as stopped
		assertEquals(STARTED, stored("null"));
		assertEquals(STOPPED, services.getServiceStatusById("x").getConfiguredState());
		assertThrows(NullPointerException.class, () -> services.resetService("x"));
	}

	@Test
	public void notificationsReachListenersOnlyWhileConnected() throws Exception {
		new ZooKeeperConnectionsListener(new ZooKeeperConfig(null, null, null, 1, null)); // subscribes itself
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured because a delivered notification is printed; the text is parsed after
		// the finally block restores System.out.
		System.setOut(new PrintStream(printed, true));
		try {
			assertFalse(NotificationsUtil.notify(SERVER_MACHINE_STOPPED, "m2", "before"));
			NotificationManager.getInstance().init();
			// as RabbitMQ sends it once started, with blank source and detail: the monitor ignores it
			assertTrue(NotificationsUtil.notify(PLATFORM_SERVICE_STARTED, "", ""));
			assertEquals(0, printed.size());
			assertTrue(NotificationsUtil.notify(SERVER_MACHINE_STOPPED, "m2", ""));
			NotificationManager.getInstance().closeConnection();
			assertFalse(NotificationsUtil.notify(MACHINE_REMOVED_FROM_CLUSTER, "m2", "after"));
		} finally {
			System.setOut(out);
		}
		// Exactly one JSON object was printed, from the SERVER_MACHINE_STOPPED sent while
		// connected; the sends before init and after close printed nothing.
		JSONObject event = new JSONObject(printed.toString().trim());
		assertEquals("SERVER_MACHINE_STOPPED", event.getString("notification"));
		assertEquals("m2", event.getString("source"));
	}
}
