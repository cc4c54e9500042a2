/*
 * Formats and parses dates with SimpleDateFormat patterns, and builds relative-age labels from
 * millisecond timestamps. parse, format and getDateString go through getFormat, so each distinct
 * pattern is built once and reused across calls. Other methods build a fresh SimpleDateFormat per
 * call or use the public constant formatters. Database-style strings are read with
 * YMD_DASH_WITH_TIME_SS before they are rewritten in another pattern.
 */
package com.lorvalio.poin.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtils {

	public final static String YMD_DASH = "yyyy-MM-dd";
	public final static String HM = "HHmm";
	/**
	 * The day comes before the month here, e.g. 2015/05/03 for 5 March 2015.
	 */
	public final static String YDM_SLASH = "yyyy/dd/MM";
	public final static String YDM_DASH = "yyyy-dd-MM";
	/**
	 * The pattern starts with E, the day-of-week text, before the 24-hour time.
	 */
	public final static String HM_COLON = "E HH:mm";
	public final static String MD_WITH_TIME = "MM月dd日 HH:mm";
	public final static String YMD = "yyyyMMdd";

	public final static String YMD_SLASH = "yyyy/MM/dd";

	public final static String YMD_WENZI = "yyyy年MM月dd日";

	public final static String YMD_DASH_WITH_TIME = "yyyy-MM-dd H:mm";

	/**
	 * Returned by formatter1 when the source is null.
	 */
	public final static String DEFAULT_DB_DATE = "1970-11-11 11:11:11";

	public final static String YMD_DASH_WITH_TIME_SS = "yyyy-MM-dd HH:mm:ss";

	public final static String YMD_DASH_WITH_TIME_SS_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000, which fits in int arithmetic before
	 * it widens to long.
	 */
	public static final long DAY = 24 * 60 * 60 * 1000;
    public static final String YMDH_DASH_WITH_TIME = "yyyy年MM月dd日  HH:mm";
	public static final DateFormat CREATE_DATE_NAME_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmss");

	public static final DateFormat DB_DATE_FORMATTER = new SimpleDateFormat(YMD_DASH_WITH_TIME_SS);

	public static final DateFormat DATE_FORMATTER = new SimpleDateFormat(YMD_DASH);

	public static final DateFormat DATETIME_FORMATTER = new SimpleDateFormat(MD_WITH_TIME);
	public static final DateFormat MOUNTH_DATE_FORMATTER = new SimpleDateFormat("MM月dd日");
	public static final DateFormat HHMM_FORMATTER = new SimpleDateFormat("HH:mm");
	/**
	 * Filled by getFormat, with one formatter instance per distinct pattern string.
	 */
	private static final Map<String, DateFormat> DFS = new HashMap<String, DateFormat>();

	private DateUtils() {
	}

	/**
	 * 获得SimpleDateFormat
	 * 
	 * @param pattern
	 *            日期格式
	 * @return SimpleDateFormat对象
	 * @throws RuntimeException
	 *             异常：非法日期格式
	 */
	public static DateFormat getFormat(String pattern) {
		// The lookup runs first, so repeated calls with the same pattern return the same instance.
		// An invalid pattern makes the SimpleDateFormat constructor throw
		// IllegalArgumentException, and nothing is cached for it.
		DateFormat df = DFS.get(pattern);
		if (df == null) {
			df = new SimpleDateFormat(pattern);
			DFS.put(pattern, df);
		}
		return df;
	}

	public static Date parse(String dateStr, String format) {
		Date date = null;
		// Null input and text that does not match the pattern both yield null.
		if (dateStr != null) {
			try {
				date = getFormat(format).parse(dateStr);
			} catch (ParseException e) {
				// ignore ParseException
			}
		}
		return date;
	}

	public static String format(Date date, String pattern) {
		String dateStr = null;
		if (date != null) {
			dateStr = getFormat(pattern).format(date);
		}
		return dateStr;
	}
	
	public static  String format(String source, String pattern) {
		String result = null;
		// A null or empty source returns null. Otherwise the source must be in yyyy-MM-dd HH:mm:ss
		// form and is rewritten in the requested pattern, e.g. 2015-03-05 09:07:00 with HM gives
		// 0907.
		if (source != null && !source.equals("")) {
			Date dm = parse(source, YMD_DASH_WITH_TIME_SS);
			result = getFormat(pattern).format(dm);
		}
		return result;
	}
	

	public static final String formatter1(String source) {
		if (source == null)
			return DEFAULT_DB_DATE;
		// e.g. 2015-03-05 09:07:00 becomes 03月05日 09:07.
		Date dm = parse(source, YMD_DASH_WITH_TIME_SS);
		return DATETIME_FORMATTER.format(dm);
	}
	public static String getDateCN() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
        java.util.Date currentTime = new java.util.Date(System.currentTimeMillis());
        String dataString = format.format(currentTime);
        return dataString;
    }
    public static String getDateEN() {
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date currentTime1 = new java.util.Date(System.currentTimeMillis());
                String dataString1 = format1.format(currentTime1);
        return dataString1;
    }

	public static String getDate() {
		SimpleDateFormat format    = new SimpleDateFormat("HH:mm");
		Date             curDate   = new Date(System.currentTimeMillis());
		String           str       = format.format(curDate);
		return             str;
	}
	
	public static String getDateLong(long mintime) {
		String result = "";
		
		// Renders the millisecond timestamp as month, day and time in the default time zone.
		result = DATETIME_FORMATTER.format(new Date(mintime));
		
		return result;
	}

	public static String getDay(Date d) {
		if (d == null)
			return null;
		
		// d and M are not zero-padded, so 5 March gives day 5 and month 3.
		SimpleDateFormat formatter = new SimpleDateFormat("d");
		return formatter.format(d);
	}

	public static String getMonth(Date d) {
		if (d == null)
			return null;
		
		SimpleDateFormat formatter = new SimpleDateFormat("M");
		return formatter.format(d);
	}	
	
	public static String getTime(String time) {
		if (time == null || time.equals(""))
			return "";
		// Drops everything from the last colon, e.g. 2015-03-05 09:07:30 becomes 2015-03-05 09:07.
		// A non-empty string with no colon makes substring throw StringIndexOutOfBoundsException.
		return time.substring(0, time.lastIndexOf(":"));
	}
	
	public static String formatIntegralTime(String time) {
		// Replacing Z with " UTC" makes the text match UTCSdf, whose zone field is preceded by a
		// space.
		String newline = time.replace("Z", " UTC");
		try {
			UTCSdf.parse(newline);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		UTCSdf.getTimeZone();
		
		// The parse leaves the parsed instant in the formatter's own calendar, and the method
		// reads that calendar back rather than the Date that parse returns.
		java.util.Calendar c = UTCSdf.getCalendar();

		
		return getString(c);
	}
	
    /**
     * 格式化时间戳
     * @param timestemp 需要格式化的时间戳
     * @param format 日期格式
     * */
    public static String getDateString(long timestemp, String format) {
    	Date date = new Date(timestemp);
        return getFormat(format).format(date);
	}
    /**
     * 计算给定时间戳距现在多久，如“3天前”
     * @param mimitime 毫秒时间戳
     * @return 相对时间描述，无法计算时为空串
     */
    public static String compareNowWithIntegerTime(long mimitime) {
    	String result = "";
    	// Zero and negative timestamps return an empty string.
    	if(mimitime <= 0) {
    		return "";
    	}
    	long cuetime = System.currentTimeMillis();
    	long oneminit = 60*1000;
    	long onehour = 60*oneminit;
    	long oneday = 24*onehour;
    	long onemoth = 30*oneday;
    	// A month counts as 30 days and a year as 365, so 400 days back gives 1年前 and 45 days back
    	// gives 1个月前.
    	long oneyear = 365*oneday;
    	
    	// Units are tried from largest to smallest and the first nonzero quotient wins, e.g. 90
    	// minutes gives 0 days, then 1 hour, so 1小时前. A gap under one minute, or a timestamp in
    	// the future, falls through to the empty result.
    	if(cuetime > mimitime) {
    		int flag = 0;
    		long xiangcha = cuetime - mimitime;
    		flag = (int) (xiangcha / oneyear);
    		if(flag > 0){
    			result = flag + "年前" ;
    			return result;
    		} 
    		flag = (int) (xiangcha / onemoth);
    		if(flag > 0) {
    			result = flag + "个月前";
    			return result;
    		}
    		flag = (int) (xiangcha / oneday);
    		if(flag > 0) {
    			result = flag + "天前";
    			return result;
    		}
    		flag = (int) (xiangcha / onehour);
    		if(flag > 0) {
    			result = flag + "小时前";
    			return result;
    		}
    		flag = (int) (xiangcha / oneminit);
    		if(flag > 0) {
    			result = flag + "分钟前";
    			return result;
    		}
    		
    	}
		return result;
	}
    
    private static String getString(Calendar c) {
    	StringBuffer sbuff = new StringBuffer();

    	sbuff.append(c.get(Calendar.YEAR));
    	sbuff.append("-");
    	// Calendar.MONTH is zero-based, hence the + 1. No field is zero-padded, so 5 March 2015 at
    	// 09:07 prints as 2015-3-5 9:7.
    	sbuff.append(c.get(Calendar.MONTH) + 1);
    	sbuff.append("-");
    	sbuff.append(c.get(Calendar.DAY_OF_MONTH));
    	sbuff.append(" ");
    	sbuff.append(c.get(Calendar.HOUR_OF_DAY));
    	sbuff.append(":");
    	sbuff.append(c.get(Calendar.MINUTE));


    	return sbuff.toString();
    }
    /**
     * @param dateStr 日期字符串
     * @return 2014-12-12 10:10格式
     */
    public static String dateStrFormat(String dateStr){
    	String s = "";
    	// Parsing stops after the minutes, so trailing seconds or zone text are ignored, e.g.
    	// 2014-12-12T10:10:30Z gives 2014-12-12 10:10. Unparseable text returns an empty string.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    	try {
			Date date = sdf.parse(dateStr);
			SimpleDateFormat resultSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			s = resultSdf.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return s;
    }

	/**
	 * The space before Z matches the text formatIntegralTime substitutes, and for parsing, Z also
	 * accepts general zone names such as UTC.
	 */
	public static final SimpleDateFormat UTCSdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS Z");
}
