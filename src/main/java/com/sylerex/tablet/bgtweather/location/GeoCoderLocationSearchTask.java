package com.sylerex.tablet.bgtweather.location;

import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import com.sylerex.tablet.bgtweather.util.GoogleGeoCoder;

import java.util.List;
import java.util.Locale;

/**
 * Looks up places matching typed text through GoogleGeoCoder with the default locale on a
 * background thread. On the UI thread it then turns each Address into a "country, area" name and a
 * "lat,lon" string for the listener. Callers pass the text and the maximum count for
 * getFromCityName.
 */
public class GeoCoderLocationSearchTask extends AsyncTask<Object, Long, List<Address>> {
	
	private static final String TAG = "GeoCoderLocationSearchTask";
	
	public interface GeoCoderLocationListener {
		public void onSearchResult(String[] cityNames, String[] locations);
	}
	
	public GeoCoderLocationListener mOnGeoCoderLocationListener = null;
	
	public void setGeoCoderLocationListener(GeoCoderLocationListener listener) {
		mOnGeoCoderLocationListener = listener;
	}
	
	@Override
	protected List<Address> doInBackground(Object... params) {
		
		Log.e(TAG, "##### doInBackground");
		
		if (params.length < 1) {
			return null;
		}
		
		List<Address> addressList = null;
			
		String userInput = (String) params[0];
		int countOfLocations = (Integer) params[1];
		GoogleGeoCoder geoCoder = new GoogleGeoCoder(Locale.getDefault());
		
		addressList = geoCoder.getFromCityName(userInput, countOfLocations);
		
		// A null or empty list becomes null, so onPostExecute deals with a single failure case.
		if (addressList == null || addressList.size() <= 0) {
			addressList = null;
		}
		
		return addressList;
		
	}
	
	@Override
	protected void onPostExecute(List<Address> result) {
		super.onPostExecute(result);
		
		Log.e(TAG, "##### onPostExecute");
		
		String[] cityNames = null;
		String[] locations = null;
		
		if (result != null && result.size() > 0) {
			
			cityNames = new String[result.size()];
			locations = new String[result.size()];
			
			for (int i = 0; i < result.size(); i++) {
				
				Address addr = result.get(i);
				
				String city = "";
				String admin = addr.getAdminArea();
				String subadmin = addr.getSubAdminArea();
				String country = addr.getCountryName();
				
				// The admin area is used first, the sub-admin area only when the admin area is
				// empty, and "" when both are empty; country X with sub-admin S and no admin gives
				// "X, S".
				boolean isAdminValid = admin != null && !admin.equals("");
				if (!isAdminValid) {
					if (subadmin != null && !subadmin.equals("")) {
						city = subadmin;
					}
				} else {
					city = admin;
				}
				
				city = country + ", " + city;
				cityNames[i] = city;
				
				// For example, latitude 1.5 and longitude -2.25 give "1.5,-2.25".
				String latLon = addr.getLatitude() + "," + addr.getLongitude();
				
				locations[i] = latLon;
				
				Log.e(TAG, "admin : " + admin + ", subadmin : " + subadmin + ", country : " + country + " city = " + city + " latLon = " + latLon);
			}
			
		} 
		
		// The listener is called even when nothing was found, and then both arrays are null.
		if (mOnGeoCoderLocationListener != null) {
			mOnGeoCoderLocationListener.onSearchResult(cityNames, locations);
		}

	}
}
