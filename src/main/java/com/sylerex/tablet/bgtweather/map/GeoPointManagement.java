/*
 * Holds the point list shared with the marker overlay, turns degree-minute-second strings into
 * points, and computes a padded bounding region for fitting the map. It also clusters points whose
 * screen positions overlap. calRegionParams must run after the points change and before the region
 * getters are read. reGroup relies on the caller having set each point's screen position, and it
 * uses the icon size from setIconSize.
 */
package com.sylerex.tablet.bgtweather.map;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class GeoPointManagement {
	private final static String TAG = "GeoPointManagement"; 

	private ArrayList<CustomGeoPoint> mGeoPoints = new ArrayList<CustomGeoPoint> ();
	
	private int mLeftLongitude = 0;
	private int mRightLongitude = 0;
    private int mTopLatitude = 0;
    private int mBottomLatitude = 0;

    private int mCenterLongitude = 0 ;
    private int mCenterLatitude = 0 ;
    
    private int mLongitudeSpan = 0;
    private int mLatitudeSpan = 0;
    
    private int mIconWidth = 0;
    private int mIconHeight = 0;
    
    /**
     * Fallback center at 22° N, 120° E in microdegrees, returned until calRegionParams runs with
     * at least one point.
     */
    private GeoPoint mCenterPoint = new GeoPoint(22*1000*1000,120*1000*1000);
    
	
	/**
	 * Clear geo points
	 */
	public void clearGeoPoint(){
	 mGeoPoints.clear();
	}
	
	/**
	 * Put lati/long value in point array.
	 * Each coordinate string holds three "numerator/denominator" parts
	 * (degrees, minutes, seconds) separated by commas.
	 */
	public void addGeoData(String title,String snippet,String address,int imageID,String filepath,String latitudeStr,String longitudeStr){
		double latitude,longitude ;
		if((latitudeStr != null)&&(longitudeStr != null)){
			// Divisors that turn degrees, minutes and seconds into degrees.
			int[] num = {1,60,60*60};
			double tempLati = 0 ;
			double tempLong = 0 ;
			String[] token = null;
			token = latitudeStr.split(",");
			try{
				for(int i=0;i<3;i++){
					String [] ratio = token[i].split("/");
					// The cast makes each division floating point. For example, "25/1,30/1,36/1"
					// gives 25 + 30/60 + 36/3600 = 25.51 degrees, which is stored below as
					// 25510000 microdegrees.
					tempLati += (double)Integer.parseInt(ratio[0])/Integer.parseInt(ratio[1])/num[i];
				}
				token = longitudeStr.split(",");
				for(int i=0;i<3;i++){
					String [] ratio = token[i].split("/");
					tempLong += (double)Integer.parseInt(ratio[0])/Integer.parseInt(ratio[1])/num[i];
				}
				
				latitude = tempLati;
				longitude = tempLong;
				CustomGeoPoint target = new CustomGeoPoint(title,snippet,address,imageID,filepath,(latitude*1E6),(longitude*1E6));
				mGeoPoints.add(target);
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
		}
	}
	/**
	 * calculate center point location and select range
	 */
	public void calRegionParams(){
		final double hPadding = 0.1;
		final double vPadding = 0.1;
		// With no points, the previous bounds, spans and center are kept.
		if(mGeoPoints == null || mGeoPoints.size() ==0)
			return;
		
		
		// The bounds start at the opposite extremes so that the first point sets all four.
		mLeftLongitude = Integer.MAX_VALUE;
		mRightLongitude = Integer.MIN_VALUE ;
		mTopLatitude = Integer.MIN_VALUE;
		mBottomLatitude = Integer.MAX_VALUE;
		
		for(int i=0;i < mGeoPoints.size() ;i++){	
			int longitude = mGeoPoints.get(i).getLongitudeE6();
			int latitude = mGeoPoints.get(i).getLatitudeE6();
			
			mLeftLongitude	= Math.min(mLeftLongitude, longitude);
			mRightLongitude	= Math.max(mRightLongitude, longitude);
			mBottomLatitude	= Math.min(mBottomLatitude, latitude);  
			mTopLatitude	= Math.max(mTopLatitude, latitude);  
		}

		// Span padded by 10% on each side; it only decides which branch runs.
		int longitudeSpan = (int) (Math.abs(mRightLongitude - mLeftLongitude)*(1+2*hPadding));
		// Over 180 degrees in micro-degrees, the points are treated as crossing the antimeridian:
		// take the complement of the unpadded span, swap the bounds, and move the center by 180 degrees.
		if(longitudeSpan > (180*1000*1000)){
			// Example: longitudes -170° and 170° differ by 340°, which pads to 408° > 180°. The
			// span becomes 20°, the bounds move in by 2° to -168° and 168°, then swap to 168° and
			// -168°. The midpoint 0 shifts to 180°, and the final span is 360 - 336 = 24°.
			longitudeSpan = (360*1000*1000) - Math.abs(mRightLongitude - mLeftLongitude);
			mLeftLongitude += (int) (longitudeSpan*hPadding);
			mRightLongitude -= (int) (longitudeSpan*hPadding);
			int tmp = mLeftLongitude;
			mLeftLongitude = mRightLongitude ;
			mRightLongitude = tmp;
			
			mCenterLongitude = (mLeftLongitude + mRightLongitude ) / 2;
			if(mCenterLongitude > 0)
				mCenterLongitude -= (180*1000*1000);
			else
				mCenterLongitude += (180*1000*1000);
			
			mLongitudeSpan = (360*1000*1000) -Math.abs(mRightLongitude- mLeftLongitude );
			
		}else{
			// The right bound is padded by 10% of the span already widened on the left. Longitudes
			// 120° and 121° give left 119.9°, right 121.11°, center 120.505° and span 1.21°.
			mLeftLongitude -= (int) (Math.abs(mRightLongitude - mLeftLongitude)*hPadding);
			mRightLongitude += (int) (Math.abs(mRightLongitude - mLeftLongitude)*hPadding);
			mCenterLongitude = (mLeftLongitude + mRightLongitude ) / 2;
			mLongitudeSpan = Math.abs(mRightLongitude- mLeftLongitude );
		}
		
		// Latitude gets the same sequential padding with no wrap handling, and a single point
		// leaves both spans at zero.
		mBottomLatitude -= (int) (Math.abs(mTopLatitude - mBottomLatitude)*vPadding);
		mTopLatitude += (int) (Math.abs(mTopLatitude - mBottomLatitude)*vPadding);
		mCenterLatitude = (mTopLatitude + mBottomLatitude) / 2; 
		mLatitudeSpan = Math.abs(mTopLatitude- mBottomLatitude );
		mCenterPoint = new GeoPoint(mCenterLatitude,mCenterLongitude);
		
	}
	
	
    /**
     * Group points whose screen positions lie within the icon range of each other
     */
    public void reGroup(){
    	// Each pass starts from the ungrouped state, so the groups follow the current screen
    	// positions.
    	resetGroup();
    	int groupIdCounter = 0;
    	int i,j;
		int size = mGeoPoints.size();
		
    	// Greedy clustering: each still-ungrouped point collects the later ungrouped points inside
    	// its own hit box. Membership does not chain, so a point near a member but not near the
    	// first point stays out. If B and C are both near A, A becomes the main point of group 1,
    	// with the snippets of A, B and C joined by newlines.
    	for(i=0;i<size-1;i++){
    		CustomGeoPoint p1 = mGeoPoints.get(i);
    		if(p1.getGroupId() == 0){
    			for(j=i+1;j<size;j++){
    				CustomGeoPoint p2 = mGeoPoints.get(j);
           			if((p2.getGroupId() == 0) && (p1.detectInRange(p2, mIconWidth, mIconHeight))){
           				
           				// The first match opens a group with the next id and makes p1, the lowest
           				// index in it, the main point.
           				if(p1.getGroupId() == 0){
           					groupIdCounter++; 
           					p1.setGroupId(groupIdCounter);
           					p1.setMainPoint(true);
           					p1.setGroupMessage(p1.getSnippet()+"\n"+p2.getSnippet());
           				}else{
           					p1.setGroupMessage(p1.getGroupMessage()+"\n"+p2.getSnippet());
           				}
           				p2.setGroupId(groupIdCounter);
           			}
           		}
    		}
    	}
    }    
    
    /**
     * array reset
     */
    public void resetGroup(){
    	// Group id 0, not main and no message is the ungrouped state every point returns to.
    	for(CustomGeoPoint point : mGeoPoints){
    		point.setGroupId(0);
    		point.setMainPoint(false);
    		point.setGroupMessage(null);
    	}
    }
	
	
	/*
	 *  getter and setter Part
	 */
	
	
	public ArrayList<CustomGeoPoint> getGeoPoints() {
		return mGeoPoints;
	}
	public int getLeftLongitude() {
		return mLeftLongitude;
	}

	public int getRightLongitude() {
		return mRightLongitude;
	}

	public int getTopLatitude() {
		return mTopLatitude;
	}

	public int getBottomLatitude() {
		return mBottomLatitude;
	}

	public GeoPoint getCenterPoint(){
		return mCenterPoint;
	}
	public int getLongitudeSpan(){
		return mLongitudeSpan;
	}
	public int getLatitudeSpan(){
		return mLatitudeSpan;
	}
	public int getCenterLongitude(){
		return mCenterLongitude;
	}
	public int getCenterLatitude(){
		return mCenterLatitude ;
	}
	public int getIconWidth() {
		return mIconWidth;
	}
	public int getIconHeight() {
		return mIconHeight;
	}
	public void setIconSize(int width ,int height){
		this.mIconWidth = width;
		this.mIconHeight = height;
	}

	public void destory(){
		// The overlay still holds this same list object, now empty, after the field is nulled.
		if(mGeoPoints != null){
			mGeoPoints.clear();
			mGeoPoints = null;
		}
	}

}
