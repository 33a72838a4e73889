/*
 * Implements a WeatherItem backed by a Hashtable of strings, preloaded so that every key of
 * WorldWeatherConstant.KEY_ARRAY has an entry set to "". It derives a GeoPoint from its stored
 * coordinates and identifies itself by its request URL.
 */
package com.sylerex.worldweather;

import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.google.android.maps.GeoPoint;

import java.util.Hashtable;

public class WorldWeatherItem extends WeatherItem {
	private final static String TAG = "WorldWeatherItem";

	public WorldWeatherItem() {
		mDataModel = new Hashtable<String, String>();
		for (int i = 0; i < WorldWeatherConstant.KEY_ARRAY.length; i++) {
			mDataModel.put(WorldWeatherConstant.KEY_ARRAY[i], "");
		}
	}

	@Override
	public boolean hasData() {
		// A fresh item has an empty observation time, so it reports no data until a fetch fills
		// that key.
		return !(mDataModel.get(WorldWeatherConstant.KEY_WEATHER_OBSERVATIONTIME).equals(""));
	}

	@Override
	public String getUrl() {
		return getWeatherValue(WorldWeatherConstant.KEY_WEATHER_URL);
	}
	
	@Override
	public GeoPoint getGeoPoint() {
		// Computed once and cached, so later changes to lat or lon do not update it. If either
		// value is empty or unparseable, it stays null and is retried on the next call.
		if(mGeoPoint == null){
			String sLat = getWeatherValue(WorldWeatherConstant.KEY_WEATHER_LATITUDE).trim();
			String sLon = getWeatherValue(WorldWeatherConstant.KEY_WEATHER_LONGITUDE).trim();
			try{
				if ((!sLat.equals("")) && (!sLon.equals(""))) {
					// Converts degrees to microdegrees: "37.5" becomes 37500000.
					int lat = (int) (Float.parseFloat(sLat) * 1E6);
					int lon = (int) (Float.parseFloat(sLon) * 1E6);
					mGeoPoint = new GeoPoint(lat, lon);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return mGeoPoint;
	}
	
	@Override
	public boolean equals(WeatherItem weather) {
		String mUrl = getWeatherValue(WorldWeatherConstant.KEY_WEATHER_URL);
		String url = weather.getWeatherValue(WorldWeatherConstant.KEY_WEATHER_URL);
		return mUrl.equals(url);
	}


}
