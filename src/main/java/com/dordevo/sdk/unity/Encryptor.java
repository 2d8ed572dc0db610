package com.dordevo.sdk.unity;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the user list. The 128-bit key is the first half of the SHA-256 digest of the password
 * bytes. The data is sealed with GCM, so a wrong key fails to decrypt instead of giving garbage;
 * the random IV is stored in front of the ciphertext.
 */
public class Encryptor {
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	public static Key getKey(byte[] password) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(password);
		// Only bytes 0 to 15 of the 32-byte digest are used, which gives an AES-128 key. Changing
		// the slice changes every key, and data stored earlier would no longer decrypt.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	public static byte[] encrypt(byte[] data, Key key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// Every call draws a fresh IV, because GCM must never reuse an IV with the same key.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(data);
		// The layout is the 12-byte IV, then the ciphertext with the 16-byte tag at its end. For
		// example, 5 bytes of data give 12 + 5 + 16 = 33 bytes.
		return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
	}

	public static byte[] decrypt(byte[] data, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		// Input that was altered, or that was sealed under another key, fails the tag check here
		// and throws.
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}
}
