/*
 * Checks ConfigFactoryProcessor's data source validation and its self test, against a site opened
 * once in a temporary server home. The self test runs first through main while the site is
 * connected and again after disconnecting, and the site is reinitialized afterwards.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ConfigFactoryProcessorTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		ConfigStoreFactory.getDefaultConnection(true);
		SiteManager.getInstance().reinitialize();
	}

	@Test
	public void dataSourceIsValidIfItsPathExists() throws Exception {
		// The temporary root exists, so it serves as a path that validates.
		String found = tmp.getRoot().getPath();
		DataItemValidationResult valid = new DataItemValidationResult("roads", found);
		ConfigFactoryProcessor.getInstance().validateDatasource("roads", found, valid);
		assertTrue(valid.isValid());
		assertEquals("", valid.getMessage()); // blank texts
		String missing = new File(found, "none").getPath();
		DataItemValidationResult invalid = new DataItemValidationResult("lakes", missing);
		ConfigFactoryProcessor.getInstance().validateDatasource("lakes", missing, invalid);
		assertFalse(invalid.isValid());
		// The failure message is DATA_ITEM_NOT_FOUND filled with the item name and the missing
		// path.
		assertEquals(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params("lakes", missing).message(), invalid.getMessage());
	}

	@Test
	public void selfTestNeedsTheSiteReady() throws Exception {
		ConfigFactoryProcessor.main(new String[0]); // passes its test and prints the blank banner
		SiteManager.getInstance().disconnectFromSite();
		try {
			ConfigFactoryProcessor.getInstance().test();
			fail();
		} catch (AdminException expected) {
			assertEquals(AgsadminLogCode.SITE_NOT_READY.message(), expected.getMessage());
		} finally {
			// Reinitializing in finally leaves the shared site ready even if the assertion above
			// fails.
			SiteManager.getInstance().reinitialize();
		}
	}
}
