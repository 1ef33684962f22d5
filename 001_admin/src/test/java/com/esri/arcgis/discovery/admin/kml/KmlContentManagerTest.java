/*
 * Exercises KmlContentManager on a site whose KML directory is declared in the store's
 * directories/kmz.json and points at a temporary folder. The tests cover KMZ creation failing with
 * a fixed message, finding and listing items stored as packages, refusing item folders, and a
 * backup task that waits for its file to appear.
 */
package com.esri.arcgis.discovery.admin.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KmlContentManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File storeRoot;
	private File kmlDir;
	private KmlContentManager kml;

	@Before
	public void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		storeRoot = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		kmlDir = tmp.newFolder("kml");
		FileUtil.writeStringToFile(new File(storeRoot, "directories/kmz.json").getPath(),
				"{\"type\":\"KML\",\"physicalPath\":\"" + kmlDir.getPath() + "\"}", false);
		SiteManager.getInstance().reinitialize();
		kml = KmlContentManager.getInstance();
	}

	private Item item(String id, String name) {
		Item item = new Item(name);
		item.setItemID(id);
		return item;
	}

	@Test
	public void kmzItemsAreListedFoundAndPlaced() throws Exception {
		try {
			kml.createKmz(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), new Item("a.kmz"));
			fail("the KML text is encoded with a blank charset name");
		} catch (AdminException expected) {
			assertEquals("The KMZ file could not be created.", expected.getMessage());
		}
		ConfigStore store = SiteManager.getInstance().getConfigStore();
		store.putPkg(item("id1", "Roads.kmz"));
		// The file is created on disk as well as being stored as a package record.
		new File(kmlDir, "Roads.kmz").createNewFile();
		// The name match ignores case, so roads.KMZ finds Roads.kmz.
		assertEquals("Roads.kmz", kml.getKmzItem("roads.KMZ").getItemName());
		assertNull(kml.getKmzItem("rivers.kmz"));
		Item[] items = kml.getKmzItems();
		// The listed item's server path is the file inside the KML directory created above.
		assertEquals(new File(kmlDir, "Roads.kmz").getAbsolutePath(), items[0].getPathOnServer());

		store.putPkg(item("id2", "../outside.kmz"));
		try {
			// A name that climbs out with ../ is refused, even though its package is stored.
			kml.getItemDirectory(item("id2", "../outside.kmz"));
			fail("outside the KML directory");
		} catch (AdminException expected) {
		}
		try {
			// id3 was never stored, so no uploaded-item folder exists for it.
			kml.getItemDirectory(item("id3", "Roads.kmz"));
			fail("not an uploaded item");
		} catch (AdminException expected) {
			assertTrue(expected.getMessage().startsWith("The folder of the uploaded item was not found"));
		}
	}

	@Test
	public void kmzBackupIsRetriedUntilTheFileCanBeCopied() throws Exception {
		File kmz = new File(kmlDir, "late.kmz");
		File backup = new File(storeRoot, "backups/kml/late.kmz");
		// The file appears only after 1.5 seconds, so call() must keep retrying past a failed
		// first copy for the assertion to hold.
		new Thread(() -> {
			try {
				Thread.sleep(1500);
				kmz.createNewFile();
			} catch (Exception e) {
			}
		}).start();
		// call() runs on the test thread, and the copy is expected under backups/kml in the store
		// once it returns.
		new KmzBackupTask(kml, kmz.getPath(), "late.kmz").call();
		assertTrue(backup.exists());
	}
}
