/*
 * Reads and writes saved weather locations through the content resolver, matching each location by
 * its url value. addWeather and deleteWeather keep row ids a gap-free run from 0: a new location
 * is appended at id equal to the row count, and a deletion shifts every higher id down by one.
 * rearrangeWeathers reorders locations by swapping full row contents between ids. Each change goes
 * through GlobalWeatherProvider.CONTENT_URI. An instance must not be used after destroy clears its
 * resolver and context.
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

public class GlobalWeatherStore {
	public static final String KEY_ID = "_id";

	public static final char DEGREE_SYMBOL = (char) 0x00B0;

	private ContentResolver mCr;

	private Context mContext;

	private static final String TAG = "GlobalWeatherStore";

	public GlobalWeatherStore(Context context) {
		mCr = context.getContentResolver();
		mContext = context;
	}

	public WeatherItem getWeatherAtId(int weatherId) {

		Uri uri = GlobalWeatherProvider.CONTENT_URI;
		// The selection is built by concatenation on the whole-table uri; the result is null when
		// no row has this id.
		Cursor cursor = mCr.query(uri, null, KEY_ID + " = " + weatherId, null, null);
		WeatherItem item = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				item = WeatherItemCenter.getWeatherFromCursor(cursor);
			}
			cursor.close();
		}
		return item;
	}

	public WeatherItem getWeatherByUrl(String url) {

		Cursor cursor = mCr.query(GlobalWeatherProvider.CONTENT_URI, null, "url = ?",
				new String[] { url }, null);
		WeatherItem item = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				item = WeatherItemCenter.getWeatherFromCursor(cursor);
			}
			cursor.close();
		}
		return item;
	}

	public int getWeatherCount() {

		Uri uri = GlobalWeatherProvider.CONTENT_URI;

		// Get id to know how many rows;
		Cursor cursor = mCr.query(uri, new String[] { KEY_ID }, null, null, KEY_ID);
		int count = 0;

		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		} else {
			Log.w(TAG, "cursor is null weather count = 0");
		}
		return count;
	}

	public int getIdOfWeather(WeatherItem w) {

		int id = -1;
		if (w != null) {
			final String url = w.getWeatherValue("url");
			id = getIdOfWeather(url);
		}
		return id;

	}

	public int getIdOfWeather(String url) {

		int id = -1;
		// Returns -1 for a null url or an empty table without running the lookup; otherwise it
		// returns the id of the first row whose url matches.
		if (url != null && getWeatherCount() > 0) {
			Cursor cursor = mCr.query(GlobalWeatherProvider.CONTENT_URI, new String[] { KEY_ID },
					"url = ?", new String[] { url }, null);

			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		return id;
	}

	public int addWeather(WeatherItem w) {

		ContentValues args = getValuesFromWeather(w);

		int id = getIdOfWeather(w);
		Uri uri = GlobalWeatherProvider.CONTENT_URI;
		if (id != -1) {
			args.put(KEY_ID, id);
			mCr.update(uri, args, KEY_ID + " = " + id, null);
		} else {
			// A new location takes id equal to the row count, so with rows 0..2 it gets id 3.
			id = getWeatherCount();
			args.put(KEY_ID, id);
			mCr.insert(uri, args);
		}

		return id;
	}

	private ContentValues getValuesFromWeather(WeatherItem w) {
		final ContentValues args = new ContentValues();

		for (int i = 0; i < AccuWeatherConstant.KEY_ARRAY.length; i++) {
			args.put(AccuWeatherConstant.KEY_ARRAY[i], w.getWeatherValue(AccuWeatherConstant.KEY_ARRAY[i]));
		}
		args.put("excepted", w.isExcepted() ? 1 : 0);
		args.put("ex_msg", w.getExceptionMessage());
		args.put("updating", w.isUpdating() ? 1 : 0);

		return args;
	}

	public boolean updateWeather(int id, WeatherItem w) {

		ContentValues args = getValuesFromWeather(w);
		args.put(KEY_ID, id);

		Uri uri = GlobalWeatherProvider.CONTENT_URI;
		// Replaces every column of row id while keeping its id; returns true only if a row
		// changed.
		return mCr.update(uri, args, KEY_ID + " = " + id, null) > 0;
	}

	public boolean updateWeather(int orgId, int targetId) {

		ContentValues args = new ContentValues();
		args.put(KEY_ID, targetId);
		Uri uri = GlobalWeatherProvider.CONTENT_URI;
		// Renumbers a single row; the target id has to be free, because _id is the primary key.
		return mCr.update(uri, args, KEY_ID + " = " + orgId, null) > 0;
	}

	/**
	 * arr[i] is the current id of the row that must end up at id i. arr must be a permutation of
	 * 0..n-1 whose length equals the row count, or nothing happens. Each cycle is walked by
	 * swapping rows, and arr is overwritten with the identity as it goes. Tracing [1,2,0] over
	 * rows A,B,C: swapping 1 and 0 gives B,A,C, then swapping 2 and 1 gives B,C,A, so id 0 now
	 * holds the old row 1.
	 */
	public void rearrangeWeathers(int[] arr) {

		if (arr.length != getWeatherCount()) {
			return;
		}

		int index;
		int head;
		int temp;
		// The last slot needs no pass of its own: once all the others are in place, it is too.
		for (int i = 0; i < arr.length - 1; i++) {

			if (arr[i] != i) {
				index = i;
				head = i;
				do {
					swapWeather(arr[index], index);
					temp = index;
					index = arr[index];
					arr[temp] = temp;
				} while (arr[index] != head);

				arr[index] = index;
			}
		}
	}

	public void swapWeather(int index1, int index2) {

		// Both rows are read before either is written, so the first write cannot overwrite data
		// the second still needs.
		WeatherItem temp1 = getWeatherAtId(index1);
		WeatherItem temp2 = getWeatherAtId(index2);

		updateWeather(index2, temp1);
		updateWeather(index1, temp2);
	}

	public void deleteWeather(WeatherItem w) {
		int id = getIdOfWeather(w);
		Uri uri = GlobalWeatherProvider.CONTENT_URI;
		if (id != -1) {
			mCr.delete(uri, KEY_ID + " = " + id, null);

			// Rows above the gap are only counted, on the assumption that ids are contiguous. With
			// ids 0..4 and id 1 deleted, count is 3 and rows 2, 3, 4 move to 1, 2, 3.
			Cursor cursor = mCr.query(uri, null, KEY_ID + " > " + id, null, KEY_ID + " ASC");

			int count = cursor.getCount();
			cursor.close();
			// Ascending order matters: each target id was freed by the step before, so no move
			// hits an id still in use.
			for (int i = id + 1; i <= id + count; i++) {
				updateWeather(i, i - 1);
			}

			// Sent only when a row was found and deleted; it carries type 2 and the removed
			// location's url.
			Intent intent = new Intent();
			intent.setAction(GlobalWeatherProvider.ACTION_WEATHER_DATA_CHANGED);
			intent.putExtra("type", 2);
			intent.putExtra("url", w.getUrl());
			mContext.sendBroadcast(intent);
		}
	}

	public void updateAllWeatherCancelState() {

		final ContentValues args = new ContentValues();
		args.put("excepted", 0);
		args.put("ex_msg", "");
		args.put("updating", 0);
		// A null selection on the table uri clears the status columns on every row.
		mCr.update(GlobalWeatherProvider.CONTENT_URI, args, null, null);
	}

	public void destroy() {

		if (mCr != null) {
			mCr = null;
		}
		mContext = null;
	}
}
