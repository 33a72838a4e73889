// Stand-in for the old AdMob SDK's AdRequest: holds the targeting the app sets; nothing is sent.
package com.google.ads;

public class AdRequest {
	public enum Gender {
		MALE
	}

	private Gender mGender;

	public AdRequest setGender(Gender gender) {
		mGender = gender;
		return this;
	}
}
