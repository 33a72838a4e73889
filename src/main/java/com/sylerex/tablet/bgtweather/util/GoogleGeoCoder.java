/*
 * Turns coordinates or a place name into android.location.Address objects by calling the geocode
 * JSON web service and parsing its reply; two static helpers instead call the platform Geocoder.
 * The constructor fixes the language sent with every request. getFromLocation and getFromCityName
 * each build a query URL, read the whole response as UTF-8, stop early if the calling thread is
 * interrupted, and pass the text to getFromLocationData. That method fills up to maxResults
 * Address objects from each result's components and geometry. Network, URL and JSON failures are
 * printed and yield null.
 */
package com.sylerex.tablet.bgtweather.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeoCoder {
	public static final String TAG = "GoogleGeoCoder";

	private String mLanguage;
	private String mCountry;
	private String mVariant;

	/**
	 * A null locale falls back to the device default. Any language code that contains "zh" becomes
	 * "zh-TW", so zh_CN also sends language=zh-TW.
	 */
	public GoogleGeoCoder(Locale locale) {

		if ( locale == null ) locale = Locale.getDefault();

		mLanguage = locale.getLanguage();
		mCountry = locale.getCountry();
		mVariant = locale.getVariant();

		if( mLanguage.contains("zh") ) { 
			mLanguage = "zh-TW"; }
	}

	/**
	 * Reverse-geocodes latitude 0, longitude 0 for up to 5 platform results. Returns null if the
	 * Geocoder throws IOException.
	 */
	public static final List<Address> test(Context context, Locale locale) {

		Geocoder geocoder = new Geocoder(context, locale);

		List<Address> a = null;
		try {
			a = geocoder.getFromLocation(0, 0, 5);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return a;
	}
	
	/**
	 * Forward-geocodes cityName to at most 10 platform results and logs each one's sub-admin area
	 * and latitude. Returns null on IOException or when the Geocoder returns null.
	 */
	public static final List<Address> test(Context context, Locale locale, String cityName) {

		Geocoder geocoder = new Geocoder(context, locale);

		List<Address> a = null;
		try {
			a = geocoder.getFromLocationName(cityName, 10);
			if(a != null) {
				Log.e(TAG, "a.size() = "+a.size());
				int i =0;
				while(i < a.size()) {
					
					Log.e(TAG, "a.get(i).getSubAdminArea() "+a.get(i).getSubAdminArea());
					Log.e(TAG, "a.get(i).getLatitude() = "+a.get(i).getLatitude());
					i++;
				}
				
			}else {
				Log.e(TAG, "address list ="+a);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		return a;
	}

	/**
	 * Returns null when the request or the parse fails, when the status is not ok, or when the
	 * thread is interrupted during the read; in that last case the partial text is thrown away.
	 */
	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) {

		
		List<Address> addressList = null;
		InputStreamReader streamReaderResponse = null;
		BufferedReader bufferedReaderResponse = null;
		StringBuffer networkBuff = null;
		// google geo coder example
		// format : http://maps.google.com/maps/api/geocode/json?latlng=40,-100&sensor=false&language=
		try {
			Thread currentThread = Thread.currentThread();
			
			// The doubles use Java's default formatting, e.g. 25.03 and 121.56 give
			// latlng=25.03,121.56.
			URL url = new URL("http://maps.google.com/maps/api/geocode/json?latlng=" +
					latitude + "," + longitude + "&sensor=false&language=" + mLanguage);
			streamReaderResponse = new InputStreamReader(url.openConnection().getInputStream(), "utf-8");
			bufferedReaderResponse = new BufferedReader(streamReaderResponse);
			
			char[] buff = new char[8192];
			networkBuff = new StringBuffer();
			
			while (true) {
				// Interruption is checked only between reads, so a blocked read still waits for
				// data or an error.
				if (currentThread.isInterrupted()) {
					break;
				}
				int readCount = bufferedReaderResponse.read(buff);
		
				if (readCount == -1) {
					break;
				} else {
					networkBuff.append(buff, 0, readCount);
				}
			}
			if (!currentThread.isInterrupted()) {
				String data = networkBuff.toString();
				addressList = getFromLocationData(data, maxResults);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Close failures are ignored, so they cannot replace the method's result.
			if (bufferedReaderResponse != null) {
				try {
					bufferedReaderResponse.close();
				} catch (IOException e) {
				}
			}
			if (streamReaderResponse != null) {
				try {
					streamReaderResponse.close();
				} catch (IOException e) {
				}
			}
		}
		return addressList;
	}
	/**
	 * 
	* 用城市的名稱來搜尋相關的城市資訊
	* @Title: getFromCityName 
	* @param cityName
	* @param maxResults
	* @return List<Address> 
	 */
	public List<Address> getFromCityName(String cityName, int maxResults) {
		List<Address> addressList = null;
		InputStreamReader streamReaderResponse = null;
		BufferedReader bufferedReaderResponse = null;
		StringBuffer networkBuff = null;
		try {
			Thread currentThread = Thread.currentThread();

		     
		     // Commas and spaces become "+", which stays a space; every other character is URL-encoded.
		     cityName = changeSpaceChar(cityName);
		     Log.e(TAG, "cityName = "+cityName);
		     
			URL url = new URL("http://maps.google.com/maps/api/geocode/json?address=" +
					URLEncoder.encode(cityName, "utf-8").replace("%2B", "+") + "&sensor=false&language=" + mLanguage);
			streamReaderResponse = new InputStreamReader(url.openConnection().getInputStream(), "utf-8");
			bufferedReaderResponse = new BufferedReader(streamReaderResponse);
			
			char[] buff = new char[8192];
			networkBuff = new StringBuffer();

			while (true) {
				if (currentThread.isInterrupted()) {
					break;
				}

				int readCount = bufferedReaderResponse.read(buff);
		
				if (readCount == -1) {
					break;
				} else {
					networkBuff.append(buff, 0, readCount);
				}
			}
			if (!currentThread.isInterrupted()) {
				String data = networkBuff.toString();
				addressList = getFromLocationData(data, maxResults);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReaderResponse != null) {
				try {
					bufferedReaderResponse.close();
				} catch (IOException e) {
				}
			}
			if (streamReaderResponse != null) {
				try {
					streamReaderResponse.close();
				} catch (IOException e) {
				}
			}
		}
		return addressList;
		
	}
	
	/*
	 * Replaces commas and spaces with '+' for use in the query string
	 */
	
 	public String changeSpaceChar(String keyWord) {
 	    
 	    // ", " is replaced first, so a comma followed by a space becomes one "+" and not "++".
 	    if(keyWord.contains(", ")) {
 	    	keyWord = keyWord.replace(", ", "+");
 	    }
 	     
 	    if(keyWord.contains(",")) {
 	    	keyWord = keyWord.replace(",", "+");
 	    }
 		if(keyWord.contains(" ")){
 		    keyWord = keyWord.replace(" ", "+");
 		}
 		return keyWord;
 	}
 	
	/**
	 * Parses a geocode JSON reply and returns null unless status matches ok, ignoring case. With 7
	 * results and maxResults 5, only the first five become Address objects. A maxResults of zero
	 * or below gives an empty list.
	 */
	public List<Address> getFromLocationData(String address, int maxResults) {
		try {
			JSONObject response = new JSONObject(address);

			if (response.getString(STATUS).equalsIgnoreCase(OK)) {
				JSONArray results =  response.getJSONArray(RESULTS);
				int results_length = results.length();
				int a_size = Math.min(results_length, maxResults);
				List<Address> list = new ArrayList<Address>();
				for (int i=0; i<a_size; i++) {
					// deal with i-th result
					JSONObject result = results.getJSONObject(i);
					JSONArray components = result.getJSONArray(ADDRESS_COMPONENTS);
					int components_length = components.length();

					// Each Address uses the device default locale, not the request language.
					Address addrs = new Address(Locale.getDefault());
					for (int j=0; j<components_length; j++) {
						
						//get  component object j-th
						JSONObject component = components.getJSONObject(j);
						JSONArray types = component.getJSONArray(TYPES);
						
						// Only the first type of a component picks the field, e.g. types
						// ["locality","political"] sets the locality. A component whose first type
						// matches none of the six keys sets no name.
						if(types.length() > 0){
							// only check first type
							String type = types.getString(0);
							// getString throws JSONException when long_name or short_name is
							// missing, which discards the whole reply and returns null.
							String longName = component.getString(LONG_NAME);
							String shortName = component.getString(SHORT_NAME);
							
							/*
							 *  add address location!
							 */
							
							if (type.equalsIgnoreCase(ADMIN_AREA)) {
								addrs.setAdminArea(longName);
							} else if (type.equalsIgnoreCase(SUBADMIN_AREA)) {
								addrs.setSubAdminArea(longName);
							} else if (type.equalsIgnoreCase(LOCALITY)) {
								addrs.setLocality(longName);
							} else if (type.equalsIgnoreCase(SUBLOCALITY)) {
								addrs.setSubLocality(longName);
							} else if (type.equalsIgnoreCase(COUNTRY)) {
								addrs.setCountryName(longName);
								// A country component sets both the full name and the short code,
								// e.g. "Taiwan" and "TW".
								addrs.setCountryCode(shortName);
							} else if (type.equalsIgnoreCase(POSTAL_CODE)) {
								addrs.setPostalCode(longName);
							}


						}
						// The geometry is read once per component, so each component sets the same
						// coordinates again. A result with an empty component list gets no
						// latitude or longitude.
						JSONObject geometry = result.getJSONObject(GEOMETRY);
						JSONObject location = geometry.getJSONObject(LOCATION);
						double lat = location.getDouble(LATITUDE);
						double lon = location.getDouble(LONGITUDE);
						addrs.setLatitude(lat);
						addrs.setLongitude(lon);
					}
					list.add(addrs);
				}
				return list;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}




	private static final String RESULTS = "results";

	private static final String ADDRESS_COMPONENTS = "address_components";
	private static final String TYPES = "types";
	private static final String LONG_NAME = "long_name";
	private static final String SHORT_NAME = "short_name";
	private static final String ADMIN_AREA = "administrative_area_level_1";
	private static final String SUBADMIN_AREA = "administrative_area_level_2";
	private static final String LOCALITY = "locality";
	private static final String SUBLOCALITY = "sublocality";
	private static final String COUNTRY = "country";
	private static final String POSTAL_CODE = "postal_code";

	private static final String GEOMETRY = "geometry";
	private static final String LOCATION = "location";
	private static final String LATITUDE = "lat";
	private static final String LONGITUDE = "lng";

	private static final String STATUS = "status";
	/**
	 * Matched with equalsIgnoreCase, so the service's "OK" status compares equal.
	 */
	private static final String OK = "ok";
	private static final String FORMATTED_ADDRESS = "formatted_address";
}
