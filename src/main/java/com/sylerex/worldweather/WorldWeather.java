/*
 * Fetches weather for a place from a web feed and fills a WeatherItem with it. The three
 * fetchWeather overloads build a query URL with WorldWeatherUtil and hand it to fetchWeatherByUrl.
 * That method downloads the XML, lets WorldLocationXmlHandler write values into the item and
 * records the URL. It then calls setLocationName to turn the stored latitude and longitude into
 * place names, and fetchTimeZoneByUrl to fill in the UTC offset. Each fetch returns an integer
 * status and checks the calling thread's interrupt flag between network steps, so a cancelled task
 * reports EXCEPTION_CANCELLED.
 */
package com.sylerex.worldweather;

import android.location.Address;
import android.location.Location;
import android.util.Log;

import com.sylerex.tablet.bgtweather.util.GoogleGeoCoder;
import com.sylerex.tablet.bgtweather.weather.WeatherCenter;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.sylerex.tablet.bgtweather.weather.WeatherLocation;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorldWeather extends WeatherCenter {
	private static final String TAG = "WorldWeather";
	
	
	/**
	 * Downloads and parses one weather feed into weather and returns a status code; the item is
	 * filled in place, so after a failure it may hold values from a partial parse.
	 */
	@Override
	public int fetchWeatherByUrl(String url, WeatherItem weather) {
		Thread thread = Thread.currentThread();

		// Spaces are escaped by hand before the request is built, so "q=New York" becomes
		// "q=New%20York".
		HttpGet method = new HttpGet(url.replace(" ", "%20"));
		HttpResponse httpResponse = null;

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 15000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		// Stays EXCEPTION_NONE unless a catch block below sets it, so a null httpResponse also
		// returns EXCEPTION_NONE without touching the item.
		int exception = EXCEPTION_NONE;
		try {
			httpResponse = client.execute(method);

			if (thread.isInterrupted())
				return EXCEPTION_CANCELLED;

			if (httpResponse != null) {
				String val = EntityUtils.toString(httpResponse.getEntity(),
						"utf-8");

				// get a SAXParser from the SAXParserFactory
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				final XMLReader xr = sp.getXMLReader();
				final WorldLocationXmlHandler myXMLHandler = new WorldLocationXmlHandler(
						weather);
				xr.setContentHandler(myXMLHandler);
				final InputSource inputSource = new InputSource(
						new StringReader(val));
				xr.parse(inputSource);

				// The URL is stored after parsing so the item can later be compared and refreshed
				// by the URL it came from.
				weather.setWeatherValue(WorldWeatherConstant.KEY_WEATHER_URL,
						url);

				if (thread.isInterrupted())
					return EXCEPTION_CANCELLED;

				// Reads the latitude and longitude the handler has just parsed; a non-numeric
				// value makes parseDouble throw, and that lands in the generic catch below.
				setLocationName(weather);
				
				String timeZoneUrl = WorldWeatherUtil.getTimeZoneQueryUrl(url);
				// The time-zone status is only logged, so a failed time-zone lookup does not
				// change the status this method returns.
				int ret = fetchTimeZoneByUrl(timeZoneUrl,weather);
				Log.e(TAG,"timeZoneUrl = "+timeZoneUrl+" ret = "+ret);

			}
		} catch (ClientProtocolException e) {
			// The codes are raw numbers: 1 for HTTP protocol errors, and 4 for both parser setup
			// and XML errors.
			exception = 1;

		} catch (IOException e) {
			exception = EXCEPTION_IO;
		} catch (ParserConfigurationException e) {
			exception = 4;
		} catch (SAXException e) {
			exception = 4;
		} catch (Exception ex) {
			// Any other exception is printed and the status stays EXCEPTION_NONE unless the thread
			// was interrupted.
			ex.printStackTrace();
		}
		// isInterrupted does not clear the flag, so an interrupt during any step, even one that
		// ended in an error, turns the result into EXCEPTION_CANCELLED.
		if (thread.isInterrupted())
			exception = EXCEPTION_CANCELLED;
		return exception;
	}
	
	/**
	 * Same download-and-parse sequence as fetchWeatherByUrl, but WorldTimeZoneXmlHandler writes
	 * the time-zone values into weather; the caller passes the weather URL with its prefix swapped
	 * by getTimeZoneQueryUrl.
	 */
	public int fetchTimeZoneByUrl(String url, WeatherItem weather) {
		Thread thread = Thread.currentThread();

		url = url.replace(" ", "%20");
		HttpGet method = new HttpGet(url);
		HttpResponse httpResponse = null;

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 15000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

		int exception = EXCEPTION_NONE;
		try {
			httpResponse = client.execute(method);

			if (thread.isInterrupted())
				return EXCEPTION_CANCELLED;

			if (httpResponse != null) {
				String val = EntityUtils.toString(httpResponse.getEntity(),
						"utf-8");

				// get a SAXParser from the SAXParserFactory
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				final XMLReader xr = sp.getXMLReader();
				WorldTimeZoneXmlHandler myXMLHandler = new WorldTimeZoneXmlHandler(
						weather);
				xr.setContentHandler(myXMLHandler);
				InputSource inputSource = new InputSource(new StringReader(val));
				xr.parse(inputSource);

				if (thread.isInterrupted())
					return EXCEPTION_CANCELLED;

			}
		} catch (ClientProtocolException e) {
			// Every failure branch writes the same offset string "8.0", so after a failed lookup
			// the offset key is always overwritten rather than left as it was.
			exception = 1;
			weather.setWeatherValue(WorldWeatherConstant.KEY_WEATHER_UTCOFFSET,"8.0");
		} catch (IOException e) {
			exception = EXCEPTION_IO;
			weather.setWeatherValue(WorldWeatherConstant.KEY_WEATHER_UTCOFFSET,"8.0");
		} catch (ParserConfigurationException e) {
			exception = 4;
			weather.setWeatherValue(WorldWeatherConstant.KEY_WEATHER_UTCOFFSET,"8.0");
		} catch (SAXException e) {
			exception = 4;
			weather.setWeatherValue(WorldWeatherConstant.KEY_WEATHER_UTCOFFSET,"8.0");
		} catch (Exception ex) {
			ex.printStackTrace();
			weather.setWeatherValue(WorldWeatherConstant.KEY_WEATHER_UTCOFFSET,"8.0");
		}
		if (thread.isInterrupted())
			exception = EXCEPTION_CANCELLED;
		return exception;
	}

	/**
	 * Fills city, country and locality from a reverse geocode of the item's stored coordinates,
	 * using only the first address; it writes only the fields that address provides and leaves the
	 * others unchanged.
	 */
	public static void setLocationName(WeatherItem weather) {
		String sLat = weather.getWeatherValue(WorldWeatherConstant.KEY_WEATHER_LATITUDE);
		String sLon = weather.getWeatherValue(WorldWeatherConstant.KEY_WEATHER_LONGITUDE);
		Double lat = 0.0;
		Double lon = 0.0;
		// When either coordinate is empty, the lookup still runs, with 0.0, 0.0.
		if (!sLat.equals("") && !sLon.equals("")) {
			lat = Double.parseDouble(sLat);
			lon = Double.parseDouble(sLon);
		}

		GoogleGeoCoder geocoder = new GoogleGeoCoder(Locale.getDefault());
		List<Address> locationList = geocoder.getFromLocation(lat, lon, 1);

		Log.d(TAG, "setLocationName lat = " + lat + " lon = " + lon);
		if (locationList != null && locationList.size() > 0) {
			Address addr = locationList.get(0);
			String local = addr.getLocality();
			String admin = addr.getAdminArea();
			String subAdmin = addr.getSubAdminArea();
			String country = addr.getCountryName();

			Log.e(TAG, "fetched, local : " + local + ", admin : " + admin
					+ ", subadmin : " + subAdmin + ", country : " + country);

			// The admin area wins, and the sub-admin area is used only when admin is null or
			// empty: admin "" with subAdmin "X" gives the city "X". If both are empty, the city
			// key is left as it was.
			String city = "";
			if (admin != null && !admin.equals(""))
				city = admin;
			else
				city = subAdmin;
			
			if (city != null && !city.equals("")){
				weather.setWeatherValue(WorldWeatherConstant.KEY_WEATHER_CITY, city);
			}
			if (country != null){
				// The country name is stored under KEY_WEATHER_STATE.
				weather.setWeatherValue(WorldWeatherConstant.KEY_WEATHER_STATE, country);
			}
			if (local != null){
				weather.setWeatherValue(WorldWeatherConstant.KEY_WEATHER_LOCAL, local);
			}
		}
	}

	@Override
	public int fetchWeather(GeoPoint latlon, WeatherItem weather) {
		String url = WorldWeatherUtil.getWeatherQueryUrl(latlon);
		return fetchWeatherByUrl(url,weather);
	}

	@Override
	public int fetchWeather(Location loc, WeatherItem weather) {
		String url = WorldWeatherUtil.getWeatherQueryUrl(loc);
		return fetchWeatherByUrl(url,weather);
	}

	@Override
	public int fetchWeather(String cityName , WeatherItem weather) {
		String url = WorldWeatherUtil.getWeatherQueryUrl(cityName);
		Log.e(TAG, "url = "+url);
		return fetchWeatherByUrl(url,weather);
	}

	/**
	 * Returns EXCEPTION_NONE and leaves weatherLocations unchanged.
	 */
	@Override
	public int searchCities(String city, ArrayList<WeatherLocation> weatherLocations) {
		return EXCEPTION_NONE;
	}

}
