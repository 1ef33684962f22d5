package com.esri.arcgis.discovery.admin.system.platformservices;

import static com.esri.arcgis.discovery.admin.system.platformservices.TestSite.LOCAL;
import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.*;
import com.esri.arcgis.discovery.json.*;

import java.io.UnsupportedEncodingException;
import java.nio.file.*;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.listen.ListenerManager;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** No ZooKeeper server can run here (it needs metrics-core): clients talk to a closed port. */
public class ZooKeeperTest {
	/**
	 * Class-wide folder: the site opens once, and each test makes its own config folders inside
	 * it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void openSite() throws Exception {
		TestSite.open(tmp.newFolder("home"), LOCAL);
	}

	private static ZooKeeper zooKeeper(String setting) {
		return (ZooKeeper) PlatformServiceFactory.getInstance()
				.create(new JSONObject("{\"type\":\"SYNCHRONIZATION_SERVICE\",\"\":" + setting + "}"));
	}

	/** The ports stand in an object under the blank key, where the id is read too. */
	private static ZooKeeperConfig config(Path dir, String setting) {
		// Id 1, with every file in the given folder and the service built from the setting.
		return new ZooKeeperConfig(dir.resolve("zoo.cfg"), dir.resolve("myid"), dir.resolve("data"), 1, zooKeeper(setting));
	}

	@Test
	public void configurationIsWrittenUpToTheBlankCharsetName() throws Exception {
		Path dir = tmp.newFolder("conf").toPath();
		ZooKeeperConfig config = config(dir, "{\"\":2200}");
		// The charset failure comes only after the data folder and an empty zoo.cfg exist, as the
		// next two asserts show.
		assertThrows(UnsupportedEncodingException.class, config::createZooKeeperProperties);
		assertTrue(Files.isDirectory(dir.resolve("data")));
		assertEquals(0, Files.size(dir.resolve("zoo.cfg")));
		// myid starts at the id passed in; incrementMyid moves it to 2, which the config line then
		// shows.
		assertEquals("1", config.getMyID());
		config.incrementMyid();
		// peer and leader-election ports are both read from the one blank key
		assertEquals("server.2=" + LOCAL + ":2200:2200;1", config.getMyConfigLine());
		// Lines split on newlines, so the second server entry is at index 1.
		assertEquals("b", config.getMachineInfosFromConfig("server.1=a:1:2;3\nserver.2=b:1:2;3").get(1).getMachineName());

		// with the id under the blank key there is no ports object: it fails before the charset
		Path other = tmp.newFolder("conf2").toPath();
		assertThrows(JSONException.class, config(other, "\"zk\"")::createZooKeeperProperties);
		// the service's own parser splits into single characters
		assertThrows(StringIndexOutOfBoundsException.class, () -> zooKeeper("\"zk\"").getMachineInfosFromConfig("server.1=a:1:2;3"));
	}

	/**
	 * The timeout stops the test if the monitor never gives up.
	 */
	@Test(timeout = 40000)
	public void monitoringGivesUpWaitingForTheServerThenStopsAtTheBlankZnodePaths() throws Exception {
		ZooKeeperConfig config = config(tmp.newFolder("monitor").toPath(), "{}");
		CuratorFramework client = config.getZkClient();
		// The client is cached: a second call returns the same one until monitoring stops.
		assertSame(client, config.getZkClient());
		ListenerManager<?, ?> listeners = (ListenerManager<?, ?>) client.getConnectionStateListenable();
		// The listener count before monitoring, to show that none is added.
		int before = listeners.size();

		ZooKeeperConnectionsListener monitor = new ZooKeeperConnectionsListener(config);
		Thread start = new Thread(() -> monitor.startMonitoring(client, "zk"));
		// Daemon, so a hung monitor cannot keep the JVM alive.
		start.setDaemon(true);
		start.start();
		// each of its five reads of the ensemble stops waiting for a connection on its own
		start.join(25000);
		assertFalse(start.isAlive());
		assertEquals("aborted before listening to the connection", before, listeners.size());

		monitor.stopMonitoring();
		assertEquals(CuratorFrameworkState.STOPPED, client.getState());
		// Stopping the monitor closed the client, so the config makes a new one, which is closed
		// here in turn.
		assertNotSame(client, config.getZkClient());
		config.closeZkClientConnection();
	}
}
