package com.jalvitra.okamua.common.crypt;

import java.math.BigInteger;

/**
 * Base58 with a version byte and a 4-byte double SHA-256 checksum.
 */
public class Base58 {
	private static final char[] ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();

	public static String encodeChecked(int version, byte[] payload) {
		byte[] data = new byte[1 + payload.length + 4];
		data[0] = (byte) version;
		System.arraycopy(payload, 0, data, 1, payload.length);
		byte[] check = ECKey.sha256(ECKey.sha256(java.util.Arrays.copyOf(data, 1 + payload.length)));
		System.arraycopy(check, 0, data, 1 + payload.length, 4);
		return encode(data);
	}

	/**
	 * Example: {0, 0, 1} has value 1, so the loop appends "2", each leading zero byte appends "1",
	 * and reversing gives "112". An empty array gives an empty string.
	 */
	public static String encode(byte[] input) {
		StringBuilder sb = new StringBuilder();
		BigInteger value = new BigInteger(1, input);
		BigInteger base = BigInteger.valueOf(58);
		while (value.signum() > 0) {
			BigInteger[] qr = value.divideAndRemainder(base);
			sb.append(ALPHABET[qr[1].intValue()]);
			value = qr[0];
		}
		for (int i = 0; i < input.length && input[i] == 0; i++) {
			sb.append(ALPHABET[0]);
		}
		return sb.reverse().toString();
	}
}
