/*
 * Serves as the root view of the weather screen. initView looks up the upper area, the lower area
 * and the background surface, and the setters push text, adapters and flags into them. Touches go
 * to a GestureDetector and a PointEventCalculater: vertical flings hide both areas and post next
 * or previous city messages to the injected Handler, horizontal flings switch the lower grid, and
 * two-finger zooms post the arrange-city message. Call setHandler before initView, and initView
 * before touches arrive or view setters run; destroy releases the child areas last.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerex.tablet.bgtweather.Constants;
import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.weather.InfoController;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;

public class MainLayout extends AbsoluteLayout implements PointEventCalculater.OnTwoPointGestureListener{
	private static final String TAG = "MainLayout";

	private Context mContext = null;
	private int mWidth = 0;
	private int mHeight = 0;

	private boolean mIsPortrait;
	private boolean mIsFetchWeatherOK = false;

	/**
	 * Public day/night status. It starts at 0 and only judgeDayOrNight changes it.
	 */
	public int mStatusDayOrNight = 0;

	/** contain mCity,mCurTime,mTemperature,mCurDate,mWeatherState */
	private MainUpperLayout mMainUpperLayout = null;
	private MainLowerLayout mMainLowerLayout = null;
	private MainBackbroundSurfaceView mMainBackgroundSurfaceView = null;
	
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
	
	private Handler mHandler = null;
	private String mTheme = "com.sylerex.tablet.bgtweather";
	
	private GestureDetector mGestureDetector = null;
	
	/**
	 * Only flings produce actions; every other callback returns false so the detector treats them
	 * as unhandled.
	 */
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		public void onShowPress(MotionEvent e) {
			
		}
		
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		public void onLongPress(MotionEvent e) {
			
		}
		
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// The larger velocity component picks the axis. A positive velocityY is a downward
			// fling and goes to the next city. If both magnitudes are equal, neither branch runs,
			// but the fling is still reported as handled.
			if(Math.abs(velocityY) > Math.abs(velocityX))
			{
				if(velocityY > 0)
				{
					nextCity();
				}
				else if(velocityY < 0)
				{
					prevCity();
				}
			}
			else if(Math.abs(velocityX) > Math.abs(velocityY))
			{
				// A leftward fling (for example velocityX -900) passes false and any other
				// horizontal fling passes true, so the lower layout can pop its grid out from the
				// matching side.
				boolean isRightPopOut= true;
				if(velocityX<0){
					isRightPopOut = false;
				}else{
					isRightPopOut = true;
				}
				switchForcastToDetails(isRightPopOut);
			}
			return true;
		}
		
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};
	
	private PointEventCalculater mPointEventCalculater = null;
	
	public MainLayout(Context context) {
		super(context);
		mContext = context;
		
		initGestures();
	}

	public MainLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
		 mContext = context;
		 
		 initGestures();
	}

	public MainLayout(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		
		initGestures();
	}
	
	private void initGestures(){
		mGestureDetector = new GestureDetector(mGestureListener);
	}
	
	/**
	 * With the detector nulled, onTouchEvent skips fling detection but still feeds the point
	 * calculator.
	 */
	private void unInitGestures(){
		mGestureDetector = null;
	}
	
	/**
	 * Both areas are asked to hide before the message is posted. Without a handler the layouts
	 * still hide, but no city change is requested.
	 */
	private void nextCity(){
		hindLayout();
		
		if(mHandler != null){
			mHandler.sendEmptyMessage(Constants.MESSAGE_NEXT_CITY);
		}
	}
	
	private void prevCity(){
		hindLayout();
		
		if(null != mHandler){
			mHandler.sendEmptyMessage(Constants.MESSAGE_PREV_CITY);
		}
	}
	
	private void switchForcastToDetails(final boolean isRightPopOut){
		if(mMainLowerLayout != null){
			mMainLowerLayout.swithGridView(isRightPopOut);
		}
	}
	
	/**
	 * Both zoom directions from the point calculator end here, so pinching in or out opens the
	 * same arrange-city screen.
	 */
	public void arrageCity(){
		if(mHandler != null){
			mHandler.sendEmptyMessage(Constants.MESSAGE_OPEN_ARRANGE_CITY);
		}
	}
	
	/**
	 * Every event goes to both detectors. Returning true keeps this view receiving the rest of
	 * each gesture after the down event. mPointEventCalculater is created only in initView, so
	 * initView must run before touches arrive.
	 */
	public boolean onTouchEvent(MotionEvent event){
		if(mGestureDetector !=null){
			mGestureDetector.onTouchEvent(event);
		}
		
		mPointEventCalculater.calculateEvent(event);
		
		return true;
	}

	/**
	 * Zooming in and zooming out both trigger arrageCity.
	 */
	@Override
	public void doZoomBigger() {
		arrageCity();
	}

	@Override
	public void doZoomSmaller() {
		arrageCity();
	}
	
	/**
	 * Call this after the layout is inflated so that findViewById finds the three child areas, and
	 * after setHandler so that the lower area receives a non-null handler.
	 */
	public void initView(){
		this.mMainUpperLayout = (MainUpperLayout)findViewById(R.id.main_upper_area);
		this.mMainUpperLayout.initView();
		
		this.mMainLowerLayout = (MainLowerLayout)findViewById(R.id.main_lower_area);
		this.mMainLowerLayout.initView();
		this.mMainLowerLayout.setHandler(mHandler);
		
		this.mMainBackgroundSurfaceView = (MainBackbroundSurfaceView)findViewById(R.id.main_surface);
		this.mMainBackgroundSurfaceView.initView();
		
		// The text and image views are found inside their own child areas, not from this view
		// directly, so their ids only need to be unique within each area.
		mCity = (TextView)mMainUpperLayout.findViewById(R.id.textview_city);
		mCurTime = (TextView)mMainUpperLayout.findViewById(R.id.textview_time);
		mCurTime_PAM = (TextView)mMainUpperLayout.findViewById(R.id.textview_time_pam);
		mCurDate = (TextView)mMainUpperLayout.findViewById(R.id.textview_date);
		mTemperature = (TextView)mMainUpperLayout.findViewById(R.id.textview_temperature);
		mTemperature_H = (TextView)mMainUpperLayout.findViewById(R.id.textview_temperature_high);
		mTemperature_L = (TextView)mMainUpperLayout.findViewById(R.id.textview_temperature_low);
		mWeatherState = (TextView)mMainUpperLayout.findViewById(R.id.textview_temperature_desc);
		
		mShareButton = (ImageView)mMainLowerLayout.findViewById(R.id.button_share);
		mUpdateButton = (ImageView)mMainLowerLayout.findViewById(R.id.button_update);
		mBusyCursor = (ImageView)mMainLowerLayout.findViewById(R.id.image_busy_cursor);
		mUpdateTime = (TextView)mMainLowerLayout.findViewById(R.id.update_date_time);
		mTotalCityCount = (TextView)mMainLowerLayout.findViewById(R.id.total_city_count);
		
		// This view registers as the two-point listener, so confirmed zooms call doZoomBigger or
		// doZoomSmaller here.
		mPointEventCalculater = new PointEventCalculater();
		mPointEventCalculater.setOnSwitchListener(this);
	}
	
	/**
	 * Each child area is null-checked, so calling this before initView or after destroy only
	 * invalidates this view.
	 */
	public void hindLayout(){
		if(mMainUpperLayout != null){
			mMainUpperLayout.hindLayout();
		}
		if(mMainLowerLayout != null){
			mMainLowerLayout.hindLayout();
		}
		invalidate();
	}
	
	public void popLayout(){
		if(mMainUpperLayout != null){
			mMainUpperLayout.popLayout();
		}
		if(mMainLowerLayout != null){
			mMainLowerLayout.popLayout();
		}
		invalidate();
	}
	
	/**
	 * No city case use this function.
	 */
	public void hideSomeView(){
		// Needs initView first because none of these views is null-checked. It blanks the weather
		// widgets and the background surface.
		mShareButton.setVisibility(View.GONE);
		mUpdateButton.setVisibility(View.GONE);
		mBusyCursor.setVisibility(View.GONE);
		mTemperature.setVisibility(View.GONE);
		mTemperature_H.setVisibility(View.GONE);
		mTemperature_L.setVisibility(View.GONE);
		mWeatherState.setVisibility(View.GONE);
		mUpdateTime.setVisibility(View.GONE);
		if(mMainBackgroundSurfaceView != null){
			mMainBackgroundSurfaceView.setVisibility(View.GONE);
		}
		
		// A null item with unit 0 is passed to both lower-area list adapters.
		setForecastInfo(null, 0);
		setDetailInfo(null, 0);

		mCity.setText(R.string.message_select_a_loc);
	}
	
	/**
	 * Restores the views that hideSomeView removed, but does not refill the forecast or detail
	 * lists.
	 */
	public void showSomeView(){
		mShareButton.setVisibility(View.VISIBLE);
		mUpdateButton.setVisibility(View.VISIBLE);
		mBusyCursor.setVisibility(View.VISIBLE);
		mTemperature.setVisibility(View.VISIBLE);
		mTemperature_H.setVisibility(View.VISIBLE);
		mTemperature_L.setVisibility(View.VISIBLE);
		mWeatherState.setVisibility(View.VISIBLE);
		mUpdateTime.setVisibility(View.VISIBLE);
		if(mMainBackgroundSurfaceView != null){
			mMainBackgroundSurfaceView.setVisibility(View.VISIBLE);
		}
		// The city label stays blank until setCityText supplies a name.
		mCity.setText("");
	}


	/**
	 * Work happens only when the bounds change. The background surface gets this view's own size;
	 * for example, with left 0 and right 1280 it receives a width of 1280.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		Log.e(TAG, "onLayout()...............");
		
		if(changed){
			checkWindowOrientation();
			if(mMainBackgroundSurfaceView != null){
				mMainBackgroundSurfaceView.setScreenWidth(right - left);

				mMainBackgroundSurfaceView.setScreenHeight(bottom - top);
			}
		}
	}
	
	
	/**
	 * Orientation comes from the default display's metrics, not from this view's bounds. For
	 * example, 800x1280 gives portrait, while a square or wider display gives landscape. The
	 * result is also written to the static WeatherImageUtil.mIsPortrait, which other classes read.
	 */
	private void checkWindowOrientation(){
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		display.getMetrics(metrics);
		
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
		
		if(mHeight > mWidth){
			mIsPortrait = true;
		}
		else{
			mIsPortrait = false;
		}
		WeatherImageUtil.mIsPortrait = mIsPortrait;
	}
	
	/**
	 * Once the child areas are nulled, the null-checked setters become no-ops. setFetchWeatherOK,
	 * hideSomeView and showSomeView do not null-check, and a changed layout would need mContext,
	 * so none of these should run after this.
	 */
	public void destroy(){
		Log.d(TAG, "############# destroy()");
		unInitGestures();
		if(mMainUpperLayout != null){
			mMainUpperLayout.destroy();
			mMainUpperLayout = null;
		}
		if(mMainLowerLayout != null){
			mMainLowerLayout.destroy();
			mMainLowerLayout = null;
		}
		
		if(mMainBackgroundSurfaceView != null){
			mMainBackgroundSurfaceView.destroy();
			mMainBackgroundSurfaceView = null;
		}
		mContext = null;
	}
	
	/**
	 * mMainLowerLayout is dereferenced without a check, so only call this between initView and
	 * destroy.
	 */
	public void setFetchWeatherOK(boolean isFetchWeatherOK){
		this.mIsFetchWeatherOK = isFetchWeatherOK;
		mMainLowerLayout.setFetchWeatherOK(isFetchWeatherOK);
	}
	
	/**
	 * A null item leaves the previous day/night status unchanged.
	 */
	public void judgeDayOrNight(WeatherItem weather){
		if(weather != null){
			mStatusDayOrNight = InfoController.determineDayOrNight(weather);
		}
	}
	
	/**
	 * The city name also goes to the lower area. The same mirroring applies to the weather
	 * description and the temperature below.
	 */
	public void setCityText(final String city){
		if(mCity != null){
			mCity.setText(city);
		}
		if(mMainLowerLayout != null){
			mMainLowerLayout.setCurrentCityName(city);
		}
	}
	
	public TextView getCityTextView(){
		return mCity;
	}
	
	public void setWeatherDescription(final String textDesc){
		if(mWeatherState != null){
			mWeatherState.setText(textDesc);
		}
		if(mMainLowerLayout != null){
			mMainLowerLayout.setCurrentWeatherDescription(textDesc);
		}
	}
	
	public void setTemperatureText(final String tempText){
		if(mTemperature != null){
			mTemperature.setText(tempText);
		}
		if(mMainLowerLayout != null){
			mMainLowerLayout.setCurrentTemperature(tempText);
		}
	}
	
	/**
	 * These setters only touch their own TextView and are silent no-ops before initView.
	 */
	public void setTimeText(final String time){
		if(mCurTime != null){
			mCurTime.setText(time);
		}
	}

	public void setTimePAMText(final String time_pam){
		if(mCurTime_PAM != null){
			mCurTime_PAM.setText(time_pam);
		}
	}
	
	public void setDateText(final String date){
		if(mCurDate != null){
			mCurDate.setText(date);
		}
	}
	
	public void setHighTemperatureText(final String HTemperature){
		if(mTemperature_H != null){
			mTemperature_H.setText(HTemperature);
		}
	}
	
	public void setLowTemperatureText(final String LTempeature){
		if(mTemperature_L != null){
			mTemperature_L.setText(LTempeature);
		}
	}
	
	public void setUpdateTimeText(final String update_time){
		if(mUpdateTime != null){
			mUpdateTime.setText(update_time);
		}
	}
	
	public void setTotalCityCountText(final String total_city_count){
		if(mTotalCityCount != null){
			mTotalCityCount.setText(total_city_count);
		}
	}
	
	/**
	 * Forecast and detail items go to the lower area's adapters together with their unit value.
	 */
	public void setForecastInfo(final WeatherItem weatherItem,final int unit){
		if(mMainLowerLayout != null){
			mMainLowerLayout.setForecastListAdapter(weatherItem,unit);
		}
	}
	
	public void setDetailInfo(final WeatherItem weatherItem,final int unit){
		if(mMainLowerLayout != null){
			mMainLowerLayout.setDetailListAdapter(weatherItem,unit);
		}
	}
	
	/**
	 * The lower area receives this handler only in initView, so a later call changes only this
	 * view's reference.
	 */
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}
	
	public void setSpeakON(boolean isSpeakON) {
		if(mMainLowerLayout != null){
			mMainLowerLayout.setSpeakON(isSpeakON);
		}
	}
	
	/**
	 * Returns null until initView has found the temperature view.
	 */
	public String getTemperatureText(){
		return (mTemperature!=null)?mTemperature.getText().toString():null;
	}
	
	public String getWeatherDescription(){
		return (mWeatherState!=null)?mWeatherState.getText().toString():null;
	}
	
	/**
	 * Overrides View.getHandler to return the injected handler, or null until setHandler runs,
	 * instead of the view's own UI-thread handler.
	 */
	@Override
	public Handler getHandler(){
		return mHandler;
	}
	
	/**
	 * The listener is dropped if initView has not run yet.
	 */
	public void registerBgSurfaceViewListener(MainBackbroundSurfaceView.BgSurfaceViewListener listener){
		if(mMainBackgroundSurfaceView != null){
			mMainBackgroundSurfaceView.registerListener(listener);
		}
	}
	
	/**
	 * The theme is kept here even when the lower area is not yet available.
	 */
	public void setTheme(String theme){
		mTheme = theme;
		if(mMainLowerLayout != null){
			mMainLowerLayout.setTheme(mTheme);
		}
	}
	
	public void playVideo(final int dayOrNight, final int index){
	}
	
	public void stopVideo(){
		if(mMainBackgroundSurfaceView != null){
			mMainBackgroundSurfaceView.stopPlay();
		}
	}
	
	/**
	 * Empties the city, weather, temperature, time, date and update texts; the AM/PM and
	 * total-city-count texts keep their values.
	 */
	public void clearAll(){
		if (mCity != null) {
			mCity.setText("");
		}
		if (mWeatherState != null) {
			mWeatherState.setText("");
		}

		if (mTemperature != null) {
			mTemperature.setText("");
		}
		if (mCurTime != null) {
			mCurTime.setText("");
		}
		if (mCurDate != null) {
			mCurDate.setText("");
		}
		if (mTemperature_H != null) {
			mTemperature_H.setText("");
		}
		if (mTemperature_L != null) {
			mTemperature_L.setText("");
		}
		if (mUpdateTime != null) {
			mUpdateTime.setText("");
		}
	}
	
}
