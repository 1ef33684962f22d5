package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with an AES key made from a shared secret; the encrypted text is
 * URL-safe, so that it can travel as a token.
 */
public class AESCryptographer {
	/**
	 * GCM takes a 12-byte IV directly. seal and open both depend on this length.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * doFinal appends a 16-byte tag, so sealed output is 12 + data length + 16 bytes.
	 */
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();
	private final SecretKeySpec key;

	public AESCryptographer(String secret) {
		try {
			// The key is the first 16 bytes of the SHA-256 of the secret, which makes it AES-128.
			// The same secret always gives the same key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * @return the random IV followed by the data encrypted with AES-GCM under the key
	 */
	static byte[] seal(SecretKey key, byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// Each call draws a fresh IV, because GCM must not use one IV twice under a key.
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(data);
		// For example, 5 bytes of data seal to 12 + 5 + 16 = 33 bytes.
		return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
	}

	/**
	 * @return the data that {@link #seal} sealed under the key
	 * @throws SecurityException if it was not sealed under the key
	 */
	static byte[] open(SecretKey key, byte[] sealed) throws GeneralSecurityException {
		// Nothing this short can come from seal. A longer input under the wrong key, or with
		// altered bytes, fails the tag check in doFinal.
		if (sealed.length <= IV_LENGTH) {
			throw new SecurityException("not an encrypted text");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH));
		return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
	}

	public String encrypt(String text) throws UnsupportedEncodingException {
		try {
			// This uses the URL-safe alphabet with no padding. For example, 33 sealed bytes become
			// 44 characters.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(seal(key, text.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * @throws SecurityException if the text was not encrypted with this key
	 */
	public String decrypt(String text) throws UnsupportedEncodingException {
		try {
			return new String(open(key, Base64.getUrlDecoder().decode(text)), "UTF-8");
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}
}
