/*
 * Supplies the rows of the weather collection widget. The widget framework calls onDataSetChanged,
 * which reloads every stored weather record into WidgetItem objects, and then getCount and
 * getViewAt, which turn each item into a RemoteViews row. onCreate must run before any reload,
 * because the description array it fills is indexed by icon code during loading. The theme package
 * read during a reload is kept in mTheme, and getViewAt later uses it to resolve icon images.
 */
package com.sylerex.tablet.bgtweather.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.service.database.WeatherStore;
import com.sylerex.tablet.bgtweather.theme.ThemeInfo;
import com.sylerex.tablet.bgtweather.theme.ThemeManager;
import com.sylerex.tablet.bgtweather.view.WeatherImageUtil;
import com.sylerex.tablet.bgtweather.weather.InfoController;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;

import java.util.ArrayList;
import java.util.List;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private static final String TAG = "StackRemoteViewsFactory";
	/**
	 * Filled in onCreate and indexed by the numeric weather icon code of each record.
	 */
	public static String[] WEATHER_TYPE_DESCRIPTION = null;
	private int mWeatherCount = 0;
	private int mAppWidgetId;
	private List<WidgetItem> mWidgetItems = new ArrayList<WidgetItem>();
	private Context mContext = null;
	/**
	 * Theme package name read again on each reload and passed by getViewAt to ThemeManager; it
	 * stays empty until the first reload.
	 */
	private String mTheme = "";

	public StackRemoteViewsFactory(Context context, Intent intent) {
		Log.i(TAG, "########## StackRemoteViewsFactory");
		mContext = context;
		// Defaults to INVALID_APPWIDGET_ID when the service intent carries no widget id.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "########## onCreate");
		WEATHER_TYPE_DESCRIPTION = mContext.getResources().getStringArray(R.array.world_weather_type_description);
	}

	/**
	 * Rebuilds mWidgetItems from WeatherStore, whose count is kept in mWeatherCount. Records that
	 * come back null are skipped, so getCount returns the number of loaded items.
	 */
	private void getWeatherFromDB() {
		if (mWidgetItems != null) {
			mWidgetItems.clear();
		}

		WeatherStore mWeatherStore = new WeatherStore(mContext);

		// The store's count sets the loop bound, so getWeatherAtId is asked for indexes 0 to
		// count-1.
		mWeatherCount = mWeatherStore.getWeatherCount();
		Log.d(TAG, "weather count = " + mWeatherCount);
		if (mWeatherCount > 0) {
			WeatherItem iWeather;
			WidgetItem iItem;
			String mCityName = null;
			String mDescription = null;
			int mWeatherIcon = 0;
			String mTemperature = null;
			String mWeatherIconName = null;
			int mDayOrNighttime = 0;

			SharedPreferences preferences = mContext.getSharedPreferences(
					"Setting_File", Context.MODE_PRIVATE);
			// Degree_Unit falls back to 0 when no setting was saved; InfoController uses it to
			// format the temperature.
			int mDegreeUnit = preferences.getInt("Degree_Unit", 0);
			mTheme = preferences.getString("Theme", "com.sylerex.tablet.bgtweather");

			for (int index = 0; index < mWeatherCount; index++) {
				iWeather = mWeatherStore.getWeatherAtId(index);
				if (iWeather != null) {
					// For example, city "Paris" and state "IDF" give "Paris, IDF".
					mCityName = iWeather.getWeatherValue("city") + ", " + iWeather.getWeatherValue("state");

					String iweathericon = iWeather.getWeatherValue("weathericon");
					// A missing or empty icon code falls back to 0. The code "12" gives 12 and
					// selects WEATHER_TYPE_DESCRIPTION[12]. A non-numeric code makes parseInt
					// throw.
					mWeatherIcon = (iweathericon == null || iweathericon.equals("")) ? 0
							: Integer.parseInt(iweathericon);
					mDescription = WEATHER_TYPE_DESCRIPTION[mWeatherIcon];

					mTemperature = InfoController.getTemperatureString(iWeather.getWeatherValue("temperature"), mDegreeUnit);

					// The day/night result picks the day or night image variant for the same icon
					// code.
					mDayOrNighttime = InfoController.determineDayOrNight(iWeather);
					mWeatherIconName = WeatherImageUtil.getWeatherImageName(mWeatherIcon, mDayOrNighttime, false);
					iItem = new WidgetItem(mCityName, mDescription, mTemperature, mWeatherIconName);
					mWidgetItems.add(iItem);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "########## onDestroy");
		// Clearing the list makes getCount report 0 after destroy.
		mWidgetItems.clear();
	}

	@Override
	public int getCount() {
		return mWidgetItems.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Log.i(TAG, "########## getViewAt");
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.widget_item);

		// With no items, the row keeps the layout defaults but still gets the click fill-in intent
		// below.
		if (mWidgetItems.size() > 0) {
			rv.setTextViewText(R.id.widget_city_name, mWidgetItems.get(position)
					.getCityName());
			rv.setTextViewText(R.id.widget_city_weather_description, mWidgetItems
					.get(position).getDescription());
			rv.setTextViewText(R.id.widget_city_temperature, mWidgetItems.get(position)
					.getTemperature());

			Uri uri = null;
			// The stored image name is resolved to a drawable URI inside the selected theme
			// package, so icons follow the current theme.
			ThemeManager mThemeMgr = new ThemeManager(mContext);
			ThemeInfo mThemeinfo = mThemeMgr.getThemeInfoWithPackageName(mTheme);
			uri = mThemeinfo.getDrawableUri(mWidgetItems.get(position).getImageName()
					);
			rv.setImageViewUri(R.id.widget_city_weather_img, uri);
		}

		// The row index travels in a fill-in intent, which Android merges with the pending intent
		// template the provider sets on the stack view. Tapping an image therefore launches the
		// activity with Widget_View_Index.
		Bundle extras = new Bundle();
		extras.putInt("Widget_View_Index", position);
		Intent fillInIntent = new Intent();
		fillInIntent.putExtras(extras);
		rv.setOnClickFillInIntent(R.id.widget_city_weather_img, fillInIntent);

		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the framework show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Ids equal positions, and hasStableIds reports them as stable.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		Log.i(TAG, "########## onDataSetChanged");

		// WeatherWidgetProvider.dataChanged triggers this through notifyAppWidgetViewDataChanged,
		// and the framework asks for counts and rows again afterwards.
		getWeatherFromDB();
	}

}
