/*
 * A LinearLayout that looks up five CityItem children by fixed ids, initializes each one and
 * exposes them as an array. initSlideView must run after the children are inflated and before
 * getCities or setCitiseVisibility, which otherwise see a null array. When an animation it listens
 * to ends, it starts a second rotation on the city at mClickedIndex.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.animation.Flip3dAnimation;

public class SlideView extends LinearLayout {

    /**
     * Filled by initSlideView in CITY_ID order, so index i holds the child with id CITY_ID[i];
     * null until then.
     */
    private CityItem[] mCities;
	protected int mClickedIndex;

    /**
     * The number of ids here sets the length of mCities.
     */
    private static final int[] CITY_ID = {
    	R.id.city_view_1,
		R.id.city_view_2,
		R.id.city_view_3,
		R.id.city_view_4,
		R.id.city_view_5
	};
    
	private OnClickListener mCityClickedListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	
	private Animation.AnimationListener m3DRotationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			
	        // The pivot comes from mCities[0]'s size whichever city was clicked; a 200 by 100 view
	        // gives a pivot of (100, 50).
	        final float centerX = mCities[0].getWidth() / 2.0f;
	        final float centerY = mCities[0].getHeight() / 2.0f;
	        Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, centerX,
	                centerY);
	        rotation.setDuration(500L);
	        rotation.setFillAfter(true);
	        rotation.setInterpolator(new AccelerateInterpolator());
	        // mClickedIndex must lie in 0..4 here or the array access throws; fill-after keeps the
	        // city at the end angle once the 500 ms rotation stops.
	        mCities[mClickedIndex].startAnimation(rotation);
		}

        @Override
        public void onAnimationRepeat(Animation animation) {
            
        }

        @Override
        public void onAnimationStart(Animation animation) {
            
        }
    };
	
	public SlideView(Context context) {
		
		super(context);
	}

	public SlideView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}

	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
	}

	private void init3DRotation() {
		final float centerX = mCities[0].getWidth() / 2.0f;
        final float centerY = mCities[0].getHeight() / 2.0f;
	}

	public void initSlideView() {
		
		mCities = new CityItem[CITY_ID.length];
		for (int i = 0; i < CITY_ID.length; i++) {
			// The cast throws ClassCastException if an id names a view of another type, and
			// findViewById returns null for an id outside this layout, which makes initCityView
			// throw.
			mCities[i] = (CityItem) findViewById(CITY_ID[i]);
			mCities[i].initCityView();
		}
		
		init3DRotation();
	}
	
	public CityItem[] getCities() {
		return mCities;
	}

	public void setCitiseVisibility(int visability) {
		// Throws NullPointerException if called before initSlideView.
		for (CityItem city : mCities) {
			city.setCityVisibility(visability);
		}
	}
}
