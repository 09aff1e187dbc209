/*
 * Converts millisecond durations into countdown text or a padded field map, and converts Unix
 * timestamps in seconds to and from date strings. getDifference, getExpire and getExpireByMap
 * share one breakdown: getDay takes whole days, and each smaller unit is taken from what remains
 * after the larger ones are subtracted.
 */
package com.torrelix.mall.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimeUtils {

	/**
	 * 每秒钟对应的毫秒数。
	 */
	private static final long secondLevelValue = 1000;

	/**
	 * 每分钟对应的毫秒数。
	 */
	private static final long minuteLevelValue = 60 * secondLevelValue;

	/**
	 * 每个小时对应的毫秒数。
	 */
	private static final long hourLevelValue = 60 * minuteLevelValue;

	/**
	 * 每天对应的毫秒数。
	 */
	private static final long dayLevelValue = 24 * hourLevelValue;

	/**
	 * Example: 90061000 ms gives 1 day, the remaining 3661000 ms gives 1 hour, 61000 ms gives 1
	 * minute and 1000 ms gives 1 second, producing 1天1小时1分1秒. Zero or negative input returns 0秒.
	 */
	public static String getDifference(long period) {
		String result;

		if (period <= 0) {
			result = "0秒";
		} else {
			int day = getDay(period);
			int hour = getHour(period - day * dayLevelValue);
			int minute = getMinute(period - day * dayLevelValue - hour * hourLevelValue);
			int second = getSecond(period - day * dayLevelValue - hour * hourLevelValue - minute * minuteLevelValue);

			result = day + "天" + hour + "小时" + minute + "分" + second + "秒";
		}

		return result;
	}

	/**
	 * Only minutes and seconds are rendered, each padded to two digits after a fixed 00 hour
	 * field, so 125000 ms gives 00:02:05. Zero or negative input gives 00:00:00.
	 */
	public static String getExpire(long period){
		String result;

		if(period <= 0){
			result = "00:00:00";
		}else{
			int day = getDay(period);
			int hour = getHour(period - day * dayLevelValue);
			int minute = getMinute(period - day * dayLevelValue - hour * hourLevelValue);
			int second = getSecond(period - day * dayLevelValue - hour * hourLevelValue - minute * minuteLevelValue);

			String minuteStr = "" + minute;
			String secondStr = "" + second;
			if(minute < 10) minuteStr = "0" + minute;
			if(second < 10) secondStr = "0" + second;

			result = "00:" + minuteStr + ":" + secondStr;
		}

		return result;
	}

	/**
	 * Returns null when period is zero or negative. Otherwise it maps hour, minute and second to
	 * two-digit strings, and adds day only when at least one whole day remains, so 3725000 ms maps
	 * to 01, 02 and 05 with no day key.
	 */
	public static Map<String , Object> getExpireByMap(long period){
		Map<String , Object> result = null;

		if (period > 0) {
			result = new HashMap<>();
			int day = getDay(period);
			int hour = getHour(period - day * dayLevelValue);
			int minute = getMinute(period - day * dayLevelValue - hour * hourLevelValue);
			int second = getSecond(period - day * dayLevelValue - hour * hourLevelValue - minute * minuteLevelValue);

			String dayStr = day + "";
			String hourStr = hour + "";
			String minuteStr = minute + "";
			String secondStr = second + "";

			if (day < 10) dayStr = "0" + day;
			if (hour < 10) hourStr = "0" + hour;
			if (minute < 10) minuteStr = "0" + minute;
			if (second < 10) secondStr = "0" + second;

			if (day > 0){
				result.put("day" , dayStr);
			}

			result.put("hour" , hourStr);
			result.put("minute" , minuteStr);
			result.put("second" , secondStr);
		}

		return result;
	}

	/**
	 * Integer division truncates, so 86399999 ms is day 0. Callers pass remainders, which keeps
	 * each smaller unit below the next larger one.
	 */
	public static int getDay(long period) {
		return (int) (period / dayLevelValue);
	}

	public static int getHour(long period) {
		return (int) (period / hourLevelValue);
	}

	public static int getMinute(long period) {
		return (int) (period / minuteLevelValue);
	}

	public static int getSecond(long period) {
		return (int) (period / secondLevelValue);
	}

	/**
	 * Parses yyyy-MM-dd as midnight in the default time zone and returns seconds, not
	 * milliseconds. Text that fails to parse is printed and yields 0.
	 */
	public static long getUnixTime(String timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long unix_time = 0;

		try {
			Date d = sdf.parse(timestamp);
			unix_time = d.getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return unix_time;
	}

	/**
	 * 时间戳（秒）转换成日期
	 */
	public static String getStrTime(long l) {
		// Input is in seconds and is scaled by 1000L, and 0 means no date yet, shown as 待定.
		// getStrTime2 to getStrTime4 follow the same rule with other patterns, all in the default
		// time zone.
		String result = "待定";
		if (l == 0) {
			result = "待定";
		} else {
			String re_StrTime;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			re_StrTime = sdf.format(new Date(l * 1000L));
			result = re_StrTime;
		}
		return result;
	}

    public static String getStrTime2(long l){
        String result = "待定";
        if (l == 0) {
            result = "待定";
        } else {
            String re_StrTime;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            re_StrTime = sdf.format(new Date(l * 1000L));
            result = re_StrTime;
        }
        return result;
    }

	public static String getStrTime3(long l){
		String result = "待定";
		if (l == 0) {
			result = "待定";
		} else {
			String re_StrTime;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			re_StrTime = sdf.format(new Date(l * 1000L));
			result = re_StrTime;
		}
		return result;
	}

	public static String getStrTime4(long l){
		String result = "待定";
		if (l == 0) {
			result = "待定";
		} else {
			String re_StrTime;
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			re_StrTime = sdf.format(new Date(l * 1000L));
			result = re_StrTime;
		}
		return result;
	}
}
