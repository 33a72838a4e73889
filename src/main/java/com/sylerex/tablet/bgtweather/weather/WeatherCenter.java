/*
 * Base for weather sources; it defines the result codes their fetch methods return and has
 * factories for the two concrete sources.
 */
package com.sylerex.tablet.bgtweather.weather;

import com.sylerex.accweather.AccuWeather;
import com.sylerex.worldweather.WorldWeather;

public abstract class WeatherCenter implements WeatherStation {
	
	/**
	 * FetchWeatherTask handles codes 0 to 5; the two malformed codes have no case there.
	 */
	public static final int
		EXCEPTION_NONE = 0,
		EXCEPTION_TIMEOUT = 1,
		EXCEPTION_SOCKET = 2,
		EXCEPTION_IO = 3,
		EXCEPTION_NOT_EXIST = 4,
		EXCEPTION_CANCELLED = 5,
		EXCEPTION_MALFORMED_URL = 6,
		EXCEPTION_MALFORMED = 7;
	
	public static WeatherCenter createAccuWeatherCenter() {
		return new AccuWeather();
	}
	
	public static WeatherCenter createWorldWeatherCenter() {
		return new WorldWeather();
	}
	
}
