package com.jalvitra.okamua.common.util;

public class StringUtil {
	/** Keeps letters and digits only. */
	public static String removeSpecialCharacters(String text) {
		return text.replaceAll("[^\\p{L}\\p{Nd}]", "");
	}
}
