/*
 * Computes transaction fees as strings. A plain fee is always the flat FEE_RATE, and a fee for a
 * new coin is zero, flat, or scaled by the amount relative to MIN_GENERATE_NEW_COIN.
 */
package com.jalvitra.okamua.common.util;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class CalFeeUtil {
	private static final Logger logger = Logger.getLogger(CalFeeUtil.class);
	
	public static final String FEE_RATE = "0.01";
	public static final String MIN_GENERATE_NEW_COIN = "100000000";

	/**
	 * strAmount is ignored, so every amount returns "0.01".
	 */
	public static String calFee(String strAmount) {
		return FEE_RATE;
	}

	public static String calFeeForNewCoin(String strAmount) {
		BigDecimal bAmount = MyBigDecimalUtil.init(strAmount);
		BigDecimal dFee = MyBigDecimalUtil.init(FEE_RATE);
		BigDecimal bZero = MyBigDecimalUtil.zero(); 
		BigDecimal bMinCoin = MyBigDecimalUtil.init(MIN_GENERATE_NEW_COIN); 
		
		//calculate the new coin fee: zero for non-positive amounts,
		//the flat rate up to the minimum, otherwise proportional to the amount
		String strFormat;
		if( MyBigDecimalUtil.comp(bAmount, bZero).intValue() <= 0 )
		{
			dFee = MyBigDecimalUtil.zero();
			strFormat = dFee.toString();
		}
		else if( MyBigDecimalUtil.comp(bAmount, bMinCoin).intValue() <= 0 )
		{
			strFormat = dFee.toString();
		}
		else
		{
			// Fee scales as amount × 0.01 / 100000000 before formatting. For example, 200000000
			// gives 2000000 / 100000000 = 0.02.
			strFormat = MoneyFormatUtil.toFormattedStringForNewCoin(MyBigDecimalUtil.toString(MyBigDecimalUtil.divide(MyBigDecimalUtil.multiply(bAmount,dFee), bMinCoin)));
		}
	   
		logger.info("CalFeeUtil, calFeeForNewCoin, amount="+strAmount+",dFee="+dFee+",strFormat="+strFormat);
		return strFormat;
	} 
}
