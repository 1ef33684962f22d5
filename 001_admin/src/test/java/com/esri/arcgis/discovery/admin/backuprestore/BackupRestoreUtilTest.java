/*
 * Runs BackupRestoreUtil's site import against a file-system config store under a temporary server
 * home. One live site is opened for the whole class, so services and folders added by one test
 * stay there for the next. Each test builds a separate incoming store that holds a folder, a
 * started service and an uploaded item file.
 */
package com.esri.arcgis.discovery.admin.backuprestore;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.services.*;
import com.esri.arcgis.discovery.admin.store.*;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class BackupRestoreUtilTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File liveRoot;
	private static SiteManager site;
	private static ConfigStore live;

	@BeforeClass
	public static void openSite() throws Exception {
		// Points server.home at the temporary folder before the default connection and the site
		// are opened.
		System.setProperty("server.home", tmp.getRoot().getPath());
		liveRoot = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		site = SiteManager.getInstance();
		site.reinitialize();
		live = site.getConfigStore();
	}

	private static ConfigStore incoming(String folder, String service, String upload) throws Exception {
		ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		conn.setConfigStoreClass(FSConfigPersistence.class.getName());
		// Each incoming store gets its own new temporary folder, so two calls never share files.
		conn.setConnectionString(tmp.newFolder().getPath());
		ConfigStore store = ConfigStoreFactory.getConfigStore(conn, true);
		Folder description = new Folder(folder);
		description.setDescription("Incoming");
		store.putFolder(description);
		store.putService(folder, service(service, State.STARTED, "Incoming"));
		// The upload path's folder part, "thumbnail/" in the first test, matters to the import.
		// The second test passes a bare file name instead.
		store.putServiceItemInfoUploadedContent(folder, service, "MapServer", upload,
				new ByteArrayInputStream("png".getBytes()));
		return store;
	}

	private static Service service(String name, State state, String description) {
		Service service = new Service(new ServiceTypeInfo("MapServer"));
		service.getJsonProperties().put(Service.SERVICE_NAME, name);
		service.setConfiguredState(state);
		service.setDescription(description);
		return service;
	}

	private static Object[] names() throws Exception {
		// The assertions rely on this order: the root services old and world, then maps/roads.
		return BackupRestoreUtil.getAllFQServiceNames(live).toArray();
	}

	@Test
	public void importRecreatesTheIncomingServicesAndDropsTheOthers() throws Exception {
		ConfigStore incoming = incoming("maps", "roads", "thumbnail/t.png");
		incoming.putService("", service("world", State.STOPPED, "Incoming"));
		live.putService("", service("world", State.STOPPED, "Live"));
		live.putService("", service("old", State.STOPPED, "Live"));
		// A permissions file named after the incoming service is planted so that the import can be
		// seen removing it.
		File permissions = new File(liveRoot, "permissions/maps_roads.MapServer.json");
		FileUtil.writeStringToFile(permissions.getPath(), "{}", false);

		BackupRestoreUtil.importCreateServices(site, live, incoming);
		assertEquals("Incoming", live.getFolder("maps").getDescription());
		Service roads = live.getService("maps", "roads", "MapServer");
		assertEquals("Incoming", roads.getDescription());
		assertEquals(State.STOPPED, roads.getConfiguredState()); // the state given back later is not stored
		assertArrayEquals(new String[] { "thumbnail/t.png" },
				live.getAllUploadedServiceItemInfoDataPaths("maps", "roads", "MapServer"));
		assertFalse(permissions.exists()); // the permission cleanup runs with the site's permission manager
		// a service that exists already is not created again, which is only logged
		assertEquals("Live", live.getService("", "world", "MapServer").getDescription());

		FQServiceName world = new FQServiceName("", "world", "MapServer");
		FQServiceName mapsRoads = new FQServiceName("maps", "roads", "MapServer");
		// Before the delete step the live store also holds old, which the incoming store lacks.
		assertArrayEquals(new Object[] { new FQServiceName("", "old", "MapServer"), world, mapsRoads }, names());
		// Deletion runs through the service manager and removes the live services that are absent
		// from incoming. world stays because both stores hold it.
		BackupRestoreUtil.importDeleteServices(site.getServiceManager(), live, incoming);
		assertArrayEquals(new Object[] { world, mapsRoads }, names());
	}

	@Test
	public void anItemFileOutsideAnyFolderStopsTheImport() throws Exception {
		try {
			BackupRestoreUtil.importCreateServices(site, live, incoming("parks", "trees", "t.png"));
			fail("the item's path is cut before a separator that is not there");
		} catch (StringIndexOutOfBoundsException expected) {
		}
		// The folder was created before the failure and stays in place, while the service is never
		// added.
		assertTrue(live.existsFolder("parks"));
		assertNull(live.getService("parks", "trees", "MapServer"));
	}

	@Test
	public void blankFormatsAndPatterns() {
		// 3723000 ms is 1 h 2 min 3 s, yet the formatted execution time is asserted to be empty.
		assertEquals("", BackupRestoreUtil.getExecutionTime(System.currentTimeMillis() - 3723000L));
		Date date = new Date(86400000L);
		// One day past the epoch. The two formatters are only compared with each other, so the
		// test holds in any time zone.
		assertEquals(BackupRestoreUtil.getlocalizedDate(date), BackupRestoreUtil.normalizeDate(date));
	}
}
