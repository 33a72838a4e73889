/*
 * SAX handler that copies a weather XML response into one WeatherItem. startElement selects the
 * section from "request", "current_condition" or "weather"; characters collects text only inside a
 * section; and endElement stores the collected text under a key and clears the buffer. Each
 * "weather" element is one day: day 1 fills plain keys, while days 2 to 7 store the high, low and
 * weather code with suffixes 1 to 6. An "error" element stops all storing for the rest of the
 * document, and endDocument stamps "time" with the current epoch milliseconds.
 */
package com.sylerex.worldweather;

import android.util.Log;

import com.sylerex.tablet.bgtweather.weather.WeatherItem;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class WorldLocationXmlHandler extends DefaultHandler {

    private static final String TAG = "WorldLocationXmlHandler";
    /**
     * Cleared at each element end inside a handled section, so a value is all text since the
     * previous end tag there.
     */
    private StringBuffer mBuffer = new StringBuffer();
    private boolean mIsRequest = false;
    private boolean mIsLocalAndCurrentConditions = false;
    private boolean mIsForecast = false;
    /**
     * Set by any "error" element and reset only in startDocument.
     */
    private boolean mIsNoData = false;
    private int mHourlyCount = 0;
    /**
     * Counts "weather" elements, so 1 is the first forecast day.
     */
    private int mDayCount = 0;
    /**
     * The request "type" text decides whether "query" is split into latitude and longitude.
     */
    private String mType = "";

    private WeatherItem mWeather = null;
    private List<String> mLocalCurrentKeys = null;
    private List<String> mForecastKeys = null;

    public WorldLocationXmlHandler(WeatherItem dataTarget) {
        mWeather = dataTarget;
    }

    @Override
    public void startDocument() throws SAXException {
        Log.d(TAG, "Start parsing worldweather!");
        mLocalCurrentKeys = Arrays
                .asList(WorldWeatherConstant.KEY_LOCALANDCURRENT_ARRAY);
        mForecastKeys = Arrays.asList(WorldWeatherConstant.KEY_FORECAST_ARRAY);
        mIsNoData = false;
    }

    @Override
    public void endDocument() throws SAXException {
        Log.d(TAG, "End parsing worldweather!");
        Long time = Long.valueOf(System.currentTimeMillis());
        String strTime = time.toString();
        // determineDayOrNight reads this "time" value as epoch milliseconds.
        mWeather.setWeatherValue("time", strTime);
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        if (localName.equals("error")) {
            mIsNoData = true;
        }
        if (localName.equals("current_condition")) {
            mIsLocalAndCurrentConditions = true;
            mIsForecast = false;
            mIsRequest = false;
        } else if (localName.equals("weather")) {
            mIsForecast = true;
            mIsLocalAndCurrentConditions = false;
            mIsRequest = false;
            mHourlyCount = 0;
            ++mDayCount;
        } else if (localName.equals("request")) {
            mIsForecast = false;
            mIsLocalAndCurrentConditions = false;
            mIsRequest = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        String value;
        int index;
        if (!mIsNoData) {
            if (mIsRequest) {
                value = mBuffer.toString();
                if (localName.equals("type")) {
                    mType = value;
                } else if (localName.equals("query")
                        && mType.equals("LatLon")) {
                    // For example, "Lat 12.34 and Lon 56.78" becomes "12.34 56.78", which splits
                    // at the space into lat "12.34" and lon "56.78".
                    value = value.replace("Lat ", "").replace(" and Lon", "");
                    index = value.indexOf(" ");
                    String lat = value.substring(0, index);
                    String lon = value.substring(index + 1);
                    mWeather.setWeatherValue("lat", lat);
                    mWeather.setWeatherValue("lon", lon);
                }
                mBuffer.setLength(0);
            } else if (mIsLocalAndCurrentConditions) {
                mIsForecast = false;
                if (mLocalCurrentKeys.contains(localName)) {
                    value = mBuffer.toString();
                    if (localName.equals("weatherDesc")) {
                        // Removes CDATA markers only when they arrive as literal text.
                        value = value.replace("<![CDATA[ ", "").replace(
                                " ]]>", "");
                    }
                    mWeather.setWeatherValue(localName, value);
                }
                mBuffer.setLength(0);
            } else {
                if (mIsForecast && mDayCount == 1) {
                    mIsLocalAndCurrentConditions = false;
                    if (mForecastKeys.contains(localName)) {
                        value = mBuffer.toString();
                        if (!localName
                                .equals("weatherCode")) {
                            mWeather.setWeatherValue(localName, value);
                        }
                    }
                    mBuffer.setLength(0);
                } else if (mIsForecast && mDayCount > 1 && mDayCount < 8) {
                    mIsLocalAndCurrentConditions = false;

                    if (mForecastKeys.contains(localName)) {
                        value = mBuffer.toString();
                        if (localName.equals("maxtempC")
                                || localName.equals("mintempC")) {
                            // The key gets the day offset, so day 3's high is stored as
                            // "maxtempC2".
                            mWeather.setWeatherValue(localName + (mDayCount - 1),
                                    value);
                        } else if (localName.equals("weatherCode")) {
                            ++mHourlyCount;
                            // Only the third hourly weather code of the day is kept.
                            if (mHourlyCount == 3) {
                                mWeather.setWeatherValue(localName
                                        + (mDayCount - 1), value);
                            }
                        }
                    }
                    mBuffer.setLength(0);
                }
            }
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        if (!mIsNoData
                && (mIsLocalAndCurrentConditions || mIsForecast || mIsRequest)) {
            mBuffer.append(ch, start, length);
        }
    }
}
