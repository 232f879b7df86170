/*
 * Compresses strings to GZIP bytes as UTF-8 and restores them. decompress first checks the two
 * GZIP header bytes with isCompressed; data without them is turned into a string directly, and
 * null or empty input gives an empty string.
 */
package com.jalvitra.okamua.common.util.file;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

public class GZipUtil {
	private static final Logger logger = Logger.getLogger(GZipUtil.class);

	public static byte[] compress(String data) throws IOException {
		if (data == null || data.length() == 0) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(bos);
		zos.write(data.getBytes("UTF-8"));
		// Closing finishes the stream and writes the GZIP trailer, so bos holds complete data only
		// after this call.
		zos.close();
		return bos.toByteArray();
	}

	public static String decompress(byte[] data) throws IOException {
		String output = "";
		if (data != null && data.length != 0) {
			if (isCompressed(data)) {
				try (GZIPInputStream gzIn = new GZIPInputStream(new ByteArrayInputStream(data));
						BufferedReader in = new BufferedReader(new InputStreamReader(gzIn, "UTF-8"))) {
					char[] buffer = new char[1024];
					int count;
					while ((count = in.read(buffer)) != -1) {
						output += new String(buffer, 0, count);
					}
				}
			} else {
				output = new String(data);
			}
		}
		return output;
	}

	/**
	 * Needs at least two bytes; GZIP_MAGIC is stored low byte first, so index 0 is compared with
	 * its low byte and index 1 with its high byte.
	 */
	public static boolean isCompressed(final byte[] compressed) {
		return (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
	}
}
