/*
 * Runs a city-name search on a background thread: it appends the search word to a query URL, reads
 * the XML reply with 10-second timeouts and parses it with LocationSearchHandler into display
 * names and location codes. The outcome becomes a status code: 0 for results, CANCEL_BY_CLIENT for
 * an empty result, a missing resource or a null reference, and other constants for socket, timeout
 * and remaining errors. Callers pass the search word and a retry count. Any other failure starts a
 * fresh task with the count reduced by one, and the attempt that ends the chain calls the listener
 * on the main thread.
 */
package com.sylerex.tablet.bgtweather.location;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AccuLocationSearchTask extends AsyncTask<Object, Long, Integer> {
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

	public interface OnAccuCityLocationListener {
		void onSearchResult(int retValue, String[] cityNames, String[] locations);
	}

	public OnAccuCityLocationListener mOnAccuCityLocationListener = null;

	@Override
	protected Integer doInBackground(Object... params) {

		// With no arguments the task returns at once and no listener call is made.
		if (params.length < 1) {
			return null;
		}

		// These placeholders reach the listener only if an exception ends the attempt before
		// parsing fills the real arrays.
		String[] cityNames = {"null"};
		String[] locations = {"null"};

		mSearchWord = (String)params[0];
		mCount = (Integer)params[1];
		int retValue = CANCEL_EXCEPTION_IO;


        try {
        	String fullUrl = ACCU_QUERY_LINK + mSearchWord;
        	Log.e("debug", "search : " + fullUrl);
        	URL url = new URL(fullUrl);
            URLConnection connection = url.openConnection();
            // Connect and read each wait at most 10000 ms; an expired wait ends up in the
            // SocketTimeoutException branch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
			SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// Turning off external entities stops the parser from loading documents that the
				// reply refers to; a parser without these features carries on unchanged.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			LocationSearchHandler accuHandler = new LocationSearchHandler();
			xr.setContentHandler(accuHandler);
			// A SAX error is only logged, so whatever the handler collected before the error is
			// still turned into results.
			try {
				InputStreamReader inr = new InputStreamReader(connection.getInputStream(), "UTF-8");
				xr.parse(new InputSource(inr));
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// Both arrays use the handler's name count, which matches the code list because the
			// handler adds to both lists together.
			cityNames = new String[accuHandler.getCount()];
			locations = new String[accuHandler.getCount()];
			accuHandler.getLocations().toArray(cityNames);
			accuHandler.getLocationCodes().toArray(locations);
			// An empty result is reported as CANCEL_BY_CLIENT, which ends the chain without a
			// retry.
			if (cityNames.length > 0)
				retValue = 0;
			else
				retValue = CANCEL_BY_CLIENT;
		} catch (FileNotFoundException e) {
			retValue = CANCEL_BY_CLIENT;
			e.printStackTrace();
		} catch (NullPointerException e) {
			retValue = CANCEL_BY_CLIENT;
			e.printStackTrace();
		} catch (SocketException e) {
			retValue = CANCEL_EXCEPTION_SOCKET;
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			retValue = CANCEL_EXCEPTION_TIMEOUT;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			retValue = CANCEL_EXCEPTION_IO;
		} finally {
			// Count 2 gives up to three attempts: 2 becomes 1 and retries, 1 becomes 0 and
			// retries, and 0 becomes -1 and reports.
			if ((--mCount < 0) || (retValue == 0) || (retValue == CANCEL_BY_CLIENT)) {
				if (mOnAccuCityLocationListener != null) {
					final int ret = retValue;
					final String[] names = cityNames, codes = locations;
					// The listener is posted to the main looper because this code runs on the
					// worker thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							mOnAccuCityLocationListener.onSearchResult(ret, names, codes);
						}
					});
				}
			} else {
				// retry with one attempt less
				AccuLocationSearchTask retry = new AccuLocationSearchTask();
				// The retry keeps the same listener and the already reduced count, and this
				// attempt then ends without reporting.
				retry.setOnAccuCityLocationListener(mOnAccuCityLocationListener);
				retry.execute(mSearchWord, mCount);
				return null;
			}
		}

		return null;
	}

	public void setOnAccuCityLocationListener(OnAccuCityLocationListener onAccuCityLocationListener) {
		mOnAccuCityLocationListener = onAccuCityLocationListener;
	}
}
