/*
 * Runs one weather fetch off the main thread and reports progress and errors to an optional
 * Handler using LoadWeatherController's message codes. onPreExecute asks for the progress
 * indicator. doInBackground fetches into a fresh item and turns the result code into an error
 * message. onPostExecute stamps the update time, hides the indicator and passes the item, or null
 * on failure, to the listener. The handler and listener must be set before execute for them to
 * receive anything.
 */
package com.sylerex.tablet.bgtweather.weather;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.GeoPoint;

public class FetchWeatherTask extends AsyncTask<Object, Void, WeatherItem> {

	private static final String TAG = "FetchWeatherTask";
	
	public interface WeatherListener {
		public void onFinished(WeatherItem weather);
	}
	
	private WeatherListener mListener = null;
	private Handler mHandler = null;

	@Override
	protected void onPreExecute() {
		if (mHandler != null)
			mHandler.sendEmptyMessage(LoadWeatherController.MESSAGE_SHOW_PROGRESS_DIALOG);
	}

	@Override
	protected WeatherItem doInBackground(Object... params) {
		
		WeatherItem item = null;
		int state = WeatherCenter.EXCEPTION_NONE;

		/** check cancelled **/
		if (isCancelled()) {
			return null;
		}
		
		// Parameters are positional: geo point, location, city id, URL. The first non-null one
		// selects the fetch; if all four are null, the state stays EXCEPTION_NONE and the empty
		// item is returned.
		GeoPoint geoPoint = (GeoPoint) params[0];
		Location location = (Location) params[1];
		String cityId = (String) params[2];
		String url = (String) params[3];		
		item = WeatherItemCenter.getWeatherItem();
		WeatherCenter center = WeatherCenter.createAccuWeatherCenter();
		if (geoPoint != null) {			
			state = center.fetchWeather(geoPoint, item);
		} else if (location != null) {		
			state = center.fetchWeather(location, item);
		} else if (cityId != null) {
			state = center.fetchWeather(cityId, item);
		} else if (url != null) {
			state = center.fetchWeatherByUrl(url, item);
		}
		
		// Socket errors and cancellation both send the IO message. Codes without a case, such as
		// the two malformed codes, keep the item and send no message.
		switch (state) {
			case WeatherCenter.EXCEPTION_CANCELLED:
				item = null;
				if (mHandler != null)
					mHandler.sendEmptyMessage(LoadWeatherController.MESSAGE_EXCEPTION_IO);
				Log.e(TAG, "Fetch weather cancelled !!!");	
			break;
			case WeatherCenter.EXCEPTION_NONE:
				Log.e(TAG, "Fetch weather ok !!!");
			break;
			case WeatherCenter.EXCEPTION_TIMEOUT:		
				item = null;
				if (mHandler != null)
					mHandler.sendEmptyMessage(LoadWeatherController.MESSAGE_EXCEPTION_TIMEOUT);
				Log.e(TAG, "Fetch weather time out !!!");			
			break;
			case WeatherCenter.EXCEPTION_SOCKET:
				item = null;
				if (mHandler != null)
					mHandler.sendEmptyMessage(LoadWeatherController.MESSAGE_EXCEPTION_IO);
				Log.e(TAG, "Fetch weather socket exception !!!");		
			break;
			case WeatherCenter.EXCEPTION_IO:
				item = null;
				if (mHandler != null)
					mHandler.sendEmptyMessage(LoadWeatherController.MESSAGE_EXCEPTION_IO);
				Log.e(TAG, "Fetch weather io exception !!!");	
			break;
			case WeatherCenter.EXCEPTION_NOT_EXIST:
				item = null;
				if (mHandler != null)
					mHandler.sendEmptyMessage(LoadWeatherController.MESSAGE_EXCEPTION_NOT_EXIST);
				Log.e(TAG, "Fetch weather not exist !!!");	
			break;
		}
		
		try {
			// Waits 200 ms before returning; an interrupt here, such as one from cancel(true), is
			// only printed.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return item;
	}

	@Override
	protected void onPostExecute(WeatherItem weather) {
		// The update time is stored as epoch milliseconds in decimal text.
		if (weather != null)
			weather.setWeatherValue("updatetime", 
					Long.valueOf(System.currentTimeMillis()).toString());
		

		if (mHandler != null)
			mHandler.sendEmptyMessage(LoadWeatherController.MESSAGE_HIDE_PROGRESS_DIALOG);
		
		if (mListener != null)
			mListener.onFinished(weather);
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "FetchWeatherTask onCancelled()");
		// Clears the listener so this task keeps no reference to it after cancellation.
		mListener = null;
		super.onCancelled();
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void registerListener(WeatherListener li) {
		mListener = li;
	}

}
