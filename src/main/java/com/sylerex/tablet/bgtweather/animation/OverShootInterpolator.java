/*
 * Eases toward 1 and briefly passes it: with the default tension 2, f = 0.5 gives 1.125, and f = 1
 * gives exactly 1.
 */
package com.sylerex.tablet.bgtweather.animation;

import android.view.animation.Interpolator;

public class OverShootInterpolator implements Interpolator
{
	private final float mTension;

	public OverShootInterpolator()
	{
		mTension = 2.0f;
	}

	public OverShootInterpolator(float f)
	{
		mTension = f;
	}

	public float getInterpolation(float f)
	{
		f -= 1.0F;
		return f * f * ((1.0F + mTension) * f + mTension) + 1.0F;
	}
}
