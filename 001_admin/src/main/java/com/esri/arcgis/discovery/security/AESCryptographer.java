package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with an AES key made from a shared secret; the encrypted text is
 * URL-safe, so that it can travel as a token.
 */
public class AESCryptographer {
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();
	private final SecretKeySpec key;

	public AESCryptographer(String secret) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}

	public String encrypt(String text) throws UnsupportedEncodingException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(
					ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * @throws SecurityException if the text was not encrypted with this key
	 */
	public String decrypt(String text) throws UnsupportedEncodingException {
		try {
			byte[] data = Base64.getUrlDecoder().decode(text);
			if (data.length <= IV_LENGTH) {
				throw new SecurityException("not an encrypted text");
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}
}
