/*
 * A Runnable that calls checkLicense on its LicenseManager. An AdminException is caught and logged
 * at debug level through the manager's logger, so run returns normally and the failure is not
 * passed on to whatever executes the task.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;

class LicenseTask implements Runnable {
	private static final String message = decode("");
	final LicenseManager manager;
	LicenseTask(LicenseManager manager){
		this.manager = manager;
	}

	// Decodes a string that is stored XOR-encoded in the class file
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 74;
					break;
				case 1:
					key = 37;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 117;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void run() {
		try {
			manager.checkLicense();
		} catch (AdminException e) {
			// The decoded prefix is logged together with the localized message, then the exception
			// itself is logged on a separate line.
			manager.logger.debug(message + e.getLocalizedMessage());
			manager.logger.debug(e);
		}		
	}
}
