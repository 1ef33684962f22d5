/*
 * Replaces one property of a settings map, in place, with its encrypted or decrypted value; a key
 * that is absent or maps to null is left alone. The map must allow put.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.util.Map;

/**
 * Encrypts and decrypts one property of a store's settings.
 */
public class Util {
	public static void encryptKey(Map<String, String> properties, String key, Cryptographer cryptographer)
			throws AGSSecurityException {
		String value = properties.get(key);
		if (value != null) {
			try {
				properties.put(key, cryptographer.encrypt(value));
			} catch (Exception e) {
				throw new AGSSecurityException(e);
			}
		}
	}

	public static void decryptKey(Map<String, String> properties, String key, Cryptographer cryptographer)
			throws AGSSecurityException {
		String value = properties.get(key);
		if (value != null) {
			try {
				properties.put(key, cryptographer.decrypt(value));
			} catch (SecurityException e) {
				throw new AGSSecurityException(e);
			}
		}
	}
}
