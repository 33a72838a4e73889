/*
 * Shows the saved cities as a grid of weather tiles that the user can reorder by dragging, delete
 * by dropping on a trash can, or tap to send that city back to the calling screen. On resume,
 * weather rows are read from WeatherStore into mWeatherList. setCityItemData then turns each row
 * into a CityData in mCityDataList at the same index, and adds a trailing add placeholder while
 * the list is below the limit; the grid adapter renders mCityDataList. A drag reorders
 * mCityDataList at once and posts a message whose handler reorders mWeatherList and the store,
 * while a drop on the trash removes the same index from both lists and the store; each store
 * change is followed by a widget update broadcast. A SettingPanel fragment and theme plug-ins
 * change the stored preferences, after which the tiles and the name-keyed drawable cache are
 * rebuilt, and the screen is left through backToUpperCaller, which sets the result and finishes at
 * most once.
 */
package com.sylerex.tablet.bgtweather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerex.tablet.bgtweather.SettingPanel.SettingAdapter;
import com.sylerex.tablet.bgtweather.SettingPanel.SettingItem;
import com.sylerex.tablet.bgtweather.SettingPanel.SettingPanel;
import com.sylerex.tablet.bgtweather.service.LocaleReceiver;
import com.sylerex.tablet.bgtweather.service.WeatherUpdateReceiver;
import com.sylerex.tablet.bgtweather.service.database.WeatherStore;
import com.sylerex.tablet.bgtweather.theme.ThemeInfo;
import com.sylerex.tablet.bgtweather.theme.ThemeManager;
import com.sylerex.tablet.bgtweather.view.ArrangeCityLayout;
import com.sylerex.tablet.bgtweather.view.ArrangeCityLowerLayout;
import com.sylerex.tablet.bgtweather.view.WeatherImageUtil;
import com.sylerex.tablet.bgtweather.weather.InfoController;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.sylerex.view.widget.DragNDropEventHandler;
import com.sylerex.view.widget.DragSwapGridView;
import com.sylerex.view.widget.DragSwapGridViewAdapter;
import com.sylerex.view.widget.TrashCanView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ArrangeCityActivity extends FragmentActivity implements SettingPanel.onItemSelectListener,
        ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = "ArrangeCityActivity";

    /**
     * Filled from InfoController in initCityCodeIndex and indexed by a tile's icon code in
     * creatCityData, so it must be set before any CityData is built.
     */
    public static String[] WEATHER_TYPE_DESCRIPTION = null;

    /**
     * Message code that carries a pending reorder from onDragData to mSwapWeatherStoreHandler.
     */
    private static final int ACTION_SWAP_WEATHERSTORE = 888;

    private Context mContext = null;

    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Upper bound on tiles, counting the add placeholder; it caps both the rows read from the
     * store and the size of mCityDataList.
     */
    private int mMaxCityItem = Constants.MAX_CITY_ITEMS;

    private ArrangeCityLayout mArrangeCityLayout = null;
    private ArrangeCityLowerLayout mArrangeCityLowerLayout = null;

    private DragSwapGridView mDragSwapGridView = null;
    private CustomDragSwapGridViewAdapter mCustomDragSwapGridViewAdapter = null;

    private TrashCanView mTrashCanView = null;

    private WeatherStore mWeatherStore = null;
    private ArrayList<WeatherItem> mWeatherList = null;

    /**
     * Set while ChooseCityActivity is open and cleared on resume or when a result comes back.
     */
    public boolean mIsBackground = false;

    /**
     * Slot the dragged tile currently occupies after onDragData has moved it, or -1 when it has
     * not moved; onDrop deletes this index.
     */
    public int mCurrentDragIndex = -1;

    private ImageView mSettingButton = null;

    private static final String SETTING_PANEL = "Setting panel2";
    private SettingPanel mSettingPanel = null;

    /**
     * Read from preferences; passed to InfoController.getTemperatureString so temperatures show in
     * the chosen unit.
     */
    private int mDegreeUnit = 0;
    /**
     * Set by getSharedPreferences when the stored unit differs from the cached one, and cleared
     * each time setCityItemData rebuilds the tiles.
     */
    private boolean mIsDegreeUnitChanged = false;
    private boolean mIsUpdateNotifitation = false;
    private int mUpdateFrequency = 0;
    /**
     * Package name of the active theme; getThemeDrawable compares it with the built-in package to
     * pick the source of images.
     */
    private String mTheme = "";

    private ThemeManager mThemeMgr = null;
    private ThemeInfo mThemeInfo = null;
    private boolean mIsPortrait;
    
    /**
     * A locale change ends this screen instead of refreshing its strings in place.
     */
    private LocaleReceiver.LocaleListener mLocaleListener = new LocaleReceiver.LocaleListener() {
        
        @Override
        public void onLocaleChanged() {
            Log.e(TAG, "##### onLocaleChanged()");
            finish();
        }
    };
    
    private WeatherUpdateReceiver.WeatherUpdateReceiverListener mWeatherUpdateListener = new WeatherUpdateReceiver.WeatherUpdateReceiverListener() {
        
        @Override
        public void onConnectChanged(boolean connected) {
            
        }

        // After a background refresh the store holds new values, so the rows are reread, the tiles
        // rebuilt and the grid redrawn in that order.
        @Override
        public void onAutoUpdateCompleted() {
            getWeatherFromDB();
            setCityItemData();
            mDragSwapGridView.invalidateViews();
        }
    };

    /**
     * One entry per weather row in the same order, plus at most one trailing placeholder with
     * isWaitForAdd and isEmpty both true.
     */
    public ArrayList<CityData> mCityDataList = null;
    /**
     * Cache of drawables keyed by image name only, not by theme, so it has to be cleared whenever
     * the theme changes or stale images would be reused.
     */
    private Map<String, Drawable> mWeatherDrawableMap= null;

    /**
     * Set on a back key-down that was not used to close the settings panel, so that the matching
     * key-up also leaves the screen.
     */
    private boolean mIsPressedBack = false;
    private boolean mIsPressedMenu = false;

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Requests from onItemSelected arrive here as messages, so each action runs after the
            // selection callback has returned, in the order they were sent.
            switch (msg.what) {
                // toggle the setting panel
                case Constants.MESSAGE_OPEN_SETTING:
                    if (mSettingPanel != null) {
                        mSettingPanel.playAnimation();
                    }
                    break;

                // open the about page
                case Constants.MESSAGE_OPEN_INFO:
                    Intent intent = new Intent();
                    intent.setClass(mContext, SylerexAboutActivity.class);
                    startActivity(intent);

                    // Marks that the about page now has the foreground.
                    mIsArrangeCityActivityFocus = false;
                    break;

                // open the preview page
                case Constants.MESSAGE_OPEN_DEMO:
                    intent = new Intent();
                    intent.setClass(mContext, PreviewActivity.class);
                    ArrangeCityActivity.this.startActivity(intent);
                    break;

                // show the theme items in the setting panel
                case Constants.MESSAGE_OPEN_THEME:
                    if (mSettingPanel != null) {
                        // Replaces the panel's main list with the theme choices, marking mTheme as
                        // current; onSettingAminEnd later puts the main list back.
                        ArrayList<SettingItem> itemList = Constants.getThemeItemList(
                                mContext, mTheme);
                        SettingAdapter settingAdapter = new SettingAdapter(mContext, itemList);
                        mSettingPanel.setAdapter(settingAdapter);
                        mSettingPanel.initListView();

                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Reorders the weather rows and the store one message after the tile list has been reordered,
     * so the database work runs outside the drag callback on this thread's queue.
     */
    Handler mSwapWeatherStoreHandler = new Handler() {
        public void handleMessage(final android.os.Message msg) {
            switch (msg.what) {
                case ACTION_SWAP_WEATHERSTORE: {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // A default of -1 marks a missing key, and a message with either key
                        // missing is ignored.
                        int fromPosition = bundle.getInt("FromPosition", -1);
                        int toPosition = bundle.getInt("ToPosition", -1);

                        if (fromPosition != -1 && toPosition != -1) {

                            swapInsertWeatherData(fromPosition, toPosition);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: mContext is needed by checkWindowOrientation, the description table
        // by later tile building, and initView creates the grid the adapter is attached to.
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate()........");
        mContext = getApplicationContext();
        mThemeMgr = new ThemeManager(mContext);

        checkWindowOrientation();
        initCityCodeIndex();
        initView();

        mCustomDragSwapGridViewAdapter = new CustomDragSwapGridViewAdapter(mDragSwapGridView);
        mDragSwapGridView.setAdapter(mCustomDragSwapGridViewAdapter);

        // Connects the trash can to the adapter so that the drag callbacks below drive the trash
        // icon and the deletion on drop.
        mDragSwapGridView.addEventHandler(mTrashCanView, mCustomDragSwapGridViewAdapter);
        
        // These registrations are undone in onDestroy.
        LocaleReceiver.registerListener(mLocaleListener);
        WeatherUpdateReceiver.registerListener(mWeatherUpdateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume , this = " + this);
        // Preferences are read before the weather rows because creatCityData formats temperatures
        // with mDegreeUnit; the rows then have to exist before setCityItemData maps them to tiles.
        mIsBackground = false;
        getSharedPreferences();
        getWeatherFromDB();
        setCityItemData();
        mDragSwapGridView.invalidateViews();

    }

    /**
     * Inflates the layout and wires every view; onConfigurationChanged calls it again, so it must
     * leave the screen complete without relying on the views from earlier.
     */
    public void initView() {
        Log.e(TAG, "initView()........");
        setContentView(R.layout.arrange_city);

        mArrangeCityLayout = (ArrangeCityLayout) findViewById(R.id.arrange_city_layout);
        mArrangeCityLayout.setScaleGestureDetectorListener(this);
        mArrangeCityLowerLayout = (ArrangeCityLowerLayout) findViewById(R.id.arrange_city_lowerbanner);
        mArrangeCityLowerLayout.initView();

        mDragSwapGridView = (DragSwapGridView) findViewById(R.id.main_arrange_city);
        mDragSwapGridView.setSelector(R.drawable.back_alpha);
        mDragSwapGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View clickedView, int position, long arg3) {
                Log.e(TAG, "##### mDragSwapGridView onItemClick");
                // The tile picked from the grid is highlighted only when it is not the add
                // placeholder, whose add button is the visible control.
                mDragSwapGridView.setClickItemToExit(true);
                ImageView city_add_button = (ImageView) clickedView.findViewById(R.id.city_add_button);
                if (!city_add_button.isShown()) {
                    RelativeLayout cityBg = (RelativeLayout) clickedView.findViewById(R.id.city_bg);
                    cityBg.setBackgroundResource(R.drawable.index_cityb2);
                    mDragSwapGridView.invalidate();
                }

                // Tile positions match mWeatherList indexes, so the position sent back as
                // CityIndex also identifies the weather row; tapping an empty placeholder only
                // shows the highlight.
                CityData cityData = mCityDataList.get(position);
                if (!cityData.isEmpty) {
                    Log.e(TAG, "##### mDragSwapGridView onItemClick cityData.isEmpty = false");
                    Intent intent = new Intent();
                    intent.putExtra("CityIndex", position);
                    intent.putExtra("CityName", cityData.cityName);
                    intent.putExtra("IsCheck", true);
                    backToUpperCaller(intent);
                }
            }
        });

        mTrashCanView = (TrashCanView) findViewById(R.id.button_trashcan);
        mTrashCanView.setupMenuAnimation();
        
        // Settings must be in place before the button that opens them can be tapped.
        initSettingFragment();
        mSettingButton = (ImageView) findViewById(R.id.arrange_button_setting);
        mSettingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mSettingPanel != null) {
                    mSettingPanel.playAnimation();
                }
                Log.d(TAG, "UpdateButton clicked....");
            }
        });

    }

    /**
     * Creates a fresh SettingPanel each time, which is why onConfigurationChanged drops the old
     * reference before calling initView again.
     */
    private void initSettingFragment() {
        mSettingPanel = new SettingPanel();
        // The settings list is built from mDegreeUnit, mUpdateFrequency and mIsUpdateNotifitation,
        // so they are loaded before setItemToSettingPanel runs.
        getSharedPreferences();

        setItemToSettingPanel();

        mSettingPanel.setOnItemSelectListener(this);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setting_fragment, mSettingPanel, SETTING_PANEL);
        // The panel is placed in its container under the SETTING_PANEL tag;
        // commitAllowingStateLoss lets the commit go through even if the activity state has
        // already been saved.
        ft.commitAllowingStateLoss();
    }

    private void setItemToSettingPanel() {
        ArrayList<SettingItem> itemList = Constants.getSettingItemList(mContext,
                mDegreeUnit, mUpdateFrequency, mIsUpdateNotifitation);

        // The entry at index 4 gets a fixed image and is disabled, so the list from Constants must
        // hold at least five entries or get throws.
        SettingItem item = itemList.get(4);
        item.mItemImage = R.drawable.s_arrange_d;
        item.mEnable = false;

        SettingAdapter settingAdapter = new SettingAdapter(this, itemList);
        mSettingPanel.setAdapter(settingAdapter);
        mSettingPanel.initListView();

    }

    /**
     * Takes no arguments and so is separate from Context.getSharedPreferences(String, int), which
     * it calls; it loads every setting into fields and leaves the rebuild to the caller.
     */
    private void getSharedPreferences() {
        SharedPreferences setting = getSharedPreferences(
                "Setting_File", 0);
        mUpdateFrequency = setting.getInt(
                "Update_Frequency", 0/* default */);
        mIsUpdateNotifitation = setting.getBoolean(
                "Update_Notifitation", false/* default */);

        int _degreeUnit = setting
                .getInt("Degree_Unit", 0/* default */);

        // Only a real change sets the flag, so rereading the same unit does not mark it.
        if (_degreeUnit != mDegreeUnit) {
            mDegreeUnit = _degreeUnit;
            mIsDegreeUnitChanged = true;
        }

        mTheme = setting.getString("Theme",
                "com.sylerex.tablet.bgtweather");
        mThemeInfo = mThemeMgr.getThemeInfoWithPackageName(mTheme);

        // fall back to the built-in theme when the saved one is unavailable
        if (mThemeInfo == null) {
            mTheme = "com.sylerex.tablet.bgtweather";
            mThemeInfo = mThemeMgr.getThemeInfoWithPackageName(mTheme);
            Constants.saveSettingValue(mContext,
                    "Theme", mTheme);
        }
    }

    public void initCityCodeIndex() {
        mCountriesStr = mContext.getResources().getStringArray(R.array.majorCities);
        mCountriesCode = mContext.getResources().getStringArray(R.array.majorCitiesCodes);
        WEATHER_TYPE_DESCRIPTION = InfoController.WEATHER_TYPE_DESCRIPTION;
    }

    /**
     * Rebuilds mWeatherList from store ids 0 up to the count, capped at mMaxCityItem; with five
     * stored rows and a limit of four, ids 0 to 3 are read.
     */
    private void getWeatherFromDB() {
        if (mWeatherStore == null) {
            mWeatherStore = new WeatherStore(getApplicationContext());
        }

        // The list object is reused and cleared rather than replaced.
        if (mWeatherList != null) {
            mWeatherList.clear();
        } else {
            mWeatherList = new ArrayList<WeatherItem>();
        }

        int count = mWeatherStore.getWeatherCount();
        if (count >= 0) {
            if (count > mMaxCityItem) {
                count = mMaxCityItem;
            }

            for (int i = 0; i < count; i++) {
                WeatherItem weather = mWeatherStore.getWeatherAtId(i);
                // Null rows are skipped, so a later row moves up one index in the list.
                if (weather != null) {
                    mWeatherList.add(weather);
                }
            }
        }
    }

    /**
     * Builds a filled tile; the label joins city and state with a comma, for example city A and
     * state B give "A, B".
     */
    public CityData creatCityData(WeatherItem weather) {
        String city = weather.getWeatherValue("city") + ", "
                + weather.getWeatherValue("state");
        String temperatureCode = weather.getWeatherValue("temperature");
        String weatherCode = weather.getWeatherValue("weathericon");
        int icon_code = 0;

        // A missing or empty icon value falls back to 0 and so to the first description; a
        // non-numeric value makes parseInt throw NumberFormatException, and a code past the end of
        // the table makes the array lookup throw.
        if (weatherCode != null && !weatherCode.equals("")) {
            icon_code = Integer.parseInt(weatherCode);
        }
        String weatherDescription = WEATHER_TYPE_DESCRIPTION[icon_code];
        // The raw temperature is converted to the selected unit before it is parsed; an empty
        // result leaves the temperature at 0.
        temperatureCode = InfoController.getTemperatureString(temperatureCode, mDegreeUnit);
        float temperature = 0;
        if (temperatureCode != null && !temperatureCode.equals("")) {
            temperature = Float.parseFloat(temperatureCode);
        }

        int dayOrNight = judgeDayOrNight(weather);
        // The two false flags mark a real city rather than the add placeholder.
        final CityData cityData = new CityData(city, weatherDescription, icon_code, temperature,
                dayOrNight, false, false);
        return cityData;
    }

    /**
     * Maps each weather row to a tile at the same index, then adds the placeholder; with three
     * rows and a larger limit the grid gets four tiles, the last one used for adding.
     */
    public void setCityItemData() {
        Log.e(TAG, "setCityItemData().....");
        if (mCityDataList != null) {
            mCityDataList.clear();
        } else {
            mCityDataList = new ArrayList<CityData>();
        }

        for (WeatherItem weather : mWeatherList) {
            CityData c = creatCityData(weather);
            mCityDataList.add(c);
        }

        // trailing empty slot used to add a new city
        if (mWeatherList.size() < mMaxCityItem) {
            CityData waitForAddCity = new CityData("", "", -1, 0, 0, true, true);
            mCityDataList.add(waitForAddCity);
        }

        mIsDegreeUnitChanged = false;
    }

    /**
     * A null row counts as 0; otherwise InfoController decides from the row's own data.
     */
    public int judgeDayOrNight(WeatherItem weather) {
        if (weather == null) {
            return 0;
        }

        int dayOrNight = InfoController.determineDayOrNight(weather);

        return dayOrNight;
    }

    /**
     * Puts a new city into the placeholder slot and returns false when no placeholder exists or it
     * lies beyond the limit.
     */
    public boolean addCityItemData(CityData cityData) {
        int indexWaitForAdd = -1;

        CityData c = null;
        for (int i = 0; i < mCityDataList.size(); i++) {
            c = mCityDataList.get(i);
            if (c.isWaitForAdd) {
                indexWaitForAdd = i;
                break;
            }
        }

        if (indexWaitForAdd == -1 || indexWaitForAdd >= mMaxCityItem) {
            return false;
        }

        // With a limit of 4 and the placeholder at index 2, the city takes index 2 and a new
        // placeholder is appended at index 3.
        if (indexWaitForAdd + 1 < mMaxCityItem) {
            mCityDataList.set(indexWaitForAdd, cityData);

            CityData itemWaitForAdd = new CityData("", "", -1, 0, 0, true, true);
            mCityDataList.add(itemWaitForAdd);
        }

        // When the placeholder sits at the last allowed index, 3 for a limit of 4, the city
        // replaces it and no new placeholder follows, which leaves the grid full.
        if (indexWaitForAdd == mMaxCityItem - 1) {
            mCityDataList.set(indexWaitForAdd, cityData);
        }

        return true;
    }

    /**
     * Indexes out of range and the placeholder itself are ignored, so dropping the add tile never
     * removes anything.
     */
    public void delCityItemData(int indexToRemove) {
        if (indexToRemove >= 0 && indexToRemove < mCityDataList.size()) {
            CityData c = mCityDataList.get(indexToRemove);
            if (!c.isWaitForAdd) {
                mCityDataList.remove(indexToRemove);
                int size = mCityDataList.size();
                // A full list has no placeholder; with a limit of 4, removing one of four cities
                // leaves three, and a placeholder is appended to restore the add tile.
                if (size == mMaxCityItem -1 && !mCityDataList.get(size -1).isWaitForAdd) {
                    final CityData itemWaitForAdd = new CityData("", "", -1, 0, 0, true, true);
                    mCityDataList.add(itemWaitForAdd);
                }
                
                mDragSwapGridView.invalidateViews();
            }
        }
    }

    /**
     * Deletes the row from the store and from mWeatherList at the same index as the tile removed
     * by delCityItemData, then tells the widget to reload.
     */
    public void delWeather(int indexToRemove) {
        if (mWeatherList != null && mWeatherList.size() > indexToRemove) {
            WeatherItem weather = mWeatherList.get(indexToRemove);
            mWeatherStore.deleteWeather(weather);
            mWeatherList.remove(indexToRemove);
            sendBroadcastToWidget();
        }
    }

    /**
     * Sends the implicit action broadcast used after each change to stored data or theme.
     */
    public void sendBroadcastToWidget() {
        Intent intent = new Intent("com.sylerex.tablet.bgtweather.action.UPDATE_WIDGET_DATA");
        sendBroadcast(intent);
    }

    /**
     * Reads the current display size; a display taller than it is wide counts as portrait, and a
     * square one counts as landscape.
     */
    public void checkWindowOrientation() {

        DisplayMetrics outMetrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(outMetrics);

        mWidth = outMetrics.widthPixels;
        mHeight = outMetrics.heightPixels;

        
        if (mHeight > mWidth) {
            mIsPortrait = true;
        } else {
            mIsPortrait = false;
        }
        // Copies the result into WeatherImageUtil's static field so image lookups outside this
        // activity use the same orientation.
        WeatherImageUtil.mIsPortrait = mIsPortrait; 
    }

	/**
	 * Drops the whole cache; the next getThemeDrawable call creates a new map and reloads each
	 * image from the current theme.
	 */
	private void cleanWeatherDrawableMap() {
		if (mWeatherDrawableMap != null) {
			Set<String> keySet = mWeatherDrawableMap.keySet();
			for (String keyString : keySet) {
				Drawable d = mWeatherDrawableMap.get(keyString);
			}
			mWeatherDrawableMap.clear();
			mWeatherDrawableMap = null;
		}
	}

    /**
     * Rebuilds the whole view tree for the new orientation while keeping mCityDataList, so the new
     * adapter shows the tiles that already exist.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e(TAG, "onConfigurationChanged()");
        
        // Orientation is measured again first because placeholder backgrounds depend on
        // mIsPortrait.
        checkWindowOrientation();
        if (mDragSwapGridView != null) {
	    mDragSwapGridView.removeAllViewsInLayout();
	    mDragSwapGridView = null;
        }
        mCustomDragSwapGridViewAdapter = null;
        // initView creates a new SettingPanel, so the old reference is dropped first.
        mSettingPanel = null;
        initView();
        mCustomDragSwapGridViewAdapter = new CustomDragSwapGridViewAdapter(mDragSwapGridView);
        mDragSwapGridView.setAdapter(mCustomDragSwapGridViewAdapter);

        mDragSwapGridView.addEventHandler(mTrashCanView, mCustomDragSwapGridViewAdapter);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Releases views, the store, the theme objects and the listeners; fields are nulled so
        // that later calls find nothing to act on.
        super.onDestroy();

        Log.e(TAG, "onDestroy()");
        cleanWeatherDrawableMap();
        mCustomDragSwapGridViewAdapter = null;
        if (mDragSwapGridView != null) {
          mDragSwapGridView.destroyDrawingCache();
          mDragSwapGridView.removeAllViewsInLayout();
          mDragSwapGridView.setAdapter(null);
        }

        mTrashCanView = null;
        mSettingButton = null;
        mArrangeCityLowerLayout = null;

        if (mArrangeCityLayout != null) {
            mArrangeCityLayout.setScaleGestureDetectorListener(null);
            mArrangeCityLayout.removeAllViewsInLayout();
            mArrangeCityLayout = null;
        }

        if (mWeatherStore != null) {
            mWeatherStore.destroy();
            mWeatherStore = null;
        }

        if (mWeatherList != null) {
            mWeatherList.clear();
            mWeatherList = null;
        }

        if (mCityDataList != null) {
            mCityDataList.clear();
            mCityDataList = null;
        }

        if (mThemeInfo != null) {
            mThemeInfo.destroy();
            mThemeInfo = null;
        }

        if (mThemeMgr != null) {
            mThemeMgr.destroy();
            mThemeMgr = null;
        }
        
        // Removes the listeners registered in onCreate, so the receivers no longer call back into
        // this finished activity.
        LocaleReceiver.unRegisterListener(mLocaleListener);
        WeatherUpdateReceiver.unRegisterListener(mWeatherUpdateListener);
        
        mLocaleListener = null;
        mWeatherUpdateListener = null;
        
        mSettingPanel = null;
        mContext = null;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.e(TAG,"finalize()..................");
        super.finalize();
    }

    /**
     * Moves an entry by removing and reinserting it, which shifts the entries between the two
     * positions: moving index 1 to 3 in [A,B,C,D,E] gives [A,C,D,B,E].
     */
    private boolean swapInsertCityData(int fromPosition, int toPosition) {
        boolean result = false;

        if (fromPosition < mCityDataList.size() && toPosition < mCityDataList.size()) {
            CityData fromCityData = mCityDataList.get(fromPosition);
            mCityDataList.remove(fromPosition);
            mCityDataList.add(toPosition, fromCityData);
            result = true;
        }

        return result;
    }

    /**
     * Applies the same move to mWeatherList and passes the store an array whose value at each new
     * slot is the old index of the row now there.
     */
    public boolean swapInsertWeatherData(int fromPosition, int toPosition) {
        boolean result = false;
        if (fromPosition < mWeatherList.size() && toPosition < mWeatherList.size()) {
            WeatherItem fromWeather = mWeatherList.get(fromPosition);

            mWeatherList.remove(fromPosition);

            mWeatherList.add(toPosition, fromWeather);

            // new order expressed as original indexes, for the store
            ArrayList<Integer> origentOrderArray = new ArrayList<Integer>();
            for (int i = 0; i < mWeatherList.size(); i++) {
                origentOrderArray.add(i);
            }

            origentOrderArray.remove(fromPosition);

            origentOrderArray.add(toPosition, fromPosition);

            int[] newArray = new int[origentOrderArray.size()];
            for (int i = 0; i < origentOrderArray.size(); i++) {
                newArray[i] = origentOrderArray.get(i);
            }

            mWeatherStore.rearrangeWeathers(newArray);
            sendBroadcastToWidget();
            return true;
        }

        return result;
    }

    /**
     * Fills a grid cell from the tile at that position; cells are recycled, so every branch sets
     * or clears each field so that nothing from an earlier tile is left behind.
     */
    private void setCityItemViewContent(int position, View convertView) {
        CityData cityData = mCityDataList.get(position);

        if (!cityData.isEmpty) {
            TextView cityName = (TextView) convertView.findViewById(R.id.city_name);
            cityName.setText(cityData.cityName);

            TextView city_weather_description = (TextView) convertView
                    .findViewById(R.id.city_weather_description);
            city_weather_description.setText(cityData.weatherDescription);

            TextView city_temperature = (TextView) convertView
                    .findViewById(R.id.city_temperature);
            // The temperature is cut to an integer and shown with a degree sign, so 21.7 shows as
            // 21°.
            city_temperature.setText(((int) cityData.temperature) + "\u00B0");

            // Placeholders carry icon code -1 and get no weather image here.
            if (cityData.icon_code >= 0) {
                int index = cityData.icon_code;
                int dayOrNight = cityData.dayOrNight;

                String imageName = WeatherImageUtil.getWeatherImageName(index, dayOrNight);
                ImageView city_weather_img = (ImageView) convertView
                        .findViewById(R.id.city_weather_img);
                // The image comes from the active theme and is cached under its name.
                city_weather_img.setBackgroundDrawable(getThemeDrawable(imageName, mTheme));
            }
        } else {
            TextView cityName = (TextView) convertView.findViewById(R.id.city_name);
            cityName.setText("");
            TextView city_weather_description = (TextView) convertView
                    .findViewById(R.id.city_weather_description);
            city_weather_description.setText("");

            TextView city_temperature = (TextView) convertView
                    .findViewById(R.id.city_temperature);
            city_temperature.setText("");

            ImageView city_weather_img = (ImageView) convertView.findViewById(R.id.city_weather_img);
            city_weather_img.setBackgroundResource(0);
        }

        // The add button and prompt are hidden by default and shown again only for the add
        // placeholder.
        ImageView city_add_button = (ImageView) convertView.findViewById(R.id.city_add_button);
        city_add_button.setVisibility(View.INVISIBLE);

        TextView city_add_prompt = (TextView) convertView.findViewById(R.id.city_add_prompt);
        city_add_prompt.setVisibility(View.INVISIBLE);

        RelativeLayout city_bg = (RelativeLayout) convertView.findViewById(R.id.city_bg);

        // Both flags mark the add placeholder, whose background depends on orientation.
        if (cityData.isWaitForAdd && cityData.isEmpty) {
            if (mIsPortrait) {
                city_bg.setBackgroundDrawable(getLocalDrawable("index_cityb1p"));
            } else {
                city_bg.setBackgroundDrawable(getLocalDrawable("index_cityb1"));
            }
            
            city_add_button.setVisibility(View.VISIBLE);
            city_add_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    openChooseCityActivity();
                }
            });

            // The prompt appears only when no city has been added yet.
            if (mWeatherList == null || mWeatherList.isEmpty()) {
                city_add_prompt.setVisibility(View.VISIBLE);
            }
        } else {
            city_bg.setBackgroundDrawable(getLocalDrawable("index_cityb0"));
        }
    }

    /**
     * Data shown by one grid tile; a real city has isWaitForAdd and isEmpty false, and the add
     * placeholder has both true with icon code -1.
     */
    public static class CityData {
        public String cityName;
        public String weatherDescription;
        public int icon_code = -1;
        public float temperature;
        public int dayOrNight = 0;
        public boolean isWaitForAdd;
        public boolean isEmpty = true;

        public CityData(String cityName, String weatherDescription, int icon_code,
                float temperature, int dayOrNight, boolean isWaitForAdd, boolean isEmpty) {
            this.cityName = cityName;
            this.weatherDescription = weatherDescription;
            this.icon_code = icon_code;
            this.temperature = temperature;
            this.dayOrNight = dayOrNight;
            this.isWaitForAdd = isWaitForAdd;
            this.isEmpty = isEmpty;
        }
    }

    /**
     * Feeds mCityDataList to the grid and receives its drag and trash events, translating them
     * into changes to the tile list, the weather rows and the store.
     */
    class CustomDragSwapGridViewAdapter extends DragSwapGridViewAdapter implements
            DragNDropEventHandler {

        public CustomDragSwapGridViewAdapter(DragSwapGridView listView) {
            super(listView);
        }

        @Override
        public int getCount() {
            // Reports zero cells before the first rebuild and after onDestroy has cleared the
            // list.
            return mCityDataList != null ? mCityDataList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            Log.e(TAG, "getItem()");
            Log.e(TAG, "position = " + position);
            return mCityDataList != null ? mCityDataList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e(TAG, "getView ,position = " + position);
            Log.e(TAG, "convertView = " + convertView);
            if (convertView == null) {
                // Inflated without a parent, so the grid sets the cell's layout parameters.
                convertView = getLayoutInflater().inflate(R.layout.city_listitem, null);
            }
            setCityItemViewContent(position, convertView);

            return convertView;
        }

        @Override
        public boolean onDrag(int lastPosition, View fromView, int toPosition, View toView) {
            Log.e(TAG, "onDrag()......");
            Log.e(TAG, "lastPosition = " + lastPosition);
            Log.e(TAG, "toPosition = " + toPosition);

            return super.onDrag(lastPosition, fromView, toPosition, toView);
        }

        /**
         * Called each time the dragged tile passes another slot; it reorders the tile list at once
         * and leaves the weather rows to the handler.
         */
        @Override
        public boolean onDragData(int fromPosition, View fromView, int toPosition, View toView) {
            Log.e(TAG, "onDragData ()......");
            Log.e(TAG, "fromPosition = " + fromPosition);
            Log.e(TAG, "toPosition = " + toPosition);
            Log.e(TAG, "fromView = " + fromView);
            Log.e(TAG, "toView = " + toView);
            boolean result = false;

            // Slot 0 can never take a dragged tile, which matches isDraggable refusing to lift it.
            if (toPosition == 0) {
                return result;
            }
            // Moves into or out of a placeholder are refused, so the add tile stays last.
            if (mCityDataList.get(fromPosition).isEmpty || mCityDataList.get(toPosition).isEmpty){
                return result;
            }
            result = swapInsertCityData(fromPosition, toPosition);

            if (result) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("FromPosition", fromPosition);
                bundle.putInt("ToPosition", toPosition);
                msg.setData(bundle);
                msg.what = ACTION_SWAP_WEATHERSTORE;
                mSwapWeatherStoreHandler.sendMessage(msg);
                // Remembers where the tile now sits so that a later drop on the trash deletes the
                // right entry.
                mCurrentDragIndex = toPosition;
            }

            return result;
        }

        @Override
        public void onDropCancelled(int startPosition) {
            Log.e(TAG, "onDropCancelled()......");
            Log.e(TAG, "startPosition = " + startPosition);
        }
        
        @Override
        public void onDropped(int startPosition, int lastPosition) {
            Log.e(TAG, "onDropped()......");
            Log.e(TAG, "startPosition = " + startPosition);
            Log.e(TAG, "lastPosition = " + lastPosition);
        }

        @Override
        public Bitmap onStartDragging(int position, View view) {
            Log.e(TAG, "onStartDragging()......");
            Log.e(TAG, "position = " + position);
            // A new drag starts with no recorded move.
            mCurrentDragIndex = -1;

            if (mArrangeCityLowerLayout != null) {
                mArrangeCityLowerLayout.popLayout();
            }

            if (mTrashCanView != null) {
                mTrashCanView.popLayout();
            }
            return super.onStartDragging(position, view);
        }

        @Override
        public int onDragIn(MotionEvent ev) {
            Log.e(TAG, "onDragIn().........");

            // Changes the trash icon while the dragged tile is over it; onDragOut changes it back.
            mTrashCanView.setPressedIcon();
            return 0;
        }

        @Override
        public void onDragOut(MotionEvent ev) {
            mTrashCanView.setEmptyIcon();
            Log.e(TAG, "onDragOut().........");
        }

        @Override
        public int onDragOver(MotionEvent ev) {
            Log.e(TAG, "onDragOut().........");
            return 0;
        }

        /**
         * A drop on the trash deletes the tile; if no move was recorded the start position is
         * used, and the tile entry is removed before the weather row at the same index.
         */
        @Override
        public void onDrop(int position, Object item) {
            Log.e(TAG, "onDrop().........");
            Log.e(TAG, "position = " + position);
            Log.e(TAG, "item = " + item);

            if (mCurrentDragIndex == -1) {
                mCurrentDragIndex = position;
            }

            delCityItemData(mCurrentDragIndex);
            delWeather(mCurrentDragIndex);
            // Reset so that the next drag starts with no recorded move.
            mCurrentDragIndex = -1;

        }

        @Override
        public void onStartDrag(MotionEvent ev) {
            Log.e(TAG, "onStartDrag().........");
        }

        /**
         * Hides the lower banner and trash can that onStartDragging brought up.
         */
        @Override
        public void onStopDrag(MotionEvent ev) {
            Log.e(TAG, "onStopDrag().........");
            if (mArrangeCityLowerLayout != null) {
                mArrangeCityLowerLayout.hindLayout();
            }

            if (mTrashCanView != null) {
                mTrashCanView.hindLayout();
            }
        }

        /**
         * Slot 0, positions past the end and the add placeholder cannot be lifted.
         */
        @Override
        public boolean isDraggable(int position) {
            
            if (position <= 0) {
                return false;
            }
            
            if (mCityDataList != null) {
                if (mCityDataList.size() > position) {
                    return !mCityDataList.get(position).isEmpty;
                }                
            }

            return false;
        }
    }

    /**
     * Filled from resources in initCityCodeIndex.
     */
    String[] mCountriesStr;
    String[] mCountriesCode;

    // drawables are cached by name until the map is cleaned
    private Drawable getThemeDrawable(String name, String tableName){
    	Drawable d = null;
    	if(mWeatherDrawableMap==null){
    		mWeatherDrawableMap = new HashMap<String, Drawable>();
    	}
    	
    	if(mWeatherDrawableMap.containsKey(name)){
    		d = mWeatherDrawableMap.get(name);
    	}else{
    		ThemeInfo themeinfo = mThemeInfo;
    		if(tableName.equals("com.sylerex.tablet.bgtweather")){
        		themeinfo = mThemeMgr.getThemeInfoWithPackageName(tableName);
        		
        	}
    		d = themeinfo.getDrawable(name);
    		mWeatherDrawableMap.put(name, d);
    	}
    	
    	return d;
    	
    }
    
    /**
     * Loads layout images from the built-in theme whatever theme is active; they share the cache
     * with theme images because both are keyed by name alone.
     */
    private Drawable getLocalDrawable(String name){
    	return getThemeDrawable(name, "com.sylerex.tablet.bgtweather");
    }
    /**
     * A back press while the settings panel is in either of the two checked states closes the
     * panel and stays on this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 1 and 2 are the open and opening states of the setting panel
                if (mSettingPanel.getCurrentState() == SettingPanel.STATE_ENTER
                        || mSettingPanel.getCurrentState() == SettingPanel.STATE_IDLE) {
                    mSettingPanel.playAnimation();
                    return false;
                } else {
                    // Otherwise the back press is recorded so that onKeyUp can leave the screen as
                    // well.
                    mIsPressedBack = true;
                }
            }
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mIsPressedMenu = true;
        }

        // Every key-down that did not close the panel reaches this call, which sets the result and
        // finishes.
        backToUpperCaller(null);

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-up call has no effect once the key-down call has finished the activity, because
        // backToUpperCaller runs only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsPressedBack) {
            backToUpperCaller(null);
            mIsPressedBack = false;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU && mIsPressedMenu) {
            mIsPressedMenu = false;
        }

        return true;
    }

    /**
     * Guards backToUpperCaller so that setResult and finish happen at most once, even when several
     * key and gesture paths call it.
     */
    boolean mIsAlreadyBackToUpperCaller = false;

    public void backToUpperCaller(Intent intent) {
        if (!mIsAlreadyBackToUpperCaller) {
            mIsAlreadyBackToUpperCaller = true;
            Log.e(TAG, "Before setResult intent = " + intent);
            Log.e(TAG, "setResult,this = " + this);
            // A null intent returns RESULT_OK with no extras; a tile tap passes the city index and
            // name.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Blocks a second launch of ChooseCityActivity until a result comes back.
     */
    boolean mIsChooseCityActivityOpened = false;
    protected boolean mIsArrangeCityActivityFocus;

    /**
     * Started for a result so that onActivityResult clears the open flag; the added city appears
     * when onResume rereads the store.
     */
    public void openChooseCityActivity() {
        if (!mIsChooseCityActivityOpened) {
            Intent intent = new Intent();
            intent.setClass(mContext, ChooseCityActivity.class);
            startActivityForResult(intent, Constants.REQUEST_CHOOSE_CITY);
            mIsChooseCityActivityOpened = true;
            mIsBackground = true;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the theme plugin
        if (requestCode == Constants.REQUEST_PLUGIN_IDENTIFY) {
            Log.e(TAG, "Get from plugin");
            if (resultCode == RESULT_OK) {
                Log.e(TAG, "RESULT_OK");

                SharedPreferences setting = getSharedPreferences(
                        "Setting_File", 0);
                String theme = setting.getString("Theme",
                        "com.sylerex.tablet.bgtweather");

                if (!theme.equals(mTheme)) {
					cleanWeatherDrawableMap();
                    Intent intent = new Intent("com.sylerex.tablet.bgtweather.action.UPDATE_WIDGET_DATA");
                    sendBroadcast(intent);
                }
            } else {
                Log.e(TAG, "RESULT_CANCELED");
                // On any other result the preference is set back to the theme in use, so the
                // plug-in's choice does not stay stored.
                Constants.saveSettingValue(mContext,
                        "Theme", mTheme);
                
                if (mSettingPanel.getCurrentState() == SettingPanel.STATE_ENTER
                        || mSettingPanel.getCurrentState() == SettingPanel.STATE_IDLE) {
                    mSettingPanel.playAnimation();
                }
            }
        }

        // These flags are reset for every request code, including the city chooser.
        mIsBackground = false;
        mIsChooseCityActivityOpened = false;
    }

    /**
     * Maps the chosen setting id to an action; most are posted to mHandler, and the theme plug-in
     * choice is handled here directly.
     */
    @Override
    public void onItemSelected(int position, long id) {
        Log.e(TAG, "position = " + position + " , id = " + id + " is selected...");

        if (id == SettingItem.ITEM_INFO) {
            mHandler.sendEmptyMessage(Constants.MESSAGE_OPEN_INFO);
            // Posted after the info message, so the about page opens first and the panel is then
            // toggled.
            mHandler.sendEmptyMessage(Constants.MESSAGE_OPEN_SETTING);
        } else if (id == SettingItem.ITEM_DEMO) {
            mHandler.sendEmptyMessage(Constants.MESSAGE_OPEN_DEMO);
        } else if (id == SettingItem.ITEM_THEME) {
            mHandler.sendEmptyMessage(Constants.MESSAGE_OPEN_THEME);
        } else if (id == SettingItem.ITEM_THEME_PLUGIN) {
            SharedPreferences setting = getSharedPreferences(
                    "Setting_File", 0);

            String theme = setting.getString("Theme",
                    "com.sylerex.tablet.bgtweather");
            // A theme other than the built-in one is opened through the identify activity inside
            // its own package; if that package is missing only the stack trace is printed.
            if (!theme.equals("com.sylerex.tablet.bgtweather")) {
            	try {
            		Context context = createPackageContext(theme,Context.CONTEXT_IGNORE_SECURITY);
            		Intent intent = new Intent();
                	intent.setClassName(context,"com.sylerex.weatherhd.themeplus.identify.AndroidIdentifyActivity");
                	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                	startActivityForResult(intent, Constants.REQUEST_PLUGIN_IDENTIFY);
    			} catch (PackageManager.NameNotFoundException e) {
    				e.printStackTrace();
    			}
            } else {
                // For the built-in theme, a change is applied at once: preferences reloaded, cache
                // cleared, tiles rebuilt and the widget told.
                if (!theme.equals(mTheme)) {
                    getSharedPreferences();
                    cleanWeatherDrawableMap();

                    setCityItemData();
                    mDragSwapGridView.invalidateViews();

                    Intent intent = new Intent("com.sylerex.tablet.bgtweather.action.UPDATE_WIDGET_DATA");
                    sendBroadcast(intent);
                }

            }
        }
    }

    /**
     * Closing the panel always reloads preferences, clears the image cache and rebuilds the tiles,
     * so a unit or theme change takes effect even when nothing changed.
     */
    @Override
    public void onSettingClosed() {
        Log.e(TAG, "##### onSettingClosed");

        getSharedPreferences();
        cleanWeatherDrawableMap();
        
        setCityItemData();
        mDragSwapGridView.invalidateViews();

        Intent intent = new Intent("com.sylerex.tablet.bgtweather.action.UPDATE_WIDGET_DATA");
        sendBroadcast(intent);
    }
    
    /**
     * Runs at the end of each panel animation and puts back the main settings list in place of any
     * list shown before, such as the theme choices.
     */
    @Override
    public void onSettingAminEnd() {
        setItemToSettingPanel();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return false;
    }

    /**
     * A pinch on the layout does no scaling; when it ends, the screen is left as with the back
     * key.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        backToUpperCaller(null);
    }
}
