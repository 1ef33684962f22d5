package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

/**
 * Checks that the server holds a licence it can read and verify.
 */
public class LicenseManager {
	private static final String LICENSE_FILE = "server.license";

	/**
	 * LoggerFactory gives every caller with the same log home the same logger, so settings given
	 * to it apply here too.
	 */
	final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

	/**
	 * @throws AdminException if there is no licence, or the licence cannot be verified: none
	 *             ships with the server and the service that signs licences is not reachable
	 */
	public void checkLicense() throws AdminException {
		// The licence is looked for in the etc folder under the fixed name server.license.
		File license = new File(PathFinder.getEtcDir(false), LICENSE_FILE);
		if (!license.isFile()) {
			throw new AdminException(AgsadminLogCode.LICENSE_NOT_FOUND.params(license.getPath()));
		}
		throw new AdminException(AgsadminLogCode.LICENSE_NOT_VERIFIED.params(license.getPath()));
	}

	/**
	 * Runs the licence check and logs its outcome.
	 */
	public void runCheck() {
		new LicenseTask(this).run();
	}
}
