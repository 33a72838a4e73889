/*
 * Drives a paged, three-screen carousel of city weather cards for one continent, with one fetch
 * chain and one speech chain running through it. setContinent loads the city names and starts a
 * background thread that builds query URLs from lat/lon resources, fills mWeatherMap from the
 * store and resets paging state. That thread then posts a refresh of the left, center and right
 * slide views. Weather is fetched one city at a time: each result updates a card and, for a
 * center-page city, requests the next city up to mUpdateBound. Speech reads the center-page cities
 * in turn and auto-scrolls to the next page when a page is done. mPageIndex, mUpdateIndex,
 * mUpdateBound and mTTSIndex are shared by these callbacks; initViews must run before
 * setContinent, and stop saves the map back to the store.
 */
package com.sylerex.tablet.bgtweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerex.accweather.AccuInfoController;
import com.sylerex.accweather.AccuWeatherConstant;
import com.sylerex.accweather.AccuWeatherItem;
import com.sylerex.accweather.AccuWeatherUtil;
import com.sylerex.tablet.bgtweather.animation.Flip3dAnimation;
import com.sylerex.tablet.bgtweather.service.database.GlobalWeatherStore;
import com.sylerex.tablet.bgtweather.util.SpeechCityWeather;
import com.sylerex.tablet.bgtweather.view.CityItem;
import com.sylerex.tablet.bgtweather.view.CustomScrollViewer;
import com.sylerex.tablet.bgtweather.view.SlideView;
import com.sylerex.tablet.bgtweather.weather.FetchWeatherTask;
import com.sylerex.tablet.bgtweather.weather.InfoController;
import com.sylerex.tablet.bgtweather.weather.LoadWeatherController;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.sylerex.worldweather.WorldWeatherConstant;

import java.util.Enumeration;
import java.util.Hashtable;

public class SlideController implements FetchWeatherTask.WeatherListener {

	private static final String TAG = "SlideController";

	/**
	 * Passed to isOverUpdatingTime to decide whether a stored city weather is stale and must be
	 * fetched again.
	 */
	private static final int UPDATE_INTERVAL = 30;

	/**
	 * The page dots and slide views are built for five.
	 */
	private static final int CITIES_PERPAGE = 5;

	/**
	 * Indexed by continent index, in the same order as CITEIS and GEO_POINTS, so one index picks a
	 * continent's heading, city names and coordinates.
	 */
	private static final int[] CONTINENT_TEXT = { R.string.Asia,
			R.string.Europe, R.string.Africa, R.string.NAmerica,
			R.string.SAmerica, R.string.Oceania };

	/**
	 * City-name array per continent; entry i must line up with entry i of the matching GEO_POINTS
	 * array, because mCities[i] and mUrls[i] are read as a pair.
	 */
	private static final int[] CITEIS = { R.array.aisa_cities,
			R.array.europe_cities, R.array.africa_cities,
			R.array.namerica_cities, R.array.samerica_cities,
			R.array.oceania_cities };

	/**
	 * Lat/lon strings per continent, turned into query URLs by setUrls.
	 */
	private static final int[] GEO_POINTS = { R.array.asia_latlon,
			R.array.europe_latlon, R.array.africa_latlon,
			R.array.namerica_latlon, R.array.samerica_latlon,
			R.array.oceania_latlon };

	/**
	 * Ids of the page dots; setPageIndex and setPageIndexVisibility walk this many dots.
	 */
	private static final int[] PAGE_INDEX = { R.id.page_image_1,
			R.id.page_image_2, R.id.page_image_3, R.id.page_image_4,
			R.id.page_image_5 };

	private Context mContext;

	// right(2), left(0) and center(1) slide views
	private SlideView[] mSlideViews;
	private CustomScrollViewer mScrollView;
	private TextView mContinentTextView;
	private TextView mMajorCitiesTextView;
	private TextView mUpdateTimeTextView;
	private TextView mAutoPlayTextView;
	private ImageButton mUpdateButton;
	private LinearLayout mPageIndexView;
	private ImageView[] mPageIndexViews;
	/**
	 * Card currently running the flip animation; m3DRotationListener reads it, and a new flip or
	 * pause clears its old animation first.
	 */
	private CityItem mUpdatedCity;

	/**
	 * City names of the chosen continent, index-aligned with mUrls.
	 */
	private String[] mCities;
	/**
	 * Query URL per city, also the key of mWeatherMap.
	 */
	private String[] mUrls;

	/**
	 * Read from preferences in setContinent and passed to every temperature format call.
	 */
	private int mDegreeUnit;
	private int mViewCounts;

	/**
	 * Starts at 1 so the page-wrap modulo arithmetic has a nonzero divisor before
	 * restoreOriginalState computes the real count.
	 */
	private int mPageCounts = 1;
	/**
	 * Page shown in the center view; stop sets it to -1, which getBound resets to 0.
	 */
	private int mPageIndex;
	private int mCurrentViewIndex;
	// to identify now which screen of the scroll viewer is(left, center, right)
	private int mScrollScreenIndex;
	/**
	 * City index of the fetch in flight; the fetch chain walks it forward up to mUpdateBound - 1.
	 */
	private int mUpdateIndex;
	/**
	 * Exclusive end of the city range the fetch chain covers, taken from getBound() when the chain
	 * starts.
	 */
	private int mUpdateBound;

	/**
	 * City index being or about to be spoken; -1 means the speech chain has stopped and the next
	 * center-page fetch result restarts it.
	 */
	private int mTTSIndex;

	/**
	 * Weather per query URL; filled from the store on the init thread and replaced by fetch
	 * results.
	 */
	private Hashtable<String, WeatherItem> mWeatherMap;
	private LoadWeatherController mLoadWeatherController;
	private GlobalWeatherStore mStore;

	/**
	 * Set on touch-down or by autoScrollToLeft, so onScrollFinished refreshes only after a scroll
	 * that asked for a page change.
	 */
	private boolean mIsTouch = false;
	/**
	 * Cleared by a drag, a network loss or reaching the last city; autoScrollToLeft does nothing
	 * while it is false.
	 */
	private boolean mIsNeedAutoPlaying = true;

	private Handler mHandler;
	/**
	 * One shared instance, so removeCallbacks can drop a pending refresh before a new one is
	 * posted.
	 */
	private UpdateViewRunnable mUpdatViewRunnable;

	private initContinentCitiesThread mInintThread;

	private SpeechCityWeather mTTS;

	private StoreWeatherThread mStoreWeatherThread;
	private CheckIfNeedUpdateThread mCheckUpdateThread;

	/**
	 * Ties the scroll viewer's gestures to the paging state: the will-scroll callbacks move
	 * mPageIndex and the dots, and onScrollFinished rebuilds the views and restarts fetch and
	 * speech for the new page.
	 */
	private CustomScrollViewer.ScrollListener mScrollListener = new CustomScrollViewer.ScrollListener() {

		@Override
		public void onTouchUp() {
		}

		@Override
		public void onTouchMove() {
			// A drag turns auto-play off until restoreOriginalState turns it on again, and pauses
			// speech.
			mAutoPlayTextView.setVisibility(View.INVISIBLE);
			mIsNeedAutoPlaying = false;
			mTTS.pause();
		}

		@Override
		public void onTouchDown() {
			mIsTouch = true;
		}

		@Override
		public void onScrollFinished() {
			// Only a scroll flagged by touch-down or autoScrollToLeft starts a refresh, and the
			// flag is cleared afterwards so each flagged scroll refreshes once.
			if (mIsTouch) {
				Log.v("debg", "on scroll finished");
				// Restart the fetch chain at the first city of the new page; with 12 cities on
				// page 2 it covers indexes 10 and 11.
				mUpdateBound = getBound();
				mUpdateIndex = mPageIndex * CITIES_PERPAGE;
				updateWeather(mUpdateIndex);

				// Drop any pending refresh so only one UpdateViewRunnable runs; it rebuilds the
				// views and starts speech at mTTSIndex.
				mHandler.removeCallbacks(mUpdatViewRunnable);
				mHandler.post(mUpdatViewRunnable);
				mIsTouch = false;
			}
		}

		@Override
		public void willScrollToLeft() {
			Log.v("debg", "will scroll to left");
			// Scrolling left shows the next page, wrapping: with 3 pages, page 2 goes to 0, and
			// speech restarts at that page's first city.
			mPageIndex = (mPageIndex + 1) % mPageCounts;
			setPageIndex();
			mTTSIndex = mPageIndex * CITIES_PERPAGE;
		}

		@Override
		public void willScrollToRight() {
			Log.v("debg", "will scroll to right");
			// Previous page with wrap-around, so page 0 goes to the last page.
			mPageIndex = (mPageIndex - 1 + mPageCounts) % mPageCounts;
			setPageIndex();
			mTTSIndex = mPageIndex * CITIES_PERPAGE;
		}

		@Override
		public void willScrollToCenter() {
			Log.v("debg", "will scroll to center");
		}

	};

	/**
	 * Receives each fetch result. On success it stores the weather, finds the city's index by URL
	 * and flips the matching card on whichever of the three views holds it; on failure it stops
	 * the spinner of the city at mUpdateIndex. In both cases a center-page city moves the chain to
	 * the next city and may restart speech.
	 */
	private FetchWeatherTask.WeatherListener mWeatherFetchListener = new FetchWeatherTask.WeatherListener() {

		@Override
		public void onFinished(WeatherItem weather) {
			int index = -1;
			if (weather != null) {
				// The URL is the map key and the way back to the city index; index stays -1 for a
				// URL outside the current continent, so no card is touched.
				String url = weather.getWeatherValue("url");
				weather.isUpdating = false;
				mWeatherMap.put(url, weather);
				if (mUrls != null) {
					for (int i = 0; i < mUrls.length; i++) {
						if (url.equals(mUrls[i])) {
							index = i;
							break;
						}
					}

					// The header shows the update time of the latest result.
					mUpdateTime = AccuInfoController.getUpdateTimeString(
							mContext, weather);
					mUpdateTimeTextView.setText(mUpdateTime);
					// i runs -1, 0, 1 for the left, center and right pages, matching mSlideViews[i
					// + 1].
					for (int i = -1; i < 2; i++) {

						// Adding the page count before the modulo keeps the page non-negative when
						// the current page is 0 and i is -1, so with 3 pages (0 - 1 + 3) % 3 gives
						// page 2.
						int pageIndex = (mPageIndex + i + mPageCounts) % mPageCounts;
						int start = pageIndex * CITIES_PERPAGE;
						// The last page may be short: with 12 cities page 2 ends at 12, not 15.
						int end = (pageIndex + 1) * CITIES_PERPAGE <= mCities.length ? ((pageIndex + 1) * CITIES_PERPAGE)
								: mCities.length;
						if (index >= start && index < end) {
							updateCityWithWeather(weather, mSlideViews[i + 1],
									index % CITIES_PERPAGE, true);

							// Only a city on the visible center page continues the fetch chain and
							// may restart a speech chain that has ended (-1).
							if (i == 0) {
								// Continue only while the chain is inside the center page and
								// before its last city; page 0 with bound 5: after city 3 the
								// chain requests city 4, after city 4 it stops.
								if (mUpdateIndex >= mPageIndex * CITIES_PERPAGE
										&& mUpdateIndex < mUpdateBound - 1) {
									mUpdateIndex = (index + 1) % mUrls.length;
									updateWeather(mUpdateIndex);
								}
								if (mTTSIndex == -1) {
									mTTSIndex = index;
									startToPlayTTS(mTTSIndex);
								}
							}
						}
					}
				}

			} else { // weather is null, mean request weather data is fail
				// A null result carries no URL, so the failed city is taken to be mUpdateIndex; a
				// stopped chain (-1) falls back to the page's first city.
				Log.e("debg", "global update weather fail:" + mUpdateIndex);
				mUpdateIndex = mUpdateIndex < 0 ? (mPageIndex * CITIES_PERPAGE)
						: mUpdateIndex;
				WeatherItem weatherItem = mWeatherMap.get(mUrls[mUpdateIndex]);
				if (weatherItem != null) {
					// With the flag cleared, updateWeather skips this city from now on instead of
					// requesting it again.
					weatherItem.setUpdating(false);
				}

				int start = mPageIndex * CITIES_PERPAGE;
				int end = getBound();
				if (mUpdateIndex >= start && mUpdateIndex < end) {
					// The center card is given the null result and its spinner stopped, without
					// the flip.
					updateCityWithWeather(weather, mSlideViews[1], mUpdateIndex
							% CITIES_PERPAGE, false);

					// Same chain rule as the success path, so one failure does not stall the rest
					// of the page.
					if (mUpdateIndex >= start && mUpdateIndex < end - 1) {
						mUpdateIndex = (mUpdateIndex + 1) % mUrls.length;
						updateWeather(mUpdateIndex);
					}
					if (mTTSIndex == -1) {
						mTTSIndex = mUpdateIndex;
						startToPlayTTS(mTTSIndex);
					}
				}
			}
		}
	};

	/**
	 * When the first flip starts, this fills mUpdatedCity with its new weather, stops its spinner
	 * and starts the reverse flip from -90 to 0 degrees on the same card.
	 */
	private Animation.AnimationListener m3DRotationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			int icon_code = 0;
			WeatherItem weather = mUpdatedCity.getWeather();
			if (weather != null) {
				String weatherCode = weather.getWeatherValue("weathericon");
				if (weatherCode != null && !weatherCode.equals("")) {
					// A missing icon code falls back to 0, which indexes both the description and
					// the image table.
					icon_code = Integer.parseInt(weatherCode);
				}
				String description = InfoController.WEATHER_TYPE_DESCRIPTION[icon_code];
				int forecast_id = AccuWeatherConstant.FORECAST_ICON_CODE_IMAGE_MAP[icon_code];
				mUpdatedCity.setDescription(description);
				mUpdatedCity.setWeatherImage(forecast_id);
				String hi = InfoController.getTemperatureString(
						weather.getWeatherValue("hightemperature1"),
						mDegreeUnit);
				String low = InfoController.getTemperatureString(
						weather.getWeatherValue("lowtemperature1"), mDegreeUnit);
				mUpdatedCity.setTemperature(hi, low);
			}
			mUpdatedCity.stopUpdateAnimation();
			mUpdatedCity.setUpdating(false);
			// Pivot is taken from the first card of the center view and used for every card.
			final float centerX = mSlideViews[1].getCities()[0].getWidth() / 2.0f;
			final float centerY = mSlideViews[1].getCities()[0].getHeight() / 2.0f;

			Flip3dAnimation rotation3DReverse = new Flip3dAnimation(-90f, 0f,
					centerX, centerY);
			rotation3DReverse.setDuration(300);
			rotation3DReverse.setFillAfter(true);
			rotation3DReverse.setInterpolator(new AccelerateInterpolator());

			mUpdatedCity.startAnimation(rotation3DReverse);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}

	};

	/**
	 * Creates the store, weather map, handler and a fetch controller with busy cursor and dialog
	 * off; the Handler binds to the constructing thread's looper and posted runnables touch views,
	 * so construct on the UI thread. Views come later through initViews.
	 */
	public SlideController(Context context) {
		mContext = context;
		mStore = new GlobalWeatherStore(context);
		mWeatherMap = new Hashtable<String, WeatherItem>();
		mHandler = new Handler();
		mUpdatViewRunnable = new UpdateViewRunnable();

		mLoadWeatherController = new LoadWeatherController(mContext);
		mLoadWeatherController.showBusyCursor(false);
		mLoadWeatherController.setNeedToShowDialog(false);
		mTTS = new SpeechCityWeather(context, mTTSListener);
	}

	// OnClickListener of the global weather update button
	private View.OnClickListener mUpdateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mTTS.stop();
			if (!checkConnectivity()) {
				new AlertDialog.Builder(mContext)
						.setMessage(
								mContext.getString(
										R.string.message_net_disconnected))
						.setPositiveButton(mContext.getString(R.string.ok_string),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();

			} else {
				updateAll();
			}
		}
	};

	// mark every cached city of the continent as updating, show the spinners
	// and fetch again from the first city of the visible page
	private void updateAll() {
		// Flagging each cached city as updating makes updateWeather fetch it again and makes
		// updateSlideView show its spinner.
		for (String url : mUrls) {
			WeatherItem weather = mWeatherMap.get(url);
			if (weather != null) {
				weather.setUpdating(true);
			}
		}
		updateCenterView();
		updateLeftView();
		updateRightView();

		// The chain covers only the visible page; other pages keep their flag until scrolling to
		// them starts their own chain.
		mUpdateBound = getBound();
		mUpdateIndex = mPageIndex * CITIES_PERPAGE;
		updateWeather(mUpdateIndex);
	}

	// scroll to right
	private void scrollToRight() {
		// Moves to the previous page index with wrap-around, without touching views or dots.
		mPageIndex = (mPageIndex - 1 + mPageCounts) % mPageCounts;
	}

	// update city view item's wather information
	protected void updateCityWithWeather(WeatherItem weather,
			SlideView slideView, int cityIndex, boolean isUpdate3DAnimation) {
		// With the flip, the previously flipping card is stopped first, since only one card is
		// tracked in mUpdatedCity; without it, the card is updated at once.
		if (isUpdate3DAnimation) {
			if (mUpdatedCity != null) {
				mUpdatedCity.clearAnimation();
				mUpdatedCity.stopUpdateAnimation();
			}

			mUpdatedCity = slideView.getCities()[cityIndex];
			mUpdatedCity.setWeather(weather);
			final float centerX = mSlideViews[1].getCities()[0].getWidth() / 2.0f;
			final float centerY = mSlideViews[1].getCities()[0].getHeight() / 2.0f;
			Flip3dAnimation rotation3D = new Flip3dAnimation(0, 90, centerX,
					centerY);
			rotation3D.setDuration(300);
			rotation3D.setFillAfter(true);
			rotation3D.setInterpolator(new AccelerateInterpolator());
			rotation3D.setAnimationListener(m3DRotationListener);
			mUpdatedCity.startAnimation(rotation3D);
		} else {
			slideView.getCities()[cityIndex].setWeather(weather);
			slideView.getCities()[cityIndex].setUpdating(false);
			slideView.getCities()[cityIndex].stopUpdateAnimation();
		}
	}

	/**
	 * Requests one city; a cached city not flagged as updating is skipped and the chain moves on
	 * within the page bound, recursing at most to the page's last city. Out-of-range indexes, such
	 * as -1 after stop, do nothing.
	 */
	protected void updateWeather(int index) {
		if (index >= 0 && index < mUrls.length) {
			String url = mUrls[index];
			WeatherItem weather = mWeatherMap.get(url);
			if (weather == null
					|| (weather != null && weather != null && weather.isUpdating)) {
				// Each request registers mWeatherFetchListener, which handles both success and
				// failure.
				mLoadWeatherController.loadWeatherByUrl(url);
				mLoadWeatherController.registerListener(mWeatherFetchListener);
			} else {
				// Page 1, bound 10, cached index 6: the chain moves to 7; at index 9 it stops.
				if (index >= mPageIndex * CITIES_PERPAGE && index < mUpdateBound - 1) {
					mUpdateIndex = (index + 1) % mUrls.length;
					updateWeather(mUpdateIndex);
				}
			}
		}
	}

	// set page index image views visibility of state
	protected void setPageIndex() {
		// Shows one dot per page up to five and marks the dot at mPageIndex; with 3 pages dots 4
		// and 5 are hidden, and with mPageIndex -1 no dot is marked.
		for (int i = 0; i < mPageIndexViews.length; i++) {
			if (i + 1 <= mPageCounts)
				mPageIndexViews[i].setVisibility(View.VISIBLE);
			else
				mPageIndexViews[i].setVisibility(View.INVISIBLE);

			if (i == mPageIndex)
				mPageIndexViews[i].setImageResource(R.drawable.page_0); // selected
			else
				mPageIndexViews[i].setImageResource(R.drawable.page); // deselected
		}
	}

	// auto scroll the slide views to left, this method will be called after
	// finishing play tts
	private void autoScrollToLeft() {
		// Advances the page itself and sets mIsTouch so onScrollFinished treats the scroll to
		// screen 2 like a swipe and refreshes.
		if (mIsNeedAutoPlaying) {
			mIsTouch = true;
			mPageIndex = (mPageIndex + 1) % mPageCounts;
			mTTSIndex = mPageIndex * CITIES_PERPAGE;
			mScrollView.setCurrentScreen(2);
		}
	}

	/**
	 * Interface method; fetch results for this controller arrive through mWeatherFetchListener.
	 */
	@Override
	public void onFinished(WeatherItem weather) {

	}

	// destroy all resource used and references
	public void destroy() {
		// Interrupts the init thread, unhooks the scroll viewer, cancels pending refreshes,
		// releases the fetch controller, calls stop and releases speech; fields are nulled, so the
		// controller cannot be used afterwards.
		Log.d("debg", "slide controller destroy");
		mContext = null;

		if (mInintThread != null) {
			mInintThread.interrupt();
			mInintThread = null;
		}

		if (mScrollView != null) {
			mScrollView.setTouchListener(null);
			mScrollView = null;
		}

		if (mHandler != null) {
			if (mUpdatViewRunnable != null) {
				mHandler.removeCallbacks(mUpdatViewRunnable);
			}

			mUpdatViewRunnable = null;
			mHandler = null;
		}

		if (mLoadWeatherController != null) {
			mLoadWeatherController.registerListener(null);
			mLoadWeatherController.destroy();
			mLoadWeatherController = null;
		}

		// stop does not use mHandler, so it still runs after the handler was released above.
		stop();
		mTTS.destroy();
		mCities = null;
		mUrls = null;
		if (mPlayTTSThred != null) {
			mPlayTTSThred.interrupt();
			mPlayTTSThred = null;
		}

		mTTSListener = null;
		mWeatherFetchListener = null;
		mUpdateClickListener = null;
		m3DRotationListener = null;
		mScrollListener = null;

	}

	public void onScroll(MotionEvent start, MotionEvent move,
			float distances_x, float distances_y, int width) {
	}

	/**
	 * Maps a weather code string to an icon image id through two parallel tables; an unparsable
	 * string is treated as code 0, and a code not in the table gives 0.
	 */
	public static final int getWeatherCodeIndex(String weatherCode) {
		int code = 0;
		int img_id = 0;

		try {
			code = Integer.parseInt(weatherCode);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		int len = WorldWeatherConstant.WEATHER_CODE_INDEX_MAP.length;
		for (int i = 0; i < len; i++) {
			if (code == WorldWeatherConstant.WEATHER_CODE_INDEX_MAP[i]) {
				img_id = WorldWeatherConstant.FORECAST_ICON_CODE_IMAGE_MAP[i];
				break;
			}
		}
		return img_id;
	}

	// set citites according a continent index
	public void setContinent(int continentIndex) {
		// update data firstly
		mCities = mContext.getResources().getStringArray(
				CITEIS[continentIndex]);

		// The degree unit defaults to 0 when the preference is missing.
		SharedPreferences prefs = mContext.getSharedPreferences(
				"Setting_File", Context.MODE_PRIVATE);
		mDegreeUnit = prefs.getInt("Degree_Unit", 0);

		// load urls and cached weather on a background thread
		mInintThread = new initContinentCitiesThread(continentIndex);
		mInintThread.start();

		mContinentTextView.setText(CONTINENT_TEXT[continentIndex]);
		mAutoPlayTextView.setVisibility(View.VISIBLE);
		setHintViewVisibility(View.VISIBLE);
	}

	// restore speech index, current screen index and scrolling screen index to
	// original state
	private void restoreOriginalState() {
		// Also clears the pause flag and turns on auto-play that a drag or stop turned off; runs
		// on the init thread, so view work is posted separately.
		mIsNeedAutoPlaying = true;
		mIsPause = false;
		mPageIndex = 0;
		mUpdateIndex = 0;
		mUpdateBound = CITIES_PERPAGE;
		mCurrentViewIndex = 1;
		mScrollScreenIndex = 1;
		mTTSIndex = 0;
		// Page count rounds up: 12 cities give 12 / 5 = 2 with remainder 2, so 3 pages.
		mPageCounts = mCities.length / CITIES_PERPAGE;
		mPageCounts = mCities.length % CITIES_PERPAGE != 0 ? mPageCounts + 1 : mPageCounts;
	}

	// restore city slide views to original state
	private void restoreOriginalView() {
		setPageIndex();
		updateCenterView();
		updateRightView();
		updateLeftView();
		// Screen 1 is the middle of the three screens.
		mScrollView.setCurrentScreen(1);
	}

	/**
	 * Exclusive end of the center page's city range: a full page ends at (page + 1) * 5, the last
	 * page at the city count; a negative page, as left by stop, is reset to 0 first.
	 */
	public int getBound() {

		int upperBound;

		mPageIndex = mPageIndex < 0 ? 0 : mPageIndex;
		if (mPageIndex != mPageCounts - 1)
			upperBound = (mPageIndex + 1) * CITIES_PERPAGE;
		else
			upperBound = mCities.length;

		return upperBound;
	}

	// update center slide view
	private void updateCenterView() {

		int lowerBound = mPageIndex * CITIES_PERPAGE;
		int upperBound = getBound();
		SlideView slideView = mSlideViews[1];
		updateSlideView(lowerBound, upperBound, slideView);
	}

	// update left slide view
	private void updateLeftView() {

		// Previous page; from page 0 it wraps to the last page, so with 12 cities it holds 10 to
		// 12.
		int page = ((mPageIndex - 1 + mPageCounts) % mPageCounts);
		int lowerBound = page * CITIES_PERPAGE;
		int upperBound = mPageIndex != 0 ? mPageIndex * CITIES_PERPAGE : mCities.length;
		SlideView slideView = mSlideViews[0];
		updateSlideView(lowerBound, upperBound, slideView);
	}

	// update right slide view
	private void updateRightView() {
		// Next page with wrap; its end is clipped to the city count, so from page 1 of 12 cities
		// it holds 10 to 12.
		int page = ((mPageIndex + 1) % mPageCounts);
		int lowerBound = page * CITIES_PERPAGE;
		int upperBound = lowerBound + CITIES_PERPAGE <= mCities.length ? lowerBound + CITIES_PERPAGE
				: mCities.length;
		SlideView slideView = mSlideViews[2];
		updateSlideView(lowerBound, upperBound, slideView);
	}

	// fill the slide view with the cities from lowerBound to upperBound
	private void updateSlideView(int lowerBound, int upperBound,
			SlideView slideView) {
		int count = 0;
		// A negative start is rebuilt as one page before upperBound.
		if (lowerBound < 0)
			lowerBound = upperBound - CITIES_PERPAGE;
		for (int i = lowerBound; i < upperBound; i++) {
			String cityName = mCities[i];
			String url = mUrls[i];
			if (count < 0)
				count = 0;
			// count is clamped to the card array, so extra cities land on the last card instead of
			// indexing past the array.
			if (count >= slideView.getCities().length)
				count = slideView.getCities().length - 1;
			CityItem city = slideView.getCities()[count];
			city.setCityName(cityName);
			city.setUrl(url);

			// Locale strings are loaded the first time a card is filled.
			if (InfoController.WEATHER_TYPE_DESCRIPTION == null) {
				InfoController.updateLocaleStrings(mContext);
			}

			// An empty URL skips the lookup and shows the placeholder.
			WeatherItem weather = (TextUtils.isEmpty(url)) ? null : mWeatherMap
					.get(url);
			if (weather != null) {
				city.setWeather(weather);
				int icon_code = 0;
				String weatherCode = weather.getWeatherValue("weathericon");
				if (weatherCode != null && !weatherCode.equals("")) {
					icon_code = Integer.parseInt(weatherCode);
				}

				String description = InfoController.WEATHER_TYPE_DESCRIPTION[icon_code];
				int forecast_id = AccuWeatherConstant.FORECAST_ICON_CODE_IMAGE_MAP[icon_code];

				city.setDescription(description);
				city.setWeatherImage(forecast_id);

				String hi = InfoController.getTemperatureString(
						weather.getWeatherValue("hightemperature1"),
						mDegreeUnit);
				String low = InfoController.getTemperatureString(
						weather.getWeatherValue("lowtemperature1"), mDegreeUnit);
				city.setTemperature(hi, low);

				// The card's spinner follows the cached item's updating flag.
				if (weather.isUpdating) {
					city.startUpdateAnimation();
					city.setUpdating(true);
				} else {
					city.stopUpdateAnimation();
					city.setUpdating(false);
				}

			} else {

				// No cached weather yet: placeholder icon, the code-0 description and 0/0
				// temperatures with a spinner until a fetch arrives.
				city.setWeatherImage(0);

				city.setDescription(InfoController.WEATHER_TYPE_DESCRIPTION[0]);
				city.setTemperature("0", "0");

				city.startUpdateAnimation();
				city.setUpdating(true);
			}
			city.setCityVisibility(View.VISIBLE);
			city.mWeatherIndex = i;
			count++;
		}
		// set visibility state of the remain city views
		for (int i = count; i < CITIES_PERPAGE; i++) {
			slideView.getCities()[i].setCityVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Latest speech thread; destroy interrupts it.
	 */
	private PlayTTSThread mPlayTTSThred = null;

	/**
	 * Builds one spoken line off the UI thread and hands it to the speech engine on the UI thread;
	 * the engine's finish callback then advances the chain.
	 */
	private class PlayTTSThread extends Thread implements Runnable {
		private int mIndex;

		public PlayTTSThread(int index) {
			mIndex = index;
		}

		@Override
		public void run() {
			// A city is spoken only with loaded, non-updating data and speech not paused;
			// otherwise the else branch sets mTTSIndex to -1.
			WeatherItem weather = (mIndex == -1) ? null : mWeatherMap
					.get(mUrls[mIndex]);
			if (weather != null && !(weather.isUpdating) && weather.hasData()
					&& !mIsPause) {

				int icon_code = 0;
				String weatherCode = weather.getWeatherValue("weathericon");
				if (weatherCode != null && !weatherCode.equals("")) {
					icon_code = Integer.parseInt(weatherCode);
				}

				// A fixed word stands in when the locale strings are not loaded.
				final String description = InfoController.WEATHER_TYPE_DESCRIPTION != null ? InfoController.WEATHER_TYPE_DESCRIPTION[icon_code]
						: "Sunny";
				String cityName = mCities[mIndex];
				String temperature = InfoController.getTemperatureString(
						weather.getWeatherValue("temperature"), mDegreeUnit);
				// City name, description, temperature and the degree word are joined without
				// separators.
				final String speech = cityName + description + temperature
						+ (mContext.getString(R.string.speech_degree));
				((Activity) mContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mTTS.speech(speech);
					}
				});
			} else {
				Log.e("debg", "play tts, weather is null or updating,tts index:"
						+ mIndex + ",isPause:" + mIsPause);
				// -1 ends the speech chain. The next onFinished call restarts it.
				mTTSIndex = -1;
			}

		}

	}

	/**
	 * Each call starts a new thread and keeps only the latest in mPlayTTSThred.
	 */
	private void startToPlayTTS(int index) {

		mPlayTTSThred = new PlayTTSThread(index);
		mPlayTTSThred.start();
	}

	private SpeechCityWeather.SpeechListener mTTSListener = new SpeechCityWeather.SpeechListener() {

		@Override
		public void onSpeechStop() {

		}

		@Override
		public void onSpeechStart() {

		}

		@Override
		public void onSpeechFinished(int exceptionCode) {
			// Within the center page, speak the next city; at the continent's last city auto-play
			// ends; at the end of any other page scroll on. With 12 cities on page 0: after city 3
			// speak 4, after city 4 scroll to page 1.
			if (mTTSIndex < getBound() - 1) {
				mTTSIndex = (mTTSIndex + 1) % mCities.length;
				startToPlayTTS(mTTSIndex);
			} else if (mTTSIndex >= mCities.length - 1) {
				mIsNeedAutoPlaying = false;
				mAutoPlayTextView.setVisibility(View.INVISIBLE);
			} else
				autoScrollToLeft();

			if (exceptionCode != 0) {
				Log.e("debg", "play global tts fail");
			}
		}
	};

	/**
	 * Starts the fetch at the first city that is missing or flagged updating and records it in
	 * mUpdateIndex; later cities follow through the fetch listener's chain.
	 */
	private void startToUpdateWeather() {
		for (int i = 0; i < mUrls.length; i++) {
			String url = mUrls[i];
			WeatherItem weather = mWeatherMap.get(url);
			if (weather == null
					|| (weather != null && weather != null && weather.isUpdating)) {
				mUpdateIndex = i;
				mLoadWeatherController.loadWeatherByUrl(url);
				mLoadWeatherController.registerListener(mWeatherFetchListener);
				break;
			}
		}
	}

	/**
	 * Runs on the init thread: clears the map, reads each city's stored weather, flags stale items
	 * as updating when online and adds empty updating items for cities never stored, while
	 * tracking the newest update time for the header. An interrupt during the per-city sleep ends
	 * it early and sets the interrupt flag again for the init thread to see.
	 */
	private void checkIfNeedUpdate() {
		if (mWeatherMap != null)
			mWeatherMap.clear();

		long time = 0;
		WeatherItem weather;
		WeatherItem updatingWeather = null;
		for (String url : mUrls) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}
			weather = mStore.getWeatherByUrl(url);
			if (weather != null) {

				// Stale weather is refetched only when online; offline it is shown as stored.
				if (AccuWeatherUtil.isOverUpdatingTime(weather,
						UPDATE_INTERVAL) && checkConnectivity()) {
					weather.isUpdating = true;
				} else {
					weather.isUpdating = false;
				}

				mWeatherMap.put(url, weather);

				String updateTime = weather.getWeatherValue("updatetime");
				long updateMills = 0;
				// Items without an update time are stamped with now, so they count as the newest.
				if (!TextUtils.isEmpty(updateTime)) {
					updateMills = Long.parseLong(updateTime);
				} else {
					updateMills = System.currentTimeMillis();
					weather.setWeatherValue("updatetime",
							String.valueOf(updateMills));
				}
				if (updateMills > time) {
					time = updateMills;
					updatingWeather = weather;
				}

			} else {
				weather = new AccuWeatherItem();
				weather.setWeatherValue("url", url);
				weather.setWeatherValue("time", "");
				weather.setUpdating(true);

				mWeatherMap.put(url, weather);
			}
		}
		if (updatingWeather != null) {
			mUpdateTime = AccuInfoController.getUpdateTimeString(mContext,
					updatingWeather);
		} else {
			mUpdateTime = "";
		}
		// Set on the handler's thread, since this method runs in the background.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mUpdateTimeTextView.setText(mUpdateTime);
			}
		});
	}

	/**
	 * Header text of the newest update time; written by background and listener code and read by
	 * restoreToState.
	 */
	private String mUpdateTime = "";

	/**
	 * Same per-city load as checkIfNeedUpdate, run as its own thread; stop interrupts it when set.
	 */
	private class CheckIfNeedUpdateThread extends Thread implements Runnable {

		public CheckIfNeedUpdateThread() {
		}

		@Override
		public void run() {
			long time = 0;
			WeatherItem weather;
			WeatherItem updatingWeather = null;
			if (mWeatherMap != null)
				mWeatherMap.clear();

			for (String url : mUrls) {
				weather = mStore.getWeatherByUrl(url);
				if (weather != null) {

					if (AccuWeatherUtil.isOverUpdatingTime(weather,
							UPDATE_INTERVAL) && checkConnectivity()) {
						weather.isUpdating = true;
					} else {
						weather.isUpdating = false;
					}

					mWeatherMap.put(url, weather);

					String updateTime = weather.getWeatherValue("updatetime");
					long updateMills = 0;
					updateMills = Long.parseLong(updateTime);
					if (updateMills > time) {
						time = updateMills;
						updatingWeather = weather;
					}

				} else {
					weather = new AccuWeatherItem();
					weather.setWeatherValue("url", url);
					weather.setWeatherValue("time", url);
					weather.setUpdating(true);

					mWeatherMap.put(url, weather);
				}

				try {
					sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (updatingWeather != null) {
				mUpdateTime = AccuInfoController.getUpdateTimeString(mContext,
						updatingWeather);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mUpdateTimeTextView.setText(mUpdateTime);
					}
				});
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mUpdateTimeTextView.setText("");
					}
				});
			}
		}

	}

	// get url array according continent index and cities index
	private void setUrls(int continentIndex) {
		// One query URL per coordinate string, in the same order as the city names.
		String[] latlon = mContext.getResources().getStringArray(
				GEO_POINTS[continentIndex]);
		mUrls = new String[latlon.length];
		for (int i = 0; i < latlon.length; i++) {
			String geo = latlon[i];
			mUrls[i] = AccuWeatherUtil.getWeatherQueryUrlByLatLon(geo);
		}
	}

	/**
	 * Order matters: URLs must exist before checkIfNeedUpdate keys the map by them, and state must
	 * be reset before the posted view refresh reads it.
	 */
	private class initContinentCitiesThread extends Thread implements Runnable {
		private int mContinentIndex;

		public initContinentCitiesThread(int continentIndex) {

			mContinentIndex = continentIndex;
		}

		@Override
		public void run() {
			// Interrupt checks let destroy end the thread before or after the store reads.
			if (isInterrupted()) {
				return;
			}

			// get url array according continent index and cities index
			setUrls(mContinentIndex);
			// load the stored weather of each city and mark the outdated ones
			// as updating
			checkIfNeedUpdate();
			if (isInterrupted()) {
				return;
			}

			// restore original state
			restoreOriginalState();

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					restoreOriginalView();
				}
			});
			// Online: fetching starts on the UI thread while speech starts at city 0; if city 0 is
			// still updating, speech sets mTTSIndex to -1 until its fetch result restarts it.
			if (checkConnectivity()) {
				mTTSIndex = 0;
				
				((Activity) mContext).runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							startToUpdateWeather();
						}
					});

				startToPlayTTS(0);
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mAutoPlayTextView.setVisibility(View.INVISIBLE);
					}
				});
			}

		}

	}

	/**
	 * Writes each cached weather item back to the store off the UI thread.
	 */
	private class StoreWeatherThread extends Thread implements Runnable {

		public StoreWeatherThread() {
		}

		@Override
		public void run() {
			WeatherItem weather;
			Enumeration<WeatherItem> elements = mWeatherMap.elements();
			while (elements.hasMoreElements()) {
				weather = elements.nextElement();
				mStore.addWeather(weather);
			}
		}

	}

	/**
	 * Posted after a page change: updates the dots and views from mPageIndex, snaps the scroller
	 * back to the center screen so the views again hold previous, current and next pages, and
	 * starts speech at mTTSIndex.
	 */
	private class UpdateViewRunnable implements Runnable {

		public UpdateViewRunnable() {
		}

		@Override
		public void run() {
			setPageIndex();
			updateCenterView();
			updateLeftView();
			updateRightView();
			mScrollView.setToScreen(1);

			startToPlayTTS(mTTSIndex);
		}

	}

	// stop speech and automatic scrolling, reset the indexes and store the
	// cached weather
	public void stop() {
		// Indexes of -1 make updateWeather ignore requests and mark the speech chain stopped;
		// mPageIndex -1 is reset by getBound.
		mUpdateIndex = -1;
		mUpdateBound = -1;
		mPageIndex = -1;
		mTTSIndex = -1;

		mTTS.stop();
		mIsPause = true;
		mIsNeedAutoPlaying = false;

		if (mCheckUpdateThread != null) {
			mCheckUpdateThread.interrupt();
			mCheckUpdateThread = null;
		}

		if (mStoreWeatherThread != null) {
			mStoreWeatherThread.interrupt();
			mStoreWeatherThread = null;
		}
		// Each stop saves the current map on a new thread.
		mStoreWeatherThread = new StoreWeatherThread();
		mStoreWeatherThread.start();

		setHintViewVisibility(View.INVISIBLE);
		mAutoPlayTextView.setVisibility(View.INVISIBLE);
		setPageIndexVisibility(View.INVISIBLE);
	}

	/**
	 * Wires the three slide views (0 left, 1 center, 2 right), header texts, update button and
	 * page dots; all start hidden until setContinent shows them.
	 */
	public void initViews(RelativeLayout view, CustomScrollViewer scrollView,
			SlideView slideView) {
		mScrollView = scrollView;
		mScrollView.setTouchListener(mScrollListener);
		mViewCounts = mScrollView.getChildCount();

		mSlideViews = new SlideView[3];
		mSlideViews[1] = (SlideView) view.findViewById(R.id.slide_view1);
		mSlideViews[1].initSlideView();

		mSlideViews[2] = (SlideView) view.findViewById(R.id.slide_view2);
		mSlideViews[2].initSlideView();

		mSlideViews[0] = (SlideView) view.findViewById(R.id.slide_view0);
		mSlideViews[0].initSlideView();

		mContinentTextView = (TextView) view.findViewById(R.id.continent_text);
		mMajorCitiesTextView = (TextView) view
				.findViewById(R.id.major_cities_text);
		mUpdateTimeTextView = (TextView) view
				.findViewById(R.id.global_update_text);

		mAutoPlayTextView = (TextView) view.findViewById(R.id.hint_stop_scroll);
		mUpdateButton = (ImageButton) view.findViewById(R.id.global_update_button);
		mUpdateButton.setImageResource(R.drawable.global_update_button);
		mUpdateButton.setOnClickListener(mUpdateClickListener);
		mPageIndexView = (LinearLayout) view.findViewById(R.id.global_page_index);
		
		mPageIndexViews = new ImageView[PAGE_INDEX.length];
		for (int i = 0; i < PAGE_INDEX.length; i++) {
			mPageIndexViews[i] = (ImageView) mPageIndexView
					.findViewById(PAGE_INDEX[i]);
		}

		mAutoPlayTextView.setVisibility(View.INVISIBLE);
		setHintViewVisibility(View.INVISIBLE);
		setPageIndexVisibility(View.INVISIBLE);
	}
	
	/**
	 * Same wiring as the other initViews overload.
	 */
	public void initViews(RelativeLayout view, CustomScrollViewer scrollView) {
		mScrollView = scrollView;
		mScrollView.setTouchListener(mScrollListener);
		mViewCounts = mScrollView.getChildCount();

		mSlideViews = new SlideView[3];
		mSlideViews[1] = (SlideView) view.findViewById(R.id.slide_view1);
		mSlideViews[1].initSlideView();

		mSlideViews[2] = (SlideView) view.findViewById(R.id.slide_view2);
		mSlideViews[2].initSlideView();

		mSlideViews[0] = (SlideView) view.findViewById(R.id.slide_view0);
		mSlideViews[0].initSlideView();

		mContinentTextView = (TextView) view.findViewById(R.id.continent_text);
		mMajorCitiesTextView = (TextView) view
				.findViewById(R.id.major_cities_text);
		mUpdateTimeTextView = (TextView) view
				.findViewById(R.id.global_update_text);

		mAutoPlayTextView = (TextView) view.findViewById(R.id.hint_stop_scroll);
		mUpdateButton = (ImageButton) view.findViewById(R.id.global_update_button);
		mUpdateButton.setImageResource(R.drawable.global_update_button);
		mUpdateButton.setOnClickListener(mUpdateClickListener);
		mPageIndexView = (LinearLayout) view.findViewById(R.id.global_page_index);

		mPageIndexViews = new ImageView[PAGE_INDEX.length];
		for (int i = 0; i < PAGE_INDEX.length; i++) {
			mPageIndexViews[i] = (ImageView) mPageIndexView
					.findViewById(PAGE_INDEX[i]);
		}

		mAutoPlayTextView.setVisibility(View.INVISIBLE);
		setHintViewVisibility(View.INVISIBLE);
		setPageIndexVisibility(View.INVISIBLE);
	}

	// set visibility state of the hint views
	private void setHintViewVisibility(int state) {
		mContinentTextView.setVisibility(state);
		mMajorCitiesTextView.setVisibility(state);
		mUpdateTimeTextView.setVisibility(state);
		mUpdateButton.setVisibility(state);

	}

	/**
	 * Checked by PlayTTSThread so a paused controller starts no new line.
	 */
	public boolean mIsPause = false;

	// stop the update animation and pause speech
	public void pause() {
		// Also stops the flip of mUpdatedCity so no card is left half-turned.
		Log.d("SlideController", "##### pause");
		if (mUpdatedCity != null) {
			mUpdatedCity.clearAnimation();
			mUpdatedCity.stopUpdateAnimation();
		}

		if (mTTS != null)
			mTTS.pause();
		mIsPause = true;
	}

	// resume speech
	public void resume() {
		mIsPause = false;
		mTTS.resume();
	}

	private void setPageIndexVisibility(int state) {
		for (int i = 0; i < mPageIndexViews.length; i++) {
			mPageIndexViews[i].setVisibility(state);
		}
	}

	// restore city views state
	public void restoreToState(boolean isContinentState, int continentIndex) {
		if (isContinentState) {
			setHintViewVisibility(View.INVISIBLE);
			mAutoPlayTextView.setVisibility(View.INVISIBLE);
		} else {
			setHintViewVisibility(View.VISIBLE);
			if (mCities == null || mCities.length == 0) {
				mCities = mContext.getResources().getStringArray(
						CITEIS[continentIndex]);
			}

			mPageCounts = mCities.length / CITIES_PERPAGE;
			mPageCounts = mCities.length % CITIES_PERPAGE != 0 ? mPageCounts + 1
					: mPageCounts;

			mUpdateTimeTextView.setText(mUpdateTime);
			mContinentTextView.setText(CONTINENT_TEXT[continentIndex]);
			mHandler.removeCallbacks(mUpdatViewRunnable);
			setPageIndex();
			updateCenterView();
			updateLeftView();
			updateRightView();

			if (checkConnectivity()) {
				startToPlayTTS(mTTSIndex);
			} else {
				mIsNeedAutoPlaying = false;
			}

			mAutoPlayTextView
					.setVisibility(mIsNeedAutoPlaying ? View.VISIBLE
							: View.INVISIBLE);
		}
	}

	/**
	 * False when there is no active network.
	 */
	private boolean checkConnectivity() {
		ConnectivityManager connManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isConnected();
		}

		return false;
	}

	/**
	 * On reconnect speech restarts at mTTSIndex; on loss auto-play is turned off and the hint and
	 * dialog are posted to the handler's thread.
	 */
	public void networkStatusChanged(boolean connected) {
		
		Log.d("debg", "network status chaged:"+connected);
		if (connected) {
			startToPlayTTS(mTTSIndex);
		} else {
			mIsNeedAutoPlaying = false;
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mAutoPlayTextView.setVisibility(View.INVISIBLE);
					new AlertDialog.Builder(mContext)
							.setMessage(
									mContext.getString(
											R.string.message_net_disconnected))
							.setPositiveButton(mContext.getString(R.string.ok_string),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			});
		}
	}

}
