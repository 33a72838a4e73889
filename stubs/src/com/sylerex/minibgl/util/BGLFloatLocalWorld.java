// Stand-in for the maker's 3D engine BGLFloatLocalWorld: an object's transform; no model is loaded, so it holds nothing.
package com.sylerex.minibgl.util;

public class BGLFloatLocalWorld {
}
