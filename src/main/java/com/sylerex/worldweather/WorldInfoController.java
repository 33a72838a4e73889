/*
 * Turns a WeatherItem's string values into what the weather screens show: the city line,
 * temperatures, condition text and icon, day or night, and the formatted update and local times.
 * getTimeZone builds a fixed-offset zone from the item's "utcOffset" value, and that zone drives
 * determineDayOrNight and updateCurrentTime; getUpdateTimeString, when called without a zone, uses
 * TimeUtil's default zone instead. The two Update...Layout methods follow one sequence: fill the
 * text fields, make sure InfoController's locale strings are loaded, map the weather code to a
 * table index, then fill the forecast, detail and update-time fields. UpdateMainInfoLayout also
 * starts the day or night video, which depends on the "time" value WorldLocationXmlHandler stores
 * at the end of parsing.
 */
package com.sylerex.worldweather;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.sylerex.tablet.bgtweather.Constants;
import com.sylerex.tablet.bgtweather.util.TimeUtil;
import com.sylerex.tablet.bgtweather.view.MainLayout;
import com.sylerex.tablet.bgtweather.view.WeatherInfoLayout;
import com.sylerex.tablet.bgtweather.weather.InfoController;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class WorldInfoController {

    private static final String TAG = "WorldInfoController";

    /**
     * Extract the updateTime for WeatherItem on InfoView
     */
    public static String getUpdateTimeString(Context context, WeatherItem weather) {
        // Passes TimeUtil's default zone, so the update time is shown in that zone rather than at
        // the weather location's UTC offset.
        TimeZone sTimeZone = TimeUtil.getDefaultTimeZone();
        return getUpdateTimeString(context, weather, sTimeZone);
    }

    /**
     * Extract the updateTime for WeatherItem on InfoView with the specific TimeZone
     */
    public static String getUpdateTimeString(Context context,
            WeatherItem weather, TimeZone timezone) {
        long updateTime;
        String updateString = "";
        if (weather != null) {
            String updateTimeString = weather.getWeatherValue("updatetime");
            // "updatetime" must hold epoch milliseconds as decimal text; Long.parseLong throws
            // NumberFormatException on null or non-numeric text, and nothing here catches it.
            updateTime = Long.parseLong(updateTimeString);

            Date updateDate = new Date(updateTime);
            // The zone is set on each formatter just before it formats, so the date part and the
            // time part are both read in the same zone.
            TimeUtil.getDateFormatter().setTimeZone(timezone);
            String updateDateString = TimeUtil.getDateFormatter().format(updateDate);
            // Set the format and specific timezone for InfoView
            TimeUtil.getInfoViewTimeFormatter(context).setTimeZone(timezone);
            String updateTimeFormatString = TimeUtil.getInfoViewTimeFormatter(context).format(
                    updateDate);

            // The result is "Update ", the date, a space, then the time; a null weather returns
            // the empty string.
            updateString = "Update " + updateDateString + " " + updateTimeFormatString;
        }
        return updateString;
    }

    /**
     * Build the TimeZone of the weather from its UTC offset, or the default
     * TimeZone if the offset is missing or invalid.
     */
    public static TimeZone getTimeZone(WeatherItem weather) {
        TimeZone result = null;
        if (weather != null) {
            float dstOffset = 0;
            float timeZonef = 0;
            String timeZoneStr = null;
            try {
                timeZoneStr = weather.getWeatherValue("utcOffset");
                Log.e(TAG, "timeZone = " + timeZoneStr);
                // An absent or empty offset falls back to the device default zone, and so does
                // non-numeric text through the catch below.
                if (timeZoneStr == null || timeZoneStr.equals("")) {
                    result = TimeZone.getDefault();
                    return result;
                }
                timeZonef = Float.parseFloat(timeZoneStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                result = TimeZone.getDefault();
                return result;
            }
            timeZonef += dstOffset;
            DecimalFormat decFormat = new DecimalFormat("00"); //$NON-NLS-1$
            // TimeZone are identified by IDs composed by a "GMT" prefix
            // followed by the hour offset from GMT, in terms of +/-HH:MM
            String sTimeZoneId = "GMT"; //$NON-NLS-1$
            // Fractional hours become minutes. For example, "5.5" gives "GMT+05:30". For "-3.5",
            // the sign is '-', the hour is |(int) -3.5| = 3, and the minute is |(-3.5 - (-3)) *
            // 60| = 30, giving "GMT-03:30".
            sTimeZoneId += (timeZonef >= 0) ? '+' : '-';

            // Append String representation of hour offset
            sTimeZoneId += decFormat.format(Math.abs((int) timeZonef));
            sTimeZoneId += ':';
            sTimeZoneId += decFormat
                    .format(Math.abs((int) ((timeZonef - (int) timeZonef) * 60)));

            // The millisecond offset keeps the sign: 5.5 h gives 19800000 and -3.5 h gives
            // -12600000. A SimpleTimeZone built with only an offset has no daylight-saving rules,
            // so the offset is fixed all year.
            int rawOffset = (int) (timeZonef * 60 * 60 * 1000);
            result = new SimpleTimeZone(rawOffset, sTimeZoneId);
        } else {
            result = TimeZone.getDefault();
        }

        return result;
    }

    public static boolean isGPSUrl(String url) {
        // True for a URL carrying an "&slon=" parameter or for the literal "GPS"; url must not be
        // null.
        return (url.contains("&slon=") || url.equals("GPS")); //$NON-NLS-1$
    }

    /**
     * whether the weather is in day time or not.
     */
    public static final int determineDayOrNight(WeatherItem weatherItem) {
        // DAY is the starting value, and it is also returned when any number in the parsing below
        // throws NumberFormatException, because the outer catch does nothing.
        int dayOrNight = Constants.DAY;
        long currentTime = 0;
        long sunRise = 0;
        long sunSet = 0;
        String currentTimeStr = weatherItem.getWeatherValue("time");
        StringTokenizer sunRiST = new StringTokenizer(weatherItem
                .getWeatherValue("sunrise"));
        StringTokenizer sunSeST = new StringTokenizer(weatherItem
                .getWeatherValue("sunset"));

        String sunString;
        try {
            /**
             * The sunrise value looks like "6:06 AM". It is converted to
             * minutes of the day; a missing hour defaults to 6 (360 minutes).
             */
            try {
                // Both clock strings are turned into minutes since midnight. For "6:06 PM", the
                // first token "6" gives 360, and the second token "06 PM" adds 6, plus 720 for PM,
                // so the total is 1086.
                sunRise += Integer.parseInt(sunRiST.nextToken(":")) * 60;
            } catch (NoSuchElementException e) {
                e.printStackTrace();
                sunRise = 6 * 60;
            }

            try {
                sunString = sunRiST.nextToken(":");
            } catch (NoSuchElementException e) {
                e.printStackTrace();
                // With no minute part, "00 AM" keeps the fixed-position reads below valid, so
                // sunrise gets no added minutes and no PM shift.
                sunString = "00 AM";
            }

            // The minute token is read by position: two digits at 0-1, a separator, then AM or PM
            // at 3-4, compared without regard to case.
            sunRise += Integer.parseInt(sunString.substring(0, 2));

            // add 12 hours if PM
            if (sunString.substring(3, 5).equalsIgnoreCase("pm")) {
                sunRise += 720;
            }
            try {
                sunSet += Integer.parseInt(sunSeST.nextToken(":")) * 60;
            } catch (NoSuchElementException e) {
                e.printStackTrace();
                sunSet = 6 * 60;
            }

            try {
                sunString = sunSeST.nextToken(":");
            } catch (NoSuchElementException e) {
                e.printStackTrace();
                // For sunset, the fallback meridiem is PM, so a missing minute part adds 720
                // minutes.
                sunString = "00 PM";
            }

            sunSet += Integer.parseInt(sunString.substring(0, 2));

            // add 12 hours if PM
            if (sunString.substring(3, 5).equalsIgnoreCase("pm")) {
                sunSet += 720;
            }

            try {
                // "time" is epoch milliseconds; bad text falls back to the current moment.
                currentTime = Long.parseLong(currentTimeStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // use the current time since the stored one is invalid
                currentTime = System.currentTimeMillis();
            }

            // The hour and minute are read in the weather's zone, as sunrise and sunset are.
            Calendar curtime = Calendar.getInstance(getTimeZone(weatherItem));
            // Only the clock time is kept. For example, 19:30 in the weather's zone becomes 1170,
            // which is night when sunset is 1086.
            curtime.setTimeInMillis(currentTime);
            int hour = curtime.get(Calendar.HOUR_OF_DAY);
            int minute = curtime.get(Calendar.MINUTE);
            // convert the date time to long type in minute for comparing
            currentTime = hour * 60 + minute;

            // Both bounds are inclusive, so exactly sunrise or exactly sunset counts as day.
            if (currentTime >= sunRise && currentTime <= sunSet) {
                dayOrNight = Constants.DAY;
            } else {
                dayOrNight = Constants.NIGHT;
            }

        } catch (NumberFormatException e) {
        }

        return dayOrNight;
    }

    /**
     * @param target temperature in Celsius, converted to Fahrenheit when tempUnit is 1
     */
    public static final String getTemperatureString(String target, int tempUnit) {
        // Only unit 1 with a non-empty value is converted; any other unit returns the text
        // unchanged. For example, "20" gives 20 * 9 / 5 + 32 = 68, and "-3" gives 26.6, rounded to
        // "27". Non-numeric text throws NumberFormatException.
        if (tempUnit == 1 && !target.equals("")) {
            float citytempC = Float.parseFloat(target);
            float citytempF = (citytempC * 9 / 5) + 32;
            target = Integer.toString(Math.round(citytempF));
        }
        return target;
    }

    /**
     * @param weatherCode weatherCode for weather condititon
     * @return check the index if is in the range, and return 0 if not found.
     */
    public static final int getWeatherCodeIndex(String weatherCode) {
        // 0 is returned both for a code with no match and for a code matching the first map entry.
        // Unparseable text leaves weatherCodeInt at 0, so it is searched for as code 0.
        int icon_code = 0;
        int weatherCodeInt = 0;
        try {
            weatherCodeInt = Integer.parseInt(weatherCode);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // A linear search that returns the first position whose entry equals the code.
        for (int i = 0; i < WorldWeatherConstant.WEATHER_CODE_INDEX_MAP.length; i++) {
            if (weatherCodeInt == WorldWeatherConstant.WEATHER_CODE_INDEX_MAP[i]) {
                icon_code = i;
                break;
            }
        }
        return icon_code;
    }

    /**
     * Update the MainInfoLayout for the input WeatherItem.
     */
    public static void UpdateMainInfoLayout(MainLayout mainLayout, WeatherItem weather, int tempUnit) {
        // A non-blank "local" becomes a "local - " prefix ahead of "city, state"; null or blank
        // adds nothing.
        String local = weather.getWeatherValue("local");

        if (local != null) {
            if (!local.trim().equals(""))
                local = local + " - ";
            else
                local = "";
        } else {
            local = "";
        }

        String cityName = local + weather.getWeatherValue("city") + ", "
                + weather.getWeatherValue("state");
        mainLayout.setCityText(cityName);

        String temperature = getTemperatureString(weather
                .getWeatherValue("temp_C"), tempUnit);
        mainLayout.setTemperatureText(temperature + "\u00b0");

        String temperature_H = getTemperatureString(weather
                .getWeatherValue("maxtempC"), tempUnit);
        mainLayout.setHighTemperatureText("H:" + temperature_H + "\u00b0");

        String temperature_L = getTemperatureString(weather
                .getWeatherValue("mintempC"), tempUnit);
        mainLayout.setLowTemperatureText("L:" + temperature_L + "\u00b0");

        // Update Weather Description (Cloudy....etc)
        if (InfoController.WEATHER_TYPE_DESCRIPTION == null) {
            InfoController.updateLocaleStrings(mainLayout.getContext());
        }
        int weatherIconCode = 0;
        String weatherCode = weather.getWeatherValue("weatherCode");
        if (weatherCode != null && !weatherCode.equals("")) {
            weatherIconCode = getWeatherCodeIndex(weatherCode);
        }
        // The index is a position in WEATHER_CODE_INDEX_MAP and is used for both the description
        // table and FORECAST_ICON_CODE_IMAGE_MAP, so both need an entry for every map position; a
        // null or empty code uses index 0.
        String weatherDescription = InfoController.WEATHER_TYPE_DESCRIPTION[weatherIconCode];
        mainLayout.setWeatherDescription(weatherDescription);

        int iconID = WorldWeatherConstant.FORECAST_ICON_CODE_IMAGE_MAP[weatherIconCode];
        int dayOrNight = determineDayOrNight(weather);

        Log.e(TAG, "dayOrNight = " + dayOrNight + " video id = " + iconID);
        // The video is picked from both the day or night result and the icon entry of the same
        // code index.
        mainLayout.playVideo(dayOrNight, iconID);

        // Update ForecastInfoLayout
        mainLayout.setForecastInfo(weather, tempUnit);

        // Update DetailInfoLayout
        mainLayout.setDetailInfo(weather, tempUnit);

        // Update "Update xxxxx xx:xx xx"
        String updateTimeString = getUpdateTimeString(mainLayout.getContext(), weather);
        mainLayout.setUpdateTimeText(updateTimeString);
    }

    /**
     * Update the WeatherInfoLayout for the input WeatherItem.
     */
    public static void UpdateWeatherInfoLayout(WeatherInfoLayout weatherInfoLayout, WeatherItem weather,
            int tempUnit) {
        String local = weather.getWeatherValue("local");

        if (local != null) {
            if (!local.trim().equals(""))
                local = local + " - ";
            else
                local = "";
        } else {
            local = "";
        }

        String cityName = local + weather.getWeatherValue("city") + ", "
                + weather.getWeatherValue("state");
        weatherInfoLayout.setCityText(cityName);

        String temperature = getTemperatureString(weather
                .getWeatherValue("temp_C"), tempUnit);
        weatherInfoLayout.setTemperatureText(temperature + "\u00b0");

        String temperature_H = getTemperatureString(weather
                .getWeatherValue("maxtempC"), tempUnit);
        weatherInfoLayout.setHighTemperatureText("H:" + temperature_H + "\u00b0");

        String temperature_L = getTemperatureString(weather
                .getWeatherValue("mintempC"), tempUnit);
        weatherInfoLayout.setLowTemperatureText("L:" + temperature_L + "\u00b0");

        if (InfoController.WEATHER_TYPE_DESCRIPTION == null) {
            InfoController.updateLocaleStrings(weatherInfoLayout.getContext());
        }
        // This is the same code-to-index step as in UpdateMainInfoLayout, but with no video.
        int weatherIconCode = 0;
        String weatherCode = weather.getWeatherValue("weatherCode");
        if (weatherCode != null && !weatherCode.equals("")) {
            weatherIconCode = getWeatherCodeIndex(weatherCode);
        }
        String weatherDescription = InfoController.WEATHER_TYPE_DESCRIPTION[weatherIconCode];
        weatherInfoLayout.setWeatherDescription(weatherDescription);

        weatherInfoLayout.setForecastInfo(weather, tempUnit);
        weatherInfoLayout.setDetailInfo(weather, tempUnit);

        String updateTimeString = getUpdateTimeString(weatherInfoLayout.getContext(), weather);
        weatherInfoLayout.setUpdateTimeText(updateTimeString);
    }

    public static void updateCurrentTime(WeatherInfoLayout weatherInfoLayout, WeatherItem weather) {
        // Shows the current time and the date at the weather location, using the zone from
        // getTimeZone.
        Context context = weatherInfoLayout.getContext();
        long curtime = System.currentTimeMillis();
        Date date = new Date(curtime);
        SimpleDateFormat sInfoViewTimeFormatter;
        TimeZone timezone = getTimeZone(weather);
        String timeFormatString;
        // The device setting picks 24-hour text. In 12-hour mode, "hh" shows 01 to 12, and AM or
        // PM is decided separately from the 0-23 hour in the same zone; for example, 13:05 shows
        // "01:05" and "PM".
        boolean is24 = DateFormat.is24HourFormat(context);
        if (is24) {
            timeFormatString = "HH:mm";
            weatherInfoLayout.setTimePAMText("");
        } else {
            timeFormatString = "hh:mm";
            SimpleDateFormat sInfoViewHourFormatter = new SimpleDateFormat("HH");
            sInfoViewHourFormatter.setTimeZone(timezone);
            int hour =
                    Integer.parseInt(sInfoViewHourFormatter.format(date));
            if (hour < 12)
                weatherInfoLayout.setTimePAMText("AM");
            else
                weatherInfoLayout.setTimePAMText("PM");
        }

        sInfoViewTimeFormatter = new SimpleDateFormat(timeFormatString);

        sInfoViewTimeFormatter.setTimeZone(timezone);
        String time_min_hour = sInfoViewTimeFormatter.format(date);
        weatherInfoLayout.setTimeText(time_min_hour);

        // Time + Weekday
        if (InfoController.WEEK_DAY_ARRAY == null) {
            // WEEK_DAY_ARRAY is loaded here if it is still null, before it is indexed below.
            InfoController.updateLocaleStrings(context);
        }
        // The date formatter gets the same zone as the weekday, so both describe the same local
        // day.
        TimeUtil.getDateFormatter().setTimeZone(timezone);
        // The weekday is read in the weather's zone, 0 for Sunday through 6 for Saturday.
        // WEEK_DAY_ARRAY must hold 7 entries starting at Sunday.
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTime(date);
        // Calendar.DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives the array position.
        String day_of_week = InfoController.WEEK_DAY_ARRAY[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        String date_String = TimeUtil.getDateFormatter().format(date) + " " + day_of_week;
        weatherInfoLayout.setDateText(date_String);
    }
}
