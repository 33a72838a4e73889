/*
 * Exposes one SQLite table of weather rows through a content provider, addressed either as the
 * whole table or as a single row by its _id. onCreate builds the helper and opens a writable
 * handle. query, insert and update each call openDatabase first, so a handle closed in between is
 * reopened. The helper and the database handle are static, so every instance of the provider
 * shares them. After closeDataBase drops the helper, openDatabase returns false until onCreate
 * builds a new one.
 */
package com.sylerex.tablet.bgtweather.service.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public class WeatherProvider extends ContentProvider {
	
	private static final String TAG = "WeatherProvider";
	public static final String PROVIDER_NAME = "com.sylerex.tablet.weather";
	public static final String DATABASE_TABLE = "weather";
	public static final String DATABASE_NAME = "bgtWeather.db";
	public static final int DATABASE_VERSION = 9;
	public static final String ACTION_WEATHER_DATA_CHANGED = "com.sylerex.tablet.bgtweather.WEATHER_DATA_CHANGED";
	private static final UriMatcher sUriMatcher;
	
	private static final int WEATHER_ALL = 1;
	private static final int WEATHER_ID = 2;
	static{
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(PROVIDER_NAME, DATABASE_TABLE, WEATHER_ALL);
		sUriMatcher.addURI(PROVIDER_NAME, DATABASE_TABLE + "/#", WEATHER_ID);
	}
	
	/**
	 * Base URI that clients such as WeatherStore pass; a row URI appends the numeric _id to it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + DATABASE_TABLE);

	private static WeatherDBHelper mDBHelper = null;
	private static SQLiteDatabase mWeatherDB = null;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int n = 0;
		// Unlike the other operations this never opens the database, so it deletes nothing and
		// returns 0 unless a handle is already open. An item URI deletes only its own row.
		if(mWeatherDB != null && mWeatherDB.isOpen()) {
		    if(sUriMatcher.match(uri) == WEATHER_ID) {
			n = mWeatherDB.delete(DATABASE_TABLE, "_id = ?", new String[]{uri.getLastPathSegment()});
		    } else {
			n = mWeatherDB.delete(DATABASE_TABLE, selection, selectionArgs);
		    }
		}
		
		return n;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues ct)
	{
		Uri _uri = null;
		if(openDatabase() && mWeatherDB != null && mWeatherDB.isOpen()) {
		    long 	 _id = mWeatherDB.insert(DATABASE_TABLE, null, ct);    
		    // SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in -1
		    // rather than being null.
		    _uri = ContentUris.withAppendedId(CONTENT_URI, _id);
		}
		return _uri;
	}

	@Override
	public boolean onCreate()
	{
		// Reuses a helper left by an earlier instance, so all instances share one helper.
		if(mDBHelper == null){
		    mDBHelper = new WeatherDBHelper(getContext(), DATABASE_NAME, DATABASE_TABLE, DATABASE_VERSION);
		}
		return openDatabase();
		
	}
	/**
	 * Returns true when a helper exists and a writable handle is open or could be opened. It
	 * reopens only when the shared handle is null or closed. A SQLiteException from
	 * getWritableDatabase is printed and reported as false.
	 */
	private boolean openDatabase(){
	    boolean ret = false;
	    if(mDBHelper != null) {
    	    if(mWeatherDB == null || !mWeatherDB.isOpen()) {
    		try {
    		    mWeatherDB = mDBHelper.getWritableDatabase();
    		} catch (SQLiteException e) {
                    e.printStackTrace();
                    return false;
    		}
    	    }
    	    ret = true;
	    }
	    return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		Cursor c = null;
		if(openDatabase() && mWeatherDB != null && mWeatherDB.isOpen()) {
    		// Only the whole-table form uses the caller's selection. An item URI replaces it with
    		// an _id match, and an unknown URI leaves the cursor null.
    		switch(sUriMatcher.match(uri)){
    	    		case WEATHER_ALL:
    	    		    c = mWeatherDB.query(DATABASE_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    	    		    break;
    	    		case WEATHER_ID:
    	    		    String _id = uri.getLastPathSegment();
    	    		    c = mWeatherDB.query(DATABASE_TABLE, projection, "_id = " + _id, null, null, null,sortOrder);
    	    		    break;
    	    		default:
    		}
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues ct, String selection,
			String[] selectionArgs)
	{
		int n = 0;
		if(openDatabase() && mWeatherDB != null && mWeatherDB.isOpen()) {
    		// Same dispatch as query: an unknown URI updates nothing and returns 0.
    		switch(sUriMatcher.match(uri)){
    	    		case WEATHER_ALL:
    	    		    n = mWeatherDB.update(DATABASE_TABLE, ct, selection, selectionArgs);
    	    		    break;
    	    		case WEATHER_ID:
    	    		    String _id = uri.getLastPathSegment();
    	    		    n = mWeatherDB.update(DATABASE_TABLE, ct, "_id = " + _id, null);
    	    		    break;
    	    		default:
    		}
		}
		return n;
	}

	/**
	 * SQLiteOpenHelper.close also closes the database it opened. Clearing the helper makes later
	 * opens fail until onCreate runs.
	 */
	public static void closeDataBase(){
	    if(mDBHelper != null) {
    		mDBHelper.close();
    		mDBHelper = null;
	    }
	}

}
