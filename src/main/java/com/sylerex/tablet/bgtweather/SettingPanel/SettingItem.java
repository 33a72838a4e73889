/*
 * Plain mutable record describing one settings row, read by SettingAdapter when it binds a row and
 * changed in place by SettingPanel on clicks.
 */
package com.sylerex.tablet.bgtweather.SettingPanel;

import android.graphics.drawable.Drawable;

public class SettingItem {
	
	public static final long ITEM_THEME = 0;
	public static final long ITEM_DEGREE_UNIT = 1;			// 溫度單位: 華氏～攝氏
	public static final long ITEM_UPDATE_FREQUENCY = 2;		// 更新頻率
	public static final long ITEM_UPDATE_NOTIFITATION = 3;	// 更新通知: 開\關
	public static final long ITEM_ARRANGE = 4;
	public static final long ITEM_DEMO = 5;
	public static final long ITEM_INFO	= 6;				// 資訊
	public static final long ITEM_THEME_PLUGIN = 7;
	public static final long ITEM_THEME_MORE = 8;
	
	public long mItemId;
	public String mItemName = "Item";
	/**
	 * int fields start at 0, not -1, so a caller must set -1 explicitly here or on mStatusImage
	 * for the adapter to use mItemDrawable or hide the status icon.
	 */
	public int mItemImage;
	public Drawable mItemDrawable;
	public int mStatusImage;
	public boolean mEnable = true;
	public int mScrollerIndex = 1;
	public boolean mScrollerVisible = false;
	public boolean mChecked = false;
	public boolean mCheckBoxVisible = false;
	public String mItemComment;

}
