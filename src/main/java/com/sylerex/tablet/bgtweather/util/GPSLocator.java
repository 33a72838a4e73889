/*
 * Gets one position fix from the best available location provider within a time limit and reports
 * the outcome through LocatingListener callbacks. locateMyPosition registers for updates and posts
 * a delayed time-out message on a main-looper Handler. The first accurate enough fix, the
 * time-out, a disabled provider or cancelLocating then ends the attempt through stopLocating.
 * stopLocating removes the pending message, clears isLocating and drops the update registration.
 * isLocating is volatile, so reads from other threads see the latest value.
 */
package com.sylerex.tablet.bgtweather.util;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sylerex.tablet.bgtweather.Constants;

import java.util.List;

public class GPSLocator implements LocationListener, Handler.Callback {

	public interface LocatingListener {

		void onLocationProviderNotFound();

		void onLocatingIsDisabled(String provider);
		
		void onLocatingCanceled(boolean bByHuman);

		void onLocated(Location location);

	}

	final static String TAG = "bgtWeather.GPSLocator";

	private LocationManager mLocationManager;
	private LocatingListener mListener;
	private volatile boolean isLocating = false;
	/**
	 * Holds the last accepted fix. It is reset to null at each start so the time-out can tell
	 * whether a fix arrived.
	 */
	private Location mLocation;
	private Handler mHandler = null;
	
	private final static int MESSAGE_LOCATING_TIME_OUT = 0;

	public GPSLocator(LocationManager manager, LocatingListener listener) {
		this.mLocationManager = manager;
		this.mListener = listener;
		mHandler = new Handler(Looper.getMainLooper(), this);
	}

	public boolean isLocating() {
		return isLocating;
	}

	/**
	 * isFirstTime travels to the time-out as arg1 (1 or 0) and sets the bByHuman argument of
	 * onLocatingCanceled: false on a first-time attempt, true otherwise.
	 */
	public void locateMyPosition( boolean isFirstTime ) {

		String locationProvider = getLocationProvider();

		if (locationProvider == null) {

			mListener.onLocationProviderNotFound();

		} else {

			try {

				int msecs = Constants.AUTO_LOCATE_TIME; // locating time-out

				isLocating = true;
				mLocation = null;

				// Drops any registration and time-out from an earlier call before making the new request.
				mLocationManager.removeUpdates(this);
				mHandler.removeMessages(MESSAGE_LOCATING_TIME_OUT);
				// Asks for updates at most every 2000 ms and after at least 20 m of movement.
				mLocationManager.requestLocationUpdates(locationProvider, 2 * 1000, 20, this);
				// After msecs the main-looper handler calls handleMessage, unless stopLocating has
				// removed the message first.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_LOCATING_TIME_OUT, isFirstTime?1:0, 0), msecs);

			} catch (Exception e) {

				e.printStackTrace();

				stopLocating();

				mListener.onLocatingCanceled(isFirstTime ? false : true);
			}
		}
	}

	/**
	 * Asks for a coarse, low-power provider that may cost money, with no altitude or bearing
	 * needed. Because enabledOnly is true, only enabled providers qualify. Returns null when no
	 * provider matches or the query throws.
	 */
	private String getLocationProvider() {

		String locationProvider = null;

		try {

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			locationProvider = mLocationManager.getBestProvider(criteria, true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return locationProvider;

	}

	private List<String> getLocationProviders() {

		return mLocationManager.getProviders(true);
	}

	public void stopLocating() {

		try {

			mHandler.removeMessages(MESSAGE_LOCATING_TIME_OUT);
			isLocating = false;
			mLocationManager.removeUpdates(this);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void cancelLocating() {
		mHandler.removeMessages(MESSAGE_LOCATING_TIME_OUT);
		stopLocating();
		// The listener always hears a cancellation with bByHuman false here, whatever isFirstTime
		// was.
		mListener.onLocatingCanceled(false);
	}

	@Override
	public void onLocationChanged(Location location) {
		
		Log.e(TAG, new StringBuilder().append(location.getProvider())
				.append(" : location changed to : ")
				.append(location.toString()).append(", accuracy : ")
				.append(location.getAccuracy()).toString());

		// Any GPS fix is accepted. Other providers need an accuracy radius under 10000 m: a 1500 m
		// network fix is accepted, while a 15000 m fix is ignored and the wait goes on.
		if ( LocationManager.GPS_PROVIDER.equals( location.getProvider() ) || 
				location.getAccuracy() < 1000 * 10 ) {
			
			Log.e(TAG, "located successfully");
			mLocation = location;
	
			stopLocating();
			mListener.onLocated(mLocation);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

		// Reports both the disabled provider and a cancellation with bByHuman true.
		stopLocating();
		mListener.onLocatingIsDisabled(provider);
		mListener.onLocatingCanceled(true);
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG,
				new StringBuilder().append(provider)
						.append(" status changed : ").append(status)
						.toString());
	}

	/**
	 * Returning true marks the message as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		// check if time out
		boolean ret = true;

		switch (msg.what) {

		case MESSAGE_LOCATING_TIME_OUT:

			stopLocating();
			
			// With no stored fix, reports a cancellation whose flag is the inverse of arg1. With a
			// stored fix, it reports that fix.
			if (mLocation == null) {
				Log.e("debug", "locating time out!");
				mListener.onLocatingCanceled( msg.arg1==1?false:true );
			} else {
				mListener.onLocated(mLocation);
			}
			break;
		}

		return ret;
	}

}
