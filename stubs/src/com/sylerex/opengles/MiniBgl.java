// Stand-in for the maker's 3D engine entry point MiniBgl: no native engine here, so selecting a resource file does nothing.
package com.sylerex.opengles;

public class MiniBgl {
	public static void bglSelectResourceFile(String path) {
	}
}
