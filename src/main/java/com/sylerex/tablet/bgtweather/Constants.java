/*
 * App-wide constants: broadcast actions, preference keys, activity request codes, handler message
 * codes, weather-type and update-frequency codes, icon tables and ad settings. The
 * saveSettingValue overloads each write one value into the private Setting_File preferences.
 * saveUpdateTime turns a frequency code into a millisecond interval, stores it, then broadcasts a
 * request to the weather service. getSettingItemList and getThemeItemList build the SettingItem
 * rows for the settings panel and the theme chooser, using the frequency codes and package names
 * defined here.
 */
package com.sylerex.tablet.bgtweather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.sylerex.tablet.bgtweather.SettingPanel.SettingItem;
import com.sylerex.tablet.bgtweather.theme.ThemeInfo;
import com.sylerex.tablet.bgtweather.theme.ThemeManager;
import com.google.ads.AdRequest;

import java.util.ArrayList;

public class Constants {

    public static final String PACKAGENAME = "com.sylerex.tablet.bgtweather";

    public static final String PACKAGENAME_FREE = "com.sylerex.tablet.bgtweather.free";

    public static final String ACTION_UPDATE_WIDGET_DATA = "com.sylerex.tablet.bgtweather.action.UPDATE_WIDGET_DATA";

    public static final String ACTION_CALL_WEATHER_SERVICE = "com.sylerex.tablet.bgtweather.action.CALL_WEATHER_SERVICE";

    public static final String ACTION_CHECK_NETWORK = "com.sylerex.tablet.bgtweather.action.CHECK_NETWORK";

    public static final String ACTION_WEATHER_UPDATE = "com.sylerex.tablet.bgtweather.action.WEATHER_UPDATE";

    /**
     * Name of the private SharedPreferences file that every saveSettingValue overload opens, so
     * every key below lives in this one file.
     */
    public static final String SETTING_FILE = "Setting_File";

    public static final String KEY_UPDATE_NOTIFITATION = "Update_Notifitation";

    public static final String KEY_UPDATE_FREQUENCY = "Update_Frequency";

    /**
     * Holds the update interval in milliseconds as a long; saveUpdateTime writes it through the
     * long overload.
     */
    public static final String KEY_UPDATE_TIME = "Update_Time";

    public static final String KEY_DEGREE_UNIT = "Degree_Unit";

    public static final String KEY_CURRENT_CITY_INDEX = "Current_City_Index";

    public static final String KEY_IS_FIRST_LAUNCH = "IsFirstTime";

    public static final String KEY_THEME = "Theme";

    public static final String KEY_IS_NEED_LOCATE = "IsNeededLocate";

    /**
     * Request codes form one consecutive block, so the results of different started activities can
     * be told apart in onActivityResult.
     */
    public static final int REQUEST_ARRANGE_CITY = 2405;

    public static final int REQUEST_CHOOSE_CITY = 2406;

    public static final int REQUEST_GLOBAL_CITY = 2407;

    public static final int REQUEST_SYSTEM_SETTING = 2408;

    public static final int REQUEST_PLUGIN_IDENTIFY = 2409;

    /**
     * Message codes are not in numeric order: 24 (open globe) comes after 20, and 21 to 23 are the
     * speech messages. A new code must pick a value not already used here.
     */
    public static final int MESSAGE_UPDATE_INFOVIEW = 1;

    public static final int MESSAGE_OPEN_ARRANGE_CITY = 2;

    public static final int MESSAGE_NEXT_CITY = 3;

    public static final int MESSAGE_PREV_CITY = 4;

    public static final int MESSAGE_OPEN_SETTING = 5;

    public static final int MESSAGE_OPEN_INFO = 6;

    public static final int MESSAGE_OPEN_DEMO = 7;

    public static final int MESSAGE_UPDATE_CURRENT_CITY = 8;

    public static final int MESSAGE_UPDATE_ALL_CITY = 9;

    public static final int MESSAGE_UPDATE_ADVIEW = 16;

    public static final int MESSAGE_OPEN_ACCUWEATHER = 17;

    public static final int MESSAGE_SCROLL_CITY_NAME = 18;

    public static final int MESSAGE_SELECT_DUPLICATE_CITY = 19;

    public static final int MESSAGE_OPEN_THEME = 20;

    public static final int MESSAGE_OPEN_GLOBE = 24;

    public static final int MESSAGE_SPEECH_START = 21;

    public static final int MESSAGE_SPEECH_NEXT = 22;

    public static final int MESSAGE_SPEECH_STOP = 23;

    public static final int AUTO_LOCATE_TIME = 30000;

    public static final int MENU_ANIM_DURATION_TIME = 500;

    public static final int DAY = 0;

    public static final int NIGHT = 1;

    /**
     * Six consecutive weather type codes starting at 257, in the same sunny-to-stormy order as the
     * six-entry video and image name arrays further down.
     */
    public static final int WEATHER_TYPE_SUNNY = 257;

    public static final int WEATHER_TYPE_PARTLY = 258;

    public static final int WEATHER_TYPE_CLOUDY = 259;

    public static final int WEATHER_TYPE_RAINY = 260;

    public static final int WEATHER_TYPE_SNOWY = 261;

    public static final int WEATHER_TYPE_STORMY = 262;

    /**
     * Frequency codes 0 to 6; saveUpdateTime maps each one to hours, and getSettingItemList copies
     * the code directly as the frequency row's scroller index.
     */
    public static final int FREQ_MANUAL = 0;

    public static final int FREQ_30_MIN = 1;

    public static final int FREQ_1_HR = 2;

    public static final int FREQ_2_HR = 3;

    public static final int FREQ_4_HR = 4;

    public static final int FREQ_8_HR = 5;

    public static final int FREQ_12_HR = 6;

    public static final int MAX_CITY_ITEMS = 24;

    public static final String WIDGET_VIEW_INDEX = "Widget_View_Index";

    public static final AdRequest.Gender AD_GENDER = AdRequest.Gender.MALE;

    /**
     * Nine forecast icons: the six weather types in type order, followed by windy, hot and cold.
     * The array is therefore longer than the six-entry name arrays.
     */
    public static final int[] WEATHER_FORECAST_ICON = {
            R.drawable.logo_sunny,
            R.drawable.logo_partly,
            R.drawable.logo_cloudy,
            R.drawable.logo_rainy,
            R.drawable.logo_snowy,
            R.drawable.logo_stormy,
            R.drawable.logo_windy,
            R.drawable.logo_hot,
            R.drawable.logo_cold,
    };

    public static final int[] WEATHER_DETAIL_ICON = {
            R.drawable.logo_real_feel, R.drawable.logo_humidity, R.drawable.logo_wind_speed,
            R.drawable.logo_wind_direction, R.drawable.logo_sunrise, R.drawable.logo_sunset
    };

    /**
     * Eight level drawables, reachable with indices 0 through 7.
     */
    public static final int[] WEATHER_DETAIL_LEVEL_ICON = {
            R.drawable.level0, R.drawable.level1, R.drawable.level2, R.drawable.level3,
            R.drawable.level4, R.drawable.level5, R.drawable.level6, R.drawable.level7,
    };

    public static final boolean DEBUG_MODE = true;

    public static final String AD_APP_NAME = "9s-Weather HD2";

    public static final String AD_COMPANY_NAME = "Sample Apps Ltd.";

    public static final String AD_KEYWORD = "Entertainment, Music, weather, forecast, mlb, insurance, health Game";

    public static final String AD_POSTCODE = "00000";

    public static final int AD_AGE = 23;

    public static final boolean AD_TESTMODE = true;

    private static final String TAG = "Constants";

    /**
     * Each overload opens the same file in MODE_PRIVATE and calls commit, which writes
     * synchronously on the calling thread; the boolean result of commit is ignored.
     */
    public static void saveSettingValue(Context context, String key, int value) {
        SharedPreferences setting = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        setting.edit().putInt(key, value).commit();
    }

    public static void saveSettingValue(Context context, String key, long value) {
        SharedPreferences setting = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        setting.edit().putLong(key, value).commit();
    }

    public static void saveSettingValue(Context context, String key, boolean value) {
        SharedPreferences setting = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        setting.edit().putBoolean(key, value).commit();
    }

    public static void saveSettingValue(Context context, String key, String value) {
        SharedPreferences setting = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        setting.edit().putString(key, value).commit();
    }

    /**
     * Maps a FREQ_* code to hours through the switch below. An index outside 0 to 6 falls to
     * default and keeps time at 0, the same value FREQ_MANUAL stores.
     */
    public static void saveUpdateTime(Context context, int index) {
        float time = 0;
        switch (index) {
            case FREQ_MANUAL:
                time = 0.0f;
                break;
            case FREQ_30_MIN:
                time = 0.5f;
                break;
            case FREQ_1_HR:
                time = 1.0f;
                break;
            case FREQ_2_HR:
                time = 2.0f;
                break;
            case FREQ_4_HR:
                time = 4.0f;
                break;
            case FREQ_8_HR:
                time = 8.0f;
                break;
            case FREQ_12_HR:
                time = 12.0f;
                break;
            default:
                break;
        }

        // hours to milliseconds
        long savedTime = (long) (time * 60.0f * 60.0f * 1000.0f);

        // savedTime is a long, so the long overload is chosen. For FREQ_2_HR it is 2.0 × 60 × 60 ×
        // 1000 = 7,200,000 ms, FREQ_30_MIN gives 1,800,000, and FREQ_MANUAL gives 0.
        saveSettingValue(context, Constants.KEY_UPDATE_TIME, savedTime);

        // The broadcast goes out only after commit has returned, so a receiver reading
        // KEY_UPDATE_TIME sees the new value.
        Intent intent = new Intent(Constants.ACTION_CALL_WEATHER_SERVICE);
        context.sendBroadcast(intent);
    }

    /**
     * Builds seven rows in fixed order: theme, degree unit, update frequency, notification,
     * arrange, demo, info. Only the degree and notification rows take their status image from the
     * arguments; the others set mStatusImage to -1. The frequency row is the only one with a
     * visible scroller, and none of the rows shows a check box.
     */
    public static ArrayList<SettingItem> getSettingItemList(Context context, int degreeUnit, int updateFrequency,
            boolean updateNotifiation) {
        ArrayList<SettingItem> itemList = new ArrayList<SettingItem>();

        SettingItem item = null;

        item = new SettingItem();
        item.mItemImage = R.xml.theme_selector;
        item.mItemName = context.getResources().getString(R.string.setting_theme);
        item.mStatusImage = -1;
        item.mScrollerVisible = false;
        item.mCheckBoxVisible = false;
        item.mItemId = SettingItem.ITEM_THEME;
        itemList.add(item);


        item = new SettingItem();
        item.mItemImage = R.xml.unit_selector;
        item.mItemName = context.getResources().getString(R.string.setting_degree);
        // Only degreeUnit 0 selects switch_c; any other value, not just 1, selects switch_f.
        if (degreeUnit == 0) {
            item.mStatusImage = R.drawable.switch_c;
        } else {
            item.mStatusImage = R.drawable.switch_f;
        }
        item.mScrollerVisible = false;
        item.mCheckBoxVisible = false;
        item.mItemId = SettingItem.ITEM_DEGREE_UNIT;
        itemList.add(item);


        item = new SettingItem();
        item.mItemImage = R.xml.update_freq_selector;
        item.mItemName = context.getResources().getString(R.string.setting_updateFrequency);
        item.mStatusImage = -1;
        // The frequency code is copied as the scroller index with no range check, so FREQ_MANUAL
        // (0) is the first position.
        item.mScrollerIndex = updateFrequency;
        item.mScrollerVisible = true;
        item.mCheckBoxVisible = false;
        item.mItemId = SettingItem.ITEM_UPDATE_FREQUENCY;
        itemList.add(item);


        item = new SettingItem();
        item.mItemImage = R.xml.update_notify_selector;
        item.mItemName = context.getResources().getString(R.string.setting_notification);
        if (updateNotifiation == true) {
            item.mStatusImage = R.drawable.switch_on;
        } else {
            item.mStatusImage = R.drawable.switch_off;
        }
        item.mScrollerVisible = false;
        item.mCheckBoxVisible = false;
        item.mItemId = SettingItem.ITEM_UPDATE_NOTIFITATION;
        itemList.add(item);

        item = new SettingItem();
        item.mItemImage = R.xml.arrange_selector;
        item.mItemName = context.getResources().getString(R.string.setting_arrange);
        item.mStatusImage = -1;
        item.mScrollerVisible = false;
        item.mCheckBoxVisible = false;
        item.mItemId = SettingItem.ITEM_ARRANGE;
        itemList.add(item);


        item = new SettingItem();
        item.mItemImage = R.xml.demo_selector;
        item.mItemName = context.getResources().getString(R.string.setting_demo);
        item.mStatusImage = -1;
        item.mScrollerVisible = false;
        item.mCheckBoxVisible = false;
        item.mItemId = SettingItem.ITEM_DEMO;
        itemList.add(item);


        item = new SettingItem();
        item.mItemImage = R.xml.info_selector;
        item.mItemName = context.getResources().getString(R.string.setting_info);
        item.mStatusImage = -1;
        item.mScrollerVisible = false;
        item.mCheckBoxVisible = false;
        item.mItemId = SettingItem.ITEM_INFO;
        itemList.add(item);
        return itemList;
    }
    
    /**
     * Builds the theme chooser: first the built-in row keyed by PACKAGENAME, then one row per
     * theme package that ThemeManager reports, then a final "more" row. Each theme row stores its
     * package name in mItemComment and is checked when that name equals theme. equals is called on
     * theme, so a null theme throws.
     */
    public static ArrayList<SettingItem> getThemeItemList(Context context, 
    		String theme) {
        ArrayList<SettingItem> itemList = new ArrayList<SettingItem>();

        SettingItem item = null;
        
        item = new SettingItem();
        item.mItemImage = R.drawable.weather_hd1_icon_72x72;
        item.mItemName = context.getString(R.string.theme_wonderland);
        item.mStatusImage = -1;
        item.mScrollerVisible = false;
        if(theme.equals(Constants.PACKAGENAME)) 
        	item.mChecked = true;
        else 
        	item.mChecked = false;
        item.mCheckBoxVisible = true;
        item.mItemId = SettingItem.ITEM_THEME_PLUGIN;
        item.mItemComment = Constants.PACKAGENAME;
        itemList.add(item);
        
        ThemeManager themeMgr = new ThemeManager(context);
        String[] packageNames = themeMgr.getThemesPackageNames();
        ThemeInfo themeInfo;
        Drawable drawable;
        String name;
        
        // Both of the app's own package names are skipped; the built-in row above already stands
        // for PACKAGENAME, and the free package gets no row at all.
        for(int i = 0; i < packageNames.length; i++) {
        	if(packageNames[i].equals(Constants.PACKAGENAME) || 
        			packageNames[i].equals(Constants.PACKAGENAME_FREE)) 
        		continue;
        	// The icon and description are fetched from the theme package by the names theme_icon
        	// and theme_description. destroy is called on each ThemeInfo once its row is built,
        	// and on the manager after the loop.
        	themeInfo = themeMgr.getThemeInfoWithPackageName(packageNames[i]);
        	drawable = themeInfo.getDrawable("theme_icon");
        	name = themeInfo.getString("theme_description");
        	
            item = new SettingItem();
            // An image id of -1 with mItemDrawable set means the row's icon is a Drawable taken
            // from the plugin, not a resource id.
            item.mItemImage = -1;
            item.mItemDrawable = drawable;
            item.mItemName = name;
            item.mStatusImage = -1;
            item.mScrollerVisible = false;
            if(theme.equals(packageNames[i])) 
            	item.mChecked = true;
            else 
            	item.mChecked = false;
            item.mCheckBoxVisible = true;
            item.mItemId = SettingItem.ITEM_THEME_PLUGIN;
            item.mItemComment = packageNames[i];
            itemList.add(item);
            
            themeInfo.destroy();
        }
        
        themeMgr.destroy();
        
        // The trailing row uses ITEM_THEME_MORE and has no check box, unlike every theme row above
        // it.
        item = new SettingItem();
        item.mItemImage = -1;
        item.mItemName = context.getString(R.string.theme_more);
        item.mStatusImage = -1;
        item.mScrollerVisible = false;
        item.mCheckBoxVisible = false;
        item.mItemId = SettingItem.ITEM_THEME_MORE;
        itemList.add(item);
        
		return itemList;
	}
    
    public static final String mAdWhirlKey = "";

    /**
     * Evaluated once, when the class is loaded, from the external storage directory at that
     * moment.
     */
    public static final String MP3_PATH = Environment.getExternalStorageDirectory() + "/speech.mp3";

    /**
     * The day and night video name arrays each hold six entries in weather type order, sunny to
     * stormy.
     */
    public static final String[] WEATHER_VIDEO_DAY_ARRAY = {
            "sunny_d", "partly_d", "cloudy_d", "rainy_d", "snowy_d", "stormy_d",
    };

    public static final String[] WEATHER_VIDEO_NIGHT_ARRAY = {
            "sunny_n", "partly_n", "cloudy_n", "rainy_n", "snowy_n", "stormy_n",
    };

    /**
     * These four image name arrays are public and not final, so any code can replace their
     * elements or the arrays themselves.
     */
    public static String[] mDayWeatherLandscapeImageList = {
            "w01d_l", "w02d_l", "w03d_l", "w04d_l", "w05d_l", "w06d_l"
    };

    public static String[] mDayWeatherPortraitImageList = {
            "w01d_p", "w02d_p", "w03d_p", "w04d_p", "w05d_p", "w06d_p"
    };

    public static String[] mNightWeatherLandscapeImageList = {
            "w01n_l", "w02n_l", "w03n_l", "w04n_l", "w05n_l", "w06n_l"
    };

    public static String[] mNightWeatherPortraitImageList = {
            "w01n_p", "w02n_p", "w03n_p", "w04n_p", "w05n_p", "w06n_p"
    };
}
