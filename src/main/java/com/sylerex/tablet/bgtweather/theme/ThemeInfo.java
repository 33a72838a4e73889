/*
 * Holds one theme package's resources and resolves resource names into ids, drawables, strings or
 * android.resource URIs by looking them up in that package. ThemeManager fills the public fields,
 * including the ids of raw resources named after weather conditions. getResources loads the
 * package's Resources lazily when they are missing.
 */
package com.sylerex.tablet.bgtweather.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class ThemeInfo {
    
    private static final String TAG = "ThemeInfo";
    
    private static final String RESOURCE = "android.resource://";
    
    public String mPackageName;
    public Context mContext;
    public Resources mResources;
    
    /**
     * Ids of the raw resources sunny, partly, cloudy, rainy, snow and storm in the theme package;
     * an id is 0 where the package lacks that resource.
     */
    public int sunnyXmlId;
    public int partlyXmlId;
    public int cloudyXmlId;
    public int rainyXmlId;
    public int snowXmlId;
    public int stormXmlId;
    
    public Resources getResources(Context context) {
	if(mResources == null) {
	    try {
		// Leaves mResources null if the package is not installed, after printing the exception.
		mResources = context.getPackageManager().getResourcesForApplication(mPackageName);
	    } catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	    }
	}
	return mResources;
    }
    
    public Uri getResourcesUri(String resName, String deftype) {
	Uri uri = null;
	int id = mResources.getIdentifier(resName, deftype, mPackageName);
	if(id != 0) {
	    uri = Uri.parse(RESOURCE + mPackageName + "/" + id);
	}
	return uri;
    }
    
    public Uri getVideoUri(String resName) {
        return getResourcesUri(resName ,"raw");
    }
    
    public Uri getDrawableUri(String resName) {
	return getResourcesUri(resName ,"drawable");
    }
    
    public Uri getStringUri(String resName) {
	return getResourcesUri(resName ,"string");
    }
    
    public Drawable getDrawable(String resName) {
	if(mResources == null) {
	    getResources(mContext);
	}
	int id;
	Drawable res = null;
	// getIdentifier returns 0 for an unknown name, and then null is returned.
	id = mResources.getIdentifier(resName, "drawable", mPackageName);
	if(id != 0) {
	    res = mResources.getDrawable(id);
	}
	return res;
    }
    
    public String getString(String resName) {
	if(mResources == null) {
	    getResources(mContext);
	}
	int id;
	String res = "";
	// An unknown name yields an empty string rather than null.
	id = mResources.getIdentifier(resName, "string", mPackageName);
	if(id != 0) {
	    res = mResources.getString(id);
	}
	return res;
    }
    
    public void destroy() {
	mContext = null;
	mResources = null;
	mPackageName = null;
    }
}
