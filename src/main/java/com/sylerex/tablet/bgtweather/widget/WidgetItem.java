/*
 * Holds the display strings for one widget row, filled once by the constructor and with no
 * setters.
 */
package com.sylerex.tablet.bgtweather.widget;

public class WidgetItem {
	private String mCityName = "";
	private String mDescription = "";
	private String mTemperature = "";
	private String mImageName;
	 
	public WidgetItem(String cityName, String description, String temperature, String imageName) {
		mCityName = cityName;
		mDescription = description;
		mTemperature = temperature;
		mImageName = imageName;
	}
	
	public String getCityName() {
		return mCityName;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getTemperature() {
		// Appends the degree sign, so "21" shows as "21°" and a null temperature shows as "null°".
		return mTemperature + "\u00b0";
	}
	
	public String getImageName() {
		return mImageName;
	}

}
