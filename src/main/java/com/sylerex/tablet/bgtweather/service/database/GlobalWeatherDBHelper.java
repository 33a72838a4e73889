/*
 * Creates and migrates the SQLite table that holds saved weather locations, one row per location.
 * onCreate builds a schema with an integer _id primary key, one non-null text column for every key
 * in AccuWeatherConstant.KEY_ARRAY, and three status columns. On a version rise, onUpgrade reads
 * each existing row through the old-layout parser and converts it with getValuesFromWeather. It
 * then rebuilds the table and reinserts the rows. A finished upgrade raises the static
 * sIsNeedToUpdateAll flag.
 */
package com.sylerex.tablet.bgtweather.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sylerex.accweather.AccuWeatherConstant;
import com.sylerex.accweather.AccuWeatherUtil;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.sylerex.tablet.bgtweather.weather.WeatherItemCenter;

import java.util.ArrayList;
import java.util.Date;

public class GlobalWeatherDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "GlobalWeatherDBHelper";

	/**
	 * Start of the create statement for this table name; getDataBaseCreateString appends the other
	 * columns and the closing parenthesis.
	 */
	private final String DATABASE_CREATE_PREFIX;

	private String mDBTable;

	private int mVersion;

	/**
	 * Process-wide, and only ever set to true, by onUpgrade; nothing in this class clears it.
	 */
	public static boolean sIsNeedToUpdateAll = false;

	GlobalWeatherDBHelper(Context context, String dbName, String dbTable, int dbVersion) {
		super(context, dbName, null, dbVersion);

		mDBTable = dbTable;
		DATABASE_CREATE_PREFIX = "create table " + mDBTable + " (_id integer primary key";
		mVersion = dbVersion;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String createCommand = getDataBaseCreateString();
		db.execSQL(createCommand);
		db.setVersion(mVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.d(TAG, "DBHelper:onUpgrade");

		// Any version rise takes the same path; a downgrade or an equal version leaves the table
		// as it is.
		if (oldVersion < newVersion) {
            sIsNeedToUpdateAll= true;
			final String OLD_TABLE_NAME = "global_weather";
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
			// The provider passes "global_weather" as the table name, so this reads the very table
			// dropped below; every row must be held in memory first, in _id order.
			Cursor cursor = db.query(OLD_TABLE_NAME, null, null, null, null, null, "_id");
			if (cursor != null) {
				WeatherItem item;
				if (cursor.moveToFirst()) {
					do {
						item = WeatherItemCenter.getWeatherFromCursor_OLD(cursor);
				    	ContentValues args = getValuesFromWeather(item);
				    	list.add(args);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			db.execSQL("DROP TABLE IF EXISTS " + mDBTable);
			onCreate(db);

			// Rows get fresh ids 0, 1, 2… in their old _id order, keeping ids contiguous from
			// zero; old ids 4, 7, 9 come back as 0, 1, 2.
			if(list != null && !list.isEmpty()) {
				int count=0;
				for(ContentValues args : list) {
					args.put("_id", count);
					db.insert(mDBTable, null, args);
					Log.e("GlobalWeatherDBHelper","count:"+count);
					count++;
				}

			}

		}

	}

	/**
	 * With KEY_ARRAY holding two keys a and b, this yields "create table t (_id integer primary
	 * key, a text not null, b text not null, excepted integer not null, ex_msg text not null,
	 * updating integer not null);".
	 */
	private String getDataBaseCreateString() {

		String resultString = DATABASE_CREATE_PREFIX;

	    for (int i = 0; i < AccuWeatherConstant.KEY_ARRAY.length; i++) {
	    	resultString += (", " + AccuWeatherConstant.KEY_ARRAY[i] + " text not null");
	    }

	    /* Excepted */
	    resultString += ", excepted integer not null";
	    /* Exception message */
	    resultString += ", ex_msg text not null";
	    /* Updating */
	    resultString += ", updating integer not null";

	    resultString += ");";

	    return resultString;

	}

	/**
	 * Maps a row read in the old layout onto the current column names, renaming keys such as
	 * temp_C to temperature and windspeedKmph to windspeed.
	 */
	private ContentValues getValuesFromWeather(WeatherItem w) {

		final ContentValues args = new ContentValues();
		// Every column is "not null", so the ones the old layout has no value for start empty.
		for (String key : AccuWeatherConstant.KEY_ARRAY) {
			args.put(key, "");
		}

		final String latitude = w.getWeatherValue("lat");
        final String longitude = w.getWeatherValue("lon");
		args.put("city", w.getWeatherValue("city"));
		args.put("state", w.getWeatherValue("state"));
        args.put("lat", latitude);
        args.put("lon", longitude);

        final String timeStr = w.getWeatherValue("time");
        // The stored time is taken as epoch milliseconds; if it does not parse, the current time
        // is used instead.
        long lUpdateTime;
        try{
            lUpdateTime = Long.parseLong(timeStr);
        }catch (NumberFormatException nfe){
            lUpdateTime = System.currentTimeMillis();
        }
        Date date = new Date(lUpdateTime);
        // Hour and minute in the default time zone with no zero padding, so 7:05 becomes "7:5".
        final String timeToken = date.getHours() + ":" + date.getMinutes();
        args.put("time", timeToken);
        args.put("currentGmtOffset", w.getWeatherValue("utcOffset"));

		args.put("temperature", w.getWeatherValue("temp_C"));
		// weathericon is fixed at "1", and url is rebuilt from the coordinates joined as "lat,lon"
		// rather than copied from the old row.
		args.put("weathericon", "1");
		args.put("url", AccuWeatherUtil.getWeatherQueryUrlByLatLon(latitude + "," + longitude));
		args.put("current_url", w.getWeatherValue("current_url"));
		args.put("forecast_url", w.getWeatherValue("forecast_url"));
		args.put("humidity", w.getWeatherValue("humidity"));
		final String windDir = w.getWeatherValue("winddir16Point");
		args.put("winddirection", windDir);
		args.put("windspeed", w.getWeatherValue("windspeedKmph"));
		args.put("sunrise", w.getWeatherValue("sunrise"));
		args.put("sunset", w.getWeatherValue("sunset"));
        args.put("updatetime", w.getWeatherValue("updatetime"));
        final String realfeal = w.getWeatherValue("FeelsLikeC");
        args.put("realfeel", realfeal);

		/* Forecast Data. */
		for (int i = 1; i <= 4; i++) {
			args.put("hightemperature" + i, w.getWeatherValue("maxtempC" + i));
			args.put("lowtemperature" + i, w.getWeatherValue("mintempC" + i));
			args.put("weathericonday" + i, w.getWeatherValue("weatherCode" + i));
		}

		/* Excepted */
		args.put("excepted", w.isExcepted() ? 1 : 0);
		/* Exception message */
		args.put("ex_msg", w.getExceptionMessage());
		/* Updating */
		args.put("updating", w.isUpdating() ? 1 : 0);

		return args;

	}
}
