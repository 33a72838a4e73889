// Stand-in for the maker's 3D engine BGLCameraInfo: a camera's eye point and target.
package com.sylerex.minibgl.util;

public class BGLCameraInfo {
	private final BGLFloatVector mFrom = new BGLFloatVector(0.0f, 0.0f, 1.0f);
	private final BGLFloatVector mAt = new BGLFloatVector(0.0f, 0.0f, 0.0f);

	public BGLFloatVector getFrom() {
		return mFrom;
	}

	public BGLFloatVector getAt() {
		return mAt;
	}
}
