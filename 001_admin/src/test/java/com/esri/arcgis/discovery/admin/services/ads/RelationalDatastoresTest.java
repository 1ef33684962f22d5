/*
 * Checks relational data store type registration and the relational catalog helpers of
 * ServiceManagerImpl. Each test gets its own temporary server home, a reinitialized site and that
 * site's type manager; write puts records straight into the config store, and the after method
 * deletes archive folders left unpacked in the system temp folder. CATALOG holds the type id
 * "sqlite" two blank keys deep, and SQLITE wraps CATALOG under one more blank key; the same shapes
 * serve as type records and as catalog service properties.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ZipUtil;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Relational data store types and the relational catalog services over them. */
public class RelationalDatastoresTest {
	private static final String CATALOG = "{\"\":{\"\":\"sqlite\"}}", SQLITE = "{\"\":" + CATALOG + "}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private RelationalDatastoreTypeResourceManager types;
	private ServiceManagerImpl impl;

	@Before
	public void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		SiteManager.getInstance().reinitialize();
		types = SiteManager.getInstance().getRelationalDatastoreTypeManager();
		impl = ServiceManagerImpl.getInstance();
	}

	@After
	public void removeUnpackedArchives() {
		// registering leaves the archive unpacked in a temporary folder
		for (File dir : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
			// Only folders holding both a sqlite file and driver.jar are deleted, so other
			// temporary content stays.
			if (new File(dir, "sqlite").isFile() && new File(dir, "driver.jar").isFile()) {
				FileUtil.deleteDir(dir.getPath());
			}
		}
	}

	/**
	 * The record path is relative to the config store root.
	 */
	private void write(String record, String text) throws Exception {
		FileUtil.writeStringToFile(new File(root, record).getPath(), text, false);
	}

	private static Service service(String name, String type, String json) {
		Service service = new Service(new ServiceTypeInfo(type));
		// The service name is added to the parsed JSON before it becomes the service's properties.
		service.setJSONProperties(new JSONObject(json).put(Service.SERVICE_NAME, name));
		return service;
	}

	@Test
	public void registeredTypesAreListedAndNoneIsShipped() throws Exception {
		write("relationaltypes/sqlite.json", SQLITE);
		assertTrue(types.hasRegisteredRelationalDatastoreTypes());
		assertEquals("sqlite", types.getRegisteredRelationalDatastoreTypes()[0].getId());
		// The single registered type is listed as an empty object under the blank key.
		assertEquals("{\"\":[{}]}", types.getRegisteredRelationalDatastoreTypesJson().toString());
		// the list of supported types is read from the server home itself, a folder
		assertEquals(0, types.getYetRegisteredRelationalDatastoreTypesJson().length());
		// No description is found for "sqlite".
		assertNull(types.describeSupportedRelationalDatastoreType("sqlite"));
	}

	@Test
	public void uploadedPackageIsStoredButNeitherInspectedNorUnpacked() throws Exception {
		File dir = tmp.newFolder("upload");
		// The package holds type.json with the SQLITE record and a one-byte driver.jar.
		ZipUtil.zip(new File(dir, "sqlite.zip").getPath(), new String[] { "type.json", "driver.jar" },
				new byte[][] { SQLITE.getBytes("UTF-8"), new byte[] { 1 } });
		// Upload p1 names sqlite.zip inside the upload folder.
		write("uploads/p1.json", "{\"itemName\":\"sqlite.zip\",\"pathOnServer\":\"" + dir.getPath() + "\"}");
		try {
			types.getRelationalDatastoreTypeInfo("p1");
			fail("the extension is cut after lastIndexOf of a blank string");
		} catch (StringIndexOutOfBoundsException expected) {
		}
		// Registering with the unknown upload p2 throws nothing, yet no type is registered
		// afterwards.
		types.registerRelationalDatastoreType(new RelationalDatastoreType(SQLITE), "p2");
		assertFalse(types.hasRegisteredRelationalDatastoreTypes());
		try {
			types.registerRelationalDatastoreType(new RelationalDatastoreType(SQLITE), "p1");
			fail();
		} catch (StringIndexOutOfBoundsException expected) {
		}
		// Although the call above threw, the type can be looked up and its file is in the store,
		// so the failure comes after storing.
		assertNotNull(types.getRegisteredRelationalDatastoreType("sqlite"));
		assertTrue(new File(root, "relationaltype-files/sqlite").isFile());
	}

	@Test
	public void unregisteringRecordsTheDriverLibraries() throws Exception {
		write("relationaltypes/pg.json", "{\"\":{\"\":[\"pg.jar\"]}}");
		// The expected path joins the type id and the jar name directly: pg plus pg.jar gives
		// pgpg.jar.
		String library = new File(PathFinder.getRelationalTypesDir(false), "pgpg.jar").getPath();
		types.unregisterRelationalDatastoreTypeLocal("pg");
		File record = new File(PathFinder.getUnregisteredDriverFileName());
		// The local unregister writes the library path followed by a newline.
		assertEquals(library + "\n", new String(Files.readAllBytes(record.toPath()), "UTF-8"));
		try {
			types.unregisterRelationalDatastoreType("pg");
			fail("the site has no token service to call its other machines with");
		} catch (AdminException expected) {
		}
		// The failed call left the type registered.
		assertNotNull(types.getRegisteredRelationalDatastoreType("pg"));
		// With a builtin token config the site can call its machines, so the next unregister
		// succeeds.
		write("security/token.json", "{\"type\":\"BUILTIN\",\"properties\":{\"\":\"90\"}}");
		types.unregisterRelationalDatastoreType("pg");
		assertNull(types.getRegisteredRelationalDatastoreType("pg"));
		// After the full unregister the record holds three lines instead of one.
		assertEquals(3, Files.readAllLines(record.toPath()).size());
	}

	@Test
	public void catalogNamesKeysAndIdsAreJoinedAndReadWithBlankStrings() throws Exception {
		assertEquals("cat", impl.getServiceFullName(null, "cat"));
		// Folder and name are joined with no separator, and a null folder gives the name alone.
		assertEquals("datacat", impl.getServiceFullName("data", "cat"));
		assertEquals("cat", impl.getServiceCacheKey("cat", "FeatureServer"));
		// Only FeatureServer gets a cache key; other types get null.
		assertNull(impl.getServiceCacheKey("cat", "MapServer"));
		// The type id is read two blank keys deep in the record.
		assertEquals("sqlite", ServiceManagerImpl.getRelationalTypeId(new JSONObject(SQLITE)));
		// A blank id gives null.
		assertNull(ServiceManagerImpl.getRelationalCatalogPortalItemID(""));
		try {
			ServiceManagerImpl.getRelationalCatalogPortalItemID("data/cat/RelationalCatalogServer");
			fail();
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void catalogUserPropertiesAreOnlyTouchedForRegisteredTypesAndThenFail() throws Exception {
		Service catalog = service("cat", "RelationalCatalogServer", CATALOG);
		String json = catalog.getJsonProperties().toString();
		// While "sqlite" has no type record, the properties are left exactly as they were.
		impl.encryptRelationalCatalogServiceUserProperties(catalog); // type "sqlite" is not registered yet
		assertEquals(json, catalog.getJsonProperties().toString());
		write("relationaltypes/sqlite.json", SQLITE);
		try {
			impl.encryptRelationalCatalogServiceUserProperties(catalog);
			fail("the property list is read from the type id's key");
		} catch (JSONException expected) {
		}
		try {
			// Decrypting the JSON text fails the same way.
			impl.decryptRelationalCatalogServiceUserProperties(json);
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void dependentFeatureServicesAreFoundButTheirCacheIsKept() throws Exception {
		Service roads = service("roads", "FeatureServer", "{}");
		// The catalog is named as its full name, cat joined with RelationalCatalogServer, the form
		// getServiceFullName builds.
		roads.getJsonProperties().put(ServiceManager.SOURCE_RELATIONAL_CATALOG, "catRelationalCatalogServer");
		SiteManager.getInstance().getConfigStore().putService("", roads);
		RestConfigManager.putRestCache("", "roads", "FeatureServer", "description");
		// A catalog that no feature service refers to is handled without error.
		impl.clearCachedDependentFeatureServices("", service("lone", "RelationalCatalogServer", "{}"));
		try {
			impl.clearCachedDependentFeatureServices("", service("cat", "RelationalCatalogServer", "{}"));
			fail("the dependents' names are read under a blank key");
		} catch (JSONException expected) {
		}
		// The cached entry survives the failed call.
		assertEquals("description", RestConfigManager.getRestCache("", "roads", "FeatureServer"));
	}
}
