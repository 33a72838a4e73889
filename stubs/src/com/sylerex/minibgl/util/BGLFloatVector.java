// Stand-in for the maker's 3D engine BGLFloatVector: three floats.
package com.sylerex.minibgl.util;

public class BGLFloatVector {
	private final float mX, mY, mZ;

	public BGLFloatVector(float x, float y, float z) {
		mX = x;
		mY = y;
		mZ = z;
	}
}
