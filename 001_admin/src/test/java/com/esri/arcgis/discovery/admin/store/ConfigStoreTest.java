/*
 * Tests the XML-file and JSON forms of ConfigStoreConnection, its equality, and how
 * ConfigStoreFactory builds a default connection and opens stores. All stores are file-system
 * stores under a temporary folder that is new for each test. Each test first sets server.home, so
 * default paths fall under that folder. Reading a connection back puts one stored value into
 * several fields, so the tests set the lock type to a store-type name before reading.
 */
package com.esri.arcgis.discovery.admin.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs before each test, so each test gets its own home and default store.
	 */
	@Before
	public void setHome() {
		System.setProperty("server.home", tmp.getRoot().getPath());
	}

	/**
	 * Connects to a file-system store at dir through the file persistence class, with no lock type
	 * or site stamp set.
	 */
	private ConfigStoreConnection connection(File dir) {
		ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		conn.setConfigStoreClass(FSConfigPersistence.class.getName());
		conn.setConnectionString(dir.getPath());
		return conn;
	}

	@Test
	public void connectionFileKeepsOnlyTheLastValueUnderItsBlankKey() throws Exception {
		ConfigStoreConnection conn = connection(tmp.newFolder("store"));
		File file = new File(tmp.getRoot(), "conn.xml");
		conn.writeToFile(file.getPath());
		try {
			new ConfigStoreConnection(file.getPath());
			fail("the local repository path is read back as the store type");
		} catch (IllegalArgumentException expected) {
		}

		// Once a lock type is set, its value "filesystem" is read back as the type, the connection
		// string and the local repository path.
		conn.setLockType("filesystem");
		conn.writeToFile(file.getPath());
		ConfigStoreConnection read = new ConfigStoreConnection(file.getPath());
		assertEquals(ConfigStoreType.FILESYSTEM, read.getType());
		assertEquals("filesystem", read.getConnectionString());
		assertEquals("filesystem", read.getLocalRepositoryPath());

		try {
			// A missing connection file raises InvalidSiteException.
			new ConfigStoreConnection(new File(tmp.getRoot(), "none.xml").getPath());
			fail();
		} catch (com.esri.arcgis.discovery.admin.InvalidSiteException expected) {
		}
	}

	@Test
	public void jsonRoundTripAndComparison() throws Exception {
		File dir = tmp.newFolder("store");
		ConfigStoreConnection conn = connection(dir);
		try {
			ConfigStoreConnection.fromJSONString(ConfigStoreConnection.toJSON(conn).toString());
			fail("the local repository path is not a store type");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("The config store type is not valid"));
		}
		// The upper-case lock type makes the JSON read yield the FILESYSTEM type; the same text
		// also fills the connection string and the store class.
		conn.setLockType("FILESYSTEM");
		ConfigStoreConnection copy = ConfigStoreConnection.fromJSONString(ConfigStoreConnection.toJSON(conn).toString());
		assertEquals(ConfigStoreType.FILESYSTEM, copy.getType());
		assertEquals("FILESYSTEM", copy.getConnectionString());
		assertEquals("FILESYSTEM", copy.getConfigStoreClass());

		// Equality and isSameLocation follow the directory: connections to the same folder match,
		// and connections to other folders do not.
		assertEquals(conn, connection(dir));
		assertTrue(conn.isSameLocation(connection(dir)));
		assertNotEquals(conn, connection(tmp.newFolder("other")));
		assertFalse(conn.isSameLocation(connection(tmp.newFolder("third"))));
		// The copy differs because its connection string is "FILESYSTEM" rather than the
		// directory.
		assertNotEquals(conn, copy);
	}

	@Test
	public void defaultConnectionUnderBlankFileNames() throws Exception {
		try {
			ConfigStoreFactory.createDefaultConnection();
			fail("the blank file name leaves the etc folder itself as the connection file");
		} catch (FileNotFoundException expected) {
		}
		// Even after that failure, getDefaultConnection(false) returns a connection whose store
		// folder exists, and the factory reports that it is connected and that an upgrade is
		// required.
		File storeDir = new File(ConfigStoreFactory.getDefaultConnection(false).getConnectionString());
		assertTrue(storeDir.isDirectory());
		assertTrue(ConfigStoreFactory.isConnected());
		assertTrue(ConfigStoreFactory.isUpgradeRequired());

		File etc = new File(tmp.getRoot(), "etc");
		// A file left in etc makes deleting the connection fail; once that file is removed, the
		// whole etc folder is deleted.
		new File(etc, "keep").createNewFile();
		try {
			ConfigStoreFactory.deleteConfigStoreConnection();
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("The config store connection file could not be deleted"));
		}
		new File(etc, "keep").delete();
		ConfigStoreFactory.deleteConfigStoreConnection();
		assertFalse(etc.exists());
	}

	@Test
	public void openAndValidateAStore() throws Exception {
		ConfigStoreConnection conn = connection(tmp.newFolder("store"));
		ConfigStore store = ConfigStoreFactory.getConfigStore(conn, true);
		// A connection with no site stamp validates against the new store, both directly and
		// through the factory; with the stamp "stamp" it no longer does.
		store.validate(conn);
		ConfigStoreFactory.validateWithoutSiteStamp(conn);
		conn.setSiteStamp("stamp");
		try {
			store.validate(conn);
			fail("no such site in the store");
		} catch (AdminException expected) {
		}

		// Opening a folder that does not exist raises an error naming it when the second argument
		// is true, and succeeds when it is false.
		ConfigStoreConnection missing = connection(new File(tmp.getRoot(), "missing"));
		try {
			ConfigStoreFactory.getConfigStore(missing, true);
			fail();
		} catch (AdminException expected) {
			assertTrue(expected.getMessage().contains("missing"));
		}
		ConfigStoreFactory.getConfigStore(missing, false);
	}
}
