/*
 * A map view that shows the point list kept by GeoPointManagement as markers, clustering points
 * whose icons overlap on screen. Points are added, then setFitMapSpan computes a bounding region
 * and zooms to it. Every zoom or size change reruns mReArrageGeoPointsRunnable, which snapshots
 * the view, projects each point to pixels, regroups and rebuilds the marker overlay, which shares
 * one list with the manager. Tapping a marker asks the listener for an image, and showThumbnail
 * later adds a thumbnail overlay for the tapped point, with only one request outstanding at a
 * time.
 */
package com.sylerex.tablet.bgtweather.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ZoomButtonsController;

import com.sylerex.tablet.bgtweather.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class CustomMapView extends MapView{
	private static final String TAG = "CustomMapView";
	
	private List<Overlay> mOverlays;
	
	private ThumbnailOverlay mThumbnaillayer;
	private LandMarkOverlay mTargetlayer;
	private MyLocationOverlay mMyLocationLayer;

	private GeoPointManagement mGeoPointManagement;
	
	private float mMapViewaspRatio;
	private int mMapViewLatitudeSpan;
	private int mMapViewLongitudeSpan;
	private GeoPoint mMapViewCenterGeoPoint;
	private int mCurrentZoomLevel;
	private Context mContext;	
	
	private OnLoadThumbnailListener mListener;
	/**
	 * Point whose image was last requested; showThumbnail only accepts a result carrying this
	 * point's image id.
	 */
	private CustomGeoPoint mPrepareingThumGeoPoint;
	/**
	 * Set between loadThumbnail and a matching showThumbnail. While it is set, further taps are
	 * logged and ignored.
	 */
	private boolean mIsPrepareingThumbnail;
	
	/**
	 * Only the height is assigned, and it is handed to each thumbnail overlay.
	 */
	private int mMakerW,mMakerH;
	
	public CustomMapView(Context context, String apiKey){
		super(context, apiKey);
		mContext = context;
		initializes();
	}
	
	public CustomMapView(Context context,AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		this.initializes();
	}
	
	
	
	public void initializes(){
		this.setEnabled(true);
		mGeoPointManagement = new GeoPointManagement();
		setupMap();
	}

	private void setupMap(){
		this.setTraffic(true);
		
		//Marker
		mOverlays = getOverlays();
		// Removes any overlays already on the map, so the marker layer starts as the only one.
		mOverlays.clear();
		Drawable marker = getResources().getDrawable(R.drawable.tag);
		// The bounds use the drawable's minimum size, and the same size goes to the manager, so
		// the grouping hit box matches the drawn icon.
		marker.setBounds(0, 0, marker.getMinimumWidth(), marker.getMinimumHeight());
		mMakerH = marker.getIntrinsicHeight();
		mGeoPointManagement.setIconSize(marker.getMinimumWidth(), marker.getMinimumHeight());
		// The overlay keeps the manager's list itself, so later additions and regrouping appear
		// after resetItems.
		mTargetlayer = new LandMarkOverlay(this, marker, mContext,mGeoPointManagement.getGeoPoints());
		mOverlays.add(mTargetlayer);
	}
	
	public void setupZoomController(){
		this.setBuiltInZoomControls(true);
		this.getZoomButtonsController().setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {
			}
			@Override
			public void onZoom(boolean zoomIn) {
				MapController mc = getController() ;
				if(zoomIn)
					mc.zoomIn();
				else
					mc.zoomOut();
				// Records the center after the zoom step and animates to it. The regroup runnable
				// runs once that animation ends, so it uses the new zoom level's projection.
				setupMapViewSpan();
				mc.animateTo(mMapViewCenterGeoPoint, mReArrageGeoPointsRunnable);
			}
		});			
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mMapViewaspRatio = (float)w/(float)h; 
		// A size change refits to the manager's current region. Before calRegionParams has run,
		// the spans are 0 and the center is the manager's default point.
		adjustZoomFitting();
	}
	
	
	
	public void setupMapViewSpan(){
		mMapViewCenterGeoPoint = this.getMapCenter();
		mMapViewLatitudeSpan = this.getLatitudeSpan();
		mMapViewLongitudeSpan = this.getLongitudeSpan();
	}
	
	public void setFitMapSpan(){
		// The region has to be recomputed before adjustZoomFitting zooms to it.
		mGeoPointManagement.calRegionParams();
		adjustZoomFitting();
	}
	
	public void setOnLoadThumbnailListener(OnLoadThumbnailListener l){
		mListener = l ;
	}

	public void adjustZoomFitting(){
		int longitudeSpan = mGeoPointManagement.getLongitudeSpan();
		int latitudeSpan  = mGeoPointManagement.getLatitudeSpan();
		Log.e(TAG,"longitudeSpan = "+longitudeSpan+" latitudeSpan = "+latitudeSpan);
		// zoomToSpan takes latitude first. The center is set after zooming, and then the points
		// are reprojected and regrouped at the new level.
		this.getController().zoomToSpan(latitudeSpan, longitudeSpan);
		this.getController().setCenter(mGeoPointManagement.getCenterPoint());
		mReArrageGeoPointsRunnable.run();
	}
	public void adjustFitting(){
		this.getController().setCenter(mGeoPointManagement.getCenterPoint());
		mReArrageGeoPointsRunnable.run();
	}
	
	public void setGeoPointScreenCoordinate(){
		ArrayList<CustomGeoPoint> geopoints = mGeoPointManagement.getGeoPoints() ;
		// There is nothing to project when the list is empty or null.
		if(geopoints == null || geopoints.isEmpty())
			return;
		
		// One Point is reused for every projection; toPixels writes into it and its values are
		// copied out each time.
		Point point = new Point();
		Projection p = getProjection();
		for(CustomGeoPoint myGeoPoint : geopoints){
			p.toPixels(myGeoPoint, point);		
			myGeoPoint.mX = point.x;
			myGeoPoint.mY = point.y;
		}
	}	
	
	public void aimToMyLocation(){
		// The location overlay is created and added only once; later calls only queue another
		// first-fix action.
		if(mMyLocationLayer == null){
			mMyLocationLayer = new MyLocationOverlay(mContext, this);
			mOverlays.add(mMyLocationLayer);
			mMyLocationLayer.enableMyLocation();
		}
		mMyLocationLayer.runOnFirstFix(new Runnable(){
			@Override
			public void run() {
				setTraffic(true);
				getController().setZoom(17);
				// getMyLocation can return null before a fix, so the animation is guarded and any
				// failure is only logged.
				try{
				getController().animateTo(mMyLocationLayer.getMyLocation());
				}catch(Exception e){
					Log.e(TAG,"Can't find my Location ,Exception = "+e.getMessage());
				}
			}
		});
		
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// On unchanged layouts, a zoom level that differs from the one recorded at the last
		// regroup triggers a regroup before layout proceeds.
		if(!changed)
			checkReGroup();
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Runs the full refresh in a fixed order. The projection must be current before pixel
	 * positions are read, the positions before grouping, and the grouping before the overlay picks
	 * main and ungrouped points. Recording the zoom level last lets checkReGroup skip repeat runs.
	 */
	public Runnable mReArrageGeoPointsRunnable = new Runnable(){
		@Override
		public void run() {
			setupMapViewSpan();
			setGeoPointScreenCoordinate();
			mGeoPointManagement.reGroup();
			mTargetlayer.resetItems();
			mCurrentZoomLevel = getZoomLevel();
		}	
	};
	
	public MyLocationOverlay getMyLocationLayer(){
		return mMyLocationLayer;
	}
	
	public void clearGeoPoint(){
		// Clears the shared list in place. The markers already built stay, because resetItems
		// returns early on an empty list.
		if(mGeoPointManagement != null && mGeoPointManagement.getGeoPoints() != null)
			mGeoPointManagement.getGeoPoints().clear();
	}
	
	public void addGeoPoint(String title,String snippet,String address,int imageID,String filepath,String latitudeStr,String longitudeStr){
		mGeoPointManagement.addGeoData(title, snippet, address, imageID, filepath, latitudeStr, longitudeStr);
	}
	
	public ArrayList<CustomGeoPoint> getGeoPoints(){
		return mGeoPointManagement.getGeoPoints();
	}
	public LandMarkOverlay getTargetlayer() {
		return mTargetlayer;
	}
	private void checkReGroup(){
		if(getZoomLevel() != mCurrentZoomLevel){
			mReArrageGeoPointsRunnable.run();
		}
	}
	public interface OnLoadThumbnailListener{
		public void onLoadThumbnail(int ImageID);
	}
	public void loadThumbnail(CustomGeoPoint tapGeoPoint){
		// The point and the flag are set before the listener is called, so a showThumbnail call
		// made from inside the listener finds them.
		if(!mIsPrepareingThumbnail){
			mPrepareingThumGeoPoint = tapGeoPoint; 
			mIsPrepareingThumbnail = true ;
			if(mListener != null){
				mListener.onLoadThumbnail(tapGeoPoint.getImageId());
			}
		}else{
			Log.e(TAG,"Loading... ");
		}
			
	}
	
	public void showThumbnail(int imageId,Bitmap thumbImg){
		Log.i(TAG,"showThumbnail");
		Bitmap srcBmp;
		// A result for a different image is dropped, and the pending flag stays set in that case.
		if(imageId != mPrepareingThumGeoPoint.getImageId()){
			Log.e(TAG,"not the same image load finished");
			return ;
		}else{
			srcBmp = thumbImg;
		}
			
		if(thumbImg != null){
			// scale to a fixed 90x90 thumbnail with filtering
			srcBmp = Bitmap.createScaledBitmap(
					thumbImg, 
					90, 
					90,
					true
					);
			// createScaledBitmap can return the source itself, so the original is recycled only
			// when a new bitmap was made.
			if(srcBmp != thumbImg)
				thumbImg.recycle();
		}
		mIsPrepareingThumbnail = false ;
		// At most one thumbnail overlay exists; the old one is removed before the new one is
		// added.
		if(mThumbnaillayer != null){
			Log.i(TAG,"remove old Thumbnail");
			mOverlays.remove(mThumbnaillayer);
			mThumbnaillayer = null;
		}
		mThumbnaillayer = new ThumbnailOverlay(this, srcBmp, mContext, mPrepareingThumGeoPoint, mMakerH);
		mOverlays.add(mThumbnaillayer);
		invalidate();
	}
	public void removeThumbnail(){
		if(mThumbnaillayer != null){
			Log.i(TAG,"remove old Thumbnail");
			mOverlays.remove(mThumbnaillayer);
			mThumbnaillayer = null;
		}
	}
	/**
	 * Drops every reference and releases the point list. Call it last, since the other methods
	 * that use the manager or the overlays expect them to be non-null.
	 */
	public void destroy(){
		mThumbnaillayer = null ;
		mMyLocationLayer = null;
		mTargetlayer = null ;
		mListener = null ;
		if(mGeoPointManagement != null){
			mGeoPointManagement.destory();
			mGeoPointManagement = null;
		}
		if(mOverlays != null){
			mOverlays.clear();
			mOverlays = null;
		}
		mContext = null;
	}
}
