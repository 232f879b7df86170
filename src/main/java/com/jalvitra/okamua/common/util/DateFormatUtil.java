/*
 * Parses free-form date strings with the legacy Date.parse, which java.sql.Date inherits, and
 * turns them into a yyyy_MM_dd folder name or a whole-day difference. Text that Date.parse cannot
 * read makes either method throw IllegalArgumentException.
 */
package com.jalvitra.okamua.common.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public final class DateFormatUtil  {
	static Logger logger = Logger.getLogger(DateFormatUtil.class);

	private static final DateFormatUtil instance = new DateFormatUtil();
	
	//folder name like yyyy_MM_dd, it does not include time in it
	public static String getFolderFormat(String strDate) {
	    logger.info("DateFormatUtil getFolderFormat, strDate="+strDate);
		// Date.parse reads the string in the default time zone unless the text names one, and
		// returns epoch milliseconds.
		long time = java.sql.Date.parse(strDate);
		java.sql.Date sqlDate = new java.sql.Date(time);	
		
		SimpleDateFormat sfd = new SimpleDateFormat("yyyy_MM_dd");

		String folderDate = sfd.format(sqlDate);
		logger.info("DateFormatUtil getFolderFormat, folderDate="+folderDate);
		
		return folderDate;
	}
	
	public static int getDiffDays(String strStartDate, String strEndDate) {
		logger.info("DateFormatUtil getDiffDays, startDate="+strStartDate);
		logger.info("DateFormatUtil getDiffDays, endDate="+strEndDate);
		long time = java.sql.Date.parse(strStartDate);
		java.sql.Date sStartDate = new java.sql.Date(time);
		
		time = java.sql.Date.parse(strEndDate);
		java.sql.Date sEndDate = new java.sql.Date(time);
		
		// Local clock time, so that a day of 23 or 25 hours at a daylight-saving change counts as one.
		TimeZone zone = TimeZone.getDefault();
		long diff = (sEndDate.getTime() + zone.getOffset(sEndDate.getTime()))
				- (sStartDate.getTime() + zone.getOffset(sStartDate.getTime()));
		// Integer division drops any partial day: a 36-hour gap gives 1. If the end precedes the
		// start, the result is negative and is truncated toward zero.
		long days = diff/(1000*60*60*24);
		
		logger.info("DateFormatUtil getDiffDays, diffDays="+days);
		return (int)days;
	}
}
