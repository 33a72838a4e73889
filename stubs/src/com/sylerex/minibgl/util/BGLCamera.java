// Stand-in for the maker's 3D engine BGLCamera: a camera with no renderer behind it.
package com.sylerex.minibgl.util;

public class BGLCamera {
	private final BGLCameraInfo mCameraInfo = new BGLCameraInfo();

	public BGLCameraInfo getCameraInfo() {
		return mCameraInfo;
	}
}
