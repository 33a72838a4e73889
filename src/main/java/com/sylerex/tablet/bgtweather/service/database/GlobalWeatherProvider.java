/*
 * Serves the single weather table through a content provider. One helper and one open database are
 * kept in static fields, so every provider instance in the process shares them. The helper is
 * built once in onCreate, and query, insert and update reopen the database through openDatabase
 * when it is closed; delete works only on a database that is already open. Uris match either the
 * whole table or the table plus a numeric row id. closeDataBase discards the helper, so later
 * opens fail until onCreate builds a new one.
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

public class GlobalWeatherProvider extends ContentProvider {

	public static final String DATABASE_NAME = "bgtGlobalWeather.db";

	public static final String DATABASE_TABLE_GLOBAL_WEATHER = "global_weather";

	public static final int DATABASE_VERSION = 9;

	public static final String ACTION_WEATHER_DATA_CHANGED = "com.sylerex.tablet.bgtweather.WEATHER_DATA_CHANGED";

	public static final String PROVIDER_NAME = "com.sylerex.tablet.weather.global";

	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + DATABASE_TABLE_GLOBAL_WEATHER);

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// The codes are declared below, so they are named through the class.
		sUriMatcher.addURI(PROVIDER_NAME, DATABASE_TABLE_GLOBAL_WEATHER, GlobalWeatherProvider.WEATHER_ALL);
		// The # wildcard matches only a numeric last segment, so the table uri followed by "/3"
		// maps to WEATHER_ID.
		sUriMatcher.addURI(PROVIDER_NAME, DATABASE_TABLE_GLOBAL_WEATHER + "/#", GlobalWeatherProvider.WEATHER_ID);
	}

	private static final int WEATHER_ALL = 1;

	private static final int WEATHER_ID = 2;

	private static final String TAG = "GlobalWeatherProvider";

	private static GlobalWeatherDBHelper mDBHelper = null;

	private static SQLiteDatabase mWeatherDB = null;
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Unlike the other operations, delete never reopens the database. An item uri deletes only
		// its own row; otherwise the selection is used.
		if (mWeatherDB == null || !mWeatherDB.isOpen()) {
			return 0;
		}
		if (sUriMatcher.match(uri) == WEATHER_ID) {
			return mWeatherDB.delete(DATABASE_TABLE_GLOBAL_WEATHER, GlobalWeatherStore.KEY_ID + " = ?",
					new String[] { uri.getLastPathSegment() });
		}
		int resultId = mWeatherDB.delete(DATABASE_TABLE_GLOBAL_WEATHER, selection, selectionArgs);
		return resultId;

	}

	@Override
	public String getType(Uri uri) {

		// No MIME type is reported for any uri.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri returnUri = null;

		/* Open the database */
		if (!openDatabase()) {
			return null;
		}

		if (mWeatherDB == null || !mWeatherDB.isOpen()) {
			return null;
		}

		// The uri argument is not examined; values always go into the one table.
		// SQLiteDatabase.insert returns -1 on failure, and that -1 then becomes the id in the
		// returned uri.
		long resultId = mWeatherDB.insert(DATABASE_TABLE_GLOBAL_WEATHER, null, values);

		returnUri = ContentUris.withAppendedId(CONTENT_URI, resultId);

		return returnUri;
	}

	@Override
	public boolean onCreate() {
		/* Create the database helper. */
		if (null == mDBHelper) {
			mDBHelper = new GlobalWeatherDBHelper(getContext(), GlobalWeatherProvider.DATABASE_NAME,
					GlobalWeatherProvider.DATABASE_TABLE_GLOBAL_WEATHER, GlobalWeatherProvider.DATABASE_VERSION);
		}

		// Returning false here reports to the system that the provider failed to load.
		return openDatabase();
	}

	/**
	 * Opens the shared database only when it is missing or closed, so repeated calls cost little.
	 * Returns false once closeDataBase has cleared the helper, or when the open throws
	 * SQLiteException.
	 */
	private boolean openDatabase() {
		if (mDBHelper == null) {
			return false;
		}
		if (mWeatherDB == null || !mWeatherDB.isOpen()) {
			try {
				mWeatherDB = mDBHelper.getWritableDatabase();
			} catch (SQLiteException sle) {
				sle.printStackTrace();
				return false;
			}
		}

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		if (!openDatabase() || mWeatherDB == null || !mWeatherDB.isOpen()) {
			return null;
		}

		Cursor c = null;
		// An unmatched uri falls through both cases and returns a null cursor.
		switch (sUriMatcher.match(uri)) {
		case WEATHER_ALL:
			c = mWeatherDB.query(DATABASE_TABLE_GLOBAL_WEATHER, projection, selection, selectionArgs, null, null,
					sortOrder);

			break;
		case WEATHER_ID:
			String id = uri.getLastPathSegment();
			// The id segment was already required to be numeric by the matcher; the caller's
			// selection and arguments are ignored for item uris.
			c = mWeatherDB.query(DATABASE_TABLE_GLOBAL_WEATHER, projection, GlobalWeatherStore.KEY_ID + " = " + id, null, null, null, sortOrder);
			break;
		}
		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		if (!openDatabase() || mWeatherDB == null || !mWeatherDB.isOpen()) {
			return 0;
		}
		int resultId = 0;
		switch (sUriMatcher.match(uri)) {
		case WEATHER_ALL:

			// A table uri with a null selection updates every row, which
			// updateAllWeatherCancelState in GlobalWeatherStore depends on.
			resultId = mWeatherDB.update(DATABASE_TABLE_GLOBAL_WEATHER, values, selection, selectionArgs);
			break;
		case WEATHER_ID:
			String weatherId = uri.getLastPathSegment();
			resultId = mWeatherDB.update(DATABASE_TABLE_GLOBAL_WEATHER, values, GlobalWeatherStore.KEY_ID + " = " + weatherId,
					null);
			break;
		}
		// Number of changed rows, or 0 for an unmatched uri.
		return resultId;
	}

	/**
	 * Closes the helper and its database; mWeatherDB still references the closed database, which
	 * the isOpen checks then treat as absent.
	 */
	public static void closeDataBase() {

		if (mDBHelper != null) {
			mDBHelper.close();
			mDBHelper = null;
		}

	}
}
