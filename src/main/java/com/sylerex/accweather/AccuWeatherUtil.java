/*
 * Builds request URLs for the weather-data and city-find endpoints from a Location, a GeoPoint, a
 * "lat,lon" string or a city id. It also tells coordinate-based stored URLs apart from city-id
 * ones and decides whether a weather record is old enough to refresh. Every weather-data URL ends
 * with the metric flag, which getCityId uses as its end marker.
 */
package com.sylerex.accweather;

import android.location.Location;

import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.google.android.maps.GeoPoint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class AccuWeatherUtil {
    private static final String TAG = "AccuWeatherUtil";

    public static final String ACCU_URL_PREFIX = "http://brog.accu-weather.com/widget/brog/weather-data.asp?";
    private static final String ACCU_CITY_QUERY_LINK = "http://brog.accu-weather.com/widget/brog/city-find.asp?location=";
    public static final String ACCU_URL_LOCATION_CAST = "location=";
    public static final String ACCU_URL_METRIC = "&metric=1";

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own. Locale.US forces a '.'
     * separator, and "#.###" keeps at most three decimals, so 37.42199 formats as "37.422".
     */
    private static ThreadLocal<NumberFormat> sGeoFormatter = new ThreadLocal<NumberFormat>() {
        @Override
        protected NumberFormat initialValue() {
            NumberFormat nf = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
            return nf;
        }
    };

    /**
     * True for the coordinate URLs built below, which contain "&slon=", or for the literal marker
     * "GPS".
     */
    public static boolean isPositionUrl(String url) {
        return url.contains("&slon=") || url.equals("GPS");
    }

    public static boolean isLocationUrl(String url){
        return url.contains("cityId:");
    }
    public static String getCityId(String url) {
        // Returns the text from "cityId" up to but not including "&metric=1". The url must contain
        // both, with the id first; otherwise substring throws StringIndexOutOfBoundsException.
        int start = url.indexOf("cityId");
        int end = url.indexOf(ACCU_URL_METRIC);
        return url.substring(start,end);
    }

    public static final String getWeatherQueryUrl(Location loc) {
        NumberFormat nf = sGeoFormatter.get();
        String url = "http://brog.accu-weather.com/widget/brog/weather-data.asp?" +
                "slat=" + nf.format(loc.getLatitude()) +
                "&slon=" + nf.format(loc.getLongitude()) + ACCU_URL_METRIC;
        return url;
    }

    public static final String getWeatherQueryUrl(GeoPoint p) {
        NumberFormat nf = sGeoFormatter.get();
        // GeoPoint stores microdegrees, so 37422000 becomes 37.422 before formatting.
        double lat = p.getLatitudeE6() / 1E6;
        double lon = p.getLongitudeE6() / 1E6;
        String url = "http://brog.accu-weather.com/widget/brog/weather-data.asp?" +
                "slat=" + nf.format(lat) +
                "&slon=" + nf.format(lon) + ACCU_URL_METRIC;
        return url;
    }

    public static final String getWeatherQueryUrlByLatLon(String latLon) {

        // Example: "37.4,-122.1" gives ACCU_URL_PREFIX + "slat=37.4&slon=-122.1&metric=1". The
        // fields go in unformatted and untrimmed, and input without a comma yields an empty
        // string.
        String[] fields = latLon.split(",");
        String url = "";

        if (fields != null && fields.length>1)
            url = ACCU_URL_PREFIX +
                "slat=" + fields[0] + "&" +
                "slon=" + fields[1] + ACCU_URL_METRIC;

        return url;
    }

    public static final String getWeatherQueryUrl(String cityId) {
        String url;
        try {
            // URLEncoder uses form encoding, so a space becomes '+'. The fallback here, like the
            // one in getCitiesQueryUrl, only replaces spaces with %20.
            url = ACCU_URL_PREFIX + ACCU_URL_LOCATION_CAST + URLEncoder.encode(cityId, "UTF-8") + ACCU_URL_METRIC;
        } catch (UnsupportedEncodingException e) {
            url = ACCU_URL_PREFIX + ACCU_URL_LOCATION_CAST + cityId.replace(" ", "%20") + ACCU_URL_METRIC;
        }
        return url;
    }

    public static final String getCitiesQueryUrl(String keyword) {
        String url;
        try {
            url = ACCU_CITY_QUERY_LINK + URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            url = ACCU_CITY_QUERY_LINK + keyword.replace(" ", "%20");
        }
        return url;
    }

    public static boolean isOverUpdatingTime(WeatherItem weather, int minutes) {

        boolean update = true;

        // A record without an observation time is always due for an update. Otherwise the update
        // time must parse as a millisecond count, or parseLong throws NumberFormatException.
        if(weather.hasData()){

            long now = System.currentTimeMillis();

            long last = Long.parseLong(weather.getWeatherValue(AccuWeatherConstant.KEY_WEATHER_UPDATE_TIME));

            long offset = now - last;

            // The threshold is computed in int: 30 minutes gives 1,800,000 ms, and the product
            // stays within int range only up to 35,791 minutes.
            if (offset >= minutes * 60 * 1000)
                update = true;
            else
                update = false;
        }

        return update;
    }


}
