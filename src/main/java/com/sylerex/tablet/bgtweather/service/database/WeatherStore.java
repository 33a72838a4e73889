/*
 * Wraps the weather content provider with operations keyed by a row's _id and its url column,
 * converting rows to WeatherItem objects through WeatherItemCenter. Row ids are kept as positions
 * 0 to count-1. addWeather gives a new row the current count as its id, deleteWeather shifts every
 * higher id down by one, and rearrangeWeathers permutes rows by swapping contents between ids.
 * Deleting also sends an ACTION_WEATHER_DATA_CHANGED broadcast. destroy releases the resolver, the
 * count cursor and the context.
 */
package com.sylerex.tablet.bgtweather.service.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sylerex.accweather.AccuWeatherConstant;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.sylerex.tablet.bgtweather.weather.WeatherItemCenter;

public class WeatherStore {
    
    public static final String KEY_ID = "_id";
    public static final char DEGREE_SYMBOL = (char) 0x00B0;
    
    private static final String TAG = "WeatherStore";
    private ContentResolver mCr;
    /**
     * Cursor over the _id column that getWeatherCount requeries when it is still open.
     */
    private Cursor mCountCursor = null;
    private Context mContext;
    
    public WeatherStore(Context context) {
        mCr = context.getContentResolver();
        mContext = context;
    }
    
    /**
     * Returns null when no row has that _id or the resolver returns no cursor; only the first
     * matching row is converted.
     */
    public WeatherItem getWeatherAtId(int index) {
	WeatherItem wi = null;
	Uri uri = WeatherProvider.CONTENT_URI;
	String selection = KEY_ID + " = " + index;
	
	Cursor cursor = mCr.query(uri, null, selection, null, null);
	if(cursor != null) {
	    if(cursor.moveToFirst()) {
		wi = WeatherItemCenter.getWeatherFromCursor(cursor);
	    }
	    cursor.close();
	}
        return wi;
    }
    
    public WeatherItem getWeatherByUrl (String url) {
	WeatherItem wi = null;
	Uri uri = WeatherProvider.CONTENT_URI;
        String selection = "url = ?";
        String[] selectArgs = {url};
	Cursor cursor = mCr.query(uri, null, selection, selectArgs, null);
	if(cursor != null) {
	    if(cursor.moveToFirst()) {
		wi = WeatherItemCenter.getWeatherFromCursor(cursor);
	    }
	    cursor.close();
	}
        return wi;
    }
    
    public int getWeatherCount() {
	int count = 0;
	Uri uri = WeatherProvider.CONTENT_URI;
	Cursor cursor;
	if(mCountCursor != null && !mCountCursor.isClosed()) {
	    mCountCursor.requery();
	} else {
	    mCountCursor = mCr.query(uri, new String[]{KEY_ID}, null, null, KEY_ID);
	}
	cursor = mCountCursor;
	if(cursor != null) {
	    // The cursor is closed right after counting, so the next call sees it closed and runs a
	    // fresh query.
	    count = cursor.getCount();
	    cursor.close();
	    Log.d(TAG, "weather count = " + count);
	} else {
	    Log.d(TAG, "cursor is null weather count = " + count);
	}
        return count;
    }

    public int getIdOfWeather(WeatherItem wi) {
        int ret = -1;
        if(wi != null) {
            String url = wi.getWeatherValue("url");
            ret = getIdOfWeather(url);
        }
        return ret;
    }
    
    /**
     * Returns -1 without querying for a null url or an empty table; otherwise returns the _id of
     * the first row whose url column equals it.
     */
    public int getIdOfWeather(String url) {
        int id = -1;
        if(url != null && getWeatherCount() > 0) {
            Uri uri = WeatherProvider.CONTENT_URI;
            Cursor c = mCr.query(uri, new String[]{KEY_ID}, "url = ?", new String[]{url}, null);
            if(c.moveToFirst()) {
                id = c.getInt(0);
            }
            c.close();
        }
        return id;
    }
    
    /**
     * Looks the item up by its url. An existing row is overwritten in place with its id kept.
     * Otherwise the row is inserted with an id equal to the current count: with rows 0, 1 and 2
     * present, the new row gets id 3. Returns the id used.
     */
    public int addWeather(WeatherItem wi) {
	ContentValues ct = getValuesFromWeather(wi);
	int id = getIdOfWeather(wi); 
	Uri uri = WeatherProvider.CONTENT_URI;
	if(id != -1) {
	    // if weather already in table, then refresh it.
	    ct.put(KEY_ID, id);
	    mCr.update(uri, ct, KEY_ID + " = " + id, null);
	} else {
	    id = getWeatherCount();
	    ct.put(KEY_ID, id);
	    mCr.insert(uri, ct);
	}
	
	return id;
    }
    
    /**
     * Copies every key in AccuWeatherConstant.KEY_ARRAY from the item, then adds the exception and
     * updating flags stored as 1 or 0.
     */
    private ContentValues getValuesFromWeather(WeatherItem wi) {
	ContentValues ct = new ContentValues();
	String key;
	for(int i  = 0; i < AccuWeatherConstant.KEY_ARRAY.length; i++) {
	    key = AccuWeatherConstant.KEY_ARRAY[i];
	    ct.put(key, wi.getWeatherValue(key));
	}
	//add exception & updating information for error handling
	ct.put("excepted", wi.isExcepted() ? 1 : 0);
	ct.put("ex_msg", wi.getExceptionMessage());
        ct.put("updating", wi.isUpdating() ? 1 : 0);

	return ct;
    }
    
    public boolean updateWeather(int id, WeatherItem wi) {
	ContentValues ct = getValuesFromWeather(wi);
	// The _id also goes into the values, so the row keeps that id after the update.
	ct.put(KEY_ID, id);
	Uri uri = WeatherProvider.CONTENT_URI;
	if(mCr.update(uri, ct, KEY_ID + " = " + id, null) > 0) {
	    return true;
	}
	return false;
    }
    
    /**
     * Moves the row with id index1 to id index2 by rewriting only its _id column; returns false
     * when no row had index1.
     */
    public boolean updateWeather(int index1, int index2) {
	ContentValues ct = new ContentValues();
	ct.put(KEY_ID, index2);
	Uri uri = WeatherProvider.CONTENT_URI;
	if(mCr.update(uri, ct, KEY_ID + " = " + index1, null) > 0) {
	    return true;
	}
	return false;
    }
    
    /**
     * 
     * @param positions positions[i] is the original index of the weather to place at index i
     */
    public void rearrangeWeathers(int[] positions) {
	// Does nothing unless positions has exactly one entry per row.
	if(positions.length != getWeatherCount()) {
		return;
	}
	int temp;
	// Follows each permutation cycle from the first index not yet in place, swapping contents
	// along the cycle and marking each filled index as settled. Example: positions [2,0,1] over
	// rows A,B,C. swapWeather(2,0) gives C,B,A, then swapWeather(1,2) gives C,A,B, and the loop
	// stops because positions[1] is 0, the start index. The last index gets no pass of its own,
	// because the earlier cycles have already settled it.
	for(int i = 0; i < positions.length - 1; i++) {
	    if(positions[i] != i) {
	        int j = i;
    	        do {
    	            swapWeather(positions[j], j);
    	            temp = j;
    	            j = positions[j];
    	            positions[temp] = temp;
    	        } while(positions[j] != i);
    	        positions[j] = j;
	    }
	}
    }
    
    /**
     * Reads both rows before writing, so the first write cannot overwrite data the second still
     * needs.
     */
    public void swapWeather(int index1, int index2) {
	WeatherItem wi1 = getWeatherAtId(index1);
	WeatherItem wi2 = getWeatherAtId(index2);
	updateWeather(index2, wi1);
	updateWeather(index1, wi2);
	
    }
    
    public void deleteWeather(WeatherItem wi) {
	Uri uri = WeatherProvider.CONTENT_URI;
	int id = getIdOfWeather(wi);
	if(id != -1) {
	    // After the row is removed, rows with a higher id are counted and renumbered down one at a
	    // time in ascending order, closing the gap. Deleting id 1 from ids 0 to 3 moves 2 to 1,
	    // then 3 to 2. The ascending order matters because each target id has just been vacated.
	    mCr.delete(uri, KEY_ID + " = " + id, null);
	    
	    Cursor cursor = mCr.query(uri, null, KEY_ID + " > " + id, null, KEY_ID + " ASC");
	    int count = cursor.getCount();
	    cursor.close();
	    
	    //rearrange remaining weather
	    for(int i = id + 1; i <= id + count; i++) {
	        updateWeather(i, i-1);
	    }
	    
	    Intent intent = new Intent();
	    intent.setAction(WeatherProvider.ACTION_WEATHER_DATA_CHANGED);
	    // The extras carry type 2 and the removed item's url for receivers of the data-changed
	    // action.
	    intent.putExtra("type", 2);
	    intent.putExtra("url", wi.getUrl());
	    mContext.sendBroadcast(intent);
	}
    }
    
    public void updateAllWeatherCancelState() {
        ContentValues ct = new ContentValues();
	ct.put("excepted", 0);
	ct.put("ex_msg", "");
        ct.put("updating", 0);
        
        // With no selection, this resets the exception and updating state on every row.
        mCr.update(WeatherProvider.CONTENT_URI, ct, null, null);
    }
    
    public void destroy() {
	if(mCr != null) {
	    mCr = null;
	}
	if(mCountCursor != null) {
	    mCountCursor.close();
	    mCountCursor = null;
	}
	mContext = null;
    }
    
}
