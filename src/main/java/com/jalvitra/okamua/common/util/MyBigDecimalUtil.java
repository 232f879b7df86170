/*
 * Thin BigDecimal helpers for coin amounts held as strings. init trims before parsing, and
 * toString drops trailing zeros without using scientific notation.
 */
package com.jalvitra.okamua.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MyBigDecimalUtil {
	public static final int SCALE = 8;

	public static BigDecimal init(String value) {
		return new BigDecimal(value.trim());
	}
	public static BigDecimal zero() {
		return BigDecimal.ZERO;
	}
	public static Integer comp(BigDecimal a, BigDecimal b) {
		return a.compareTo(b);
	}
	public static Integer comp(String a, String b) {
		return comp(init(a), init(b));
	}
	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		return a.multiply(b);
	}
	public static BigDecimal divide(BigDecimal a, BigDecimal b) {
		// Quotients keep eight decimals and round half up, so 2 / 3 gives 0.66666667.
		return a.divide(b, SCALE, RoundingMode.HALF_UP);
	}
	public static String sum(String a, String b) {
		return toString(init(a).add(init(b)));
	}
	public static String toString(BigDecimal value) {
		// Example: 1.500 gives "1.5", and 100 gives "100" rather than 1E+2.
		return value.stripTrailingZeros().toPlainString();
	}
}
