/*
 * Exercises SDSServiceManager against a file-based config store under a temporary server home. One
 * site is opened for the whole class, so all tests share the store, the manager singleton and its
 * service cache. The tests write services through the manager and change them behind its back
 * through the store. They then check when the cache returns the old JSON and when it returns the
 * new. Further tests cover storing only new services, editing only stored ones, and reading upload
 * records from the store folder.
 */
package com.esri.arcgis.discovery.admin.services.sds;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.sds.util.JavaSDSException;
import java.io.File;
import java.io.InputStream;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDSServiceManagerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File root;
	private static ConfigStore store;
	private static SDSServiceManager sds;

	/**
	 * server.home must be set before the default connection is made and the site is reinitialized,
	 * so the store is created inside the temporary folder.
	 */
	@BeforeClass
	public static void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		SiteManager.getInstance().reinitialize();
		store = SiteManager.getInstance().getConfigStore();
		sds = SDSServiceManager.getInstance();
	}

	// the nested service and its name stand under the blank key; the record is named by "serviceName"
	private static JSONObject service(String name, String description) {
		// The store names the record by serviceName, while the manager looks it up by the nested
		// "_" + name, so "roads" is read back as "_roads".
		return new JSONObject().put("", new JSONObject().put("", "_" + name)).put(Service.SERVICE_NAME, name)
				.put(Service.DESCRIPTION, description);
	}

	/**
	 * Changes the description directly in the store, bypassing the manager, so any copy the
	 * manager has cached goes stale.
	 */
	private static void describe(String name, String description) throws Exception {
		Service stored = store.getService("", name, "");
		stored.setDescription(description);
		store.putService("", stored);
	}

	@Test
	public void servicesAreStoredAndReadThroughTheCache() throws Exception {
		sds.storeService("t1", service("roads", "first"));
		assertTrue(new File(root, "services/roads..json").isFile());
		assertFalse(sds.getService("t1", "_roads").has("configuredState")); // the JSON given is cached
		// Nothing is cached under t2 yet, so the service is read from the store, which has added
		// the configured state.
		assertEquals("STARTED", sds.getService("t2", "_roads").getString("configuredState"));
		describe("roads", "second");
		// The t2 entry cached by the previous read still holds "first"; only clearing that entry
		// brings in the store's "second".
		assertEquals("first", sds.getService("t2", "_roads").getString("description"));
		sds.clearServiceCache("t2", "_roads");
		assertEquals("second", sds.getService("t2", "_roads").getString("description"));
		describe("roads", "third");
		// A null argument also clears the entries under t1, so the third description is read
		// fresh.
		sds.clearCache(null);
		assertEquals("third", sds.getService("t1", "_roads").getString("description"));
		try {
			sds.getService("t1", "");
			fail("a first character is cut off every name");
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void onlyNewServicesAreStoredAndOnlyStoredOnesEdited() throws Exception {
		try {
			// Editing a service the store does not hold raises the no-service-in-folder message
			// followed by the service name.
			sds.editService("t1", "lakes", service("lakes", "x"));
			fail();
		} catch (JavaSDSException expected) {
			assertTrue(expected.getMessage().startsWith(AgsadminLogCode.NO_SVC_IN_FOLDER.message() + " lakes"));
		}
		sds.storeService("t1", service("parks", "first"));
		try {
			sds.storeService("t1", service("parks", "again"));
			fail("the stored nested service is read as portal properties");
		} catch (com.esri.arcgis.discovery.json.JSONException expected) {
		}
		// The edit reaches the store, and the read under t1 no longer returns the "first" copy
		// stored earlier.
		sds.editService("t1", "parks", service("parks", "edited"));
		assertEquals("edited", store.getService("", "parks", "").getDescription());
		assertEquals("edited", sds.getService("t1", "_parks").getString("description"));
	}

	@Test
	public void uploadedItemsAreReadAndNoLicenceIsHad() throws Exception {
		File dir = tmp.newFolder("upload");
		// The upload record in uploads/u1.json names an item and the folder that holds it; the
		// stream is opened on data.csv in that folder.
		FileUtil.writeStringToFile(new File(dir, "data.csv").getPath(), "a,b\n", false);
		FileUtil.writeStringToFile(new File(root, "uploads/u1.json").getPath(),
				"{\"itemName\":\"data.csv\",\"pathOnServer\":\"" + dir.getPath() + "\"}", false);
		try (InputStream in = sds.getUploadedItemAsStream("u1")) {
			assertEquals("a,b\n", new String(in.readAllBytes(), "UTF-8"));
		}
		JSONObject info = sds.getUploadedItemInfo("u1");
		assertEquals("u1", info.getString("itemID"));
		// 4 is the byte length of "a,b\n".
		assertEquals(4, info.getLong("")); // the size stands under a blank key
		// An unknown upload id yields null rather than an exception, both for the stream and for
		// the info.
		assertNull(sds.getUploadedItemAsStream("u2"));
		assertNull(sds.getUploadedItemInfo("u2"));
		assertNull(sds.getLicensedServer());
		assertNull(sds.getEsriServerLicenseEdition());
		assertNull(sds.storeLicensedServer("t1"));
	}
}
