/*
 * Creates weather items, either empty ones for a fetch or ones filled from a database cursor row.
 * Both cursor readers copy every key in their source's KEY_ARRAY and then read the updating,
 * excepted and ex_msg columns. An integer 1 in a status column means true, and any other value
 * means false.
 */
package com.sylerex.tablet.bgtweather.weather;

import android.database.Cursor;

import com.sylerex.accweather.AccuWeatherConstant;
import com.sylerex.accweather.AccuWeatherItem;
import com.sylerex.worldweather.WorldWeatherConstant;
import com.sylerex.worldweather.WorldWeatherItem;

public class WeatherItemCenter {

	private static final String TAG = "WeatherItemCenter";
	
	public static final WeatherItem getWeatherItem() {
		return new AccuWeatherItem();
	}
	
	public static final WeatherItem getWeatherFromCursor(Cursor cursor) {
		// Each AccuWeather key column is read without a presence or null check, so each one must
		// exist in the cursor and hold a non-null value for setWeatherValue.
		WeatherItem item = new AccuWeatherItem();

        for (int i = 0; i < AccuWeatherConstant.KEY_ARRAY.length; i++) {
        	int column = cursor.getColumnIndex(AccuWeatherConstant.KEY_ARRAY[i]);
			item.setWeatherValue(AccuWeatherConstant.KEY_ARRAY[i], cursor.getString(column));
		}
		
		int column = cursor.getColumnIndex("updating");
		boolean result = cursor.getInt(column) == 1;
		item.isUpdating = result;
	
		column = cursor.getColumnIndex("excepted");
		result = cursor.getInt(column) == 1;
		item.isExcepted = result;

		column = cursor.getColumnIndex("ex_msg");
		String message = cursor.getString(column);
		// The message is stored directly, so a null ex_msg stays null.
		item.mExceptionMessage = message;
		return item;
	}
	
	/**
	 * Key columns missing from the cursor or null in it are skipped here, but the three status
	 * columns must still exist.
	 */
	public static final WeatherItem getWeatherFromCursor_OLD(Cursor cursor) {
		// Builds a WorldWeatherItem, whereas getWeatherItem builds AccuWeather items.
		WorldWeatherItem item = new WorldWeatherItem();
        for (int i = 0; i < WorldWeatherConstant.KEY_ARRAY.length; i++) {
			int column = cursor.getColumnIndex(WorldWeatherConstant.KEY_ARRAY[i]);
			if (column > -1 && !cursor.isNull(column))
				item.setWeatherValue(WorldWeatherConstant.KEY_ARRAY[i], cursor.getString(column));
		}
		
		int column = cursor.getColumnIndex("updating");
		boolean result = cursor.getInt(column) == 1;
		item.isUpdating = result;
	
		column = cursor.getColumnIndex("excepted");
		result = cursor.getInt(column) == 1;
		item.isExcepted = result;

		column = cursor.getColumnIndex("ex_msg");
		String message = cursor.getString(column);
		item.mExceptionMessage = message;
		
		return item;
	}
	
}
