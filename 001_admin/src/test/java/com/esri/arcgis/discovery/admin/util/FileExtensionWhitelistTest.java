package com.esri.arcgis.discovery.admin.util;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class FileExtensionWhitelistTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertRefused(FileExtensionWhitelist list, String... names) {
		for (String name : names) {
			assertEquals("Items of this type are blocked by the administrator.",
					assertThrows(name, AdminException.class, () -> list.assertValidExtension(name)).getMessage());
		}
	}

	@Test
	public void namesAreCheckedAgainstTheDefaultOrTheSystemList() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		File root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		SiteManager.getInstance().reinitialize();
		FileExtensionWhitelist list = new FileExtensionWhitelist("zip, SD,,csv", "uploadExtensions");
		list.assertValidExtension("data.ZIP");
		list.assertValidExtension("my.map.sd");
		assertRefused(list, "tool.exe", "zip", "data.");

		FileUtil.writeStringToFile(new File(root, "system/properties.json").getPath(),
				"{\"uploadExtensions\":\"EXE, py\"}", false);
		SiteManager.getInstance().reinitialize();
		list.assertValidExtension("tool.exe");
		list.assertValidExtension("run.py");
		assertRefused(list, "data.zip");
	}
}
