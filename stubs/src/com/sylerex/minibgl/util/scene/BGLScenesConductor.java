// Stand-in for the maker's 3D engine BGLScenesConductor: hands scenes their window size and context; worlds and cameras are empty; it keeps which camera each world is bound to.
package com.sylerex.minibgl.util.scene;

import android.content.Context;

import java.util.HashMap;

import com.sylerex.minibgl.util.BGLCamera;

public class BGLScenesConductor {
	private final Context mContext;
	private int mWorldCount;
	private final HashMap<String, String> mBindings = new HashMap<String, String>();

	BGLScenesConductor(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public int getWindowWidth() {
		return mContext.getResources().getDisplayMetrics().widthPixels;
	}

	public int getWindowHeight() {
		return mContext.getResources().getDisplayMetrics().heightPixels;
	}

	public int initWorld(String worldName, boolean visible) {
		return mWorldCount++;
	}

	public BGLCamera initCamera(String resourceFile, String modelFile, String cameraName, int width, int height) {
		return new BGLCamera();
	}

	public void setWorldCameraBinding(String worldName, String cameraName) {
		mBindings.put(worldName, cameraName);
	}
}
