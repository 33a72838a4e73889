/*
 * Builds the request URLs for the weather feed and decides when stored weather is stale. Each
 * weather URL is WORLD_URL_PREFIX followed by the key, feed key, format and "&q=" parameters, then
 * the place, either as "lat,lon" or as an encoded city name. The time-zone URL reuses that same
 * query string under WORLD_TIMEZONE_PREFIX.
 */
package com.sylerex.worldweather;

import android.location.Location;

import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.google.android.maps.GeoPoint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class WorldWeatherUtil {

	public static final String FORMAT = "&format=xml";
	public static final String FEED_KEY = "&feedkey=YOUR_FEED_KEY";
	/**
	 * Has no leading '&' because it is the first parameter after the '?' that ends the prefix.
	 */
	public static final String KEY = "key=YOUR_API_KEY";
	public static final String QUERY = "&q=";

	public static final String WORLD_URL_PREFIX = "http://www.worldweatheronline.com/feed/premium-weather-v2.ashx?";
	public static final String WORLD_TIMEZONE_PREFIX = "http://www.worldweatheronline.com/feed/tz.ashx?";
	
	/**
	 * DecimalFormat is not thread-safe, so each thread gets its own instance. The US symbols force
	 * a '.' separator in any locale, and "#.###" keeps at most three decimals: 37.77493 becomes
	 * "37.775", and 2.0 becomes "2".
	 */
	private static ThreadLocal<NumberFormat> sGeoFormatter = new ThreadLocal<NumberFormat>(){
		@Override
		protected NumberFormat initialValue(){
			return new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
		}
	};
	
	
	/**
	 * Returns true only for a URL containing "&slon=" or for the exact string "GPS".
	 */
	public static boolean isPositionUrl(String url) {
		if (url.contains("&slon=")||url.equals("GPS"))
			return true;

		return false;
	}
	
	public final static String getWeatherQueryUrl(Location loc) {
		NumberFormat nf = sGeoFormatter.get();
		String url = WORLD_URL_PREFIX
				+ KEY + FEED_KEY + FORMAT + QUERY
				+ nf.format(loc.getLatitude()) + ","
				+ nf.format(loc.getLongitude());
		
		return url;
	}
	
	public final static String getWeatherQueryUrl(GeoPoint p) {
		NumberFormat nf = sGeoFormatter.get();
		// GeoPoint stores microdegrees, so 37775000 becomes 37.775.
		double lat = p.getLatitudeE6()/1E6;
		double lon = p.getLongitudeE6()/1E6;
		String url = WORLD_URL_PREFIX
				+ KEY + FEED_KEY + FORMAT + QUERY
				+ nf.format(lat) + ","
				+ nf.format(lon);
		return url;
	}
	
	/**
	 * latLon is appended as given, with no formatting or encoding.
	 */
	public final static String getWeatherQueryUrlByLatLon(String latLon) {
		String url = WORLD_URL_PREFIX
				+ KEY + FEED_KEY + FORMAT + QUERY
				+ latLon;
		
		return url;
	}
	
	public final static String getWeatherQueryUrl(String cityName) {
		String url = "";
		try{
			// Encoding turns spaces into '+', so "New York" becomes "New+York"; if the encoding
			// fails, the method returns "".
			url = WORLD_URL_PREFIX+KEY + FEED_KEY + FORMAT + QUERY + URLEncoder.encode(cityName,"UTF-8");
		}
		catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return url;
	}
	
	public final static String getTimeZoneQueryUrl(String weatherUrl) {
		// Only the prefix is swapped, so the key, feed key, format and q parameters carry over
		// unchanged.
		String url = weatherUrl.replace(WORLD_URL_PREFIX, WORLD_TIMEZONE_PREFIX);
		return url;
	}
	
	public static boolean isOverUpdatingTime(WeatherItem weather,
			int deltaMin) {
		// deltaMin is in minutes, so 30 means 1,800,000 ms; an item without data is always
		// reported as due.
		if (weather.hasData()) {
			Long now_time = System.currentTimeMillis();
			Long last_time = Long.parseLong(
					weather.getWeatherValue(WorldWeatherConstant.KEY_WEATHER_UPDATE_TIME));
			long delta = now_time - last_time;
			if (delta >= deltaMin * 60 * 1000)
				return true;

			return false;
		}

		// no data yet, always update
		return true;
	}

}
