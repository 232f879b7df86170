package com.jalvitra.okamua.common.util;

import java.math.RoundingMode;

public class MoneyFormatUtil {
	/** A coin amount in plain notation, cut to MyBigDecimalUtil.SCALE decimals. */
	public static String toFormattedString(String amount) {
		return MyBigDecimalUtil.toString(MyBigDecimalUtil.init(amount).setScale(MyBigDecimalUtil.SCALE, RoundingMode.DOWN));
	}

	/** A new coin's fee, rounded up to the smallest fee unit (0.01). */
	public static String toFormattedStringForNewCoin(String amount) {
		return MyBigDecimalUtil.toString(MyBigDecimalUtil.init(amount).setScale(2, RoundingMode.CEILING));
	}
}
