/*
 * Caches the default time zone and date formatters in static fields. Each getter builds its value
 * on first use, and the matching update method rebuilds it, for example after a zone or locale
 * change. The info-view formatter is rebuilt on every get so it follows the current 12 or 24-hour
 * setting.
 */
package com.sylerex.tablet.bgtweather.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeUtil {

	/**
	 * Both zone fields are filled from TimeZone.getDefault() and are refreshed only by their own
	 * update method.
	 */
	private static volatile TimeZone sTimeZone = null;
	private static volatile TimeZone sDefaultTimeZone = null;
	public static volatile DateFormat sDateFormatter = null;
	public static volatile SimpleDateFormat sInfoViewTimeFormatter = null;

	public static TimeZone getDefaultTimeZone() {
		if (sTimeZone == null)
			updateDefaultTimeZone();
		return sTimeZone;
	}

	public static void updateDefaultTimeZone() {
		sTimeZone = TimeZone.getDefault();
	}

	public static TimeZone getReallyDefaultTimeZone() {
		if (sDefaultTimeZone == null) {
			updateReallyDefaultTimeZone();
		}
		return sDefaultTimeZone;
	}

	public static void updateReallyDefaultTimeZone() {
		sDefaultTimeZone = TimeZone.getDefault();
	}

	public static DateFormat getDateFormatter() {
		if (sDateFormatter == null) {
			updateLocaleDateFormatter();
		}
		return sDateFormatter;
	}

	public static void updateLocaleDateFormatter() {
		String format = "yyyy/MM/dd";
		// Built without a locale, so it uses the default locale at build time.
		sDateFormatter = new SimpleDateFormat(format);
	}

	public static SimpleDateFormat getInfoViewTimeFormatter(Context context) {
		// Rebuilt on every call so a change to the system 12 or 24-hour setting takes effect at
		// once.
		updateLocaleInfoViewTimeFormatter(context);
		return sInfoViewTimeFormatter;
	}

	public static void updateLocaleInfoViewTimeFormatter(Context context) {
		final boolean is24HourFormat = android.text.format.DateFormat
				.is24HourFormat(context);
		String formatStr;
		// Example: 14:05 formats as "14:05" in 24-hour mode and as "PM 2:05" in an English locale
		// otherwise.
		if (is24HourFormat) {
			formatStr = "H:mm";
		} else {
			formatStr = "a h:mm";
		}
		sInfoViewTimeFormatter = new SimpleDateFormat(formatStr);
	}

	/*
	 * convert a GMT time in ms to the local time in ms of the given time zone
	 */
	public static long getTimeMillisFromGMT(TimeZone localTimeZone,
			long gmtTimeMillis) {
		// getOffset includes daylight saving at that instant; for a zone at +9 hours it adds
		// 32,400,000 ms.
		return gmtTimeMillis + localTimeZone.getOffset(gmtTimeMillis);
	}
}
