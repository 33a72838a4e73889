/*
 * Downloads spoken audio for a text string into one fixed file on a background thread and reports
 * an integer result code to a listener. start() cancels any running task before it launches a new
 * one. The task takes the language from the current configuration locale, requests the audio over
 * HTTP, streams the response into Constants.MP3_PATH, and maps each exception type to a code from
 * SpeechCityWeather. destroy() cancels the task and drops the locale manager and the listener.
 */
package com.sylerex.tablet.bgtweather.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sylerex.tablet.bgtweather.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class FetchTTSMp3 {

	private static final String TAG = "FetchTTSMp3";
	/**
	 * Set in the constructor and cleared by destroy(). onPostExecute checks it for null before
	 * calling it.
	 */
	private FetchMp3Listener mListener = null;
	private FetchMp3Task mTask = null;
	private LocaleManager mLocaleMgr = null;
	
	public interface FetchMp3Listener {
		public void onFinished(int result);
	}
	
	public FetchTTSMp3(Context context, FetchMp3Listener listener) {
		
		mListener = listener;
		mLocaleMgr = new LocaleManager(context);

	}
	
	/**
	 * A second call interrupts the earlier download, so only the latest text's result reaches the
	 * listener. A task cancelled with cancel(true) goes to onCancelled instead of onPostExecute.
	 */
	public void start(String text) {
		
		Log.d(TAG, "##### start() text = " + text);
		
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		
		mTask = new FetchMp3Task();
		mTask.execute(text);
		
	}
	
	public void destroy() {
		
		Log.d(TAG, "##### destroy()");
		
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		
		if (mLocaleMgr != null) {
			mLocaleMgr.destroy();
			mLocaleMgr = null;
		}
		
		mListener = null;
		
	}
	
	/**
	 * Takes the text as params[0]. The Integer it returns is passed to onPostExecute on the UI
	 * thread.
	 */
	public class FetchMp3Task extends AsyncTask<Object, Void, Integer> {

		private static final String TAG = "FetchMp3Task";
		
		@Override
		protected Integer doInBackground(Object... params) {
			
			Integer result = SpeechCityWeather.NO_EXCEPTION;
			
			// The null returned here is never delivered, because a cancelled task skips
			// onPostExecute.
			if (isCancelled()) return null;
			
			String text = (String) params[0];
			
			Locale local = mLocaleMgr.getLocale();
			// Only the language code goes into the tl parameter, e.g. "en" from en_US. The country
			// part is dropped.
			String language = local.getLanguage();
			
			try {
				
				// UTF-8 URL encoding makes the text safe for the query, e.g. "light rain" becomes
				// "light+rain".
				String path = "http://translate.google.com/translate_tts?tl=" + language + "&q=" + URLEncoder.encode(text, "utf-8");
				Log.e(TAG, "path = " + path);
				
		        URL url = new URL(path);
		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        conn.addRequestProperty("User-Agent", "Mozilla/5.0");
		        conn.setRequestMethod("GET");
		        conn.setDoOutput(false);
		        conn.connect();
		        
		        // FileOutputStream truncates the file, so each download replaces the audio of the
		        // previous text.
		        FileOutputStream fout = new FileOutputStream(new File(Constants.MP3_PATH));
		        InputStream in = conn.getInputStream();  
		        
		        byte[] buffer = new byte[1024];
		        int len = -1;  
		        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
		        while ((len = (in.read(buffer))) > 0) {  
		        	fout.write(buffer,0,len);  
		        }  
		        fout.close();
		        
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				result = SpeechCityWeather.UNSUPPORTED_ENCODING_EXCEPTION;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				result = SpeechCityWeather.MALFORMED_URL_EXCEPTION;
			} catch (ProtocolException e) {
				e.printStackTrace();
				result = SpeechCityWeather.PROTOCOL_EXCEPTION;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = SpeechCityWeather.FILE_NOT_FOUND_EXCEPTION;
			} catch (IOException e) {
				e.printStackTrace();
				result = SpeechCityWeather.IO_EXCEPTION;
			}
			
			return result;
		}
		
		/**
		 * Runs on the UI thread and does nothing once destroy() has cleared the listener.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (mListener != null) {
				mListener.onFinished(result);
			}
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "FetchMp3Task onCancelled()");
			super.onCancelled();
		}
		
	}

}
