/*
 * Starts weather fetches and turns the task's messages into UI feedback: a busy-cursor animation
 * or progress dialog while loading, and a timed message dialog on errors. Each loadWeather call
 * cancels any running task, creates a new FetchWeatherTask wired to mHandler, and executes it with
 * the argument in the slot the task reads. A listener attaches only to the current task, so
 * registerListener belongs after loadWeather. The Context must be an Activity, because the
 * constructor casts it for CustomDialog.
 */
package com.sylerex.tablet.bgtweather.weather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.view.BusyCursor;
import com.sylerex.tablet.bgtweather.view.CustomDialog;
import com.google.android.maps.GeoPoint;

public class LoadWeatherController {
	
	private static final String TAG = "LoadWeatherController";
	
	/**
	 * Message codes shared with FetchWeatherTask, which sends them to mHandler.
	 */
	public static final int MESSAGE_SHOW_PROGRESS_DIALOG = 0;
	public static final int MESSAGE_HIDE_PROGRESS_DIALOG = 1;
	public static final int MESSAGE_EXCEPTION_TIMEOUT = 2;
	public static final int MESSAGE_EXCEPTION_IO = 3;
	public static final int MESSAGE_EXCEPTION_NOT_EXIST = 4;
	
	private FetchWeatherTask mTask = null;
	
	private Context mContext = null;
	
	private ProgressDialog mLoadingProgressDialog = null;
	private BusyCursor mBusyCursor = null;
	private boolean mIsShowBusyCursor = true;
	
	private CustomDialog mDialog = null;
	
	private boolean mIsShowDialog = true;

	/**
	 * Created on the thread that builds this controller, so task messages are handled there even
	 * when they are sent from the background thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_HIDE_PROGRESS_DIALOG:
				// With the busy cursor turned off, neither the cursor nor the dialog is shown or
				// hidden.
				if (mIsShowBusyCursor) {
					if (mBusyCursor.IsActive()) {
						mBusyCursor.stopUpdateAnimation();
					} else {
						// When the cursor view is inactive, the dialog takes its place; clearing
						// the field lets the next show create a new one.
						if (mLoadingProgressDialog != null) {
							mLoadingProgressDialog.dismiss();
							mLoadingProgressDialog = null;
						}
					}
				}
				break;
			case MESSAGE_SHOW_PROGRESS_DIALOG:
				if (mIsShowBusyCursor) {
					if (mBusyCursor.IsActive()) {
						mBusyCursor.startUpdateAnimation();
					} else {
						// Only one dialog exists even if show arrives twice. It can be cancelled,
						// but its cancel listener does nothing, so cancelling it does not stop the
						// task.
						if (mLoadingProgressDialog == null) {
							String message = mContext.getResources()
									.getString(R.string.message_fetching);
							mLoadingProgressDialog = ProgressDialog
									.show(mContext, null, message, false, true,
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
												}
											});
						}
					}
				}
				break;
			case MESSAGE_EXCEPTION_TIMEOUT:
				if (mIsShowDialog)
					showDialog(R.string.exception_net_timeout);
				break;
			case MESSAGE_EXCEPTION_IO:
				if (mIsShowDialog)
					showDialog(R.string.exception_net_error);
				break;
			case MESSAGE_EXCEPTION_NOT_EXIST:
				if (mIsShowDialog)
					showDialog(R.string.exception_nodata);
				break;
			}
		}
	};
	
	public LoadWeatherController(Context context){
		mContext = context;
		mBusyCursor = new BusyCursor(mContext);
		mDialog = new CustomDialog((Activity)mContext);
	}
	
	private void createTask() {
		// Cancels the previous task so that only the newest one is tracked; an older task may
		// still send messages until it stops.
		destroyTask();
		mTask = new FetchWeatherTask();
		mTask.setHandler(mHandler);
	}
	
	public void loadWeather(GeoPoint geoPoint) {
		createTask();
		mTask.execute(geoPoint, null, null, null);
	}
	
	public void loadWeather(Location location) {
		createTask();
		mTask.execute(null, location, null, null);
	}

	/**
	 * The string goes into the city id slot, so the task calls fetchWeather(String) with it.
	 */
	public void loadWeather(String woeidOrUrl) {
		createTask();
		mTask.execute(null, null, woeidOrUrl, null);
	}
	
	public void loadWeatherByUrl(String url) {
		createTask();
		mTask.execute(null, null, null, url);
	}
	
	public void registerListener(FetchWeatherTask.WeatherListener listener){
		// If no loadWeather call has created a task yet, the listener is ignored.
		if(mTask != null){
			mTask.registerListener(listener);
		}
	}
	
	public void setBusyCursorView(ImageView iv){
		mBusyCursor.setCursorImage(iv);
	}
	
	public void showBusyCursor(boolean flag){
		mIsShowBusyCursor = flag;
	}
	
	private void showDialog(int stringId) {
		if (mDialog != null)
			mDialog.showMessageByTime(stringId, 3000);
	}
	
	public void setNeedToShowDialog(boolean flag){
		mIsShowDialog = flag;
	}
	
	private void destroyTask() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}
	
	public void destroy(){
		destroyTask();
		mHandler = null;
		mBusyCursor.destroy();
		mDialog.destroy();
	}
}
