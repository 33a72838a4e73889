// Stand-in for the maker's 3D engine BGLObject: a model object in a world; no model is loaded, so transforms change nothing.
package com.sylerex.minibgl.util;

public class BGLObject {
	public BGLObject(int world, String modelFile) {
	}

	public BGLObject getObjectByName(String name) {
		return this;
	}

	public BGLFloatLocalWorld getTransform(int slot) {
		return new BGLFloatLocalWorld();
	}

	public void setTransform(BGLFloatLocalWorld transform, int slot) {
	}

	public void rotateQuat(BGLFloatVector axis, float degrees) {
	}
}
