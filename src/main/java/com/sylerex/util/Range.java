/*
 * Pairs two comparable values and tests inclusive membership between the smaller and the larger.
 * For example, Range(7, 3) keeps first=7 as a Pair, but inRange(3) and inRange(7) are both true.
 */
package com.sylerex.util;

import android.util.Pair;

public class Range<T extends Comparable<T>> extends Pair<T, T> {
	
	private T mLowerBound;
	private T mUpperBound;

	public Range(T first, T second) {
		super(first, second);
		
		int r = first.compareTo(second);
		
		if (r > 0) {
			mLowerBound = second;
			mUpperBound = first;
		} else {
			mLowerBound = first;
			mUpperBound = second;
		}
	}
	
	public boolean inRange(T v) {
		return v.compareTo(mLowerBound) >= 0 && v.compareTo(mUpperBound) <=0;
	}
	
	public Range<T> create(T first, T second) {
		return null;
	}
}
