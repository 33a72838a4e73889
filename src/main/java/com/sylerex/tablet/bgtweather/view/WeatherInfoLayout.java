/*
 * An AbsoluteLayout that wires together an upper and a lower sub-layout: initView finds both,
 * initializes them, hands the stored Handler to the lower one and caches the text and image views
 * inside them. Setters write to those cached views, and the city, description and temperature
 * setters also forward the same value to the lower layout. Most setters skip null views and so do
 * nothing before initView or after destroy, while hideSomeView, showSomeView and setFetchWeatherOK
 * need initView to have run. destroy releases both sub-layouts and drops every cached reference.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;

public class WeatherInfoLayout extends AbsoluteLayout {
	private static final String TAG = "WeatherInfoLayout";
	private Context mContext = null;
	
	private MainUpperLayout mMainUpperLayout = null;
	private MainLowerLayout mMainLowerLayout = null;
	
	private TextView mCurTime = null;
	private TextView mCurTime_PAM = null;
	private TextView mCurDate = null;
	private TextView mUpdateTime = null;
	private TextView mTemperature = null;
	private TextView mTemperature_H = null;
	private TextView mTemperature_L = null;
	private TextView mCity = null;
	private TextView mWeatherState = null;
	private TextView mTotalCityCount = null;

	private ImageView mShareButton = null;
	private ImageView mUpdateButton = null;
	private ImageView mBusyCursor = null;
	private CustomViewer mScrollForecastViewer = null;
	/**
	 * Only handed to the lower layout inside initView, so setHandler must be called before
	 * initView for the lower layout to receive it.
	 */
	private Handler mHandler = null;


	public WeatherInfoLayout(Context context) {
		super(context);
		mContext = context;
	}

	public WeatherInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public WeatherInfoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void initView() {
		
		// Both casts require the layout to use these types for the two ids; an id that is not
		// found gives null and initView throws on the next lines.
		mMainUpperLayout = (MainUpperLayout) this.findViewById(R.id.main_upper_area);
		mMainLowerLayout = (MainLowerLayout) this.findViewById(R.id.main_lower_area);
		
		mMainUpperLayout.initView();
		mMainLowerLayout.initView();
		
		mMainLowerLayout.setHandler(mHandler);
		
		// City, time, date, temperature and description views live in the upper area; the buttons,
		// busy cursor, update time, city count and forecast viewer live in the lower area.
		mCity = (TextView) mMainUpperLayout.findViewById(R.id.textview_city);
		mCurTime = (TextView) mMainUpperLayout.findViewById(R.id.textview_time);
		mCurTime_PAM = (TextView) mMainUpperLayout.findViewById(R.id.textview_time_pam);
		mCurDate = (TextView) mMainUpperLayout.findViewById(R.id.textview_date);
		mTemperature = (TextView) mMainUpperLayout.findViewById(R.id.textview_temperature);
		mTemperature_H = (TextView) mMainUpperLayout.findViewById(R.id.textview_temperature_high);
		mTemperature_L = (TextView) mMainUpperLayout.findViewById(R.id.textview_temperature_low);
		mWeatherState = (TextView) mMainUpperLayout.findViewById(R.id.textview_temperature_desc);
		
		mShareButton = (ImageView) mMainLowerLayout.findViewById(R.id.button_share);
		mUpdateButton = (ImageView) mMainLowerLayout.findViewById(R.id.button_update);
		mBusyCursor = (ImageView) mMainLowerLayout.findViewById(R.id.image_busy_cursor);
	    mUpdateTime = (TextView) mMainLowerLayout.findViewById(R.id.update_date_time);
	    mTotalCityCount = (TextView) mMainLowerLayout.findViewById(R.id.total_city_count);
	    mTotalCityCount = (TextView) mMainLowerLayout.findViewById(R.id.total_city_count);
	    mScrollForecastViewer = (CustomViewer) mMainLowerLayout.findViewById(R.id.lower_forecast_area);
	    
		 
	}
	
	/**
	 * Each sub-layout's destroy runs at most once because its field is nulled right after;
	 * afterwards the guarded setters do nothing and the unguarded methods throw.
	 */
	public void destroy() {
		if (mMainUpperLayout != null) {
			mMainUpperLayout.destroy();
			mMainUpperLayout = null;
		}
		
		if (mMainLowerLayout != null) {
			mMainLowerLayout.destroy();
			mMainLowerLayout = null;
		}
		
		mCity = null;
		mCurTime = null;
		mCurTime_PAM = null;
		mCurDate = null;
		mTemperature = null;
		mTemperature_H = null;
		mTemperature_L = null;
		mWeatherState = null;
		mShareButton = null;
		mUpdateButton = null;
		mBusyCursor = null;
		mUpdateTime = null;
		mTotalCityCount = null;
		mScrollForecastViewer = null;
		mContext = null;
	}
	
	/**
	 * Puts the screen in a loading state: hides buttons, cursor and weather values, empties both
	 * lists by passing null data with unit 0, and shows the loading message in the city view.
	 */
	public void hideSomeView() {
		mShareButton.setVisibility(View.GONE);
    	mUpdateButton.setVisibility(View.GONE);
    	mBusyCursor.setVisibility(View.GONE);
    	mTemperature.setVisibility(View.GONE);
    	mTemperature_H.setVisibility(View.GONE);
    	mTemperature_L.setVisibility(View.GONE);
    	mWeatherState.setVisibility(View.GONE);
    	mUpdateTime.setVisibility(View.GONE);
    	setForecastInfo(null, 0);
    	setDetailInfo(null, 0);
    	mCity.setText(R.string.message_loading_current);
	}
	
	/**
	 * Undoes hideSomeView's visibility changes and clears the city text, but the forecast and
	 * detail lists stay empty until setForecastInfo and setDetailInfo are called again.
	 */
	public void showSomeView() {
		mShareButton.setVisibility(View.VISIBLE);
    	mUpdateButton.setVisibility(View.VISIBLE);
    	mBusyCursor.setVisibility(View.VISIBLE);
    	mTemperature.setVisibility(View.VISIBLE);
    	mTemperature_H.setVisibility(View.VISIBLE);
    	mTemperature_L.setVisibility(View.VISIBLE);
    	mWeatherState.setVisibility(View.VISIBLE);
    	mUpdateTime.setVisibility(View.VISIBLE);
    	mCity.setText("");
	}
	
	/**
	 * The same text goes to the upper city view and to the lower layout, each skipped when null.
	 */
	public void setCityText(String value) {
		if (mCity != null)
			mCity.setText(value);
		
		if (mMainLowerLayout != null) {
			mMainLowerLayout.setCurrentCityName(value);
		}
	}

	public TextView getCityTextView() {
		
		return mCity;
	}

	/**
	 * Follows the same two-target pattern as setCityText, for the weather description.
	 */
	public void setWeatherDescription(String value) {
		if (mWeatherState != null)
			mWeatherState.setText(value);
		
		if (mMainLowerLayout != null) {
			mMainLowerLayout.setCurrentWeatherDescription(value);
		}
	}
	
	/**
	 * Also forwarded to the lower layout, so both areas show the same current temperature.
	 */
	public void setTemperatureText(String value) {
		if (mTemperature != null) {
			mTemperature.setText(value);
		}
		
		if (mMainLowerLayout != null) {
			mMainLowerLayout.setCurrentTemperature(value);
		}
	}
	
	public void setTimeText(String value) {
		
		if (mCurTime != null)
			mCurTime.setText(value);
	}
	
	public void setTimePAMText(String value) {
		
		if (mCurTime_PAM != null)
			mCurTime_PAM.setText(value);
	}
	public void setDateText(String value) {
		
		if (mCurDate != null)
			mCurDate.setText(value);
	}
	
	public void setHighTemperatureText(String value) {
		
		if (mTemperature_H != null)
			mTemperature_H.setText(value);
	}
	
	public void setLowTemperatureText(String value) {
		
		if (mTemperature_L != null)
			mTemperature_L.setText(value);
	}
	
	public void setUpdateTimeText(String value) {
		
		if (mUpdateTime != null)
			mUpdateTime.setText(value);
	}
	
	public void setTotalCityCountText(String value) {
		if (mTotalCityCount != null)
			mTotalCityCount.setText(value);
	}
	
	/**
	 * data may be null; hideSomeView relies on that to clear the forecast list.
	 */
	public void setForecastInfo(WeatherItem data, int unit) {
		if (mMainLowerLayout != null) {
			mMainLowerLayout.setForecastListAdapter(data, unit);
		}

	}
	
	public void setDetailInfo(WeatherItem data, int unit) {
		if (mMainLowerLayout != null) {
			mMainLowerLayout.setDetailListAdapter(data, unit);
		}

	}
	
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
	
	public void setSpeakON(boolean flag) {
		if (mMainLowerLayout != null) {
			mMainLowerLayout.setSpeakON(flag);
		}
	}
	
	/**
	 * Returns null before initView or after destroy, otherwise the view's current text, which may
	 * be empty.
	 */
	public String getTemperatureText() {
		String value = null;
		if (mTemperature != null)
		{
			value = mTemperature.getText().toString();
		}
		return value;
	}
	
	public String getWeatherDescription() {
		String value = null;
		if (mWeatherState != null)
		{
			value = mWeatherState.getText().toString();
		}
		return value;
	}
	
	/**
	 * Has no null check, so it throws if called before initView or after destroy.
	 */
	public void setFetchWeatherOK(boolean ok) {
		mMainLowerLayout.setFetchWeatherOK(ok);
	}
	
	public void setTheme(String theme) {
		if (mMainLowerLayout != null) {
			mMainLowerLayout.setTheme(theme);
		}
	}
	/**
	 * The returned view is null before initView and after destroy.
	 */
	public ImageView getBusyCursor() {
		return mBusyCursor;
	}
	
	public CustomViewer getScrollForecastViewer() {
		return mScrollForecastViewer;
	}

}
