/*
 * Holds the string keys of a weather record's field map, the key lists that say which fields make
 * up a full record, a current-conditions record and a forecast day, and lookup tables that turn
 * numeric icon codes and direction indexes into local values. The key lists are built by joining
 * the single keys, so renaming one constant changes every list entry built from it. The icon table
 * is filled once in a static initialiser when the class loads, before any code can read it.
 */
package com.sylerex.accweather;

public class AccuWeatherConstant {

    public static final String KEY_WEATHER_ID = "_id";
    public static final String KEY_WEATHER_URL = "url";
    /**
     * Same text as KEY_FORECAST_ICON_CODE, so the current-conditions icon key and the unsuffixed
     * forecast icon key name the same map entry.
     */
    public static final String KEY_WEATHER_CODE = "weathericon";
    public static final String KEY_WEATHER_TEMPERATURE = "temperature";
    public static final String KEY_WEATHER_CITY = "city";
    public static final String KEY_WEATHER_STATE = "state";
    public static final String KEY_WEATHER_SUNRISE = "sunrise";
    public static final String KEY_WEATHER_SUNSET = "sunset";
    /**
     * AccuWeatherUtil.isOverUpdatingTime reads this with Long.parseLong, so once a record has data
     * this entry must hold a decimal millisecond count, not the empty string the item constructor
     * puts in.
     */
    public static final String KEY_WEATHER_UPDATE_TIME = "updatetime";
    /**
     * AccuWeatherItem.hasData treats a record as filled only when this entry is non-empty.
     */
    public static final String KEY_WEATHER_OBSERVATIONTIME = "time";

    public static final String KEY_WEATHER_CURRENTGMTOFFSET = "currentGmtOffset";
    public static final String KEY_WEATHER_TIMEZONE = "timeZone";
    public static final String KEY_WEATHER_DAYLIGHT = "obsDaylight";

    /**
     * AccuWeatherItem.getGeoPoint parses this and the longitude as floats; if either is blank, the
     * item gets no GeoPoint.
     */
    public static final String KEY_WEATHER_LATITUDE = "lat";
    public static final String KEY_WEATHER_LONGITUDE = "lon";
    public static final String KEY_WEATHER_CURRENT_URL = "current_url";
    public static final String KEY_FORECAST_URL = "forecast_url";

    public static final String KEY_WEATHER_HUMIDITY = "humidity";
    public static final String KEY_WEATHER_WIND_DIRECTION = "winddirection";
    public static final String KEY_WEATHER_WIND_SPEED = "windspeed";
    public static final String KEY_WEATHER_REAL_FEEL = "realfeel";

    public static final String KEY_WEATHER_UV = "uvindex";

    public static final String KEY_EXCEPTION_MESSAGE = "ex_msg";
    public static final String KEY_IS_UPDATING = "updating";
    public static final String KEY_IS_EXCEPTED = "excepted";

    /**
     * Forecast keys are prefixes: KEY_ARRAY adds a day number from 1 to 4, so the date for day two
     * is stored under "obsdate2".
     */
    public static final String KEY_FORECAST_DATE = "obsdate";
    public static final String KEY_FORECAST_DAYCODE = "daycode";
    public static final String KEY_FORECAST_HIGH_TEMP = "hightemperature";
    public static final String KEY_FORECAST_LOW_TEMP = "lowtemperature";
    /**
     * The icon prefix also gets "day" or "night" before the day number, giving keys such as
     * "weathericonday1" and "weathericonnight1".
     */
    public static final String KEY_FORECAST_ICON_CODE = "weathericon";

    /**
     * Full key set that AccuWeatherItem's constructor fills with empty strings: 18 location and
     * current-condition keys, six keys for each of four forecast days, then update time, real feel
     * and GMT offset, for 45 in all. A key added here exists in every new item. A key left out is
     * absent from the Hashtable, so getting it returns null rather than "".
     */
    public static final String[] KEY_ARRAY = {
            KEY_WEATHER_CITY, KEY_WEATHER_STATE,
            KEY_WEATHER_LATITUDE, KEY_WEATHER_LONGITUDE,
            KEY_WEATHER_OBSERVATIONTIME,
            KEY_WEATHER_TIMEZONE, KEY_WEATHER_DAYLIGHT,
            KEY_WEATHER_TEMPERATURE, KEY_WEATHER_CODE, KEY_WEATHER_URL,
            KEY_WEATHER_SUNRISE, KEY_WEATHER_SUNSET,
            KEY_WEATHER_CURRENT_URL, KEY_FORECAST_URL,
            KEY_WEATHER_HUMIDITY, KEY_WEATHER_UV, KEY_WEATHER_WIND_DIRECTION, KEY_WEATHER_WIND_SPEED,
            KEY_FORECAST_DATE + "1", KEY_FORECAST_DAYCODE + "1", KEY_FORECAST_HIGH_TEMP + "1",
            KEY_FORECAST_LOW_TEMP + "1", KEY_FORECAST_ICON_CODE + "day" + "1",
            KEY_FORECAST_ICON_CODE + "night" + "1",
            KEY_FORECAST_DATE + "2", KEY_FORECAST_DAYCODE + "2", KEY_FORECAST_HIGH_TEMP + "2",
            KEY_FORECAST_LOW_TEMP + "2", KEY_FORECAST_ICON_CODE + "day" + "2",
            KEY_FORECAST_ICON_CODE + "night" + "2",
            KEY_FORECAST_DATE + "3", KEY_FORECAST_DAYCODE + "3", KEY_FORECAST_HIGH_TEMP + "3",
            KEY_FORECAST_LOW_TEMP + "3", KEY_FORECAST_ICON_CODE + "day" + "3",
            KEY_FORECAST_ICON_CODE + "night" + "3",
            KEY_FORECAST_DATE + "4", KEY_FORECAST_DAYCODE + "4", KEY_FORECAST_HIGH_TEMP + "4",
            KEY_FORECAST_LOW_TEMP + "4", KEY_FORECAST_ICON_CODE + "day" + "4",
            KEY_FORECAST_ICON_CODE + "night" + "4",
            KEY_WEATHER_UPDATE_TIME, KEY_WEATHER_REAL_FEEL,
            KEY_WEATHER_CURRENTGMTOFFSET
    };

    /**
     * Same entries in the same order as KEY_ARRAY up to KEY_WEATHER_UPDATE_TIME, but without the
     * real-feel and GMT-offset keys, so it has 43 entries instead of 45.
     */
    public static final String[] KEY_ARRAY_OLD = {
            KEY_WEATHER_CITY, KEY_WEATHER_STATE,
            KEY_WEATHER_LATITUDE, KEY_WEATHER_LONGITUDE,
            KEY_WEATHER_OBSERVATIONTIME,
            KEY_WEATHER_TIMEZONE, KEY_WEATHER_DAYLIGHT,
            KEY_WEATHER_TEMPERATURE, KEY_WEATHER_CODE, KEY_WEATHER_URL,
            KEY_WEATHER_SUNRISE, KEY_WEATHER_SUNSET,
            KEY_WEATHER_CURRENT_URL, KEY_FORECAST_URL,
            KEY_WEATHER_HUMIDITY, KEY_WEATHER_UV, KEY_WEATHER_WIND_DIRECTION, KEY_WEATHER_WIND_SPEED,
            KEY_FORECAST_DATE + "1", KEY_FORECAST_DAYCODE + "1", KEY_FORECAST_HIGH_TEMP + "1",
            KEY_FORECAST_LOW_TEMP + "1", KEY_FORECAST_ICON_CODE + "day" + "1",
            KEY_FORECAST_ICON_CODE + "night" + "1",
            KEY_FORECAST_DATE + "2", KEY_FORECAST_DAYCODE + "2", KEY_FORECAST_HIGH_TEMP + "2",
            KEY_FORECAST_LOW_TEMP + "2", KEY_FORECAST_ICON_CODE + "day" + "2",
            KEY_FORECAST_ICON_CODE + "night" + "2",
            KEY_FORECAST_DATE + "3", KEY_FORECAST_DAYCODE + "3", KEY_FORECAST_HIGH_TEMP + "3",
            KEY_FORECAST_LOW_TEMP + "3", KEY_FORECAST_ICON_CODE + "day" + "3",
            KEY_FORECAST_ICON_CODE + "night" + "3",
            KEY_FORECAST_DATE + "4", KEY_FORECAST_DAYCODE + "4", KEY_FORECAST_HIGH_TEMP + "4",
            KEY_FORECAST_LOW_TEMP + "4", KEY_FORECAST_ICON_CODE + "day" + "4",
            KEY_FORECAST_ICON_CODE + "night" + "4",
            KEY_WEATHER_UPDATE_TIME
    };

    /**
     * Current-conditions subset of 18 keys: the location and observation keys plus real feel and
     * GMT offset. It leaves out the two query URL keys, all forecast keys and the update time.
     */
    public static final String[] KEY_LOCALANDCURRENT_ARRAY = {
            KEY_WEATHER_CITY, KEY_WEATHER_STATE,
            KEY_WEATHER_LATITUDE, KEY_WEATHER_LONGITUDE,
            KEY_WEATHER_OBSERVATIONTIME,
            KEY_WEATHER_TIMEZONE, KEY_WEATHER_DAYLIGHT,
            KEY_WEATHER_TEMPERATURE, KEY_WEATHER_CODE, KEY_WEATHER_URL,
            KEY_WEATHER_SUNRISE, KEY_WEATHER_SUNSET,
            KEY_WEATHER_HUMIDITY, KEY_WEATHER_UV,
            KEY_WEATHER_WIND_DIRECTION, KEY_WEATHER_WIND_SPEED,
            KEY_WEATHER_REAL_FEEL, KEY_WEATHER_CURRENTGMTOFFSET
    };

    /**
     * The five forecast prefixes, with no day number and no day/night suffix. The icon entry here
     * is plain "weathericon", which equals KEY_WEATHER_CODE.
     */
    public static final String[] KEY_FORECAST_ARRAY = {
            KEY_FORECAST_DATE, KEY_FORECAST_DAYCODE, KEY_FORECAST_HIGH_TEMP,
            KEY_FORECAST_LOW_TEMP, KEY_FORECAST_ICON_CODE
    };

    //Accuweather
    public static final short FORECAST_ICON_SUNNY = 0;
    public static final short FORECAST_ICON_PARTLY = 1;
    public static final short FORECAST_ICON_CLOUDY = 2;
    public static final short FORECAST_ICON_RAINY = 3;
    public static final short FORECAST_ICON_SNOWY = 4;
    public static final short FORECAST_ICON_STORMY = 5;
    public static final short FORECAST_ICON_WINDY = 6;
    public static final short FORECAST_ICON_HOT = 7;
    public static final short FORECAST_ICON_COLD = 8;
    /**
     * The icon code is used directly as the index, so only codes 0 to 44 are valid and any other
     * code throws ArrayIndexOutOfBoundsException. Java zero-fills a new short array and
     * FORECAST_ICON_SUNNY is 0, which is why a code such as 9 reads back as sunny.
     */
    public static final short[] FORECAST_ICON_CODE_IMAGE_MAP = new short[45];

    static {
        // Maps AccuWeather icon codes to local icon types; unlisted codes stay FORECAST_ICON_SUNNY
        FORECAST_ICON_CODE_IMAGE_MAP[3] = FORECAST_ICON_PARTLY;
        FORECAST_ICON_CODE_IMAGE_MAP[4] = FORECAST_ICON_PARTLY;
        FORECAST_ICON_CODE_IMAGE_MAP[5] = FORECAST_ICON_PARTLY;
        FORECAST_ICON_CODE_IMAGE_MAP[6] = FORECAST_ICON_CLOUDY;
        FORECAST_ICON_CODE_IMAGE_MAP[7] = FORECAST_ICON_CLOUDY;
        FORECAST_ICON_CODE_IMAGE_MAP[8] = FORECAST_ICON_CLOUDY;
        FORECAST_ICON_CODE_IMAGE_MAP[11] = FORECAST_ICON_CLOUDY;
        FORECAST_ICON_CODE_IMAGE_MAP[12] = FORECAST_ICON_RAINY;
        FORECAST_ICON_CODE_IMAGE_MAP[13] = FORECAST_ICON_RAINY;
        FORECAST_ICON_CODE_IMAGE_MAP[14] = FORECAST_ICON_RAINY;
        FORECAST_ICON_CODE_IMAGE_MAP[15] = FORECAST_ICON_STORMY;
        FORECAST_ICON_CODE_IMAGE_MAP[16] = FORECAST_ICON_STORMY;
        FORECAST_ICON_CODE_IMAGE_MAP[17] = FORECAST_ICON_STORMY;
        FORECAST_ICON_CODE_IMAGE_MAP[18] = FORECAST_ICON_RAINY;
        FORECAST_ICON_CODE_IMAGE_MAP[19] = FORECAST_ICON_SNOWY;
        FORECAST_ICON_CODE_IMAGE_MAP[20] = FORECAST_ICON_SNOWY;
        FORECAST_ICON_CODE_IMAGE_MAP[21] = FORECAST_ICON_STORMY;
        FORECAST_ICON_CODE_IMAGE_MAP[22] = FORECAST_ICON_SNOWY;
        FORECAST_ICON_CODE_IMAGE_MAP[23] = FORECAST_ICON_SNOWY;
        FORECAST_ICON_CODE_IMAGE_MAP[24] = FORECAST_ICON_SNOWY;
        FORECAST_ICON_CODE_IMAGE_MAP[25] = FORECAST_ICON_STORMY;
        FORECAST_ICON_CODE_IMAGE_MAP[26] = FORECAST_ICON_SNOWY;
        FORECAST_ICON_CODE_IMAGE_MAP[29] = FORECAST_ICON_SNOWY;
        // Codes 30, 31 and 32 are the only entries set to HOT, COLD and WINDY; no other code
        // reaches those three values.
        FORECAST_ICON_CODE_IMAGE_MAP[30] = FORECAST_ICON_HOT;
        FORECAST_ICON_CODE_IMAGE_MAP[31] = FORECAST_ICON_COLD;
        FORECAST_ICON_CODE_IMAGE_MAP[32] = FORECAST_ICON_WINDY;
        FORECAST_ICON_CODE_IMAGE_MAP[35] = FORECAST_ICON_PARTLY;
        FORECAST_ICON_CODE_IMAGE_MAP[36] = FORECAST_ICON_PARTLY;
        FORECAST_ICON_CODE_IMAGE_MAP[37] = FORECAST_ICON_PARTLY;
        FORECAST_ICON_CODE_IMAGE_MAP[38] = FORECAST_ICON_CLOUDY;
        FORECAST_ICON_CODE_IMAGE_MAP[39] = FORECAST_ICON_RAINY;
        FORECAST_ICON_CODE_IMAGE_MAP[40] = FORECAST_ICON_RAINY;
        FORECAST_ICON_CODE_IMAGE_MAP[41] = FORECAST_ICON_STORMY;
        FORECAST_ICON_CODE_IMAGE_MAP[42] = FORECAST_ICON_STORMY;
        FORECAST_ICON_CODE_IMAGE_MAP[43] = FORECAST_ICON_SNOWY;
        FORECAST_ICON_CODE_IMAGE_MAP[44] = FORECAST_ICON_SNOWY;
    }

    public static final int DAY = 0;
    public static final int NIGHT = 1;

    /**
     * Index 0 to 3 gives 'E', 'S', 'W', 'N' in that order; any index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final char[] WIND_DIRECTION_MAP = new char[]{
            'E', 'S', 'W', 'N'
    };
}
