/*
 * Draws markers for the shared point list: one per ungrouped point and one per group's main point,
 * skipping points with a negative image id. resetItems rebuilds the items and a parallel index
 * list after each regroup. A tap maps its item back to the point, which is passed to the map
 * view's loadThumbnail.
 */
package com.sylerex.tablet.bgtweather.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class LandMarkOverlay extends ItemizedOverlay<OverlayItem> {
	private static final String TAG = "LandMarkOverlay";
	
	private CustomMapView mMapView ;
	private ArrayList<OverlayItem> mOverlayItems ;
	private ArrayList<CustomGeoPoint> mGeoDraw;
	//points shared with GeoPointManagement
	private ArrayList<CustomGeoPoint> mGeoPoints;
	/**
	 * mDrawItem.get(k) is the position in mGeoPoints of overlay item k; the two lists are filled
	 * together.
	 */
	private ArrayList<Integer> mDrawItem = new ArrayList<Integer>();
	
	private Context mContext ;
	
	public LandMarkOverlay(MapView mapView,Drawable defaultMarker,Context context,ArrayList<CustomGeoPoint> geoPoints) {
		// Anchors each marker's bottom center on its point.
		super(boundCenterBottom(defaultMarker));
		mContext = context ;
		// The map view must be a CustomMapView, or this cast throws.
		mMapView = (CustomMapView)mapView;

		mGeoPoints = geoPoints;
		mOverlayItems = new ArrayList<OverlayItem>();	
	}
	
	public void resetItems(){
		if(mGeoPoints == null || mGeoPoints.size() ==0)
			return;
		mOverlayItems.clear();
		mDrawItem.clear();
		for(int i=0;i<mGeoPoints.size();i++){
			if(mGeoPoints.get(i).getGroupId() != 0 && mGeoPoints.get(i).isMainPoint() && mGeoPoints.get(i).getImageId() > -1){
				mOverlayItems.add(new OverlayItem(mGeoPoints.get(i), mGeoPoints.get(i).getTitle(), mGeoPoints.get(i).getSnippet()));
				mDrawItem.add(i);
			}else if(mGeoPoints.get(i).getGroupId() == 0 && mGeoPoints.get(i).getImageId() > -1){
				mOverlayItems.add(new OverlayItem(mGeoPoints.get(i), mGeoPoints.get(i).getTitle(), mGeoPoints.get(i).getSnippet()));
				mDrawItem.add(i);
			}
		}
		// Drops the focus index from the old item list before populate rebuilds the items through
		// size and createItem.
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) { 
		return mOverlayItems.get(i);
	}

	@Override
	public int size() {
		return mOverlayItems.size();     
	}
	
	@Override
	protected boolean onTap(int pIndex) {
		if(pIndex >= 0 && pIndex < mDrawItem.size()){
			int tapItemIndex = mDrawItem.get(pIndex);
			CustomGeoPoint tapGeoPoint = mGeoPoints.get(tapItemIndex);
			mMapView.loadThumbnail(tapGeoPoint);
		}
		// Taps are always consumed, even for an index outside the list.
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView){
		// With no points, every touch is consumed here and never reaches the base overlay.
		if(mGeoPoints == null || mGeoPoints.size() ==0)
			return true;
		else
			return super.onTouchEvent(e, mapView);
	}
	

}
