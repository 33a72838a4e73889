/*
 * A RelativeLayout panel that slides down out of sight or back up with translate animations.
 * initView() must be called first to build both animations. hindLayout() and popLayout() use
 * isLayoutShowed so each only runs from the opposite state.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.sylerex.tablet.bgtweather.Constants;

public class ArrangeCityLowerLayout extends RelativeLayout {
	private static final String TAG = "ArrangeCityLowerLayout";
	private Animation mMoveDownAnimation = null;
	private Animation mPopUpAnimation = null;
	/**
	 * Starts false, so hindLayout() does nothing until popLayout() has run once.
	 */
	public boolean isLayoutShowed = false;

	public ArrangeCityLowerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView() {
		setupMenuAnimation();
	}

	private void setupMenuAnimation() {
		setAnimationCacheEnabled(true);

		// Moves the view down by the parent's full height, out of view; fill-after keeps it there
		// once the animation ends.
		mMoveDownAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, // fromXDelta
				Animation.RELATIVE_TO_PARENT, 0.0f, // toXDelta
				Animation.RELATIVE_TO_PARENT, 0.0f, // fromYDelta
				Animation.RELATIVE_TO_PARENT, 1.0f); // toYDelta
		mMoveDownAnimation.setFillAfter(true);
		mMoveDownAnimation.setDuration(Constants.MENU_ANIM_DURATION_TIME);

		// The reverse move, from one parent height below back to the normal place.
		mPopUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, // fromXDelta
				Animation.RELATIVE_TO_PARENT, 0.0f, // toXDelta
				Animation.RELATIVE_TO_PARENT, 1.0f, // fromYDelta
				Animation.RELATIVE_TO_PARENT, 0.0f); // toYDelta
		mPopUpAnimation.setFillAfter(true);
		mPopUpAnimation.setDuration(Constants.MENU_ANIM_DURATION_TIME);
	}

	/**
	 * Cancels and drops both animations; hide or pop must not run after this, as they would start
	 * null animations.
	 */
	private void destroyAnimation() {
		if (mMoveDownAnimation != null) {
			mMoveDownAnimation.cancel();
			mMoveDownAnimation = null;
		}
		if (mPopUpAnimation != null) {
			mPopUpAnimation.cancel();
			mPopUpAnimation = null;
		}
	}

	public void hindLayout() {
		if (isLayoutShowed) {
			isLayoutShowed = false;
			startAnimation(mMoveDownAnimation);
		}
	}

	public void popLayout() {
		if (!isLayoutShowed) {
			isLayoutShowed = true;
			startAnimation(mPopUpAnimation);
		}
	}

	public void destroy() {
		Log.d(TAG, "############# destroy()");
		destroyAnimation();
	}
}
