package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import static org.junit.Assert.*;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CuratorClientFactory and ZooKeeperCloser, against a localhost port where nothing listens. */
public class ZooKeeperClientsTest {
	private static final String CONNECT = "127.0.0.1:1";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setHome() throws Exception {
		System.setProperty("server.home", tmp.newFolder("home").getPath());
	}

	@Test
	public void releaseClosesEveryClientMadeSoFar() {
		CuratorClientFactory factory = new CuratorClientFactory();
		// RetryOneTime(10) allows a single retry after 10 ms, keeping failed connection attempts
		// short.
		CuratorFramework a = factory.newClient(CONNECT, 2000, 1000, new RetryOneTime(10));
		CuratorFramework b = factory.newClient(CONNECT, 2000, 1000, new RetryOneTime(10));
		a.start();
		b.start();
		assertEquals(CuratorFrameworkState.STARTED, a.getState());
		factory.releaseAllCurators();
		assertEquals(CuratorFrameworkState.STOPPED, a.getState());
		assertEquals(CuratorFrameworkState.STOPPED, b.getState());
		assertTrue(factory.frameworks.isEmpty());

		// The factory stays usable after a release: a client made afterwards is tracked and closed
		// by the next release.
		CuratorFramework c = factory.newClient(CONNECT, 2000, 1000, new RetryOneTime(10));
		c.start();
		factory.releaseAllCurators();
		assertEquals(CuratorFrameworkState.STOPPED, c.getState());
	}

	@Test
	public void closerClosesItsZooKeeper() throws Exception {
		ZooKeeper zk = new ZooKeeper(CONNECT, 2000, new BasicWatcher());
		try (ZooKeeperCloser closer = new ZooKeeperCloser(zk)) {
			assertSame(zk, closer.getZooKeeper());
			assertTrue(zk.getState().isAlive());
		}
		assertEquals(ZooKeeper.States.CLOSED, zk.getState());
		// A null handle is accepted, and close returns without throwing.
		new ZooKeeperCloser(null).close(); // nothing to close
	}
}
