package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts secrets with the server's own AES key. The key is made on first
 * use and kept in the etc folder; none ships with the server.
 */
public class Cryptographer {
	/** Marks a value as encrypted. */
	public static final String ENCRYPTED_PREFIX = "{crypt}";
	private static final String KEY_FILE = "server.key";
	private static final SecureRandom random = new SecureRandom();

	public Cryptographer() {
	}

	/**
	 * Synchronized so that two threads in this JVM cannot both make a key on first use.
	 */
	private static synchronized SecretKey getKey() throws IOException, GeneralSecurityException {
		File keyFile = new File(PathFinder.getEtcDir(true), KEY_FILE);
		// The first use writes a new random 128-bit key. Replacing or removing this file leaves
		// everything encrypted before it undecryptable.
		if (!keyFile.exists()) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128, random);
			Files.write(keyFile.toPath(), generator.generateKey().getEncoded());
		}
		// The key is read from the file on every call.
		return new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
	}

	public String encrypt(String text) throws IOException, GeneralSecurityException {
		// This is standard Base64 with padding, not the URL-safe form that AESCryptographer uses.
		return Base64.getEncoder().encodeToString(AESCryptographer.seal(getKey(), text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @throws SecurityException if the text was not encrypted with this server's key
	 */
	public String decrypt(String text) {
		try {
			return new String(AESCryptographer.open(getKey(), Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * @return the value decrypted if it is marked as encrypted, as it is otherwise
	 * @throws SecurityException if a marked value was not encrypted with this server's key
	 */
	public String decryptWithPrefix(String text) {
		// Only the "{crypt}" mark triggers decryption: "{crypt}abc" decrypts "abc", and plain
		// "abc" comes back unchanged.
		return text.startsWith(ENCRYPTED_PREFIX) ? decrypt(text.substring(ENCRYPTED_PREFIX.length())) : text;
	}
}
