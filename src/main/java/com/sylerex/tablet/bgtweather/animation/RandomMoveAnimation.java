/*
 * Translates a view along a random walk. On each frame it turns by a random angle and steps a
 * random distance, adding to its position from a start offset. The motion depends on how many
 * frames are drawn, not on elapsed time.
 */
package com.sylerex.tablet.bgtweather.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Random;

public class RandomMoveAnimation extends Animation {

	private float mFromXDelta;
	private float mToXDelta;
	private float mFromYDelta;
	private float mToYDelta;
	private int mFromXType = ABSOLUTE;
	private int mToXType = ABSOLUTE;
	private int mFromYType = ABSOLUTE;
	private int mToYType = ABSOLUTE;
	private float mFromXValue = 0.0f;
	private float mToXValue = 0.0f;
	private float mFromYValue = 0.0f;
	private float mToYValue = 0.0f;
	private float mFromX = 0.0f;
	private float mFromY = 0.0f;

	private final float mRangeFromDistance;
	private final float mRangeToDistance;
	private final double mRangeFromAngle;
	private final double mRangeToAngle;
	
	private Random mRandomAngle;
	private Random mRandomDistance;
	private float mMoveAngle;
	
	public RandomMoveAnimation(
			float fromXDelta, float fromYDelta,
			float rangeFromDistance, float rangeToDistance, 
			float rangeFormAngleInDegree, float rangeToAngleInDegree) {
		mFromXValue = fromXDelta;
		mFromYValue = fromYDelta;
		
		mRangeFromDistance = rangeFromDistance;
		mRangeToDistance = rangeToDistance;
		// Degrees become radians for Math.cos and Math.sin, so 90 becomes about 1.571.
		mRangeFromAngle = (rangeFormAngleInDegree * Math.PI) / 180d;
		mRangeToAngle = (rangeToAngleInDegree * Math.PI) / 180d;
		
		// Seeded 103 apart so the angle and distance sequences differ even when both are created
		// in the same millisecond.
		mRandomAngle = new Random(System.currentTimeMillis());
		mRandomDistance = new Random(System.currentTimeMillis()+103);
	}
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        double newMoveAngle = 0;
        float newMoveDistance = 0;

        {
        	newMoveAngle = (mRandomAngle.nextDouble() * (mRangeToAngle - mRangeFromAngle) + mRangeFromAngle);
        	newMoveDistance = (mRandomDistance.nextFloat() * (mRangeToDistance - mRangeFromDistance) + mRangeFromDistance);
        	
        	// The drawn angle is added to the running heading rather than replacing it, so a range
        	// of 0 to 10 degrees makes the path curve steadily one way.
        	mMoveAngle += newMoveAngle;
        }

        // A zero time resets the position to the resolved start offset. The heading is not reset,
        // so each run starts in the direction the last one ended.
        if (interpolatedTime == 0.0f) {
        	mFromX = mFromXDelta;
        	mFromY = mFromYDelta;
        } else {
        	mFromX += (float) Math.cos(mMoveAngle) * newMoveDistance;
        	mFromY += (float) Math.sin(mMoveAngle) * newMoveDistance;
        }

        t.getMatrix().setTranslate(mFromX, mFromY);
    }
	
	@Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // Every type is ABSOLUTE, so these come out equal to the raw values passed in, with the
        // end values left at zero.
        mFromXDelta = resolveSize(mFromXType, mFromXValue, width, parentWidth);
        mToXDelta = resolveSize(mToXType, mToXValue, width, parentWidth);
        mFromYDelta = resolveSize(mFromYType, mFromYValue, height, parentHeight);
        mToYDelta = resolveSize(mToYType, mToYValue, height, parentHeight);
    }
}
