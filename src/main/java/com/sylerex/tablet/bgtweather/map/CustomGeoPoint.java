/*
 * A map point in microdegrees that also carries a title, snippet, address, file path and image id,
 * plus its last projected screen position and its clustering state. The screen position is written
 * from outside. detectInRange compares these positions to decide which points overlap on screen,
 * and the clustering pass then sets the group fields.
 */
package com.sylerex.tablet.bgtweather.map;

import com.google.android.maps.GeoPoint;

public class CustomGeoPoint extends GeoPoint{
	private String mTitle;
    private String mSnippet;
    private String mAddress;
    private String mFilePath;
    private int mImageID;
    
    /**
     * Screen pixel position written by the map view's projection. It is stale until the next
     * projection pass, and detectInRange reads it directly.
     */
    public int mX;
    public int mY;
    
    /**
     * Zero means ungrouped; grouping assigns ids from 1 upward.
     */
    private int mGroupId = 0;
    private boolean mIsMainPoint = false ;
    private String mGroupMessage;
    
    protected CustomGeoPoint(int latitude, int longitude) {
		super(latitude, longitude);
	}
	
	protected CustomGeoPoint(String title,String snippet,String address,int imageID,String filepath,Double latitude,Double longitude){
		// Callers pass values already scaled to microdegrees, and intValue truncates the
		// fractional part.
		super(latitude.intValue(),longitude.intValue());
		mTitle = title;
		mSnippet = snippet;
		mAddress = address;
		mFilePath = filepath;
		mImageID = imageID;
		
	}
	public boolean detectInRange(CustomGeoPoint geoPoint, int iconWidth, int iconHeight){		
		int x1 = geoPoint.mX;
		int y1 = geoPoint.mY;
		
		// The half-extents become 60% of the icon size, so the hit box is 1.2 icons wide. A 40x50
		// icon gives ±24 and ±30 pixels around this point, edges inclusive.
		iconWidth = (int)(iconWidth*1.2/2);
		iconHeight = (int)(iconHeight*1.2/2);
		
		if(x1 >= mX-iconWidth && x1 <= mX+iconWidth && y1 >= mY-iconHeight && y1 <= mY+iconHeight){
			return true;
		}else{
			return false ;
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String mSnippet) {
		this.mSnippet = mSnippet;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public void setGroupId(int groupId) {
		this.mGroupId = groupId;
	}

	public boolean isMainPoint() {
		return mIsMainPoint;
	}

	public void setMainPoint(boolean isMainPoint) {
		this.mIsMainPoint = isMainPoint;
	}

	public String getGroupMessage() {
		return mGroupMessage;
	}

	public void setGroupMessage(String groupMessage) {
		this.mGroupMessage = groupMessage;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public int getImageId() {
		return mImageID;
	}


}
