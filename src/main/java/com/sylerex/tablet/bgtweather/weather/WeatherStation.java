/*
 * The contract each weather source implements: search cities into an output list, and fill an
 * output WeatherItem by geo point, location, city code or URL. Each method returns an int status,
 * which FetchWeatherTask compares with WeatherCenter's EXCEPTION_ codes.
 */
package com.sylerex.tablet.bgtweather.weather;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public interface WeatherStation {
	
	public abstract int searchCities(
			String query, ArrayList<WeatherLocation> outList);
	
	public abstract int fetchWeather(GeoPoint geoPoint, WeatherItem outWeather);
	
	public abstract int fetchWeather(Location location, WeatherItem outWeather);
	
	public abstract int fetchWeather(String cityCode, WeatherItem outWeather);
	
	public abstract int fetchWeatherByUrl(String url, WeatherItem outWeather);

}
