/*
 * Handles several broadcast actions: starting the weather service, refreshing stored local and
 * global weather entries, and rechecking connectivity in the background. A weather-update
 * broadcast loads every stored entry that has data and fetches the entries one at a time, where
 * each fetch's completion callback stores the result and starts the next fetch from a shared
 * index. When the local chain ends, the receiver broadcasts a widget-data update and then either
 * calls the registered listeners or, if none are registered, may post a notification. A static
 * listener list is shared by all instances, and the connectivity check sets the flag that gates
 * service starts.
 */
package com.sylerex.tablet.bgtweather.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.sylerex.tablet.bgtweather.MainActivity;
import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.service.database.GlobalWeatherStore;
import com.sylerex.tablet.bgtweather.service.database.WeatherStore;
import com.sylerex.tablet.bgtweather.weather.FetchWeatherTask;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Serves as the completion listener for the local fetch chain; the global chain uses the separate
 * anonymous listener below.
 */
public class WeatherUpdateReceiver extends BroadcastReceiver implements FetchWeatherTask.WeatherListener 
{
	public static final String TAG = "WeatherUpdateReceiver";
    /**
     * onConnectChanged is called from CheckNetworkTask.doInBackground, so it runs off the main
     * thread; onAutoUpdateCompleted runs when the local fetch chain ends.
     */
    public static interface WeatherUpdateReceiverListener {
        abstract public void onAutoUpdateCompleted();
        abstract public void onConnectChanged(boolean bConnect);
    }

    /**
     * Static, so every receiver instance shares it; it stays null until the first registration and
     * again after destroy().
     */
    private static ArrayList<WeatherUpdateReceiverListener> mListenerList = null;
    /**
     * Local and global chains keep separate tasks, so they run side by side; each task is
     * cancelled only when its own chain starts its next fetch.
     */
    private FetchWeatherTask mFetchWeatherTask = null;
    private FetchWeatherTask mGlobalFetchWeatherTask = null;
	
    private CheckNetworkTask mCheckNetworkTask = null;
	
	private WeatherStore mWeatherStore = null;
	private GlobalWeatherStore mGlobalWeatherStore = null;
	private ArrayList<WeatherItem> mWeatherList = null;
	private ArrayList<WeatherItem> mGlobalWeatherList = null;

	/**
	 * Position in mWeatherList of the entry whose fetch is in flight; onFinished uses it to find
	 * the store row to update.
	 */
	private int mFetchWeatherIndex = 0;
    private int mGlobalFetchWeatherIndex = 0;
    
	private Context mContext = null;
	
	/**
	 * Packed IPv4 value from lookupHost, or -1 when the host cannot be resolved.
	 */
	private int mHostAddress = -1;
	/**
	 * Starts true, so the service is started before any network check on this instance has
	 * finished.
	 */
	private boolean mIsNetworkConnected = true;
	
	/**
	 * Unlike the local chain, results here are added to the global store rather than written over
	 * an existing row, and the end of the chain sends no broadcast and calls no listeners.
	 */
	private FetchWeatherTask.WeatherListener mGlobalWeatherListener = new FetchWeatherTask.WeatherListener() {
        public void onFinished(WeatherItem wi) {
            if (wi != null) {
                mGlobalWeatherStore.addWeather(wi);
            }
            mGlobalFetchWeatherIndex++;
            if (mGlobalFetchWeatherIndex < mGlobalWeatherList.size()) {

                String url = mGlobalWeatherList.get(mGlobalFetchWeatherIndex)
                        .getWeatherValue("url");
                fetchGlobalWeather(url);
            }else {
                mGlobalWeatherList.clear();
                mGlobalFetchWeatherIndex = 0;
            }
        }
    };
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "update receiver start!");
		mContext = context;
		if ("com.sylerex.tablet.bgtweather.action.CALL_WEATHER_SERVICE".equals(intent.getAction())) {
			Log.e(TAG, "call weather service!");
			if (mIsNetworkConnected) {
				Intent i = new Intent("com.sylerex.tablet.bgtweather.service.WeatherService");
				i.setPackage(context.getPackageName());
				context.startService(i);
			}
		} else if ("com.sylerex.tablet.bgtweather.action.WEATHER_UPDATE".equals(intent.getAction())) {
			Log.e(TAG, "weather update!");
			// Both chains share one try block, so a RemoteException from the local refresh skips
			// the global refresh.
			try {
				updateWeatherDB(context);
				updateGlobalWeatherDB(context);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The service start does not wait for the fetch chains; they continue asynchronously.
			if (mIsNetworkConnected) {
				Intent i = new Intent("com.sylerex.tablet.bgtweather.service.WeatherService");
				i.setPackage(context.getPackageName());
				context.startService(i);
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.d(TAG, "device boot completed!, weather update receiver is broadcast!");
			if (mIsNetworkConnected) {
				Intent i = new Intent("com.sylerex.tablet.bgtweather.service.WeatherService");
				i.setPackage(context.getPackageName());
				context.startService(i);
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) || 
				"com.sylerex.tablet.bgtweather.action.CHECK_NETWORK".equals(intent.getAction())) {
			Log.d(TAG, "check network !");
			// Cancelling the previous check means only the newest check reaches onPostExecute and
			// sets mIsNetworkConnected.
			if(mCheckNetworkTask != null) {
				mCheckNetworkTask.cancel(true);
				mCheckNetworkTask = null;
			}
			mCheckNetworkTask = new CheckNetworkTask();
			mCheckNetworkTask.execute(intent);
		}
	}
	
	/**
	 * Rebuilds the list from store ids 0 to count-1, keeping only entries with data. For example,
	 * with a count of 3 where entry 1 has no data, the list holds entries 0 and 2, and they are
	 * fetched in that order. A count of 0 leaves the list empty and starts nothing.
	 */
	private void updateWeatherDB(Context context) throws RemoteException {
		if (mWeatherStore == null) {
			mWeatherStore = new WeatherStore(context);
		}
		if (mWeatherList == null) {
			mWeatherList = new ArrayList<WeatherItem>();
		} else {
			mWeatherList.clear();
		}
		int counts = mWeatherStore.getWeatherCount();
		if (counts > 0) {
			for (int i = 0; i < counts; i++) {
				WeatherItem weather = mWeatherStore.getWeatherAtId(i);
				if (weather != null && weather.hasData()) {
					weather.setUpdating(true);
					mWeatherList.add(weather);
				}
			}

			mFetchWeatherIndex = 0;
			if (!mWeatherList.isEmpty()) {
				String url = mWeatherList.get(0).getWeatherValue("url");
				fetchWeather(url);
			}
		}
	}
	
	/**
	 * Mirrors updateWeatherDB for the global store, resetting the global index before the first
	 * fetch.
	 */
	private void updateGlobalWeatherDB(Context context) throws RemoteException {
        if (mGlobalWeatherStore == null) {
            mGlobalWeatherStore = new GlobalWeatherStore(context);
        }
        if (mGlobalWeatherList == null) {
            mGlobalWeatherList = new ArrayList<WeatherItem>();
        } else {
            mGlobalWeatherList.clear();
        }
        int counts = mGlobalWeatherStore.getWeatherCount();
        if (counts > 0) {
            for (int i = 0; i < counts; i++) {
                WeatherItem weather = mGlobalWeatherStore.getWeatherAtId(i);
                if (weather != null && weather.hasData()) {
                    weather.setUpdating(true);
                    mGlobalWeatherList.add(weather);
                }
            }

            mGlobalFetchWeatherIndex = 0;
            if (mGlobalWeatherList != null && !mGlobalWeatherList.isEmpty()) {
                String url = mGlobalWeatherList.get(0).getWeatherValue("url");
                fetchGlobalWeather(url);
            }
        }
    }
	
	/**
	 * Any running local fetch is cancelled first; the URL travels as the fourth task parameter,
	 * and the first three are null.
	 */
	private void fetchWeather(String url) {
		if (mFetchWeatherTask != null) {
			mFetchWeatherTask.cancel(true);
			mFetchWeatherTask = null;
		}
		mFetchWeatherTask = new FetchWeatherTask();
		mFetchWeatherTask.registerListener(this);
		mFetchWeatherTask.execute(null, null, null, url);
	}

	private void fetchGlobalWeather(String url) {
        if (mGlobalFetchWeatherTask != null) {
            mGlobalFetchWeatherTask.cancel(true);
            mGlobalFetchWeatherTask = null;
        }
        mGlobalFetchWeatherTask = new FetchWeatherTask();
        mGlobalFetchWeatherTask.registerListener(mGlobalWeatherListener);
        mGlobalFetchWeatherTask.execute(null, null, null, url);
    }
	
	private int lookupHost(String hostname) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        // Pack the first four address bytes into an int, lowest byte first
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
        return addr;
    }
	
	/**
	 * The lookup runs even when there is no active network. When the network is connected, a
	 * successful route request means connected; otherwise the result falls back to
	 * isConnectedOrConnecting. No active network gives false.
	 */
	private boolean checkConnectivity(Context context) {
        boolean bConnect = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        Log.d(TAG, "has active info : " + (info != null));
        mHostAddress = lookupHost("brog.accu-weather.com");
        if (info != null && info.isConnected()) {
            Log.d(TAG, "info type : " + info.getTypeName() + ", available : " + info.isAvailable());
            if (connectivityManager.requestRouteToHost(info.getType(), mHostAddress)) {
                bConnect = true;
            } else {
                bConnect = info.isConnectedOrConnecting();
            }
        }
        return bConnect;
    }
	
	/**
	 * Runs checkConnectivity on a background thread, because it performs the DNS lookup.
	 */
	private class CheckNetworkTask extends AsyncTask<Object, Void, Boolean> {
		protected Boolean doInBackground(Object... params) {
			boolean bConnect = false;
			if (isCancelled()) {
				return false;
			}
			// A CHECK_NETWORK intent carries none of the connectivity extras, so the flags default
			// to false and the outcome rests on checkConnectivity alone.
			Intent intent = (Intent) params[0];
			NetworkInfo networkInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER,
					false);
			
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
					false);
			// checkConnectivity is reached only when neither the failover flag nor the
			// no-connectivity flag is set.
			if (isFailover || noConnectivity || !checkConnectivity(mContext)) {
				bConnect = false;
				if(mListenerList != null){
					for(int i = 0; i<mListenerList.size();i++){
					if(mListenerList.get(i) != null){
					mListenerList.get(i).onConnectChanged(bConnect);
					}
				}
				}
			} else {
				bConnect = true;
				if(mListenerList != null){
					for(int i = 0; i<mListenerList.size();i++){
					if(mListenerList.get(i) != null){
					mListenerList.get(i).onConnectChanged(bConnect);
					}
				}
				}
			}
			return bConnect;
		}

		/**
		 * Runs on the main thread; a cancelled task never gets here, so mIsNetworkConnected keeps
		 * its previous value.
		 */
		protected void onPostExecute(Boolean result) {
			mIsNetworkConnected = result;
			Log.e(TAG, "mIsNetworkConnected = "+mIsNetworkConnected);
		}

		protected void onCancelled() {
			Log.d(TAG, "CheckNetworkTask onCancelled()");
			super.onCancelled();
		}
	}
    
	/**
	 * Advances the shared index after each result and fetches the next URL until the list is
	 * exhausted.
	 */
	public void onFinished(WeatherItem wi) 
	{
		if (mWeatherList != null)
		{
			// The store row of the city at the current list position is updated. A null result
			// is skipped but still advances the index, so one failed city never stops the chain.
			if (wi != null) mWeatherStore.updateWeather(mWeatherStore.getIdOfWeather(mWeatherList.get(mFetchWeatherIndex)), wi);
			mFetchWeatherIndex++;
			if (mFetchWeatherIndex < mWeatherList.size()) {
				String url = mWeatherList.get(mFetchWeatherIndex).getWeatherValue("url");
				fetchWeather(url);
			} else {
				// The chain is complete. Clearing the list lets a later update start fresh, and
				// the widget broadcast is sent whether or not listeners exist.
				mWeatherList.clear();
				Intent intent = new Intent("com.sylerex.tablet.bgtweather.action.UPDATE_WIDGET_DATA");
		    	if(mContext != null){
		    		mContext.sendBroadcast(intent);
		    	}
		    	// The notification path is taken only when the list is null, so an empty but
		    	// non-null list after unregistering posts nothing and calls nothing.
		    	if(mListenerList != null){
		    		for(int i = 0; i<mListenerList.size();i++){
						if(mListenerList.get(i) != null){
							mListenerList.get(i).onAutoUpdateCompleted();
						}
					}
		      Log.e(TAG,"fatch weather finished: WeatherHD2 opened!!!");
		    	} else {
		    		if(mContext != null){
		    			// The preference defaults to false, so no notification is posted unless
		    			// the setting has been stored as true.
		    			boolean isUpdateNotifitation = mContext.getSharedPreferences(
		    				    "Setting_File", Context.MODE_PRIVATE).getBoolean(
		    				    "Update_Notifitation", false);
		    			Log.e(TAG,"fatch weather finished: isUpdateNotifitation = "+isUpdateNotifitation);
		    			if(isUpdateNotifitation){
				    		String ns = Context.NOTIFICATION_SERVICE;
				    		NotificationManager mNotificationManager = 
				    			(NotificationManager)mContext.getSystemService(ns);
				    		CharSequence from = mContext.getString(R.string.notify_message);
			    	        int icon = R.drawable.bgt_w_status;
			    	        CharSequence notifyText = mContext.getString(
					    	        R.string.app_name);
			    	        // The notification's displayed time is set 500 ms ahead of now.
			    	        long wnext = System.currentTimeMillis()+500;
			    	        Notification notification = new Notification(icon, notifyText,wnext);
			    	        Intent intentNT = new Intent(mContext,MainActivity.class);
			    	        intentNT.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					    			Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    	        intentNT.addCategory(Intent.CATEGORY_DEFAULT);
			    	        PendingIntent pendingIntent = PendingIntent.getActivity(
				    	    		mContext, 0, intentNT, PendingIntent.FLAG_UPDATE_CURRENT);
			    	        notification.setLatestEventInfo(mContext, 
			    	        	mContext.getString(R.string.notify_update), from, pendingIntent);
			    	        // The ongoing flag keeps the notification in place, and the fixed id
			    	        // below makes a later notification replace this one.
			    	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
			    	        int HELLO_ID = 13158496;
			    	        mNotificationManager.notify(HELLO_ID, notification);
			    	        Log.e(TAG,"fatch weather finished: Send notifitation!!!");
		    			}
		    		}
		    	}
			}
		}
	}
	/**
	 * Duplicates are not checked, so registering the same listener twice makes it fire twice per
	 * event.
	 */
	public static void registerListener(WeatherUpdateReceiverListener listener){
		if(mListenerList == null){
			mListenerList = new ArrayList<WeatherUpdateReceiverListener>();
		}
		mListenerList.add(listener);
	}
	
	/**
	 * Removes every entry equal to the listener; the i-- re-examines the element shifted into the
	 * removed slot. With [a, b, a] and a, index 0 is removed, then b is kept, then the last a is
	 * removed.
	 */
	public static void unRegisterListener(WeatherUpdateReceiverListener listener){
		if(mListenerList != null){
			for(int i = 0; i<mListenerList.size();i++){
				if(mListenerList.get(i).equals(listener)){
					mListenerList.remove(i--);
				}
			}
		}
	}
	
	/**
	 * Setting the list to null makes the next registration create a new list, and until then
	 * completed local updates take the notification path.
	 */
	public static void destroy(){	
		if(mListenerList != null){
			mListenerList.clear();
			mListenerList = null;
		}
	}

}
