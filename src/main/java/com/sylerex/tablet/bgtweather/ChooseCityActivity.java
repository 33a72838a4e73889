/*
 * Runs the map screen where the user picks a city to add to the saved weather list. Candidates
 * come from a long press on the map, a geocoder or AccuWeather search, the autocomplete box, or
 * the bundled default-city list. Candidates fill the parallel arrays mSearchCityNames,
 * mSearchLatLon and mGeoPoints, and a spinner is built over them. Choosing an entry starts a
 * LoadWeatherController whose onFinished callback checks for duplicates and posts to
 * ObtainCityWeatherHandler, which shows a WeatherLocationOverlay. The overlay's add button stores
 * the city in WeatherStore, plots it and broadcasts a widget update. onCreate's init calls depend
 * on one another's fields, so their order matters.
 */
package com.sylerex.tablet.bgtweather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.sylerex.accweather.AccuWeatherUtil;
import com.sylerex.tablet.bgtweather.location.AccuLocationSearchTaskNew;
import com.sylerex.tablet.bgtweather.location.GeoCoderLocationSearchTask;
import com.sylerex.tablet.bgtweather.map.CustomMapView;
import com.sylerex.tablet.bgtweather.service.LocaleReceiver;
import com.sylerex.tablet.bgtweather.service.WeatherUpdateReceiver;
import com.sylerex.tablet.bgtweather.service.database.WeatherStore;
import com.sylerex.tablet.bgtweather.view.CustomDialog;
import com.sylerex.tablet.bgtweather.view.WeatherLocationOverlay;
import com.sylerex.tablet.bgtweather.weather.FetchWeatherTask;
import com.sylerex.tablet.bgtweather.weather.InfoController;
import com.sylerex.tablet.bgtweather.weather.LoadWeatherController;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.sylerex.view.widget.GestureDetectLayout;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseCityActivity extends MapActivity implements
		FetchWeatherTask.WeatherListener, WeatherLocationOverlay.OnClickToAddCityListener,
		WeatherUpdateReceiver.WeatherUpdateReceiverListener, AccuLocationSearchTaskNew.OnAccuCityLocationListener {
	
	private static final String TAG = "ChooseCityActivity";
	/**
	 * Holds the application context from onCreate; onDestroy sets it to null, so it is only valid
	 * between those two calls.
	 */
	private Context mContext = null; 
	
	private CustomMapView mMapView;
	private WeatherStore mWeatherStore = null;
	private WeatherItem mWeather = null;
	private ArrayList<WeatherItem> mWeatherList = null;
	private List<Overlay> mMapOverlays = null;
	private Spinner mCitySpinner;
	private WeatherLocationOverlay mWeatherOverlay;
	private ViewGroup host;
	private Handler mHandler;
	private LoadWeatherController mLoadWeatherController = null;
	private ArrayAdapter<String> mCityAdapter;
	private GeoPoint mMyLocation = null;
	private int mDegreeUnit = 0;
	private CustomDialog mMessageDialog = null;
	private RelativeLayout mCitySerachBar = null;
	/**
	 * Cap on saved cities, compared with the store's count in onClickToAddCity.
	 */
	private int mMaxCityItem = Constants.MAX_CITY_ITEMS;
	
	/**
	 * Bundled city names, aligned by index with mCountriesLatLon: findCityIndex's result on one is
	 * used as an index into the other, so both resource arrays must match in length and order.
	 */
	String[] mCountriesStr;
	String[] mCountriesLatLon;
	/**
	 * Copied from InfoController in initCityCodeIndex and indexed by icon code in creatCityData.
	 */
	public static String[] WEATHER_TYPE_DESCRIPTION = null;
	
	/**
	 * Finishes the screen on a locale change, so strings and resources are reloaded the next time
	 * it is opened.
	 */
	private LocaleReceiver.LocaleListener mLocaleListener = new LocaleReceiver.LocaleListener() {
		
		@Override
		public void onLocaleChanged() {
			Log.e(TAG, "##### onLocaleChanged()");
			finish();
		}
	};
	
	/**
	 * Set once the first GPS fix has been animated to; the delayed fallback in
	 * aimToDefaultPointByDelay reads it to skip the default point.
	 */
	public boolean mIsAimToMyLocation = false;
	private Button mDefaultCitysButton = null;
	/**
	 * Swallows the first onItemSelected call after initSpinner sets an adapter, so only a real
	 * user choice starts a weather load.
	 */
	private boolean mIsFirstInit = true;
	/**
	 * Saved in the instance state, so a recreated activity can reopen the spinner when search
	 * results also survived.
	 */
	private boolean mIsSpinnerShow = false;
	private AutoCompleteTextView mCitySearchAutoCompleteTextView = null;
	/**
	 * Back and menu actions run on key-up only if this activity also saw the matching key-down.
	 */
	private boolean mIsPressedBack = false;
	private boolean mIsPressedMenu = false;
	/**
	 * Makes backToUpperCaller set the result and finish at most once.
	 */
	boolean mIsAlreadyBackToUpperCaller = false;
	
	private GeoCoderLocationSearchTask.GeoCoderLocationListener mGeoCoderLocationListener = new GeoCoderLocationSearchTask.GeoCoderLocationListener() {
		
		@Override
		public void onSearchResult(final String locations[], final String locationCodes[]) {
			Log.d(TAG, "##### onSearchResult");
			// Both arrays must be non-empty; otherwise a dismissable no-data message is shown for
			// three seconds. mGeoPoints is left as it was.
			if (locations != null && locations.length > 0 && locationCodes != null && locationCodes.length > 0) {
				mSearchCityNames = locations;
				mSearchLatLon = locationCodes;
				// Posted through mHandler, which was created in onCreate, so initSpinner runs on
				// the main thread.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						initSpinner();
					}
				});  
			} else {
				mMessageDialog.setClickToDismiss(true);
				mMessageDialog.showMessageByTime(R.string.exception_nodata, 3000);
			}
		}
	};
	
	/**
	 * Current spinner source; spinner position p maps to index p-1 in these arrays.
	 */
	String[] mSearchCityNames = null;
	String[] mSearchLatLon = null;
	GeoPoint[] mGeoPoints = null;
	GestureDetector.SimpleOnGestureListener mGestureListener = new mapLongPressListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate()........");
		mContext = getApplicationContext();
		// Must exist before getWeatherFromDB, which may send a message to it.
		mHandler = new ObtainCityWeatherHandler();
		// Both restores run before initView, which reads mIsSpinnerShow and the search arrays to
		// decide whether to reopen the spinner.
		restoreInstanceState(savedInstanceState);
		restoreDataFromPreInstanceBackup();
		getSharedPreferences();
		// Fills mWeatherList before initView; an empty list makes initMapView start GPS location,
		// and initCityOverlay plots each entry.
		getWeatherFromDB();
		// Loads mCountriesStr before initAutoCompleteSearchTextView builds its adapter from it.
		initCityCodeIndex();
		initView();
		initAutoCompleteSearchTextView();
		initButton();
		initCityOverlay();
		
		// Pairs with the unregister calls in onDestroy.
		WeatherUpdateReceiver.registerListener(this);
		
		// mMessageDialog was created in initView; with no saved cities, the user is told to
		// long-press the map.
		if (mWeatherList == null || mWeatherList.isEmpty()) {
			mMessageDialog.showMessageByTime(R.string.message_long_press, 3000);
		}
				
		LocaleReceiver.registerListener(mLocaleListener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e(TAG, "onSaveInstanceState()......");
		super.onSaveInstanceState(outState);
		outState.putBoolean("mIsSpinnerShow", mIsSpinnerShow);
	}
	
	public void restoreInstanceState(Bundle savedInstanceState) {
		Log.e(TAG, "restoreInstanceState.....");
		if (savedInstanceState != null) {
			mIsSpinnerShow = savedInstanceState.getBoolean("mIsSpinnerShow",false);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.e(TAG, "onRetainNonConfigurationInstance().......");
		Map<String, Object> map = new HashMap<String, Object>();
		if (mSearchCityNames != null && mSearchCityNames.length > 0) {
			map.put("mSearchLocations", mSearchCityNames);
		}
		if (mSearchLatLon != null && mSearchLatLon.length > 0) {
			map.put("mSearchLatLon", mSearchLatLon);
		}
		return map;
	}

	public void restoreDataFromPreInstanceBackup() {
		Log.i(TAG,
				"restoreImageListFromPreInstanceBackup()...............");
		// Null on a fresh launch; a key left out of the map restores as null.
		Map<String, Object> map = (Map<String, Object>) getLastNonConfigurationInstance();
		if (map != null) {
			mSearchCityNames = (String[]) map.get("mSearchLocations");
			mSearchLatLon = (String[]) map.get("mSearchLatLon");
		}
	}
	
	@Override
	protected void onResume() {
		Log.e(TAG, "onResume()");
		super.onResume();
		if (mMapView != null) {
			mMapView.setFitMapSpan();
		}
	}
	
	public void initView() {
		Log.e(TAG, "initView()........");
		setContentView(R.layout.choose_city);
		mMessageDialog = new CustomDialog(this);
		// Timed hints start out not dismissable by a tap; the error paths switch this on before
		// showing their messages.
		mMessageDialog.setClickToDismiss(false);
		initMapView();
		mCitySerachBar = (RelativeLayout) findViewById(R.id.city_serach_bar);
		// Reopens the spinner only when it was open before and both result arrays survived with
		// entries.
		if (mIsSpinnerShow && mSearchCityNames != null && mSearchLatLon != null 
				&& mSearchCityNames.length > 0 && mSearchLatLon.length > 0) {
			initSpinner();
		}
	}
	
	/**
	 * Attaches the long-press listener to the wrapping layout. When there are no saved cities, it
	 * enables device location, starts the fallback timer, and on the first fix animates to it,
	 * records mMyLocation and plots it.
	 */
	public void initMapView() {
		Log.e(TAG, "initMapView()...");
		mMapView = (CustomMapView) findViewById(R.id.mapview);

		mMapView.setBuiltInZoomControls(true);
		mMapOverlays = mMapView.getOverlays();
		final MapController controller = mMapView.getController();
		GestureDetectLayout layout = (GestureDetectLayout) findViewById(R.id.layout_choose_city);
		layout.setGestureListener(mGestureListener);
		
		if (mWeatherList == null || mWeatherList.isEmpty()) {
			final MyLocationOverlay overlay = new MyLocationOverlay(this, mMapView);
			overlay.enableMyLocation();
			String msg = (String) getResources().getText(R.string.message_gps_allocating);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			aimToDefaultPointByDelay(controller);
			overlay.runOnFirstFix(new Runnable() {

				@Override
				public void run() {
					// The second runnable runs after the animation, so the point is recorded and
					// plotted only once the map is centered on it.
					controller.animateTo(overlay.getMyLocation(), new Runnable() {

						@Override
						public void run() {
							mMyLocation = overlay.getMyLocation();
							addMyLocationOverlay();
							mIsAimToMyLocation = true;
							String msg = (String) getResources().getText(R.string.message_gps_allocate_ok);
							Toast.makeText(ChooseCityActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
			
			// Added so the location layer is drawn; onDestroy later disables location on every
			// MyLocationOverlay in this list.
			mMapOverlays.add(overlay);
		}
	}
	
	/**
	 * After Constants.AUTO_LOCATE_TIME, if no fix has arrived, zooms out to level 2 and centers on
	 * a fixed point. GeoPoint takes microdegrees, so 22639359 is 22.639359 degrees.
	 */
	public void aimToDefaultPointByDelay(final MapController controller){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				Log.e(TAG, "mIsAimToMyLocation = " + mIsAimToMyLocation);
				if (!mIsAimToMyLocation) {
					GeoPoint station_kaoshong = new GeoPoint(22639359, 120302628);
					controller.setZoom(2);
				    controller.animateTo(station_kaoshong);
				}
			}
			
		}, Constants.AUTO_LOCATE_TIME);
			
	}
	
	private void getSharedPreferences() {
		// Degree unit defaults to 0 when the preference is unset; it is passed to InfoController
		// and the overlays.
		mDegreeUnit = getSharedPreferences("Setting_File",
				Context.MODE_PRIVATE).getInt("Degree_Unit", 0);
	}
	
	public void initCityCodeIndex() {
		mCountriesStr = mContext.getResources().getStringArray(R.array.majorCities_world);
		mCountriesLatLon = mContext.getResources().getStringArray(R.array.majorCities_latlon_world);
		WEATHER_TYPE_DESCRIPTION = InfoController.WEATHER_TYPE_DESCRIPTION;
	}
	
	public void initButton() {
		mDefaultCitysButton = (Button) findViewById(R.id.default_cities_button);
		mDefaultCitysButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mSearchCityNames = mCountriesStr;
						mSearchLatLon = mCountriesLatLon;
						initSpinner();
					}
				});
			}
		});
	}
	
	/**
	 * A city counts as a duplicate only when the state matches (trimmed, ignoring case) and either
	 * the city name or both the lat and lon strings also match. For example, "Paris"/"TX" and
	 * "paris"/"tx" match, while the same name in a different state never does. trim is called on
	 * each value, so every field read must be non-null.
	 */
	private boolean checkIfInWeatherList(WeatherItem weather) {
		boolean result = false;
		if (mWeatherList != null && !mWeatherList.isEmpty()) {
			for (WeatherItem w : mWeatherList) {
				String state1 = w.getWeatherValue("state").trim();
				String state2 = weather.getWeatherValue("state").trim();
				if (state1.equalsIgnoreCase(state2)) {
					String city1 = w.getWeatherValue("city").trim();
					String city2 = weather.getWeatherValue("city").trim();
					if (city1.equalsIgnoreCase(city2)) {
						result = true;
						break;
					}
					String latitude1 = w.getWeatherValue("lat").trim();
					String latitude2 = weather.getWeatherValue("lat").trim();
					if (latitude1.equalsIgnoreCase(latitude2)) {
						String longitude1 = w.getWeatherValue("lon").trim();
						String longitude2 = weather.getWeatherValue("lon").trim();
						if (longitude1.equalsIgnoreCase(longitude2)) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Exact, case-sensitive match against the bundled names, returning the first hit or -1.
	 */
	private int findCityIndex(String searchText) {
		int index = -1;
		for (int i = 0; i < mCountriesStr.length; ++i) {  
	          if (searchText.equals(mCountriesStr[i])) {  
	                index = i;  
	                break;  
	             }  
		}  
		return index;
	}
	
	/**
	 * Builds spinner items with the prompt at position 0 and the names shifted by one. With three
	 * names there are four items, and picking position 2 loads index 1. performClick opens the
	 * dropdown right away.
	 */
	public void initSpinner() {
		// Reset on every rebuild because setting a new adapter fires one more selection callback.
		mIsFirstInit = true;
		mCitySpinner = (Spinner) findViewById(R.id.choose_city_spinner);
		String[] spinnerItems = new String[mSearchCityNames.length+1];
		spinnerItems[0] = (String) getResources().getText(R.string.message_select_a_loc);
		for (int i = 0; i < mSearchCityNames.length; i++) {
			spinnerItems[i+1] = mSearchCityNames[i];
		}
		mCityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
		mCityAdapter.setDropDownViewResource(R.layout.city_spinner_dropdown_style);
		if (mCitySpinner != null) {
			mCitySpinner.setAdapter(mCityAdapter);
			mCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
					if (mIsFirstInit) {
						mIsFirstInit = false;
					} else if (position > 0) {
						// position 0 is the "select a location" prompt
						startLoadWeather(position-1);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
			mCitySpinner.performClick();
			mIsSpinnerShow = true;
		}
	}
	
	public void initAutoCompleteSearchTextView() {
		// Suggestions come only from the bundled list, so an item click is resolved against
		// mCountriesStr.
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, mCountriesStr);
		mCitySearchAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.choose_city_autocomplete_textview);
		mCitySearchAutoCompleteTextView.setAdapter(adapter);
		mCitySearchAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Switches the code array to the bundled one so findCityIndex's index lines up
				// with it.
				mSearchLatLon = mCountriesLatLon;
				String city = mCitySearchAutoCompleteTextView.getEditableText().toString();
				int index = findCityIndex(city);  
				if (index != -1) {  
					startLoadWeather(index);
				}
				hideKeyboard();
			}
		});
		mCitySearchAutoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
	    	
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Enter sends the typed text, URL-encoded as UTF-8, to the geocoder search;
	            // returning false lets the key event continue to the view.
	            if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER){
	                String city = mCitySearchAutoCompleteTextView.getEditableText().toString();
	                if (city != null && !city.equals("")) {
	                	try {
							city = URLEncoder.encode(city, "utf-8");
							searchCitysFromGeoCoder(city);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							mMessageDialog.setClickToDismiss(true);
							mMessageDialog.showMessageByTime(R.string.exception_nodata, 3000);
						}
	                }
	                hideKeyboard();
	           }
	           return false;
	        }    
	    });
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCitySearchAutoCompleteTextView.getWindowToken(), 0);
	}
	
	/**
	 * A non-empty lat/lon code at the index is turned into an AccuWeather query URL; an empty code
	 * falls back to mGeoPoints at the same index. Either way the result arrives in onFinished.
	 */
	private void startLoadWeather(int index) {
		String latLon = mSearchLatLon[index];
		String url = AccuWeatherUtil.getWeatherQueryUrlByLatLon(latLon);
		if (latLon != null && !latLon.equals("")) {
			mLoadWeatherController = new LoadWeatherController(this);
			mLoadWeatherController.loadWeatherByUrl(url);
			mLoadWeatherController.registerListener(this);
		} else {
			GeoPoint geoPoint = mGeoPoints[index];
			Log.e(TAG, "LatitudeE6 = " + geoPoint.getLatitudeE6());
			Log.e(TAG, "LongitudeE6 = " + geoPoint.getLongitudeE6());
			mLoadWeatherController = new LoadWeatherController(this);
			mLoadWeatherController.loadWeather(geoPoint);
			mLoadWeatherController.registerListener(this);
		}
	}
	
	public void sendBroadcastToWidget() {
		Intent intent = new Intent("com.sylerex.tablet.bgtweather.action.UPDATE_WIDGET_DATA");
		sendBroadcast(intent);
	}
	
	/**
	 * Stops location updates, detaches this activity from both receivers and releases the map,
	 * store, controller and views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMessageDialog != null) {
			mMessageDialog.destroy();
			mMessageDialog = null;
		}
		WeatherUpdateReceiver.unRegisterListener(this);
		LocaleReceiver.unRegisterListener(mLocaleListener);
		
		if (mMapOverlays != null) {
			for (Overlay overlay : mMapOverlays) {
				// Disabling location stops the updates started in initMapView.
				if (overlay instanceof MyLocationOverlay) {
					((MyLocationOverlay) overlay).disableMyLocation();
				}
			}
			mMapOverlays.clear();
			mMapOverlays = null;
		}
		mWeatherOverlay = null;
		if (mMapView != null) {
			mMapView.destroy();
			mMapView = null;
		}

		host = null;
		if (mWeatherStore != null) {
			mWeatherStore.destroy();
			mWeatherStore = null;
		}
		mWeather = null;
		if (mWeatherList != null) {
			mWeatherList.clear();
			mWeatherList = null;
		}
		mDefaultCitysButton = null;
		mCitySpinner = null;
		mCitySearchAutoCompleteTextView = null;
		if (mCitySerachBar != null) {
			mCitySerachBar.removeAllViewsInLayout();
			mCitySerachBar = null;
		}
		if (mLoadWeatherController != null) {
			// Detaches this activity as the listener before the controller is destroyed.
			mLoadWeatherController.registerListener(null);
			mLoadWeatherController.destroy();
			mLoadWeatherController = null;
		}
		mContext = null;
		mGestureListener = null;
		mGeoCoderLocationListener = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		Log.e(TAG, "finalize()..................");
		super.finalize();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mIsPressedBack = true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mIsPressedMenu = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A back press first dismisses a shown weather overlay; only when none is shown does it leave
	 * the screen. Every key-up is consumed by returning true.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsPressedBack) {
				if (mMapOverlays.contains(mWeatherOverlay)) {
					mMapOverlays.remove(mWeatherOverlay);
					mWeatherOverlay = null;
					mMapView.invalidate();
				} else {
					backToUpperCaller(false);
				}
				mIsPressedBack = false;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mIsPressedMenu) {
				mIsPressedMenu = false;
			}
		}
		return true;
	}
	
	public void backToUpperCaller(boolean isJustChangeItem) {
		Log.e(TAG, "backToUpperCaller()..");
		if (!mIsAlreadyBackToUpperCaller) {
			mIsAlreadyBackToUpperCaller = true;
			// Returns RESULT_OK with no data intent.
			setResult(RESULT_OK, null);
			finish();
		}
	}
	
	/**
	 * Builds an ArrangeCityActivity.CityData with title "city,state". The icon code is parsed from
	 * weathericon and defaults to 0, and it indexes WEATHER_TYPE_DESCRIPTION, so weathericon "7"
	 * selects entry 7. The temperature is converted for mDegreeUnit and parsed to a float,
	 * defaulting to 0.
	 */
	public ArrangeCityActivity.CityData creatCityData(WeatherItem weather) {
		int icon_code = 0;
		String city = weather.getWeatherValue("city") + ","
				+ weather.getWeatherValue("state");

		String temperatureCode = weather.getWeatherValue("temperature");
		String weatherCode = weather.getWeatherValue("weathericon");
		if (weatherCode != null && !weatherCode.equals("")) {
			icon_code = Integer.parseInt(weatherCode);
		}
		String weatherDescription = WEATHER_TYPE_DESCRIPTION[icon_code];
		temperatureCode = InfoController.getTemperatureString(temperatureCode,mDegreeUnit);
		float temperature = 0.0f;
		if (temperatureCode != null && !temperatureCode.equals("")) {
			temperature = Float.parseFloat(temperatureCode);
		}
		
		int dayOrNight = judgeDayOrNight(weather);
		ArrangeCityActivity.CityData cityData = new ArrangeCityActivity.CityData(city, weatherDescription, icon_code, temperature, dayOrNight, false,false);

		return cityData;
	}
	
	public int judgeDayOrNight(WeatherItem weather) {
		// A null weather item gives 0 rather than a day/night lookup.
		return weather == null ? 0 : InfoController.determineDayOrNight(weather);
	}

	@Override
	protected boolean isLocationDisplayed() {
		return super.isLocationDisplayed();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Opens the store if needed and reads rows by index from 0 to count-1, skipping nulls. An
	 * empty store only sends an empty message with what 2 to mHandler.
	 */
	private void getWeatherFromDB() {
		if (mWeatherStore == null) {
			mWeatherStore = new WeatherStore(getApplicationContext());
		}
		if (mWeatherList == null) {
			mWeatherList = new ArrayList<WeatherItem>();
		}
		int count = mWeatherStore.getWeatherCount();
		Log.d(TAG, "weather count = " + count);
		if (count <=0) {
			mHandler.sendEmptyMessage(2);
		} else {
			for (int i = 0; i < count; i++) {
				WeatherItem weather = mWeatherStore.getWeatherAtId(i);
				if (weather != null) {
					mWeatherList.add(weather);
				}
			}
		}
	}
	
	public void initCityOverlay() {
		Log.e(TAG, "initCityOverlay()......");
		if (mWeatherList != null) {
			Log.e(TAG, "mWeatherList.size() =" + mWeatherList.size());
			for (WeatherItem weather : mWeatherList) {
				weather.getWeatherValue("url");
				String city = weather.getWeatherValue("city");
				String state = weather.getWeatherValue("state");
				String title = city + ", " + state;
				String latitudeStr = weather.getWeatherValue("lat");
				String longitudeStr = weather.getWeatherValue("lon");
				// Coordinates are stored as decimal strings and converted to the rational format
				// before being plotted.
				latitudeStr = transformFormat(latitudeStr);
				longitudeStr = transformFormat(longitudeStr);
				mMapView.addGeoPoint(title,null,null,0,null, latitudeStr, longitudeStr);
			}
			// Refits the map so every plotted city is in view.
			mMapView.setFitMapSpan();
		}
	}
	
	/**
	 * mMyLocation must be set before this runs. Microdegrees become decimal text, so 25033000 /
	 * 1E6f gives "25.033", which transformFormat then converts. Zoom 10 is applied only when there
	 * are no saved cities.
	 */
	public void addMyLocationOverlay() {
		String latitudeStr = (mMyLocation.getLatitudeE6() / 1E6f) + "";
		String longitudeStr = (mMyLocation.getLongitudeE6() / 1E6f) + "";
		Log.e(TAG, "mMyLocation.getLatitudeE6() = " + mMyLocation.getLatitudeE6());
		Log.e(TAG, "mMyLocation.getLongitudeE6() = " + mMyLocation.getLongitudeE6());
		latitudeStr = transformFormat(latitudeStr);
		longitudeStr = transformFormat(longitudeStr);
		mMapView.addGeoPoint("My location",null,null,0,null, latitudeStr, longitudeStr);
		mMapView.setFitMapSpan();
		if (mWeatherList.size() == 0) {
			mMapView.getController().setZoom(10);	
		}
	}
	
	// Converts decimal degrees into a "deg/1,min/1,millisec/1000" rational string
	public String transformFormat(String string_LatiLong) {
		String real_LatiLong = null;
		// Null, empty or unparseable input yields null.
		if (string_LatiLong != null && !string_LatiLong.equals("")) {
			try {
				int inti_LatiLong = 0;
				float float_LatiLong = Float.parseFloat(string_LatiLong);
				inti_LatiLong = (int) float_LatiLong;
				int minute = 0;
				int second = 0;
				String minuteStr = "";
				String secondStr = "";
				float temp_LatiLong = 0;

				// For 25.5: the whole part is 25 and the fraction 0.5, giving minute 30 with
				// remainder 0, so second is 0 and the result is "25/1,30/1,0/1000". Negative input
				// gives negative parts, as in "-25/1,-30/1,0/1000".
				temp_LatiLong = float_LatiLong - inti_LatiLong;
				minute = (int) (temp_LatiLong * 60);
				temp_LatiLong = temp_LatiLong * 60 - minute;
				second = (int) (temp_LatiLong * 60000);
				minuteStr = minute + "/1,";
				secondStr = second + "/1000";
				real_LatiLong = inti_LatiLong + "/1," + minuteStr + secondStr;
			} catch (Exception e) {
				Log.i(TAG,
						"While transform LatiLong String ...,exception = "
								+ e.getMessage());
				e.printStackTrace();
			}
		}
		return real_LatiLong;
	}
	
	/**
	 * Builds an overlay with its add button inside the host view and adds it to the map, without
	 * tracking it in mWeatherOverlay.
	 */
	public void addWeatherOverlay(WeatherItem weather) {
		Log.e(TAG, "addWeatherOverlay().....");
		Log.e(TAG, "weather = " + weather);
		if (weather != null) {
			ViewGroup host = (ViewGroup) findViewById(R.id.host);
			final WeatherLocationOverlay weatherOverlay = new WeatherLocationOverlay(host, true);
			weatherOverlay.setWeather(weather,mDegreeUnit);
			mMapOverlays.add(weatherOverlay);
		}
	}
	
	/**
	 * Keeps at most one tracked weather overlay: the previous one is removed and the host's views
	 * are cleared before a new one is built. The add listener is wired only when haveAddButton is
	 * true, and the map animates to the city. A missing GeoPoint only shows a not-found toast.
	 */
	public void resetWeatherOverlay(WeatherItem weather, boolean haveAddButton) {
		Log.e(TAG, "resetWeatherOverlay().....");
		Log.e(TAG, "weather = " + weather);
		if (weather != null) {
			GeoPoint geoPoint = weather.getGeoPoint();
			if (geoPoint == null) {
				Log.e(TAG, "geoPoint = null");
				String msg = (String) getResources().getText(R.string.message_not_found);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			} else {
				if (mMapOverlays != null && mMapOverlays.contains(mWeatherOverlay)) {
					mMapOverlays.remove(mWeatherOverlay);
					mWeatherOverlay = null;
				}
				// The host view is looked up once and cached in the field.
				if (host == null) {
					host = (ViewGroup) findViewById(R.id.host);
				}
				host.removeAllViewsInLayout();
				try {
					mWeatherOverlay = new WeatherLocationOverlay(host, haveAddButton);
					mWeatherOverlay.setWeather(weather, mDegreeUnit);
					if (haveAddButton) {
						mWeatherOverlay.setOnClickToAddCityListener(this);
					}
					mMapOverlays.add(mWeatherOverlay);

					if (geoPoint != null) {
						mMapView.getController().animateTo(geoPoint);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					String msg = (String) getResources().getText(R.string.message_not_found);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}

				if (mMapView != null) {
					mMapView.invalidate();
				}
			}

		}
	}
	
	/**
	 * Stores the result in mWeather for the handler. An empty state means not found. A city
	 * already in the list is shown without an add button, with a duplicate notice; a new city is
	 * shown with one. The overlay work is posted to mHandler so it runs on the main thread.
	 */
	@Override
	public void onFinished(WeatherItem weather) {
		mWeather = weather;
		
		if (weather != null) {
			String state = weather.getWeatherValue("state");
			if (state == null || state.equals("")) {
				mMessageDialog.setClickToDismiss(true);
				mMessageDialog.showMessageByTime(R.string.message_not_found, 3000);
			} else {
				boolean isInList = checkIfInWeatherList(weather);
				if (!isInList) {
					mHandler.sendEmptyMessage(Constants.MESSAGE_UPDATE_INFOVIEW);
				} else {
					mHandler.sendEmptyMessage(Constants.MESSAGE_SELECT_DUPLICATE_CITY);
					mMessageDialog.setClickToDismiss(true);
					mMessageDialog.showMessageByTime(R.string.message_city_duplicated, 3000);
				}
			}	
		} else {
			mMessageDialog.setClickToDismiss(true);
			mMessageDialog.showMessageByTime(R.string.message_not_found, 3000);
		}
	}
	
	@Override
	public void onClickToAddCity(WeatherItem weather) {
		// The count is read from the store before adding, so with a cap of N the add is rejected
		// once N rows exist.
		int count = mWeatherStore.getWeatherCount();
		// Re-shows the city without an add button, so the same overlay cannot add it again.
		resetWeatherOverlay(weather,false);
		String latitudeStr = weather.getWeatherValue("lat");
		String longitudeStr = weather.getWeatherValue("lon");
		latitudeStr = transformFormat(latitudeStr);
		longitudeStr = transformFormat(longitudeStr);
		if (count < mMaxCityItem) {
			mMapView.addGeoPoint("New city",null,null,0,null, latitudeStr, longitudeStr);
			mMapView.adjustFitting();
			mWeatherStore.addWeather(weather);
			mWeatherList.add(weather);
			sendBroadcastToWidget();
		} else {
			mMessageDialog.setClickToDismiss(true);
			mMessageDialog.showMessageByTime(R.string.message_reach_max, 3000);
			removeWeatherOverlay();
		}
	}
	
	@Override
	public void onAutoUpdateCompleted() {
	}

	@Override
	public void onConnectChanged(final boolean isConnected) {
		Log.e(TAG, "onConnectChanged = " + isConnected);
		// Posted to the handler. The null check covers a callback arriving after onDestroy has
		// cleared the dialog.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mMessageDialog != null) {
					if (isConnected) {
						mMessageDialog.showMessageByTime(R.string.message_net_connected,1000);
					} else {
						mMessageDialog.showMessageByTime(R.string.message_net_disconnected,1000);
					}
				}
			}
		});
	}
	
	private void searchCitysFromGeoCoder(String cityName) {
		Log.d(TAG, "searchCitysFromGeoCoder cityName = " + cityName);
		GeoCoderLocationSearchTask task = new GeoCoderLocationSearchTask();
		// Asks for up to 5 matches (per the argument); results reach mGeoCoderLocationListener,
		// which is attached after execute.
		task.execute(cityName,5);
		task.setGeoCoderLocationListener(mGeoCoderLocationListener);
	}
	
	/**
	 * Results arrive in onSearchResult(int, ...) on this activity.
	 */
	public void searchCitysFromAccuWeather(String word) {
        AccuLocationSearchTaskNew accuLocationSearchTask = new AccuLocationSearchTaskNew();
        accuLocationSearchTask.setOnAccuCityLocationListener(this);
        accuLocationSearchTask.execute(word, 1);
    }
	
	private void removeWeatherOverlay() {
		// Does nothing when no weather overlay is shown.
		if (mMapOverlays.contains(mWeatherOverlay)) {
			mMapOverlays.remove(mWeatherOverlay);
			mWeatherOverlay = null;
			mMapView.invalidate();
		}
	}
	
	/**
	 * Type 0 with matches replaces all three arrays and rebuilds the spinner. Type 0 with no
	 * matches shows a suggestion and falls back to the bundled list. Any other type shows not
	 * found.
	 */
	@Override
	public void onSearchResult(int type, final String[] locations,final String[] locationCodes, GeoPoint[] geoPoints) {
		mMessageDialog.dismiss();
		Log.e(TAG, "type = " + type);
		if (type == 0 && locations.length != 0) {
			mSearchCityNames = locations;
			mSearchLatLon = locationCodes;
			mGeoPoints = geoPoints;
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					initSpinner();
				}
			});
		} else if (type == 0 && locations.length == 0){
			mSearchCityNames = new String[]{getString(R.string.message_not_found)};
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mMessageDialog.showMessageByTime(R.string.message_list_suggest_city, 3000);
					mSearchCityNames = mCountriesStr;
					mSearchLatLon = mCountriesLatLon;
					initSpinner();
				}
			});
		} else {
			mMessageDialog.setClickToDismiss(true);
			mMessageDialog.showMessage(R.string.message_not_found);
		}
	}
	
	/**
	 * Created in onCreate on the main thread; it handles the two messages sent from onFinished and
	 * ignores all others.
	 */
	class ObtainCityWeatherHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MESSAGE_UPDATE_INFOVIEW:
				refreshWeatherInfo();
				resetWeatherOverlay(mWeather,true);
				break;
			case Constants.MESSAGE_SELECT_DUPLICATE_CITY:
				refreshWeatherInfo();
				resetWeatherOverlay(mWeather,false);
				break;
			default:
				break;
			}
		}

		/**
		 * Fills a missing updatetime with the current epoch milliseconds as decimal text, so later
		 * display always has a time.
		 */
		public void refreshWeatherInfo() {
			String time = mWeather.getWeatherValue("updatetime");
			if (time == null || time.equals("")) {
				Long curtime = System.currentTimeMillis();
				mWeather.setWeatherValue("updatetime",curtime.toString());
			}
		}
		
	}
	
	class mapLongPressListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Converts the touch position to a map point through the current projection and starts a
		 * weather load for it; the result arrives in onFinished.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			Projection proj = mMapView.getProjection();
			GeoPoint p = proj.fromPixels((int) e.getX(),
					(int) e.getY());
			Log.e(TAG, "e.getX() = " + e.getX());
			Log.e(TAG, "e.getY() = " + e.getY());
			Log.e(TAG, "p.getLatitudeE6() = " + p.getLatitudeE6());
			Log.e(TAG, "p.getLongitudeE6() = " + p.getLongitudeE6());
			GeoPoint geoPoint = new GeoPoint(p.getLatitudeE6(),p.getLongitudeE6()); 
			mLoadWeatherController = new LoadWeatherController(ChooseCityActivity.this);
			mLoadWeatherController.loadWeather(geoPoint);
			mLoadWeatherController.registerListener(ChooseCityActivity.this);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Any drag of the map hides the current weather overlay.
			removeWeatherOverlay();
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}
}
