/*
 * Receives widget broadcasts and binds each widget's stack view to WeatherWidgetService, which
 * builds the rows. onUpdate attaches the adapter, an empty view and a launcher pending intent for
 * each widget id. onReceive reacts to the app's update action and to package removals by calling
 * dataChanged, which asks every instance of this provider to reload its stack data. When the
 * removed package was the selected theme, the theme setting is first reset to the app's own
 * package so the reload can still resolve icons.
 */
package com.sylerex.tablet.bgtweather.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.sylerex.tablet.bgtweather.Constants;
import com.sylerex.tablet.bgtweather.R;

public class WeatherWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "WeatherWidgetProvider";
	
	/**
	 * Package and activity that the widget opens when tapped.
	 */
	private static final String WEATHER_HD2_PACKAGENAME = "com.sylerex.tablet.bgtweather";
	private static final String WEATHER_HD2_CLASSNAME = "com.sylerex.tablet.bgtweather.MainActivity";

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i(TAG, "########## onDeleted !!!");

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		Log.i(TAG, "########## onDisabled !!!");

		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		Log.i(TAG, "########## onEnabled !!!");

		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "########## onReceive !!!");

		super.onReceive(context, intent);
		// super.onReceive first dispatches the standard widget actions to onUpdate, onDeleted and
		// the like; the custom action only triggers a reload.
		if (intent.getAction().equals("com.sylerex.tablet.bgtweather.action.UPDATE_WIDGET_DATA")) {
			Log.d(TAG, "ACTION_UPDATE_WIDGET_DATA");
			dataChanged(context);
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
			Log.d(TAG, "ACTION_PACKAGE_REMOVED");
			
			// The check runs on every package removal and acts only when the stored theme package
			// can no longer be found.
			SharedPreferences preferences = context.getSharedPreferences(
					"Setting_File", Context.MODE_PRIVATE);
			String mTheme = preferences.getString("Theme",
					"com.sylerex.tablet.bgtweather");
			try {
				// Throws if the selected theme package is no longer installed
				context.getPackageManager().getResourcesForApplication(mTheme);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Theme was removed!");
				// The reset must come before dataChanged so the factories read the default theme
				// when they reload.
				Constants.saveSettingValue(context, "Theme", "com.sylerex.tablet.bgtweather");
				dataChanged(context);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.i(TAG, "########## onUpdate !!!");

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int index = 0; index < appWidgetIds.length; index++) {
			Intent serviceIntent = new Intent(context, WeatherWidgetService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[index]);

	        RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
			// The service intent carries the widget id, so each factory learns which widget it
			// serves.
			rv.setRemoteAdapter(appWidgetIds[index], R.id.stack_view, serviceIntent );
			// widget_no_data shows while the factory reports zero rows, and it gets the same
			// launch intent below so tapping it still opens the app.
			rv.setEmptyView(R.id.stack_view, R.id.widget_no_data);
					
			Intent templateIntent = new Intent(Intent.ACTION_MAIN);
			templateIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			templateIntent.setClassName(WEATHER_HD2_PACKAGENAME, WEATHER_HD2_CLASSNAME);
			// Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent,
			// which is updated in place.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Rows supply only fill-in intents, which are merged into this template.
			rv.setPendingIntentTemplate(R.id.stack_view, pendingIntent);
			rv.setOnClickPendingIntent(R.id.widget_no_data, pendingIntent);

	        appWidgetManager.updateAppWidget(appWidgetIds[index], rv);
		}
	}
	
	private void dataChanged(Context context) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);

		ComponentName mComponentName = new ComponentName (context, WeatherWidgetProvider.class);

		int[] appWidgetIds = mgr.getAppWidgetIds(mComponentName);
		// Each bound factory receives onDataSetChanged and then rebuilds its rows.
		mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stack_view);
	}
}
