/*
 * Runs the lower panel of the weather screen: it fills two grids, a four-day forecast and the
 * day's details, from one WeatherItem and slides them in and out. Its buttons mostly forward
 * clicks as empty messages to a Handler set by the host; the share button instead builds an image
 * and opens a share chooser. initView must run after the children exist and before any show,
 * switch or adapter call, because it binds the views and creates the animations those calls use.
 * The last WeatherItem given to setForecastListAdapter is kept and reused whenever the detail or
 * forecast grid is shown again, and destroy cancels and releases everything at the end.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.sylerex.accweather.AccuWeatherConstant;
import com.sylerex.tablet.bgtweather.Constants;
import com.sylerex.tablet.bgtweather.MainActivity;
import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.util.TimeUtil;
import com.sylerex.tablet.bgtweather.weather.InfoController;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Acts as its own listener for both move-down animations, so that the end of either one leads to
 * popLayout.
 */
public class MainLowerLayout extends RelativeLayout implements Animation.AnimationListener{
	
	private static final String TAG = "MainLowerLayout";
	private Context mContext = null;
	private Animation mMoveDownAnimation = null;
	private Animation mPopUpAnimation = null;
	private Animation mGridViewMoveDownAnimation = null;
	private Animation mGridViewPopUpAnimation = null;
	private Animation mGridViewLeftPopInAnimation = null;
	private Animation mGridViewRightPopInAnimation = null;
	private Animation mGridViewLeftPopOutAnimation = null;
	private Animation mGridViewRightPopOutAnimation = null;
	/**
	 * True while the panel is in its raised position; hindLayout and popLayout each act only when
	 * it is in the opposite state, so repeated calls do nothing.
	 */
	public boolean isLayoutShowed = true;
	
	private CustomGridView mForecastGridView = null;
	private CustomGridView mDetailGridView = null;
	
	/**
	 * Second copies of the two grids get the same adapters as the first pair every time, so both
	 * always show the same rows.
	 */
	private CustomGridView mForecastGridView1 = null;
	private CustomGridView mDetailGridView1 = null;
	
	private ImageView mSettingButton = null;
	private ImageView mIndexButton = null;
	private ImageView mShareButton = null;
	private ImageView mUpdateButton = null;
	private ImageView mSpeakButton = null;
	private ImageView mSpeakOffButton = null;
	private ImageView mGlobeButton = null;
	private ImageView mAccuWeatherButton = null;
	
	/**
	 * Receives every menu message; each click handler checks it for null, so clicks before
	 * setHandler or after destroy send nothing.
	 */
	private Handler mHandler = null;
	/**
	 * Tracks which grid is on screen, so swithGridView knows which one to dismiss and which one to
	 * show.
	 */
	private boolean isForecastGridViewShow = true;
	/**
	 * English day names are matched against the feed's daycode1; their indices follow Date.getDay,
	 * with Sunday as 0, so both paths give the same day number.
	 */
	private static String[] mWeekDayList = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	private String mCurrentCityName = null;
	private String mCurrentWeatherDescription = null;
	private String mCurrentTemperature = null;
	/**
	 * Static, so setFetchWeatherOK on one instance enables sharing for every instance that has its weather.
	 */
	private static boolean mIsFetchWeatherOK = false;
	private int mCurrentIconCode = 0;
	private WeatherItem mWeather = null;
	/**
	 * Overwritten on each share from the current weather: 0 when there is no weather, otherwise
	 * the value InfoController.determineDayOrNight returns.
	 */
	public int mStatusDayOrNight = 0;
	/**
	 * Temperature unit: 0 gives the Celsius suffix in the detail grid and any other value gives
	 * Fahrenheit; both adapter methods update it.
	 */
	private int mDegreeUnit = 0;
	
	private String mTheme = "";
	
	private boolean mIsPortrait;
	private int mWidth = 0;
	private int mHeight = 0;
	
	public MainLowerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		// Starts with the unit saved in preferences, defaulting to 0 when none is stored, so the
		// first grids use it before a caller passes one in.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("Setting_File", Context.MODE_PRIVATE);
		mDegreeUnit = sharedPreferences.getInt("Degree_Unit", 0);
	}
	
	public void initView()
	{	
		// findViewById only finds children that already exist, so this must run after the layout's
		// children are inflated.
		mForecastGridView = (CustomGridView)findViewById(R.id.gridview_forecast);	
		mDetailGridView = (CustomGridView)findViewById(R.id.gridview_detail_of_day);	
		mForecastGridView1 = (CustomGridView)findViewById(R.id.gridview_forecast1);	
		mDetailGridView1 = (CustomGridView)findViewById(R.id.gridview_detail_of_day1);	
		
		mDetailGridView.setSelector(R.drawable.back_alpha);
		mForecastGridView.setSelector(R.drawable.back_alpha);
		
		mDetailGridView1.setSelector(R.drawable.back_alpha);
		mForecastGridView1.setSelector(R.drawable.back_alpha);
		
		mSettingButton = (ImageView)findViewById(R.id.button_setting);
		mIndexButton = (ImageView)findViewById(R.id.button_index);
		mShareButton = (ImageView)findViewById(R.id.button_share);
		mUpdateButton = (ImageView)findViewById(R.id.button_update);
		mSpeakButton = (ImageView)findViewById(R.id.button_speak);
		mSpeakOffButton = (ImageView)findViewById(R.id.button_speakoff);
		mGlobeButton = (ImageView)findViewById(R.id.button_globe);
		mAccuWeatherButton = (ImageView)findViewById(R.id.button_accuweather);
		// Listeners and animations are set up before the first adapter call, and the first call
		// passes null weather so the grid shows day names from the device clock.
		initButtons();
		setupMenuAnimation();  
		setupGridViewAnimation();
		
		//set forecast ListItem
		setForecastListAdapter(null, mDegreeUnit);
		isForecastGridViewShow = true;
	}
	
	private void setupMenuAnimation()
	{
    	// RELATIVE_TO_SELF values are fractions of this view's own size: going from 0.0 to 1.0 on
    	// Y moves the panel down by its full height.
    	setAnimationCacheEnabled(true);
        mMoveDownAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        // Fill-after keeps the panel at its end position when the animation finishes, instead of
        // snapping back.
        mMoveDownAnimation.setFillAfter(true);
        mMoveDownAnimation.setDuration(Constants.MENU_ANIM_DURATION_TIME);
        //the layout pops back up when the move-down ends
        mMoveDownAnimation.setAnimationListener(this);
        
        mPopUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mPopUpAnimation.setFillAfter(true);
        mPopUpAnimation.setDuration(Constants.MENU_ANIM_DURATION_TIME);
	}
	
	private void setupGridViewAnimation()
	{		
    	setAnimationCacheEnabled(true);
        // Grid animations take 500 ms each; swithGridView's 325 ms delay is timed against this
        // length.
        mGridViewMoveDownAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        mGridViewMoveDownAnimation.setFillAfter(true);
        mGridViewMoveDownAnimation.setDuration(500);
        //the layout pops back up when the move-down ends
        mGridViewMoveDownAnimation.setAnimationListener(this);
        
        mGridViewPopUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mGridViewPopUpAnimation.setFillAfter(true);
        mGridViewPopUpAnimation.setDuration(500);
        
        // Starting at -1.0 of its own width, the grid enters from off-screen left; the right-hand
        // version starts at +1.0.
        mGridViewLeftPopInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mGridViewLeftPopInAnimation.setFillAfter(true);
        mGridViewLeftPopInAnimation.setDuration(500);
        
        mGridViewLeftPopOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mGridViewLeftPopOutAnimation.setFillAfter(true);
        mGridViewLeftPopOutAnimation.setDuration(500);
        
        mGridViewRightPopInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mGridViewRightPopInAnimation.setFillAfter(true);
        mGridViewRightPopInAnimation.setDuration(500);
        
        mGridViewRightPopOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mGridViewRightPopOutAnimation.setFillAfter(true);
        mGridViewRightPopOutAnimation.setDuration(500);
	}
	
	/**
	 * Cancels each animation before dropping it, and the null checks let it run even if setup
	 * never happened.
	 */
	private void destroyAnimation()
	{
		if(mMoveDownAnimation != null){
			mMoveDownAnimation.cancel();
			mMoveDownAnimation = null;
		}
		if(mPopUpAnimation != null){
			mPopUpAnimation.cancel();
			mPopUpAnimation = null;
		}
		if(mGridViewMoveDownAnimation != null){
			mGridViewMoveDownAnimation.cancel();	
			mGridViewMoveDownAnimation = null;
		}
		if(mGridViewPopUpAnimation != null){
			mGridViewPopUpAnimation.cancel();
			mGridViewPopUpAnimation = null;
		}
		if(mGridViewLeftPopInAnimation != null){
			mGridViewLeftPopInAnimation.cancel();
			mGridViewLeftPopInAnimation = null;
		}
		if(mGridViewLeftPopOutAnimation != null){
			mGridViewLeftPopOutAnimation.cancel();
			mGridViewLeftPopOutAnimation = null;
		}
		if(mGridViewRightPopInAnimation != null){
			mGridViewRightPopInAnimation.cancel();
			mGridViewRightPopInAnimation = null;
		}
		if(mGridViewRightPopOutAnimation != null){
			mGridViewRightPopOutAnimation.cancel();
			mGridViewRightPopOutAnimation = null;
		}
	}
	
	/**
	 * Starts the move-down; its end callback raises the panel again, so the panel dips and comes
	 * back up.
	 */
	public void hindLayout()
	{
		if(isLayoutShowed)
		{
			isLayoutShowed = false;
			startAnimation(mMoveDownAnimation);
		}
	}
	
	/**
	 * The end of this animation also calls popLayout, which does nothing here unless the panel is
	 * currently hidden.
	 */
	public void hindChildView(View view)
	{
		view.startAnimation(mGridViewMoveDownAnimation);
	}
	
	public void popLayout()
	{	
		if(!isLayoutShowed) {
			isLayoutShowed = true;
			startAnimation(mPopUpAnimation);
		}	
	}
	
	/**
	 * The direction flag chooses which off-screen side the grid slides in from: true for the
	 * right, false for the left.
	 */
	public void popChildView(View view, boolean isRightPopIn)
	{
		if(isRightPopIn){
			view.startAnimation(mGridViewRightPopInAnimation);
		}else{
			view.startAnimation(mGridViewLeftPopInAnimation);
		}
	}
	
	public void dismissChildView(View view, boolean isRightPopOut)
	{
		if(isRightPopOut){
			view.startAnimation(mGridViewRightPopOutAnimation);
		}else{
			view.startAnimation(mGridViewLeftPopOutAnimation);
		}
	}
	
	/**
	 * Most buttons send one empty message, with no data, to the host Handler; share and the two
	 * speak buttons also act locally.
	 */
	private void initButtons()
	{
		mSettingButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mHandler!=null)
					mHandler.sendEmptyMessage(Constants.MESSAGE_OPEN_SETTING);
				Log.d(TAG, "SettingButton clicked....");
			}
		});
		
		mIndexButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mHandler!=null)
					mHandler.sendEmptyMessage(Constants.MESSAGE_OPEN_ARRANGE_CITY);
				Log.d(TAG, "IndexButton clicked....");
				
			}
		});
		
		mShareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "ShareButton clicked....");
				Log.d(TAG, "mIsFetchWeatherOK = " + mIsFetchWeatherOK);
				// Sharing needs both the shared fetch flag and a weather object on this instance;
				// if either is missing the click does nothing apart from logging.
				if(mIsFetchWeatherOK && mWeather != null)
				{
					mStatusDayOrNight = judgeDayOrNight(mWeather);
					// The icon code is read again from the weather here, so any value given
					// earlier through setCurrentIconCode is replaced.
					mCurrentIconCode = fetchCurrentIcon_code(mWeather);
					String imageName = WeatherImageUtil.getWeatherImageName(mCurrentIconCode, mStatusDayOrNight, false);
				
					String imageFile = WeatherImageUtil.createSharedBitmap(mContext, mTheme, mCurrentCityName, mCurrentWeatherDescription, mCurrentTemperature, imageName);
					// A null or empty path, or a path whose file is missing, shows the same "no
					// image" toast rather than an empty share.
					if(imageFile != null && !imageFile.equals(""))
					{
						File downloadedPic = new File(imageFile);
						if(downloadedPic.exists())
						{
							// Sends the image as a JPEG stream through a chooser; the cast means
							// the context must be a MainActivity for the chooser to open.
							Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);
				               picMessageIntent.setType("image/jpeg");
				               Uri uri = Uri.fromFile(downloadedPic);
				               picMessageIntent.putExtra(Intent.EXTRA_STREAM, uri);
				               picMessageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				               String share = (String) getResources().getText(R.string.message_share_title);
				               int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
				               
				               Intent chooser = Intent.createChooser(picMessageIntent, share);
				               chooser.setFlags(flags);
				               ((MainActivity)mContext).startActivity(chooser);
						}
						else
						{
							String share = (String) getResources().getText(R.string.message_share_no_image);
				            Toast toast = Toast.makeText(mContext, share, Toast.LENGTH_LONG);
				            toast.show();
						}
					}
					else
					{
						String share = (String) getResources().getText(R.string.message_share_no_image);
			            Toast toast = Toast.makeText(mContext, share, Toast.LENGTH_LONG);
			            toast.show();
					}
				}
			}
		});
		
		mUpdateButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mHandler!=null){
					mHandler.sendEmptyMessage(Constants.MESSAGE_UPDATE_ALL_CITY);
				}
				Log.d(TAG, "UpdateButton clicked....");
			}
		});
		
		mSpeakButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "SpeakButton clicked....");
				
				// The two speak images share a spot and swap visibility, so only the one for the
				// next action can be tapped.
				mSpeakButton.setVisibility(View.INVISIBLE);
				mSpeakOffButton.setVisibility(View.VISIBLE);
				
				if(mHandler != null)
					mHandler.sendEmptyMessage(Constants.MESSAGE_SPEECH_START);
			}
		});
		
		mSpeakOffButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "SpeakOffButton clicked....");
				
				mSpeakOffButton.setVisibility(View.INVISIBLE);
				mSpeakButton.setVisibility(View.VISIBLE);
				
				if(mHandler != null)
					mHandler.sendEmptyMessage(Constants.MESSAGE_SPEECH_STOP);
			}
		});
		
		mGlobeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "GlobeButton clicked....");
				
				if(mHandler!=null)
					mHandler.sendEmptyMessage(Constants.MESSAGE_OPEN_GLOBE);
			}
		});
		
		mAccuWeatherButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mHandler!=null)
					mHandler.sendEmptyMessage(Constants.MESSAGE_OPEN_ACCUWEATHER);
				Log.d(TAG, "mAccuWeatherButton clicked....");
			}
		});
		
	}

	/**
	 * Hides the detail grid and clears its animation at once, which cuts short any slide-out still
	 * running, then rebuilds the forecast from the stored weather and unit.
	 */
	public void showForecastGridView(boolean isRightPopIn)
	{
		mDetailGridView.setVisibility(View.INVISIBLE);
		mDetailGridView.setAnimation(null);
		
		//set forecast ListItem
		setForecastListAdapter(mWeather, mDegreeUnit);
		
		mForecastGridView.setVisibility(View.VISIBLE);
		
		popChildView(mForecastGridView, isRightPopIn);
		
		invalidate();
		isForecastGridViewShow = true;
	}
	
	/**
	 * Only starts the slide-out; the grid is not set invisible, because fill-after keeps it
	 * off-screen.
	 */
	public void dismissForecastGridView(boolean isRightPopOut)
	{		
		dismissChildView(mForecastGridView, isRightPopOut);
		
		invalidate();
		isForecastGridViewShow = false;
	}
	
	/**
	 * Builds four forecast rows and attaches one adapter to both forecast grids. It also sets the
	 * time zone on TimeUtil's shared date formatter, which affects any other code using that
	 * formatter.
	 */
	public void setForecastListAdapter(WeatherItem weather, int unit)
	{
		Log.d(TAG, "##### setForecastListAdapter");
		mDegreeUnit = unit;
		mWeather = weather;
		//set timezone
		TimeZone z = InfoController.getTimeZone(weather);
		TimeUtil.getDateFormatter().setTimeZone(z);
		
		//forecast list valueplan
		ArrayList<HashMap<String, Object>> mForecastListItem = new ArrayList<HashMap<String, Object>>();
		
		int curWeekDay = 0;
		// With weather, the first day comes from matching daycode1 against the English names; if
		// nothing matches, curWeekDay stays 0, meaning Sunday.
		if(weather!=null)
		{
			String daycode = weather.getWeatherValue("daycode1");
			Log.e(TAG, "daycode1 = " + daycode);
			for(int i=0; i<mWeekDayList.length; i++)
			{
				if(daycode.equals(mWeekDayList[i]))
				{
					curWeekDay = i;
					break;
				}
			}
		}
		else
		{
			long time = System.currentTimeMillis();
			Log.e(TAG, "time2 = " + time);
			Date date = new Date(time);
			// Without weather, the device's current local day is used, for example Wednesday gives
			// 3.
			curWeekDay = date.getDay();
		}
		Log.e(TAG, "curWeekDay = " + curWeekDay);
		
		int nextWeekDay = curWeekDay;
		// Days wrap to index 0 at the end of WEEK_DAY_ARRAY; with a seven-entry array, a start of
		// 5 gives indices 5, 6, 0, 1.
		for(int i=0; i<4; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			String strWeekDay = InfoController.WEEK_DAY_ARRAY[nextWeekDay];
			map.put("Week_day", strWeekDay);
			
			nextWeekDay++;
			if(nextWeekDay >= InfoController.WEEK_DAY_ARRAY.length)
				nextWeekDay = 0;
			// With null weather a row holds only the day name, so the temperature and icon fields
			// stay empty in the layout.
			if(weather!=null)
			{
				// Forecast keys are numbered from 1, so row 0 reads hightemperature1 and so on.
				String temperature_H = weather.getWeatherValue("hightemperature" + (i+1));
				if(temperature_H != null)
				{
					if(temperature_H.equals(""))
					{
						// An empty value becomes "0" and is still passed through unit conversion;
						// a missing value becomes "0" without conversion.
						temperature_H = "0";
					}
					temperature_H = InfoController.getTemperatureString(temperature_H, unit);
				}
				else
				{
					temperature_H = "0";
				}
				
				String temperature_L = weather.getWeatherValue("lowtemperature" + (i+1));
				if(temperature_L != null)
				{
					if(temperature_L.equals(""))
					{
						temperature_L = "0";
					}
					temperature_L = InfoController.getTemperatureString(temperature_L, unit);
				}
				else
				{
					temperature_L = "0";
				}
				
				// Shown as high over low, for example "25°/14°".
				String temperature = temperature_H + "\u00b0" + "/" + temperature_L + "\u00b0";
				map.put("Temperature", temperature);
				
				String icon_day = weather.getWeatherValue("weathericonday" + (i+1));
				// A missing icon falls back to code 1; the code indexes the icon map, whose entry
				// then indexes the forecast drawable array.
				if(icon_day == null || icon_day.equals(""))
					icon_day = "1";
				int iconCode = Integer.parseInt(icon_day);
				int forecast_id = AccuWeatherConstant.FORECAST_ICON_CODE_IMAGE_MAP[iconCode];
				map.put("Weather_desp_icon", Constants.WEATHER_FORECAST_ICON[forecast_id]);
			}
			
			mForecastListItem.add(map);
		}
		
		
		//forecast list layout
		SimpleAdapter mForecastListItemAdapter = new SimpleAdapter(mContext, mForecastListItem,
				R.layout.forecast_listitem,
				new String[] { "Week_day", "Temperature", "Weather_desp_icon" },
				new int[] { R.id.week_day, R.id.temperature_low_high, R.id.weather_desp_icon });
		
		// Passing null first clears the old adapter before the new one is attached.
		mForecastGridView.setAdapter(null);
		mForecastGridView.setAdapter(mForecastListItemAdapter);
		
		mForecastGridView1.setAdapter(null);
		mForecastGridView1.setAdapter(mForecastListItemAdapter);
	}
	
	/**
	 * Mirror of showForecastGridView; it reuses the weather stored by the last
	 * setForecastListAdapter call, since setDetailListAdapter does not store it.
	 */
	public void showDetailGridView(boolean isRightPopIn)
	{		
		mForecastGridView.setVisibility(View.INVISIBLE);
		mForecastGridView.setAnimation(null);
		
		//set detail ListItem
		setDetailListAdapter(mWeather, mDegreeUnit);
				
		mDetailGridView.setVisibility(View.VISIBLE);
				
		popChildView(mDetailGridView, isRightPopIn);
		
		invalidate();
		isForecastGridViewShow = false;
	}
	
	public void dismissDetailGridView(boolean isRightPopOut)
	{		
		dismissChildView(mDetailGridView, isRightPopOut);
		
		invalidate();
		isForecastGridViewShow = true;				
	}
	
	
	/**
	 * Builds one row per DETAIL_ITEM_ARRAY entry from a six-value list, in the order temperature,
	 * humidity, wind speed, wind direction, sunrise and sunset; the item array must therefore have
	 * no more than six entries.
	 */
	public void setDetailListAdapter(WeatherItem weather, int unit)
	{
		mDegreeUnit = unit;
		
		String[] valueList = null;
		String windSpeed = "0";
		//Detail list valueplan
		ArrayList<HashMap<String, Object>> mDetailListItem = new ArrayList<HashMap<String, Object>>();
		
		// Placeholder values used when weather is null; only the temperature suffix depends on the
		// unit.
		if(unit == 0)
		{
			valueList= new String[]{"0\u00b0 C", "0%", "0KPH", "", "00:00", "00:00"};
		}
		else
		{
			valueList= new String[]{"0\u00b0 F", "0%", "0KPH", "", "00:00", "00:00"};
		}
		
		if(weather != null)
		{
			//Step1: get temperature
			String temp = weather.getWeatherValue("realfeel");
			// The "feels like" value comes first, with the plain temperature as the fallback when
			// it is missing or empty.
			if(temp == null || temp.equals(""))
				temp = weather.getWeatherValue("temperature");
			String temperature = "";
			if(temp.equals(""))
			{
				temperature = "0";
			}
			else
			{
				temperature = InfoController.getTemperatureString(temp, unit);
			}
			
			//Step2: get humidity
			String humidity = weather.getWeatherValue("humidity");
			if(humidity.equals(""))
			{
				humidity = "0";
			}
			
			//Step3: get wind speed
			windSpeed = weather.getWeatherValue("windspeed");
			if(windSpeed.equals(""))
			{
				windSpeed = "0";
			}
			String windSpeedText = windSpeed + "kph";
			
			//Step4: get wind direction
			String windDirection = weather.getWeatherValue("winddirection");
			
			//Step5: get sunrise
			String sunrise = weather.getWeatherValue("sunrise");	
			if(sunrise.equals(""))
			{
				sunrise = "00:00";
			}
			
			//Step6: get sunset
			String sunset = weather.getWeatherValue("sunset");
			if(sunset.equals(""))
			{
				sunset = "00:00";
			}
			
			//Step7: format the temperature
			if(unit == 0)
				temperature = temperature + "\u00b0 C";
			else
				temperature = temperature + "\u00b0 F";
			
			//Step8: calculate the wind direction
			String newWindDirection = "";
			// Each character of the feed's direction code is looked up in WIND_DIRECTION_MAP and
			// replaced by the string at the same index; characters with no match are dropped.
			for(int i=0; i<windDirection.length(); i++)
			{
				char c = windDirection.charAt(i);
				for(int j=0; j < AccuWeatherConstant.WIND_DIRECTION_MAP.length; j++)
				{
					if(c == AccuWeatherConstant.WIND_DIRECTION_MAP[j])
					{
						newWindDirection = newWindDirection + InfoController.WIND_DIRECTION_ARRAY[j];
						break;
					}
				}
			}
		
			valueList = new String[]{temperature, humidity, windSpeedText, newWindDirection, sunrise, sunset};
		}
		
			
		for(int i=0; i<InfoController.DETAIL_ITEM_ARRAY.length; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Detail_icon",Constants.WEATHER_DETAIL_ICON[i]);
			map.put("Detail_title", InfoController.DETAIL_ITEM_ARRAY[i]);
			map.put("Detail_value", valueList[i]);
			
			// Level 0 selects the first gauge icon; only the humidity row and the wind row get a
			// gauge at all.
			int level = 0;
			if(i==1)
			{
				//algorithm for humidity level
				String humidity = valueList[i].replace("%", "");
				if(humidity != null && !humidity.equals(""))
				{
					if(Float.parseFloat(humidity) > 0)
					{
						// Scales 0–100% onto 1–7, for example 55% gives (int)(3.85)+1 = 4, while
						// 100% gives 8 and is capped to 7 below; zero or negative values stay at
						// 0.
						level = (int)(Float.parseFloat(humidity) /100.0f * 7) + 1;
					}
					
					if(level > 7)
						level = 7;
				}
				
				map.put("Gadge_icon", Constants.WEATHER_DETAIL_LEVEL_ICON[level]);
			}
			else if(i==2)
			{
				//algorithm for wind level
				if(windSpeed != null && !windSpeed.equals(""))
				{
					// Uses the raw speed, not the text with "kph" added; for example 20 gives
					// (int)(1.4)+1 = 2, and speeds from about 86 upward reach the cap of 7.
					if(Float.parseFloat(windSpeed) > 0)
					{
						level = (int)(Float.parseFloat(windSpeed)/100.0f * 7) + 1;
					}
					
					if(level > 7)
						level = 7;
				}
				
				map.put("Gadge_icon", Constants.WEATHER_DETAIL_LEVEL_ICON[level]);
			}
			mDetailListItem.add(map);
		}
				
		//Detail list layout
		SimpleAdapter mDetailListItemAdapter = new SimpleAdapter(mContext, mDetailListItem,
			R.layout.detail_of_day_listitem,
			new String[] { "Detail_icon", "Detail_title", "Detail_value", "Gadge_icon"},
			new int[] { R.id.detail_icon, R.id.detail_title, R.id.detail_value, R.id.detail_gadge});
		mDetailGridView.setAdapter(null);
		mDetailGridView.setAdapter(mDetailListItemAdapter);
		
		mDetailGridView1.setAdapter(null);
		mDetailGridView1.setAdapter(mDetailListItemAdapter);
	}
	
	/**
	 * Null weather counts as 0; otherwise InfoController decides.
	 */
	public int judgeDayOrNight(WeatherItem weather)
	{
		if(weather == null)
			return 0;
		
		int result = InfoController.determineDayOrNight(weather);
		
		return result;
	}
	
	public int fetchCurrentIcon_code(WeatherItem weather)
	{
		int icon_code = 0;
		// A missing or empty code gives 0; a non-numeric code makes Integer.parseInt throw
		// NumberFormatException.
		String weatherCode = weather.getWeatherValue("weathericon");
		
		if(weatherCode != null && !weatherCode.equals(""))
			icon_code = Integer.parseInt(weatherCode);
		
		return icon_code;
	}

	/**
	 * Posts the slide-out at once and the slide-in of the other grid 325 ms later, from the
	 * opposite side, so the content seems to move in one direction: out to the right means the new
	 * grid comes in from the left.
	 */
	public void swithGridView(final boolean isRightPopOut)
	{
		// A new Handler is created on each call and is tied to the calling thread's Looper, so
		// this must be called from a thread that has one, such as the UI thread.
		Handler handler = new Handler();
		if(!isForecastGridViewShow)
		{
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					dismissDetailGridView(isRightPopOut);
				}
			});
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The show call hides the outgoing grid at 325 ms, before its 500 ms slide has
					// finished.
					showForecastGridView(!isRightPopOut);
				}
			}, 325);
		}
		else
		{
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					dismissForecastGridView(isRightPopOut);
				}
			});
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showDetailGridView(!isRightPopOut);
				}
			}, 325);
		}
	}
	
	/**
	 * After this call the views, handler and animations are null, so no other method here should
	 * be called on this instance.
	 */
	public void destroy()
	{
		Log.d(TAG, "############# destroy()");
		
		destroyAnimation();
		
		mHandler = null;
		mWeather = null;
		
		if(mForecastGridView != null)
		{
			mForecastGridView.destroy();
			mForecastGridView = null;
		}
		
		if(mDetailGridView != null)
		{
			mDetailGridView.destroy();
			mDetailGridView = null;
		}
		
		if(mForecastGridView1 != null)
		{
			mForecastGridView1.destroy();
			mForecastGridView1 = null;
		}
		
		if(mDetailGridView1 != null)
		{
			mDetailGridView1.destroy();
			mDetailGridView1 = null;
		}
		
		mSettingButton = null;
		mIndexButton = null;
		mShareButton = null;
		mUpdateButton = null;
		mSpeakButton = null;
		mSpeakOffButton = null;
		mGlobeButton = null;
		mAccuWeatherButton = null;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
	
	/**
	 * Overrides View.getHandler to return the message handler set by the host, or null, instead of
	 * the view's own handler.
	 */
	@Override
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		popLayout();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		// Children are laid out by the superclass first; the orientation flag is recomputed only
		// when the bounds changed.
		super.onLayout(changed, left, top, right, bottom);
		
		if ( changed) {
			int width = right - left;
			int height = bottom - top;
			
			if(mHeight > mWidth)
				mIsPortrait = true;
			else
				mIsPortrait = false;
		}
	}

	public void setCurrentCityName(String currentCityName) {
		this.mCurrentCityName = currentCityName;
	}

	public void setCurrentWeatherDescription(String currentWeatherDescription) {
		this.mCurrentWeatherDescription = currentWeatherDescription;
	}

	public void setCurrentTemperature(String currentTemperature) {
		this.mCurrentTemperature = currentTemperature;
	}

	public void setCurrentIconCode(int currentIconCode) {
		this.mCurrentIconCode = currentIconCode;
	}

	/**
	 * Writes the static flag, so the value applies to every instance of this layout.
	 */
	public void setFetchWeatherOK(boolean isFetchWeatherOK) {
		mIsFetchWeatherOK = isFetchWeatherOK;
	}

	public void setTheme(String mTheme) {
		this.mTheme = mTheme;
	}
	
	/**
	 * Sets which speak image shows without sending any message, so the host can match the buttons
	 * to the real speech state.
	 */
	public void setSpeakON(boolean isON)
	{
		if(isON)
		{
			mSpeakButton.setVisibility(View.VISIBLE);
			mSpeakOffButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			mSpeakButton.setVisibility(View.INVISIBLE);
			mSpeakOffButton.setVisibility(View.VISIBLE);
		}
	}
}
