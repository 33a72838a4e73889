/*
 * SAX handler that copies the "utcOffset" text of a time-zone XML response into a WeatherItem,
 * where WorldInfoController.getTimeZone reads it. Text is collected only after a "time_zone"
 * element has started and while no "error" element, matched without regard to case, has been seen.
 */
package com.sylerex.worldweather;

import android.util.Log;

import com.sylerex.tablet.bgtweather.weather.WeatherItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorldTimeZoneXmlHandler extends DefaultHandler {
    private static final String TAG = "WorldTimeZoneXmlHandler";
    private StringBuffer mBuffer = new StringBuffer();

    /**
     * Once set, this stays true for every later element in the parse.
     */
    private boolean mIsTimeZone = false;
    private boolean mIsNoData = false;

    private WeatherItem mWeather = null;

    public WorldTimeZoneXmlHandler(WeatherItem dataTarget) {
        mWeather = dataTarget;
    }

    @Override
    public void startDocument() throws SAXException {
        mIsNoData = false;
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase("error")) {
            mIsNoData = true;
        }
        if (localName.equals("time_zone")) {
            mIsTimeZone = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        String value;
        if (mIsTimeZone && !mIsNoData) {
            if (localName.equals("utcOffset")) {
                value = mBuffer.toString();
                mWeather.setWeatherValue(localName, value);
                Log.d(TAG, "tag = " + localName + "; data = " + value);
            }
            // Clearing at every element end limits "utcOffset" to the text since the previous end
            // tag.
            mBuffer.setLength(0);
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        if (mIsTimeZone && !mIsNoData)
            mBuffer.append(ch, start, length);
    }
}
