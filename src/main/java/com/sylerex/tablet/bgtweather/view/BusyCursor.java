/*
 * Spins the busy-cursor image of an Activity layout by running an endless rotation on it. The
 * constructor looks the image up, and that lookup alone sets IsActive(); start and stop act only
 * while an image is set.
 */
package com.sylerex.tablet.bgtweather.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.sylerex.tablet.bgtweather.R;

public class BusyCursor {

	private static final String TAG = "BusyCursor";

	private ImageView mCursorImage = null;
	private Context mContext = null;
	/**
	 * Turns from 360 to 0 degrees around the image centre, so it spins counter-clockwise.
	 */
	private Animation mAnimRotate = new RotateAnimation(360, 0,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	private boolean mIsActive = false;

	public BusyCursor(Context context) {
		mContext = context;
		// The context must be an Activity, or this cast throws.
		mCursorImage = (ImageView) ((Activity) mContext)
				.findViewById(R.id.image_busy_cursor);

		if (mCursorImage == null) {
			mIsActive = false;
		} else {
			mIsActive = true;
		}
	}

	/**
	 * Does not change mIsActive, which keeps the constructor's result.
	 */
	public void setCursorImage(ImageView cursorImage) {
		mCursorImage = cursorImage;
	}

	public void startUpdateAnimation() {
		if (mCursorImage != null) {
			Log.e(TAG, "startUpdateAnimation()....");
			mAnimRotate.setRepeatMode(Animation.RESTART);
			mAnimRotate.setRepeatCount(Animation.INFINITE);
			// One full turn each 1000 ms, repeated until stopUpdateAnimation() clears it.
			mAnimRotate.setDuration(1000);
			mCursorImage.startAnimation(mAnimRotate);
		}
	}

	public void stopUpdateAnimation() {
		Log.e(TAG, "stopUpdateAnimation()....");
		if (mCursorImage != null) {
			mCursorImage.clearAnimation();
		}
	}

	public void destroy() {
		// With the image nulled, start and stop do nothing afterwards.
		mCursorImage = null;
		mAnimRotate = null;
		mContext = null;
	}

	public boolean IsActive() {
		return mIsActive;
	}

}
