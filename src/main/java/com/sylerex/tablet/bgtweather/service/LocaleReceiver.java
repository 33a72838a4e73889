/*
 * Responds to a locale-change broadcast by refreshing locale-dependent strings through
 * InfoController, broadcasting the weather-update action, and then calling each registered
 * listener. Listeners live in one static list shared by every receiver instance. The list is
 * created on the first registration and dropped by destroy(). Registration does not reject
 * duplicates or null entries.
 */
package com.sylerex.tablet.bgtweather.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sylerex.tablet.bgtweather.weather.InfoController;

import java.util.ArrayList;

public class LocaleReceiver extends BroadcastReceiver {
	private static final String TAG = "LocaleReceiver";
	/**
	 * This list is static, so registrations outlive the receiver object that handles any one
	 * broadcast. It stays null until the first registerListener call.
	 */
	private static ArrayList<LocaleListener> mListenerList = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
			Log.d(TAG, "Locale changed!");
			InfoController.updateLocaleStrings(context);

			Intent sendIntent = new Intent(
					"com.sylerex.tablet.bgtweather.action.WEATHER_UPDATE");
			context.sendBroadcast(sendIntent);

			if (mListenerList != null) {

				for (LocaleListener l : mListenerList) {
					// Null entries can be registered, so they are skipped here.
					if (l != null) {
						l.onLocaleChanged();
					}
				}
			}
		}
	}

	public static void destroy() {
		if (mListenerList != null) {
			mListenerList.clear();
		}
		mListenerList = null;
	}

	public static void registerListener(LocaleListener l) {
		if (mListenerList == null) {
			mListenerList = new ArrayList<LocaleListener>();
		}
		mListenerList.add(l);
	}

	public static void unRegisterListener(LocaleListener l) {
		if (mListenerList != null) {
			for (int i = 0; i < mListenerList.size(); i++) {
				// Every entry equal to the argument is removed; the i-- makes the loop check the
				// element that shifted into the freed index.
				if (mListenerList.get(i).equals(l)) {
					mListenerList.remove(i);
					i--;
				}
			}
		}
	}

	public interface LocaleListener {
		public void onLocaleChanged();
	}

}
