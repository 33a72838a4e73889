/*
 * Test screen that loads the global weather layout and lets the base class set up scenes with
 * RootScene. It then drives an expand/shrink animation over the six continent views, starting the
 * expand as soon as the activity is created. Each click on the continent view runs the opposite
 * animation, chosen from isExpanded. That flag flips only in the listener's end callbacks, so a
 * click made while an animation is still running repeats the same direction.
 */
package com.sylerex.tablet.bgtweather;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.sylerex.minibgl.util.scene.BGLScenesActivity;
import com.sylerex.tablet.bgtweather.animation.ExpandAndShrinkAnimation;

import java.util.ArrayList;

public class AnimationTestActivity extends BGLScenesActivity implements
		ExpandAndShrinkAnimation.Listener {
	private static final String TAG = AnimationTestActivity.class
			.getSimpleName();

	/**
	 * Ids of the six continent views handed to the animation; the static block fills the list
	 * once, and every instance of the activity shares it.
	 */
	private static ArrayList<Integer> View_ID = new ArrayList<Integer>();
	static {
		View_ID.add(R.id.asia_view);
		View_ID.add(R.id.europe_view);
		View_ID.add(R.id.africa_view);
		View_ID.add(R.id.namerica_view);
		View_ID.add(R.id.samerica_view);
		View_ID.add(R.id.oceania_view);
	}
	private ExpandAndShrinkAnimation mAnimation = null;
	/**
	 * Stays false until the first expand finishes; only the two end callbacks below change it.
	 */
	private boolean isExpanded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_global_weather);
		init(R.id.global_main, R.id.glview, RootScene.class);
		View view = findViewById(R.id.continent_view);
		view.setOnClickListener(mOnClickListener);
		mAnimation = new ExpandAndShrinkAnimation(view, View_ID,
				2, 3, ExpandAndShrinkAnimation.TYPE_CONTINENT_ANIMATION);
		// The listener is registered before startExpand so that the end callback of this first
		// expand reaches the activity and sets isExpanded.
		mAnimation.setListener(this);
		mAnimation.initExpand(2,500, 1000);
		mAnimation.startExpand();
	}

	@Override
	protected boolean dispatchKeyEventToScenes(KeyEvent event) {
		return false;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isExpanded) {
				// Shrink passes 1000 where expand passes 500 as the second argument; the other two
				// arguments are the same in both branches.
				mAnimation.initShrink(2,1000, 1000);
				mAnimation.startShrink();
			} else {
				mAnimation.initExpand(2,500, 1000);
				mAnimation.startExpand();
			}
		}
	};
	
	@Override 
    protected void onDestroy() { 
		super.onDestroy(); 

	} 

	@Override
	public void onExpandAnimationEnded(int currentAnimation) {
		// Set only when an expand completes, so the next click takes the shrink branch.
		isExpanded = true;
		Log.e(TAG, "onExpandAnimationEnded AnimationEnd");
	}

	@Override
	public void onShrinkAnimationEnded(int currentAnimation) {
		isExpanded = false;
		Log.e(TAG, "Shrink AnimationEnd");
	}
}
