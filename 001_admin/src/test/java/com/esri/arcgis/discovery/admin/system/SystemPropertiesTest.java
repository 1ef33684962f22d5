/*
 * Exercises SystemProperties under a temporary server.home: port-range validation, encryption of a
 * password field at construction, and the static check that reads the disable-directory-cache
 * setting from the site's system/properties.json. In each case the value consulted sits under the
 * empty key, and the tests record what follows from that.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class SystemPropertiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setHome() {
		System.setProperty("server.home", tmp.getRoot().getPath());
	}

	@Test
	public void everyCheckReadsTheBlankKey() throws Exception {
		// no blank key: nothing is checked, not even this upside-down range
		new SystemProperties("{\"javaExtsBeginPort\":9000,\"javaExtsEndPort\":100}").validate();
		// both ends of the range are the one blank value, so no range is valid
		for (String json : new String[] { "{\"\":5}", "{\"\":70000}" }) {
			assertEquals("The port range is not valid.",
					assertThrows(AdminException.class, () -> new SystemProperties(json).validate()).getMessage());
		}
		// A non-numeric value is not coerced: reading it as a number throws JSONException before
		// any range check.
		assertThrows(JSONException.class, () -> new SystemProperties("{\"\":\"x\"}").validate());
	}

	@Test
	public void passwordIsEncryptedInPlaceUnderTheBlankKey() throws Exception {
		// The true argument asks for encryption, and only the empty-key value is encrypted;
		// JPIPPassword stays plain text.
		SystemProperties props = new SystemProperties("{\"\":\"secret\",\"JPIPPassword\":\"p\"}", true);
		assertEquals("secret", new Cryptographer().decrypt(props.getString("")));
		assertEquals("p", props.getString(SystemProperties.JPIP_PASSWORD));
		// Without that key, no entry is added.
		assertFalse(new SystemProperties("{\"a\":1}", true).has(""));
	}

	@Test
	public void directoryCacheIsDisabledByTheBlankProperty() throws Exception {
		SiteManager site = SiteManager.getInstance();
		File root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		site.reinitialize();
		assertFalse(SystemProperties.checkDisableAdminDirectoryCache());

		String[] values = { "{\"DisableAdminDirectoryCache\":true}", "{\"\":true}", "{\"\":\"\"}", "{\"\":\"yes\"}" };
		// Each expected result pairs with the value at the same index: true and the empty string
		// both disable the cache, while the named key or the text yes does not.
		boolean[] disabled = { false, true, true, false };
		for (int i = 0; i < values.length; i++) {
			FileUtil.writeStringToFile(new File(root, "system/properties.json").getPath(), values[i], false);
			// Reinitialising reloads the site from the store, so the check sees the file written
			// just before.
			site.reinitialize();
			assertEquals(values[i], disabled[i], SystemProperties.checkDisableAdminDirectoryCache());
		}
	}
}
