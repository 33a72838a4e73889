/*
 * A RelativeLayout that feeds every touch event to a ScaleGestureDetector and takes over the touch
 * stream from its children once a pinch is detected. onInterceptTouchEvent passes each event to
 * the detector. The detector's callbacks set mState to the tracing state and forward to an
 * optional outside listener. Once mState leaves STATE_REST, interception returns true, so the rest
 * of the gesture goes to onTouchEvent. That method keeps feeding the detector until up or cancel
 * resets the state.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

/**
 * Overrides onInterceptTouchEvent so that it can take over touch events while
 * a multi-touch scale gesture is in progress.
 */
public class ArrangeCityLayout extends RelativeLayout implements
		ScaleGestureDetector.OnScaleGestureListener {

	private static final String TAG = "ArrangeCityLayout";

	/**
	 * Receives every event, from both onInterceptTouchEvent and onTouchEvent, so the pinch is
	 * tracked before and after the takeover.
	 */
	private ScaleGestureDetector mSccaleGestureDetector = null;
	private boolean mIsOnTraced = false;

	private static final int STATE_REST = 0;
	private static final int STATE_ONTRACE = 1;

	private int mState = STATE_REST;

	/**
	 * Optional; the scale callbacks work without it and only forward when it is set.
	 */
	private ScaleGestureDetector.OnScaleGestureListener mListener = null;

	protected ArrangeCityLayout(Context context) {
		super(context);
		init(context);
	}

	public ArrangeCityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected ArrangeCityLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mSccaleGestureDetector = new ScaleGestureDetector(context, this);
	}

	public void setScaleGestureDetectorListener(
			ScaleGestureDetector.OnScaleGestureListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int pointCount = ev.getPointerCount();

		// The detector must see the event first, since its callbacks may change mState before the
		// return value is chosen below.
		if (mSccaleGestureDetector != null) {
			mSccaleGestureDetector.onTouchEvent(ev);
		}

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			if (pointCount >= 2) {
				Log.d(TAG, "onInterceptTouchEvent 2 points down");
				mState = STATE_ONTRACE;
			} else {
				mState = STATE_REST;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mState = STATE_REST;
			break;
		}

		// Returning true makes Android send a cancel to the child and deliver the gesture's later
		// events to onTouchEvent.
		return mState != STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		ev.getPointerCount();

		if (mSccaleGestureDetector != null) {
			mSccaleGestureDetector.onTouchEvent(ev);
		}

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mState = STATE_REST;
			break;
		}
		// Always consumes, so this view keeps getting the gesture's later events until up or
		// cancel.
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		mState = STATE_ONTRACE;
		if (mListener != null) {
			mListener.onScale(detector);
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mState = STATE_ONTRACE;
		if (mListener != null) {
			mListener.onScaleBegin(detector);
		}
		return true;
	}

	/**
	 * The state stays in tracing after the pinch ends; only up or cancel returns it to rest, so
	 * lifting one finger does not hand events back to the children.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mState = STATE_ONTRACE;
		if (mListener != null) {
			mListener.onScaleEnd(detector);
		}
	}
}
