/*
 * Checks how Extension takes its defaults from a service type registered on disk, how it writes
 * and parses JSON, and which directory entries each file filter keeps. Before reinitializing the
 * site, the class writes a MapServer type file with one WMSServer extension into the runtime
 * folder and an output directory record into the config store. With both in place, extensions can
 * be built for MapServer, and paths under the output folder can be written as ${output}.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.*;
import com.esri.arcgis.discovery.util.*;
import java.io.File;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Extensions, their type registry, and the service folders' file filters. */
public class ExtensionTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File output;

	@BeforeClass
	public static void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		// The WMSServer entry gives Title the default Roads, gives OutputDir no default, puts
		// GetMap under a blank info key, and limits uploads to 1024 and zip.
		FileUtil.writeStringToFile(PathFinder.getRuntimeDir(true) + "/types/MapServer.json",
				"{\"extensions\":[{\"name\":\"WMSServer\",\"properties\":[{\"name\":\"Title\",\"defaultValue\":\"Roads\"},"
						+ "{\"name\":\"OutputDir\"}],\"info\":{\"\":\"GetMap\"},\"maxUploadFileSize\":1024,"
						+ "\"allowedUploadFileTypes\":\"zip\"}]}", false);
		String root = ConfigStoreFactory.getDefaultConnection(true).getConnectionString();
		output = tmp.newFolder("output");
		// Registering this folder as the OUTPUT directory is what lets toJSON(true) rewrite paths
		// inside it.
		FileUtil.writeStringToFile(root + "/directories/output.json",
				"{\"type\":\"OUTPUT\",\"physicalPath\":\"" + output + "\"}", false);
		SiteManager.getInstance().reinitialize();
	}

	@Test
	public void extensionOfARegisteredTypeAndItsJson() throws Exception {
		Extension extension = new Extension("MapServer", "WMSServer");
		assertEquals("WMSServer", extension.getType());
		assertEquals("GetMap", extension.getCapabilities()); // the info property of blank name
		assertEquals("Roads", extension.getExtensionProperty("Title"));
		// OutputDir has no default in the type file, so it reads as a blank string.
		assertEquals("", extension.getExtensionProperty("OutputDir"));
		assertEquals(1024, extension.getComputedMaxUploadFileSize());
		assertEquals("zip", extension.getComputedAllowedUploadFileTypes());
		extension.setExtensionProperty("OutputDir", output + "/wms");
		// every field goes under the blank key: the properties, put last, stay
		JSONObject plain = extension.toJSON(false).getJSONObject("");
		assertEquals("Roads", plain.getString("title"));
		assertEquals(output + "/wms", plain.getString("outputDir"));
		// With true, the output folder's path is replaced by ${output}, so the saved value reads
		// ${output}/wms.
		assertEquals("${output}/wms", extension.toJSON(true).getJSONObject("").getString("outputDir"));
		try {
			// No type file exists for GPServer, so construction fails with
			// SERVICE_TYPE_NOT_REGISTERED in its cause.
			new Extension("GPServer", "WMSServer");
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getCause().getMessage().startsWith(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.message()));
		}
	}

	@Test
	public void extensionFromJsonTakesEveryFieldFromTheBlankKey() throws Exception {
		// The single blank-keyed value fills type, capabilities and allowed file types, and is
		// parsed as the number 5 for the upload size.
		Extension extension = Extension.fromJSONString("MapServer", "{\"\":\"5\"}");
		assertEquals("5", extension.getType());
		assertEquals("5", extension.getCapabilities());
		assertEquals(5, extension.getMaxUploadFileSize());
		assertEquals("5", extension.getAllowedUploadFileTypes());
		try {
			Extension.fromJSONString("MapServer", "{\"\":\"WMSServer\"}");
			fail("the type is read as the upload size too");
		} catch (JSONException expected) {
		}
	}

	/**
	 * Collects names into a TreeSet so the order of listFiles does not matter; a File gives its
	 * name and any other argument must be a String.
	 */
	private static Set<String> names(Object... names) {
		Set<String> set = new TreeSet<String>();
		for (Object name : names) {
			set.add(name instanceof File ? ((File) name).getName() : (String) name);
		}
		return set;
	}

	@Test
	public void blankAffixesDecideWhatEachFileFilterKeeps() throws Exception {
		File dir = tmp.newFolder("service");
		// Two folders and two plain files, one of them without a dot in its name.
		new File(dir, "roads.MapServer").mkdir();
		new File(dir, "_hidden").mkdir();
		new File(dir, "wms.soe").createNewFile();
		new File(dir, "readme").createNewFile();
		Set<String> folders = names("_hidden", "roads.MapServer");
		Set<String> all = names("_hidden", "roads.MapServer", "wms.soe", "readme");
		// DirectoryFilter keeps just the two folders.
		assertEquals(folders, names((Object[]) dir.listFiles(new DirectoryFilter(null))));
		// every name starts and ends with a blank affix, and holds the blank token after its first char
		assertEquals(names(), names((Object[]) dir.listFiles(new DirectoryNotPrefixedFilter(null))));
		assertEquals(folders, names((Object[]) dir.listFiles(new DirectorySuffixFilter(null))));
		assertEquals(folders, names((Object[]) dir.listFiles(new SuffixExcludeFileFilter(null))));
		// FileNameContainsFilter keeps all four entries.
		assertEquals(all, names((Object[]) dir.listFiles(new FileNameContainsFilter())));
		// ExtensionFilter is used with list, which yields plain names rather than File objects.
		assertEquals(all, names((Object[]) dir.list(new ExtensionFilter(new ExtensionManager()))));
		all.remove("readme");
		// UnmappedFileFilter drops readme because its full path is a key of the map.
		assertEquals(all, names((Object[]) dir.listFiles(new UnmappedFileFilter(null,
				Collections.singletonMap(new File(dir, "readme").getPath(), "data source")))));
	}
}
