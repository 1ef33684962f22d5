package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.security.Cryptographer;

/**
 * Encrypts the secrets kept in service properties with the server's key.
 */
public class KeyUtil {
	/**
	 * @param withPrefix whether to mark the encrypted value, so that it can be told from plain text
	 */
	public static String encryptKey(String key, boolean withPrefix) throws AdminException {
		try {
			// Every Cryptographer reads the same key file, so a new one per call uses the same
			// key.
			String encrypted = new Cryptographer().encrypt(key);
			// Only marked values are decrypted by decryptKey; an unmarked one comes back still
			// encrypted.
			return withPrefix ? Cryptographer.ENCRYPTED_PREFIX + encrypted : encrypted;
		} catch (Exception e) {
			// Every failure, including making or reading the key file, becomes an AdminException.
			throw new AdminException(e);
		}
	}

	/**
	 * @return the value decrypted; a value not marked as encrypted is returned as it is
	 * @throws SecurityException if a marked value was not encrypted with this server's key
	 */
	public static String decryptKey(String key) {
		return new Cryptographer().decryptWithPrefix(key);
	}
}
