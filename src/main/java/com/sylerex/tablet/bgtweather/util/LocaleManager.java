/*
 * Reads the current locale from a context's resource configuration until destroy() drops the
 * context; after that, getLocale returns null.
 */
package com.sylerex.tablet.bgtweather.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleManager {
	
	private static final String TAG = "LocaleManager";
	private Context mContext = null;
	
	public LocaleManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Reads the configuration on every call, so a language change shows up on the next call.
	 */
	public Locale getLocale() {
		
		Locale ret = null;
		if ( mContext != null ) {
			Configuration config = mContext.getResources().getConfiguration();
			ret = config.locale;
		}
		return ret;
	}
	
	public void destroy() {
		mContext = null;
	}

}
