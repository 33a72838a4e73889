/*
 * Holds the shared string keys, feed tag names and lookup tables for the weather feed. The KEY_
 * strings name entries in a WeatherItem's value map, and the three key arrays list groups of them;
 * WorldWeatherItem preloads every key in KEY_ARRAY with an empty string. WEATHER_CODE_INDEX_MAP
 * and FORECAST_ICON_CODE_IMAGE_MAP both hold 93 entries, indices 0 to 92, so the same index is
 * valid in both. Everything is static, and the class has no behaviour of its own.
 */
package com.sylerex.worldweather;

public class WorldWeatherConstant {

	public static final String KEY_WEATHER_ID = "_id";

	/**
	 * Has the same string as KEY_FORECAST_ICON_CODE, so both constants address one map entry and
	 * writing either overwrites the other.
	 */
	public static final String KEY_WEATHER_CODE = "weatherCode";
	public static final String KEY_WEATHER_TEMPERATURE = "temp_C";
	/**
	 * WorldWeatherUtil.isOverUpdatingTime parses this value with Long.parseLong and compares it
	 * with System.currentTimeMillis, so it holds a millisecond timestamp.
	 */
	public static final String KEY_WEATHER_UPDATE_TIME = "updatetime";
	/**
	 * WorldWeatherItem.hasData treats an empty value under this key as meaning the item has no
	 * weather yet.
	 */
	public static final String KEY_WEATHER_OBSERVATIONTIME = "time";
	public static final String KEY_WEATHER_CITY = "city";
	public static final String KEY_WEATHER_STATE = "state";
	public static final String KEY_WEATHER_LATITUDE = "lat";
	public static final String KEY_WEATHER_LONGITUDE = "lon";
	public static final String KEY_WEATHER_LOCAL = "local";
	public static final String KEY_WEATHER_DESCRIPTION = "weatherDesc";
	public static final String KEY_WEATHER_WIND_DIRECTION = "winddir16Point";
	public static final String KEY_WEATHER_WIND_SPEED = "windspeedKmph";
	public static final String KEY_WEATHER_REAL_FEEL = "FeelsLikeC";
	public static final String KEY_WEATHER_HUMIDITY = "humidity";

	public static final String KEY_FORECAST_ICON_CODE = "weatherCode";
	public static final String KEY_FORECAST_HIGH_TEMP = "maxtempC";
	public static final String KEY_FORECAST_LOW_TEMP = "mintempC";
	public static final String KEY_FORECAST_SUNRISE = "sunrise";
	public static final String KEY_FORECAST_SUNSET = "sunset";

	public static final String KEY_EXCEPTION_MESSAGE = "ex_msg";
	public static final String KEY_IS_EXCEPTED = "excepted";
	public static final String KEY_IS_UPDATING = "updating";
	
	/**
	 * The stored request URL; WorldWeatherItem compares items by it, and WorldWeather derives the
	 * time-zone URL from it.
	 */
	public static final String KEY_WEATHER_URL = "url";
	public static final String KEY_WEATHER_CURRENT_URL = "current_url";
	public static final String KEY_FORECAST_URL = "forecast_url";
	/**
	 * Filled by the time-zone fetch, which writes "8.0" here on any failure.
	 */
	public static final String KEY_WEATHER_UTCOFFSET = "utcOffset";

	/**
	 * The icon classes are consecutive numbers from 0 to 8 and serve as the element values of
	 * FORECAST_ICON_CODE_IMAGE_MAP.
	 */
	public static final short FORECAST_ICON_SUNNY = 0;
	public static final short FORECAST_ICON_PARTLY = 1;
	public static final short FORECAST_ICON_CLOUDY = 2;
	public static final short FORECAST_ICON_RAINY = 3;
	public static final short FORECAST_ICON_SNOWY = 4;
	public static final short FORECAST_ICON_STORMY = 5;
	public static final short FORECAST_ICON_WINDY = 6;
	public static final short FORECAST_ICON_HOT = 7;
	public static final short FORECAST_ICON_COLD = 8;
	
	public static final String TAG_REQUEST = "request";
	public static final String TAG_QUERY = "query";

	/**
	 * TAG_NO_DATA_FOUND is named for the no-data case, but its string is "error".
	 */
	public static final String TAG_NO_DATA_FOUND = "error";
	public static final String TAG_CURRENT_CONDITIONS = "current_condition";
	public static final String TAG_DATA = "data";
	public static final String TAG_FORECAST_CONDITIONS = "weather";
	public static final String TAG_TYPE = "type";
	public static final String TAG_TIME_ZONE = "time_zone";

	/**
	 * Indices 0 to 47 hold numbers as they stand, index 48 holds 0, and indices 49 to 92 hold 1 to
	 * 44, each value one less than its index; the inline comments give the index range of each
	 * row.
	 */
	public static final int[] WEATHER_CODE_INDEX_MAP = new int[] {
			113, 116, 270, 119, 143, 248, 122, 179, 227, 230,// 0 - 9
			323, 327, 329, 332, 335, 338, 350, 368, 371, 392,// 10 - 19
			395, 389, 386, 200, 305, 302, 299, 296, 293, 284,// 20 - 29
			281, 276, 273, 185, 182, 176, 365, 374, 377, 308,// 30 - 39
			311, 314, 317, 320, 353, 356, 359, 362,// 40 - 47
			0,// 48
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10,// 49 - 58
			11, 12, 13, 14, 15, 16, 17, 18, 19, 20,// 59 - 68
			21, 22, 23, 24, 25, 26, 27, 28, 29, 30,// 69 - 78
			31, 32, 33, 34, 35, 36, 37, 38, 39, 40,// 79 - 88
			41, 42, 43, 44// 89 - 92
	};

	/**
	 * Has one entry per index from 0 to 92, matching WEATHER_CODE_INDEX_MAP in length. The entries
	 * written as a literal 0 (48 to 50, 57 to 58, 75 to 76 and 81 to 82) equal
	 * FORECAST_ICON_SUNNY, since that constant is also 0.
	 */
	public static final short[] FORECAST_ICON_CODE_IMAGE_MAP = new short[] {
			FORECAST_ICON_SUNNY,// 0
			FORECAST_ICON_PARTLY,// 1
			FORECAST_ICON_CLOUDY,// 2
			FORECAST_ICON_CLOUDY,// 3
			FORECAST_ICON_CLOUDY,// 4
			FORECAST_ICON_CLOUDY,// 5
			FORECAST_ICON_CLOUDY,// 6
			FORECAST_ICON_SNOWY,// 7
			FORECAST_ICON_SNOWY,// 8
			FORECAST_ICON_SNOWY,// 9
			FORECAST_ICON_SNOWY,// 10
			FORECAST_ICON_SNOWY,// 11
			FORECAST_ICON_SNOWY,// 12
			FORECAST_ICON_SNOWY,// 13
			FORECAST_ICON_SNOWY,// 14
			FORECAST_ICON_SNOWY,// 15
			FORECAST_ICON_SNOWY,// 16
			FORECAST_ICON_SNOWY,// 17
			FORECAST_ICON_SNOWY,// 18
			FORECAST_ICON_SNOWY,// 19
			FORECAST_ICON_SNOWY,// 20
			FORECAST_ICON_STORMY,// 21
			FORECAST_ICON_STORMY,// 22
			FORECAST_ICON_STORMY,// 23
			FORECAST_ICON_RAINY,// 24
			FORECAST_ICON_RAINY,// 25
			FORECAST_ICON_RAINY,// 26
			FORECAST_ICON_RAINY,// 27
			FORECAST_ICON_RAINY,// 28
			FORECAST_ICON_RAINY,// 29
			FORECAST_ICON_RAINY,// 30
			FORECAST_ICON_RAINY,// 31
			FORECAST_ICON_RAINY,// 32
			FORECAST_ICON_RAINY,// 33
			FORECAST_ICON_RAINY,// 34
			FORECAST_ICON_RAINY,// 35
			FORECAST_ICON_RAINY,// 36
			FORECAST_ICON_RAINY,// 37
			FORECAST_ICON_RAINY,// 38
			FORECAST_ICON_RAINY,// 39
			FORECAST_ICON_RAINY,// 40
			FORECAST_ICON_RAINY,// 41
			FORECAST_ICON_RAINY,// 42
			FORECAST_ICON_RAINY,// 43
			FORECAST_ICON_RAINY,// 44
			FORECAST_ICON_RAINY,// 45
			FORECAST_ICON_RAINY,// 46
			FORECAST_ICON_RAINY,// 47
			0, 0, 0,// 48 - 50
			FORECAST_ICON_PARTLY,// 51
			FORECAST_ICON_PARTLY,// 52
			FORECAST_ICON_PARTLY,// 53
			FORECAST_ICON_CLOUDY,// 54
			FORECAST_ICON_CLOUDY,// 55
			FORECAST_ICON_CLOUDY,// 56
			0, 0,// 57 - 58
			FORECAST_ICON_CLOUDY,// 59
			FORECAST_ICON_RAINY,// 60
			FORECAST_ICON_RAINY,// 61
			FORECAST_ICON_RAINY,// 62
			FORECAST_ICON_STORMY,// 63
			FORECAST_ICON_STORMY,// 64
			FORECAST_ICON_STORMY,// 65
			FORECAST_ICON_RAINY,// 66
			FORECAST_ICON_SNOWY,// 67
			FORECAST_ICON_SNOWY,// 68
			FORECAST_ICON_STORMY,// 69
			FORECAST_ICON_SNOWY,// 70
			FORECAST_ICON_SNOWY,// 71
			FORECAST_ICON_SNOWY,// 72
			FORECAST_ICON_STORMY,// 73
			FORECAST_ICON_SNOWY,// 74
			0, 0,// 75 - 76
			FORECAST_ICON_SNOWY,// 77
			FORECAST_ICON_HOT,// 78
			FORECAST_ICON_COLD,// 79
			FORECAST_ICON_WINDY,// 80
			0, 0,// 81 - 82
			FORECAST_ICON_PARTLY,// 83
			FORECAST_ICON_PARTLY,// 84
			FORECAST_ICON_PARTLY,// 85
			FORECAST_ICON_CLOUDY,// 86
			FORECAST_ICON_RAINY,// 87
			FORECAST_ICON_RAINY,// 88
			FORECAST_ICON_STORMY,// 89
			FORECAST_ICON_STORMY,// 90
			FORECAST_ICON_SNOWY,// 91
			FORECAST_ICON_SNOWY,// 92
	};

	/**
	 * Four letters at indices 0 to 3, in the order E, S, W, N.
	 */
	public static final char[] WIND_DIRECTION_MAP = new char[] { 'E', 'S', 'W',
			'N' };

	/**
	 * Lists every key that WorldWeatherItem creates with an empty value; a key not listed here has
	 * no entry in a fresh item. The forecast keys are a base name plus a day number from 1 to 6,
	 * three per day, 18 in all. KEY_FORECAST_ICON_CODE needs no separate entry because its string
	 * is already present through KEY_WEATHER_CODE.
	 */
	public static final String[] KEY_ARRAY = {
			// Weather
			KEY_WEATHER_CITY,
			KEY_WEATHER_STATE,
			KEY_WEATHER_LOCAL,
			KEY_WEATHER_LATITUDE,
			KEY_WEATHER_LONGITUDE,
			KEY_WEATHER_OBSERVATIONTIME,
			KEY_WEATHER_UTCOFFSET,

			// Current Condition
			KEY_WEATHER_TEMPERATURE,
			KEY_WEATHER_CODE,

			KEY_WEATHER_URL, KEY_WEATHER_CURRENT_URL, KEY_FORECAST_URL,

			KEY_WEATHER_HUMIDITY, KEY_WEATHER_WIND_DIRECTION,
			KEY_WEATHER_WIND_SPEED,
			KEY_FORECAST_SUNRISE,
			KEY_FORECAST_SUNSET,

			KEY_FORECAST_HIGH_TEMP,
			KEY_FORECAST_LOW_TEMP,
			KEY_WEATHER_UPDATE_TIME,

			KEY_WEATHER_REAL_FEEL,
			KEY_WEATHER_DESCRIPTION,

			// Forecast
			"maxtempC1",
			"mintempC1",
			"weatherCode1",

			"maxtempC2",
			"mintempC2",
			"weatherCode2",

			"maxtempC3",
			"mintempC3",
			"weatherCode3",

			"maxtempC4",
			"mintempC4",
			"weatherCode4",

			"maxtempC5",
			"mintempC5",
			"weatherCode5",

			"maxtempC6",
			"mintempC6", "weatherCode6" };

	/**
	 * A subset of KEY_ARRAY: the UTC offset plus the current-condition values.
	 */
	public static final String[] KEY_LOCALANDCURRENT_ARRAY = {
			KEY_WEATHER_UTCOFFSET,

			// Current Condition
			KEY_WEATHER_TEMPERATURE, KEY_WEATHER_CODE,

			KEY_WEATHER_HUMIDITY, KEY_WEATHER_WIND_DIRECTION,
			KEY_WEATHER_WIND_SPEED, KEY_WEATHER_REAL_FEEL,
			KEY_WEATHER_DESCRIPTION, };

	/**
	 * Holds the five base forecast keys, without day numbers; KEY_FORECAST_ICON_CODE shares its
	 * string with KEY_WEATHER_CODE.
	 */
	public static final String[] KEY_FORECAST_ARRAY = { KEY_FORECAST_SUNRISE,
			KEY_FORECAST_SUNSET, KEY_FORECAST_HIGH_TEMP, KEY_FORECAST_LOW_TEMP,
			KEY_FORECAST_ICON_CODE, };
	
}
