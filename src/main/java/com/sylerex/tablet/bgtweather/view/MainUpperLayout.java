/*
 * Slides this upper area up out of its parent and back down using two translate animations built
 * in initView. When hindLayout's move-up animation ends, the listener calls popLayout, so each
 * hide is followed by the area dropping back into place. isLayoutShowed keeps a second call in the
 * same direction from restarting an animation. initView must run before either method, because the
 * animations are null until then and after destroy.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.sylerex.tablet.bgtweather.Constants;

public class MainUpperLayout extends RelativeLayout implements
Animation.AnimationListener {
    private static final String TAG = "MainUpperLayout";
    private Animation mMoveUpAnimation;
    private Animation mPopDownAnimation;

	public boolean isLayoutShowed = true;
	
    public MainUpperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(){
    	setupMenuAnimation();
    }
    
    private void setupMenuAnimation() {
		setAnimationCacheEnabled(true);
        // A Y delta of -1.0 relative to the parent moves the area up by the full parent height,
        // for example 600 px in a 600 px parent.
        mMoveUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_PARENT, -1.0f);
        
        // Fill-after keeps the view at its end offset instead of jumping back when the animation
        // finishes.
        mMoveUpAnimation.setFillAfter(true);
    	
    	mMoveUpAnimation.setDuration(Constants.MENU_ANIM_DURATION_TIME);
    	// Only the move-up animation has the listener, so the pop-down ends without starting
    	// another animation.
    	mMoveUpAnimation.setAnimationListener(this);
        
        mPopDownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_PARENT, -1.0f,
        		Animation.RELATIVE_TO_PARENT, 0.0f);
        
        mPopDownAnimation.setFillAfter(true);
        
        mPopDownAnimation.setDuration(Constants.MENU_ANIM_DURATION_TIME);
    }
    
    private void destroyAnimation() {
		if (mMoveUpAnimation != null) {
			mMoveUpAnimation.cancel();
			mMoveUpAnimation = null;
		}
		if (mPopDownAnimation != null) {
			mPopDownAnimation.cancel();
			mPopDownAnimation = null;
		}
	}
    
    public void hindLayout(){
    	Log.i(TAG, "hindLayout() ...........");
    	Log.i(TAG, "isMenuShowed  = "+isLayoutShowed);
    	// The flag is cleared before the animation starts, so popLayout in onAnimationEnd passes
    	// its guard and plays the pop-down.
    	if (isLayoutShowed) {
    		isLayoutShowed = false;
    		startAnimation(mMoveUpAnimation);
    	}
    }
    
    public void popLayout(){
    	Log.i(TAG, "popLayout() ...........");
    	Log.i(TAG, "isLayoutShowed  = "+isLayoutShowed);
    	if (!isLayoutShowed) {
    		isLayoutShowed = true;
    		startAnimation(mPopDownAnimation);
    	}
    }
    
    public void destroy(){
    	Log.d(TAG, "############# destroy()");
    	destroyAnimation();
    }
    
	@Override
	public void onAnimationEnd(Animation animation) {
		popLayout();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
