/*
 * Checks that LicenseManager.checkLicense fails with one message while
 * server.home/etc/server.license is absent and with another once the file exists but is empty;
 * server.home is first pointed at a fresh temporary folder.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.AdminException;

import java.io.File;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void licenceIsMissingOrCannotBeVerifiedAndTheTaskOnlyLogs() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		File license = new File(tmp.getRoot(), "etc/server.license");
		LicenseManager manager = new LicenseManager();
		assertEquals("The server has no licence: " + license,
				assertThrows(AdminException.class, manager::checkLicense).getMessage());
		// The task runs after each failure with no exception expected, so the test passes only if
		// it absorbs the licence error instead of rethrowing it.
		new LicenseTask(manager).run();

		license.getParentFile().mkdirs();
		assertTrue(license.createNewFile());
		assertEquals("The server's licence cannot be verified: " + license,
				assertThrows(AdminException.class, manager::checkLicense).getMessage());
		new LicenseTask(manager).run();
	}
}
