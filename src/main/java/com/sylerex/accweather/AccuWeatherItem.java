/*
 * Weather record backed by the string-to-string map inherited from WeatherItem. The map starts
 * with an empty string for every key in AccuWeatherConstant.KEY_ARRAY, so lookups on those keys do
 * not return null. The observation time decides whether the record holds data, the query URL
 * decides identity, and the latitude and longitude become a cached GeoPoint on first request.
 */
package com.sylerex.accweather;

import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.google.android.maps.GeoPoint;

import java.util.Hashtable;

public class AccuWeatherItem extends WeatherItem {

    private static final String TAG = "AccuWeatherItem";

    public AccuWeatherItem() {
        mDataModel = new Hashtable<String, String>();
        for (int i = 0; i < AccuWeatherConstant.KEY_ARRAY.length; i++) {
            mDataModel.put(AccuWeatherConstant.KEY_ARRAY[i], "");
        }
    }

    @Override
    public boolean hasData() {
        return !(mDataModel.get(AccuWeatherConstant.KEY_WEATHER_OBSERVATIONTIME).equals(""));
    }

    @Override
    public String getUrl() {
        return getWeatherValue(AccuWeatherConstant.KEY_WEATHER_URL);
    }

    @Override
    public GeoPoint getGeoPoint() {
        // The point is built once and then cached. If the coordinates are blank or cannot be
        // parsed, it stays null and the parse is tried again on the next call. For example,
        // latitude "37.422" becomes 37422000 microdegrees.
        if (null == mGeoPoint) {
            String sLat = getWeatherValue(AccuWeatherConstant.KEY_WEATHER_LATITUDE).trim();
            String sLon = getWeatherValue(AccuWeatherConstant.KEY_WEATHER_LONGITUDE).trim();
            try {
                if (!sLat.equals("") && !sLon.equals("")) {
                    int lat = (int) (Float.parseFloat(sLat) * 1E6);
                    int lon = (int) (Float.parseFloat(sLon) * 1E6);
                    mGeoPoint = new GeoPoint(lat, lon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mGeoPoint;
    }

    @Override
    public boolean equals(WeatherItem weather) {
        // Identity is the URL string alone, so two items for the same URL compare equal even when
        // their readings differ.
        String mUrl = getWeatherValue(AccuWeatherConstant.KEY_WEATHER_URL);
        String url = weather.getWeatherValue(AccuWeatherConstant.KEY_WEATHER_URL);
        return mUrl.equals(url);
    }
}
