/*
 * Drives DataspaceManager through a site that is reinitialized for each test under its own
 * temporary server home. Items are registered, looked up through each DataItemFilter type, and
 * unregistered. The second test reloads the site and hand-writes the stored dataspace JSON, which
 * wraps XML, to get a nested item in.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter.FilterType;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataspaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;

	@Before
	public void openSite() throws Exception {
		// Each test sets its own temporary folder as server.home before the site is reinitialized,
		// so the tests share no stored items.
		System.setProperty("server.home", tmp.getRoot().getPath());
		root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		SiteManager.getInstance().reinitialize();
	}

	private static DataspaceManager manager() throws Exception {
		return SiteManager.getInstance().getDataspaceManager();
	}

	private static DataItem folder(String path) {
		return new DataItem.Builder(path, DataItemType.FOLDER).build();
	}

	private static String find(FilterType type, String pathOrId, String... types) throws Exception {
		// Returns the found items' string form so that results compare as text, such as [/data,
		// /shares].
		return manager().getDataspace().findItems(new DataItemFilter(type, pathOrId, Arrays.asList(types))).toString();
	}

	@Test
	public void rootItemsAreRegisteredFoundAndUnregistered() throws Exception {
		DataItem shares = folder("/shares");
		assertEquals(DataItemRegisterResult.SUCCESS, manager().registerItem(shares));
		// A path with no leading slash and with a trailing one still matches the item registered
		// as /shares.
		assertEquals(DataItemRegisterResult.EXISTS, manager().registerItem(folder("shares/")));
		manager().registerItem(folder("/data"));
		// the parent lookup's path rewrite is blank: it looks for "/shares/a" itself among the root items
		assertEquals(DataItemRegisterResult.PARENT_NOT_REGISTERED, manager().registerItem(folder("/shares/a")));
		assertSame(shares, manager().getDataspace().findItemByPath("/shares"));
		// /data comes before /shares, although /data was registered second.
		assertEquals("[/data, /shares]", find(FilterType.TYPES_ONLY, null, "FOLDER"));
		// An empty parent path selects the root items.
		assertEquals("[/data, /shares]", find(FilterType.PARENT, ""));
		assertEquals("[]", find(FilterType.PARENT, "/shares"));
		assertEquals("[]", find(FilterType.ANCESTOR, "/none"));
		// The test sets no id, so it reads the id back from the built item.
		assertEquals("[/shares]", find(FilterType.ID, shares.getId()));
		assertEquals("[]", find(FilterType.ID, "none"));
		assertEquals(DataItemUnregisterResult.SUCCESS, manager().unregisterItem("/data"));
	}

	@Test
	public void itemsAreReadBackFromTheStoredXml() throws Exception {
		DataItem db = new DataItem.Builder("/db", DataItemType.DATABASE).refCount(1).build();
		manager().registerItem(db);
		// Reloading the site makes the lookup below go through what registerItem stored.
		SiteManager.getInstance().reinitialize();
		DataItem read = manager().getDataspace().findItemByPath("/db");
		assertEquals(db.getId(), read.getId());
		assertEquals("DATABASE", read.getType());
		// refCount 1 keeps the item from being unregistered.
		assertEquals(DataItemUnregisterResult.HAS_REFERENCES, manager().unregisterItem("/db"));

		// descendants only come in through the stored XML, and are then found by all but their path
		FileUtil.writeStringToFile(new File(root, "system/dataspace.json").getPath(), "{\"dataspace\":"
				+ "\"<items><item path='/shares' type='FOLDER' id='s' refCount='0'>"
				+ "<item path='/shares/a' type='FOLDER' id='a' refCount='2'/></item></items>\"}", false);
		SiteManager.getInstance().reinitialize();
		assertEquals("[/shares/a]", find(FilterType.PARENT, "/shares"));
		assertEquals("[/shares/a]", find(FilterType.ANCESTOR, "/shares", "FOLDER"));
		assertEquals("[/shares/a]", find(FilterType.ID, "a"));
		assertNull(manager().getDataspace().findItemByPath("/shares/a"));
		assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, manager().unregisterItem("/shares/a"));
		// /shares was written with refCount 0, yet unregistering it reports HAS_REFERENCES while
		// its child is present.
		assertEquals(DataItemUnregisterResult.HAS_REFERENCES, manager().unregisterItem("/shares"));
	}
}
