package com.sylerex.tablet.bgtweather.location;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that builds one display name, "country, city", and one location code for each
 * location element in a citylist reply. It reads attributes by position, not by name. The two
 * lists grow together, so their indexes match. They exist only after a citylist element starts,
 * and before that getCount returns 0.
 */
public class LocationSearchHandler extends DefaultHandler {
	
	private static final String TAG = "bgtWeather.accuLocationHandler";
	
	private ArrayList<String> mLocations;
	private ArrayList<String> mLocationCodes;
	
	public int getCount() {
		return mLocations != null ? mLocations.size() : 0;
	}
	
	/**
	 * Each citylist element replaces both lists, so any location read before it is dropped.
	 */
	private void init(int countOfLocations) {
		mLocations = new ArrayList<String>();
		mLocationCodes = new ArrayList<String>();
	}
	
	public ArrayList<String> getLocations() {
		return mLocations;
	}
	
	public ArrayList<String> getLocationCodes() {
		return mLocationCodes;
	}
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, 
			String qName, Attributes atts) throws SAXException {
		
		if (localName.equalsIgnoreCase("citylist")) {
			final int TOTAL_LOCATIONS_POS = 0;
			final int ACCURATE_COUNT_POS = 1;
			
			// parseInt throws NumberFormatException on a non-numeric attribute, and
			// AccuLocationSearchTask turns that into CANCEL_EXCEPTION_IO.
			int countOfLocations = Integer.parseInt(atts.getValue(TOTAL_LOCATIONS_POS)) 
									+ Integer.parseInt(atts.getValue(ACCURATE_COUNT_POS));
			init(countOfLocations);
			
		} else if (localName.equalsIgnoreCase("location")) {	

			final int COUNTRY_POS = 1;
			final int CITY_POS = 2;
			final int LOCATION_POS = 3;
			
			// Attribute 0 is not read; "C" at position 1 and "T" at position 2 give "C, T".
			String cityName = atts.getValue(COUNTRY_POS) + ", " + atts.getValue(CITY_POS);
			String locationCode = atts.getValue(LOCATION_POS);
				
			// A location element before any citylist element finds the lists null, and the
			// resulting exception leaves the parse.
			mLocations.add(cityName);
			mLocationCodes.add(locationCode);
			
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, 
			String qName) throws SAXException {
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {

	}
}
