/*
 * A string-keyed weather record with update and error status; subclasses supply the URL, geo
 * point, data check and equality.
 */
package com.sylerex.tablet.bgtweather.weather;

import com.google.android.maps.GeoPoint;

import java.util.Hashtable;

public abstract class WeatherItem{
	
	/**
	 * Hashtable rejects null keys and values, so setWeatherValue throws NullPointerException on
	 * null, and getWeatherValue returns null for an absent key.
	 */
	protected Hashtable<String, String> mDataModel = new Hashtable<String, String>();

	public boolean isExcepted = false;
	public boolean isUpdating = false;
	public String mExceptionMessage = "";

	protected GeoPoint mGeoPoint = null;

	public abstract String getUrl();

	public abstract GeoPoint getGeoPoint();
	
	public abstract boolean equals(WeatherItem weatherItem);
	
	public abstract boolean hasData();

	public boolean isExcepted() {
		return isExcepted;
	}
	
	public String getExceptionMessage() {
		return mExceptionMessage;
	}

	public void setExcepted(boolean isExcept, String exceptionMessage) {
		isExcepted = isExcept;
		mExceptionMessage = exceptionMessage;
	}

	public boolean isUpdating() {
		return isUpdating;
	}

	public void setUpdating(boolean isUpdate) {
		isUpdating = isUpdate;
	}
	
	public void setWeatherValue(String key, String value) {
		mDataModel.put(key, value);
	}
	
	public String getWeatherValue(String key) {
		return mDataModel.get(key);
	}
	
}
