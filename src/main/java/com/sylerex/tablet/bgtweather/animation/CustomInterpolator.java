/*
 * Linear interpolator that returns its input unchanged; the Context and AttributeSet constructor
 * is the form Android uses when inflating an interpolator from XML.
 */
package com.sylerex.tablet.bgtweather.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class CustomInterpolator implements Interpolator
{

	@SuppressWarnings("unused")
	public CustomInterpolator()
	{

	}

	@SuppressWarnings("unused")
	public CustomInterpolator(Context context, AttributeSet attributeset)
	{
	}

	public float getInterpolation(float input)
	{
		return input;
	}
}
