/*
 * Finds theme packages and tracks the one in use. Candidate packages are those sharing this app's
 * Linux user id, found with PackageManager.getPackagesForUid. For each candidate, getThemeInfo
 * builds a ThemeInfo from the package's resources and the ids of its condition-named raw files.
 * setTheme gives the chosen theme a context created for its own package before making it active.
 * destroy releases the active theme and the held references.
 */
package com.sylerex.tablet.bgtweather.theme;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.ArrayList;

public class ThemeManager {
    
    private Context mContext;
    private PackageManager mPackageManager;
    private ThemeInfo mActiveTheme;
    /**
     * Uid of this application, or -1 when its own package info could not be read.
     */
    private int mUserId;
    
    public ThemeManager(Context context) {
	mContext = context;
	mPackageManager = mContext.getPackageManager();
	mUserId = getUserID(mContext, mPackageManager);
    }
    
    public void destroy() {
	mContext = null;
	mPackageManager = null;
	if(mActiveTheme != null) {
	    mActiveTheme.destroy();
	    mActiveTheme = null;
	}
    }
    
    private int getUserID(Context context, PackageManager pkgManager) {
	String myPkgName = mContext.getPackageName();
	int uid = -1;
	try {
	    // The uid comes from this app's own package info, read through the mContext and
	    // mPackageManager fields.
	    PackageInfo pinfo = mPackageManager.getPackageInfo(myPkgName, 0);
	    uid = pinfo.applicationInfo.uid;
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}
	return uid;
    }
    
    public String[] getThemesPackageNames() {
	PackageManager pkgManager = mContext.getPackageManager();
	String[] packages = pkgManager.getPackagesForUid(mUserId);
	// Turns an empty result into null, so callers test only one case.
	if (packages == null || packages.length == 0) {
	    packages = null;
	}
	return packages;
    }
    
    public ArrayList<ThemeInfo> searchThemes() {
	PackageManager pkgManager = mContext.getPackageManager();
	String[] packages = pkgManager.getPackagesForUid(mUserId);
	ThemeInfo theme;
	ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
	// Skips the app's own package, which shares the uid but is no theme; packages whose resources
	// cannot be loaded are left out.
	for(String packageName : packages) {
	    if(packageName.equals(mContext.getPackageName()))
		continue;
	    theme = getThemeInfo(packageName);
	    if(theme != null) {
		themes.add(theme);
	    }
	}
	return themes;
    }
    
    public ThemeInfo getThemeInfoWithPackageName(String packageName) {
	return getThemeInfo(packageName);
    }
    
    /**
     * Returns null when the package is not installed. A package lacking some condition files still
     * yields a theme, with those ids left at 0.
     */
    private ThemeInfo getThemeInfo(String packageName) {
	ThemeInfo theme = null;
	Resources resources;
	try {
	    resources = mPackageManager.getResourcesForApplication(packageName);
	    theme = new ThemeInfo();
	    theme.mPackageName = packageName;
	    theme.mContext = mContext;
	    theme.mResources = resources;
	    theme.sunnyXmlId = resources.getIdentifier("sunny", "raw", packageName);
	    theme.partlyXmlId = resources.getIdentifier("partly", "raw", packageName);
	    theme.cloudyXmlId = resources.getIdentifier("cloudy", "raw", packageName);
	    theme.rainyXmlId = resources.getIdentifier("rainy", "raw", packageName);
	    theme.snowXmlId = resources.getIdentifier("snow", "raw", packageName);
	    theme.stormXmlId = resources.getIdentifier("storm", "raw", packageName);
	    
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}
	return theme;
    }
    
    public void setTheme(ThemeInfo theme) {
	try {
	    if(theme != null) {
		// A null theme clears the active theme. If the package context cannot be created, the
		// exception is printed and the previous theme stays active.
		theme.mContext = mContext.createPackageContext(theme.mPackageName, Context.CONTEXT_IGNORE_SECURITY);
	    }
	    mActiveTheme = theme;
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}
    }
    
    public ThemeInfo getTheme() {
	return mActiveTheme;
    }
    
}
