/*
 * A static facade that forwards formatting and layout updates to AccuInfoController and holds
 * localized string arrays. The arrays stay null until updateLocaleStrings loads them from
 * resources, so that call must come before anything reads them, and again after a locale change.
 * updateCurrentTime combines AccuInfoController's time update with an update-time line formatted
 * in the default time zone.
 */
package com.sylerex.tablet.bgtweather.weather;

import android.content.Context;

import com.sylerex.accweather.AccuInfoController;
import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.util.TimeUtil;
import com.sylerex.tablet.bgtweather.view.MainLayout;
import com.sylerex.tablet.bgtweather.view.WeatherInfoLayout;

import java.util.TimeZone;

public class InfoController {
	@SuppressWarnings("unused")
	private static final String TAG = "InfoController";
	
	/**
	 * Public mutable arrays shared across the app; updateLocaleStrings replaces all four together.
	 */
	public static String[] WEATHER_TYPE_DESCRIPTION = null;
	public static String[] WEEK_DAY_ARRAY = null;
	public static String[] DETAIL_ITEM_ARRAY = null;
	public static String[] WIND_DIRECTION_ARRAY = null;

	/**
	 * Uses TimeUtil's default zone, not the item's own zone from getTimeZone.
	 */
	public static String getUpdateTimeString(Context context, WeatherItem item) {
		TimeZone tz = TimeUtil.getDefaultTimeZone();
		return getUpdateTimeString(context, item, tz);
	}

	public static String getUpdateTimeString(Context context, WeatherItem item, TimeZone tz) {
		return AccuInfoController.getUpdateTimeString(context, item, tz);
	}

	public static TimeZone getTimeZone(WeatherItem item) {
		return AccuInfoController.getTimeZone(item);
	}
	
	public static boolean isGPSUrl(String url) {
		return AccuInfoController.isGPSUrl(url);
	}

	public static final int determineDayOrNight(WeatherItem item) {
		return AccuInfoController.determineDayOrNight(item);
	}
	
	/** reload the localized string arrays from resources **/
	public static void updateLocaleStrings(Context context) {
		WEEK_DAY_ARRAY = context.getResources().getStringArray(R.array.days);
		WEATHER_TYPE_DESCRIPTION = context.getResources().getStringArray
				(R.array.accu_weather_type_description);
		DETAIL_ITEM_ARRAY = context.getResources().getStringArray(R.array.detail_item_array);
		WIND_DIRECTION_ARRAY = context.getResources().getStringArray(R.array.wind_direction_array);		
	}
	
	/** return String for TextView setText() **/
	public static final String getTemperatureString(
			String temperature, int type){
		return AccuInfoController.getTemperatureString(temperature, type);
	}
	
	/** update data in main info layout **/
	public static void UpdateMainInfoLayout(MainLayout layout,
			WeatherItem weather, int type) {
		AccuInfoController.UpdateMainInfoLayout(layout, weather, type);
	}
	
	/** update data in weather info layout **/
	public static void UpdateWeatherInfoLayout(WeatherInfoLayout layout,
			WeatherItem weather, int type) {
		AccuInfoController.UpdateWeatherInfoLayout(layout, weather, type);
	}
	
	public static void updateCurrentTime(
			WeatherInfoLayout layout,
			WeatherItem weather){
		AccuInfoController.updateCurrentTime(layout, weather);
		// Runs after AccuInfoController has updated the layout, and formats the update time in the
		// default zone rather than the item's.
		String updateTime = getUpdateTimeString(layout.getContext(),weather);
		layout.setUpdateTimeText(updateTime);
	}
	
}
