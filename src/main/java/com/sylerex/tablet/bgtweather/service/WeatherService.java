/*
 * Runs a service that schedules a one-shot weather-update broadcast and, on request, fills the
 * global weather store for a fixed set of places. onStart reads the saved "Update_Time" delay and
 * starts the timer only when the delay is positive and the local store holds at least one weather
 * entry; otherwise it cancels any pending timer. An ACTION_SERVICE start with update_type
 * CHECK_GLOBAL_WEATHER_DATA builds query URLs from the lat/lon resource array and starts a
 * FetchWeatherTask for each URL not yet stored. The shared listener saves each result and chains
 * to the next URL. mUrls, mGlobalStore and the current task are shared with the listener, so
 * onStart must set them before any fetch finishes.
 */
package com.sylerex.tablet.bgtweather.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.sylerex.accweather.AccuWeatherUtil;
import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.service.database.GlobalWeatherStore;
import com.sylerex.tablet.bgtweather.service.database.WeatherStore;
import com.sylerex.tablet.bgtweather.weather.FetchWeatherTask;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;

import java.util.Timer;
import java.util.TimerTask;

public class WeatherService extends Service {
	private static final String TAG = "bgtWeather2.WeatherService";
	public final static String ACTION_SERVICE = "com.sylerex.tablet.bgtweather.service.WeatherService";
	public static final String ACTION_TIME_SERVICE = "com.sylerex.tablet.bgtweather.ACTION_TIME_SERVICE";
	public static final String CHECK_GLOBAL_WEATHER_DATA = "ACTION_SERVICE_CHECK_GLOBAL_WEATHER_DATA";
	private Timer mTimer = null;
	private int mFetchIndex;
	private GlobalWeatherStore mGlobalStore;
	private FetchWeatherTask mFetchWeatherTask;
	private FetchWeatherTask.WeatherListener mWeatherListener = new FetchWeatherTask.WeatherListener() {
		@Override
		public void onFinished(WeatherItem weather) {
			if (weather != null) {
				mGlobalStore.addWeather(weather);
				// The result's "url" value is matched against mUrls to find where in the list this
				// fetch was.
				String url = weather.getWeatherValue("url");
				for (int i = 0; i < mUrls.length; ++i) {
					if (url.equals(mUrls[i])) {
						// The next index wraps around: with 5 URLs, a result for index 4 moves on
						// to index 0. The chain stops when that next URL is already stored.
						int nextIndex = (i + 1) % mUrls.length;
						Log.d("debg", "fetch global:" + mUrls[nextIndex]);
						int index = mGlobalStore
								.getIdOfWeather(mUrls[nextIndex]);
						if (index == -1) {
							if (mFetchWeatherTask != null) {
								mFetchWeatherTask.cancel(true);
								mFetchWeatherTask = null;
							}
							mFetchWeatherTask = new FetchWeatherTask();
							mFetchWeatherTask.registerListener(mWeatherListener);
							mFetchWeatherTask.execute(null, null, null,
									mUrls[nextIndex]);
							mFetchIndex = nextIndex;
						}
						break;
					}
				}
			} else {// failure, move on to the next url.
				// A failed fetch moves to the next index without wrapping: with 3 URLs, a failure
				// at index 2 sets -1 and ends the chain.
				mFetchIndex = (mFetchIndex + 1) < mUrls.length ? (mFetchIndex + 1)
						: -1;
				if (mFetchIndex != -1) {
					if (mFetchWeatherTask != null) {
						mFetchWeatherTask.cancel(true);
						mFetchWeatherTask = null;
					}
					mFetchWeatherTask = new FetchWeatherTask();
					mFetchWeatherTask.registerListener(mWeatherListener);
					mFetchWeatherTask.execute(null, null, null,
							mUrls[mFetchIndex]);

				}
			}
		}
	};
	/**
	 * This array is static, so it is shared across service instances and is null until setUrls
	 * runs.
	 */
	private static String[] mUrls;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "####### service onCreate() process:" + Process.myPid()
				+ " task:" + Process.myTid());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		SharedPreferences prefs = getSharedPreferences("Setting_File",
				Activity.MODE_PRIVATE);
		long updateTime = prefs
				.getLong("Update_Time", 0);
		WeatherStore weatherStore = new WeatherStore(getApplicationContext());
		int weatherCount = weatherStore.getWeatherCount();

		if (updateTime > 0 && weatherCount > 0) {
			// add timer schedule
			schedule(updateTime);
		} else {

			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}

		// check global weather is exist or not
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_SERVICE)) {
				String type = intent.getStringExtra("update_type");
				if (type != null && type.equals(CHECK_GLOBAL_WEATHER_DATA)) {
					mFetchIndex = 0;
					setUrls();
					mGlobalStore = new GlobalWeatherStore(this);
					// Each missing URL cancels the task started for the one before and starts its
					// own, so mFetchIndex ends on the last missing index.
					for (int i = 0; i < mUrls.length; ++i) {
						int index = mGlobalStore.getIdOfWeather(mUrls[i]);
						if (index == -1) {
							if (mFetchWeatherTask != null) {
								mFetchWeatherTask.cancel(true);
								mFetchWeatherTask = null;
							}
							mFetchWeatherTask = new FetchWeatherTask();
							mFetchWeatherTask.registerListener(mWeatherListener);
							mFetchWeatherTask.execute(null, null, null,
									mUrls[i]);
							mFetchIndex = i;
						}
					}
				}
			}
		}

		Log.d(TAG, "updateTime = " + updateTime + " weatherCount = "
				+ weatherCount);
	}

	private void setUrls() {
		String[] latlons = getResources().getStringArray(
				R.array.global_major_latlon);
		// There is one URL per lat/lon entry, kept in resource order, and the listener's index
		// arithmetic relies on that order.
		mUrls = new String[latlons.length];
		for (int i = 0; i < latlons.length; ++i) {
			String latlon = latlons[i];
			mUrls[i] = AccuWeatherUtil.getWeatherQueryUrlByLatLon(latlon);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is cancelled so no update broadcast fires after the service is gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new WeatherServiceBinder();
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	public class WeatherServiceBinder extends Binder {
		public WeatherService getService() {
			return WeatherService.this;
		}
	}

	private void schedule(long updateTime) {
		// Cancelling the old timer first keeps at most one update pending.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

				Intent sendIntent = new Intent(
						"com.sylerex.tablet.bgtweather.action.WEATHER_UPDATE");
				sendBroadcast(sendIntent);
			}
		};

		// Timer.schedule with a delay runs the task once after updateTime milliseconds. It does
		// not repeat until onStart schedules it again.
		mTimer.schedule(timerTask, updateTime);
	}

}
