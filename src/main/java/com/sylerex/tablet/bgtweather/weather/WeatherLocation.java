/*
 * A plain holder for a place's names, geo point and extra data; extras is non-null after
 * construction.
 */
package com.sylerex.tablet.bgtweather.weather;

import android.os.Bundle;

import com.google.android.maps.GeoPoint;

public class WeatherLocation {
	public WeatherLocation() {
		this.extras = new Bundle();
	}
	
	public String cityName;
	public String stateName;
	public String countryName;
	public GeoPoint geo;
	public Bundle extras;
}
