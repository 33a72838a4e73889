/*
 * Searches for cities on a background thread through the WeatherCenter from
 * createAccuWeatherCenter, which fills a list of WeatherLocation and returns a status.
 * onPostExecute turns that list into display names, location codes taken from each entry's extras,
 * and geo points for the listener. Callers pass the search word and a retry count. A failure other
 * than EXCEPTION_MALFORMED starts a fresh task with the count reduced by one. The fields mRet and
 * mCount carry the status and remaining count from doInBackground to onPostExecute on the same
 * instance.
 */
package com.sylerex.tablet.bgtweather.location;

import android.os.AsyncTask;

import com.sylerex.tablet.bgtweather.weather.WeatherCenter;
import com.sylerex.tablet.bgtweather.weather.WeatherLocation;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class AccuLocationSearchTaskNew extends AsyncTask<Object, Long, ArrayList<WeatherLocation>> {

	@SuppressWarnings("unused")
	private static final String ACCU_QUERY_LINK 		= "http://weather-partner.example/widget/partner/city-find.asp?location=";

	private String mSearchWord;

	private int mCount;

	public static final int CANCEL_BY_CLIENT			= -1;
	public static final int CANCEL_EXCEPTION_TIMEOUT	= 1;
	public static final int CANCEL_EXCEPTION_SOCKET		= 2;
	public static final int CANCEL_EXCEPTION_IO			= 3;
	public static final int CANCEL_LOCATING_DISABLED	= 4;
	public static final int CANCEL_LOCATING_TIMEOUT		= 5;
	public static final int CANCEL_EXCEPTION_NOT_EXIST	= 6;

	/**
	 * Starts at 5 and keeps that value when no WeatherCenter is created; otherwise it holds the
	 * status from searchCities.
	 */
	private int mRet = 5;;

	public interface OnAccuCityLocationListener {
		void onSearchResult(int retValue, String[] cityNames, String[] locations, GeoPoint[] geos);
	}

	public OnAccuCityLocationListener mOnAccuCityLocationListener = null;


	@Override
	protected ArrayList<WeatherLocation> doInBackground(Object... params) {

		if (params.length < 1) {
			return null;
		}

		mSearchWord = (String)params[0];
		mCount = (Integer)params[1];

		ArrayList<WeatherLocation> result = new ArrayList<WeatherLocation>();
        WeatherCenter weatherCenter = WeatherCenter.createAccuWeatherCenter();
        if (weatherCenter != null) {
            // searchCities fills result in place, and only the EXCEPTION_NONE status passes the
            // list on.
            mRet = weatherCenter.searchCities(mSearchWord, result);
            switch (mRet) {
            case WeatherCenter.EXCEPTION_NONE:
                return result;
            default:
            	// retry while attempts remain, except for status 7
                if ((--mCount >= 0) && (mRet != WeatherCenter.EXCEPTION_MALFORMED)) {
                    // With count 1, the first failure retries with 0; the second reduces 0 to -1,
                    // starts nothing and reports, so count n allows n+1 attempts.
                    AccuLocationSearchTaskNew retry = new AccuLocationSearchTaskNew();
                    retry.setOnAccuCityLocationListener(mOnAccuCityLocationListener);
                    retry.execute(mSearchWord, Integer.valueOf(mCount));
                }
                break;
            }
        }
        // Null tells onPostExecute that the attempt failed, which includes the case where no
        // WeatherCenter was created.
        return null;

	}

	/**
	 * Once we're done, call the listener passed in to provide feedback.
	 *
	 */
	@Override
	protected void onPostExecute(ArrayList<WeatherLocation> result) {
		super.onPostExecute(result);
		if (mOnAccuCityLocationListener != null) {
			if (result != null) {
				// A successful empty list still reaches the listener, as empty arrays together
				// with the status.
				int countOfLocations = result.size();
				String[] cityNames   = new String[countOfLocations];
				String[] locations   = new String[countOfLocations];
				GeoPoint[] locationGeos   = new GeoPoint[countOfLocations];
				for (int i = 0; i < countOfLocations; ++i) {
					WeatherLocation loc 	= result.get(i);
					// Names take the form city,state,country; for example city A, no state and
					// country C give "A,,C".
					if (null != loc.cityName) {
						cityNames[i] = loc.cityName + ",";
					}
					else {
						cityNames[i] = "";
					}
					if (null != loc.stateName) {
						cityNames[i] += loc.stateName;
					}
					if (null != loc.countryName) {
						cityNames[i] += "," + loc.countryName;
					}
					// Bundle.getString returns null when the "accu_location" key is absent, so
					// that entry's code is null.
					locations[i] = loc.extras.getString("accu_location");
					locationGeos[i] = loc.geo;
				}
				mOnAccuCityLocationListener.onSearchResult(mRet, cityNames, locations, locationGeos);
			} else {
				// A failure is reported only when no retry was started: the decremented count is
				// below 0 or the status is 7. Other failing attempts stay silent.
				if ((mCount < 0) || (mRet == WeatherCenter.EXCEPTION_MALFORMED)) {
					mOnAccuCityLocationListener.onSearchResult(mRet, null, null, null);
				}
			}
		}
	}

	public void setOnAccuCityLocationListener(OnAccuCityLocationListener onAccuCityLocationListener) {
		mOnAccuCityLocationListener = onAccuCityLocationListener;
	}
}
