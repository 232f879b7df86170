/*
 * Hashes the salt followed by the text, as UTF-8, with SHA-512 and returns 128 lower-case hex
 * characters.
 */
package com.jalvitra.okamua.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA512HashUtil {
	/** Hex SHA-512 of salt + text. */
	public static String getHash(String salt, String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-512").digest((salt + text).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// %02x prints two digits for each byte, negative ones included; for example, -1
				// gives ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
