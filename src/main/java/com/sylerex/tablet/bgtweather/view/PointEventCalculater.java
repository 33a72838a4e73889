/*
 * Detects two-finger zoom from MotionEvents and reports it to a listener. Each event after the
 * first multi-pointer event becomes an EventVector. Once three vectors exist, the last three
 * lengths are checked for steady growth or shrinkage and a counter is incremented. When a counter
 * reaches COUNT_TO_MAKE_SURE, the state is reset and the listener is called, so
 * setOnSwitchListener must be called before events arrive.
 */
package com.sylerex.tablet.bgtweather.view;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * This class process two points operation on screen and reports
 * zoom bigger / zoom smaller gestures to its listener.
 */
public class PointEventCalculater {
    private static final String TAG = "PointEventCalculater";
    /**
     * Number of matching three-vector windows needed before a zoom is reported.
     */
    private static final int COUNT_TO_MAKE_SURE = 2;
	
	/* ZOOM small and big counter*/
	private int mZoomLargeCount = 0;
	private int mZoomSmallCount = 0;
	
	/* Rotate clock-wise or counter clock-wise counter */
	private int mClockwiseCount = 0;
	private int mCounterClockwiseCount = 0; 
	
	/* the center of a group of points */
	private float mCenterX;
	private float mCenterY;
	
	private boolean mIsStartOperation = false;
	
	private OnTwoPointGestureListener mOperationListener = null;
	
	/* the vectors composed by all down and moves */
	private ArrayList<EventVector> mEventVectorList = new ArrayList<EventVector>();
	/**
	 * Vectors accumulate until a gesture fires or resetParemeter runs, so a long touch can keep
	 * growing the list.
	 */
	private int mVectorCount = 0;
	
	public PointEventCalculater() {
		resetParemeter();
		mIsStartOperation = false;
	}

	public void resetParemeter(){
		mZoomLargeCount = 0;
		mZoomSmallCount = 0;
		mClockwiseCount = 0;
		mCounterClockwiseCount = 0;
		mEventVectorList.clear();
	}
	
	/**
	 * Single-pointer events are ignored until a multi-pointer event has been recorded.
	 */
	public void calculateEvent(final MotionEvent event){
		if(event == null) return;
		
		EventVector vector = new EventVector(event);
		// Single-pointer events are dropped until a multi-pointer event has been recorded. After
		// that, they take their start point from the first recorded vector.
		if(event.getPointerCount() == 1 && mEventVectorList.size() == 0){
			return;
		}
		else if(event.getPointerCount() == 1){
			vector.startX = mEventVectorList.get(0).startX;
			vector.startY = mEventVectorList.get(0).startY;
			vector.resetParemeter();
		}
		
		mEventVectorList.add(vector);
		
		mVectorCount = mEventVectorList.size();
		// With at least three vectors, calCenter never divides by zero. Equal lengths satisfy both
		// checks, so both counters rise. For example, lengths 10, 12, 15 and then 18 give two
		// large matches, and doZoomBigger fires on the fourth vector.
		if(mVectorCount >= 3) { 
			calCenter();
			if (isZoomLarge()) mZoomLargeCount++;
			if (isZoomSmall()) mZoomSmallCount++;
			SubmitListener();
		}
	}
	
	private boolean isZoomLarge(){
		final EventVector ev0 = mEventVectorList.get(mVectorCount - 3);
		final EventVector ev1 = mEventVectorList.get(mVectorCount - 2);
		final EventVector ev2 = mEventVectorList.get(mVectorCount - 1);
		
		// Non-strict comparisons: lengths 10, 10, 10 count as both zooming in and zooming out.
		return ev2.getLength() >= ev1.getLength() && ev1.getLength() >= ev0.getLength();
		
	}
	
	private boolean isZoomSmall(){
		final EventVector ev0 = mEventVectorList.get(mVectorCount - 3);
		final EventVector ev1 = mEventVectorList.get(mVectorCount - 2);
		final EventVector ev2 = mEventVectorList.get(mVectorCount - 1);
		
		return ev2.getLength() <= ev1.getLength() && ev1.getLength() <= ev0.getLength();
		
	}
	
	private boolean isSlopAligment(){
		final EventVector ev0 = mEventVectorList.get(mVectorCount - 3);
		final EventVector ev1 = mEventVectorList.get(mVectorCount - 2);
		final EventVector ev2 = mEventVectorList.get(mVectorCount - 1);
		
		final float slope_c1 = Math.abs(ev1.getSlop() - ev0.getSlop());
		final float slope_c2 = Math.abs(ev2.getSlop() - ev1.getSlop());
		return slope_c1 < 0.1 && slope_c2 < 0.1;
	}
	
	/**
	 * Flips y by subtracting it from 1500, then takes the 2D cross product of the vectors from
	 * (0,1500) to the end of the second vector and to the end of the latest vector. A result below
	 * -1 counts as clockwise.
	 */
	private boolean isRotateClockWise(){
		final int yAxix = 1500;
		final float x0 = 0f; 
		final float y0 = yAxix;//start point

		final float x1 = mEventVectorList.get(1).endX;
		final float y1 = yAxix - mEventVectorList.get(1).endY;

		final float x2 = mEventVectorList.get(mVectorCount - 1).endX;
		final float y2 = yAxix - mEventVectorList.get(mVectorCount - 1).endY;
		
		final float a1 = x1 - x0;
		final float a2 = y1 - y0;
		
		final float b1 = x2 - x0;
		final float b2 = y2 - y0;
		
		final float m = a1 * b2 - a2 * b1;  
		Log.i(TAG, "m =" + m);
		return m < -1f;
	}
	
	private boolean isRotateCounterClockWise(){
		final int yAxix = 1500;
		final float x0 = 0f; 
		final float y0 = yAxix;//start point

		final float x1 = mEventVectorList.get(1).endX;
		final float y1 = yAxix - mEventVectorList.get(1).endY;

		final float x2 = mEventVectorList.get(mVectorCount - 1).endX;
		final float y2 = yAxix - mEventVectorList.get(mVectorCount - 1).endY;
		
		final float a1 = x1 - x0;
		final float a2 = y1 - y0;
		
		final float b1 = x2 - x0;
		final float b2 = y2 - y0;
		
		final float m = a1 * b2 - a2 * b1;  
		Log.i(TAG, "m =" + m);
		return m > 1f;
	}
	
	/**
	 * Calculate the center of a gruup of points
	 */
	private void calCenter(){
		float sum_x = 0;
		float sum_y = 0;
		for(EventVector ev:mEventVectorList){
			sum_x += ev.centerX;
			sum_y += ev.centerY;
		}
		// Averages the vector centres over the whole list, not just the last three vectors.
		mCenterX = sum_x/(float)mVectorCount;
		mCenterY = sum_y/(float)mVectorCount;
		return;
	}
	
	private void doPaning(){
		
		final float x1 = mEventVectorList.get(mVectorCount - 2).endX;
		final float y1 = mEventVectorList.get(mVectorCount - 2).endY;

		final float x2 = mEventVectorList.get(mVectorCount - 1).endX;
		final float y2 = mEventVectorList.get(mVectorCount - 1).endY;
	}
	
	/**
	 * The bigger check runs first and resets both counters. If both reach 2 on the same event,
	 * only doZoomBigger is called.
	 */
	private void SubmitListener(){
		if(mZoomLargeCount >= COUNT_TO_MAKE_SURE){
			mIsStartOperation = true;
			// Resetting before the callback clears the list, so the next zoom needs three fresh
			// vectors and two new matches.
			resetParemeter();
			mOperationListener.doZoomBigger();
		}
		
		if(mZoomSmallCount >= COUNT_TO_MAKE_SURE){
			mIsStartOperation = true;
			resetParemeter();
			mOperationListener.doZoomSmaller();
		}

		if(mClockwiseCount >= COUNT_TO_MAKE_SURE){
			mIsStartOperation = true;
			resetParemeter();
		}

		if(mCounterClockwiseCount >= COUNT_TO_MAKE_SURE){
			mIsStartOperation = true;
			resetParemeter();
		}
	}
	
	public void setOnSwitchListener(OnTwoPointGestureListener l){
		mOperationListener = l;
	}
	
	public void setIsStartOperation(boolean is)
	{
		mIsStartOperation = is;
	}
	
    public interface OnTwoPointGestureListener {
        
        public void doZoomBigger();
        
        public void doZoomSmaller();
   
    }
    
    @Override
    protected void finalize() throws Throwable{
    	Log.e(TAG, "finalize()..................");
    	super.finalize();
    }
}
