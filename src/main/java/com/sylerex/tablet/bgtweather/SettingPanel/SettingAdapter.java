/*
 * Feeds a list of SettingItem records to a ListView, building or reusing one SettingItemView row
 * per entry and copying each record's name, images, scroller index, check state and visibility
 * flags onto it. The list passed to the constructor is held by reference, not copied, so later
 * edits through set or clear change the caller's list too.
 */
package com.sylerex.tablet.bgtweather.SettingPanel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sylerex.tablet.bgtweather.R;

import java.util.ArrayList;

/**
 * SettingAdapter : adapter that binds SettingItem entries to SettingItemView rows.
 * 
 */
public class SettingAdapter extends BaseAdapter {

	private static final String TAG = "SettingAdapter";
	
	private Context mContext = null;
	private ArrayList<SettingItem> mItemList = null;

	public SettingAdapter(Context context, ArrayList<SettingItem> itemList) {
		this.mContext = context;
		this.mItemList = itemList;
	}
	
	@Override
	public int getCount() {
		return mItemList != null ? mItemList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mItemList != null ? mItemList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the item's mItemId rather than its position, and SettingPanel.onItemClick
		// compares this id against the SettingItem.ITEM_* constants.
		return mItemList != null ? mItemList.get(position).mItemId : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SettingItemView itemView = (SettingItemView) convertView;
		// Only a freshly inflated row needs init to look up its child views, because a recycled
		// convertView already holds them. The cast assumes the setting_item layout's root is a
		// SettingItemView.
		if (itemView == null) {
			itemView = (SettingItemView) LayoutInflater.from(mContext).inflate(R.layout.setting_item, parent, false);
			itemView.init();
		}
		
		if (mItemList != null) {
			String name = mItemList.get(position).mItemName;
			boolean enable = mItemList.get(position).mEnable;
			int image = mItemList.get(position).mItemImage;
			Drawable drawable = mItemList.get(position).mItemDrawable;
			int statusImage = mItemList.get(position).mStatusImage;
			int scrollerIndex = mItemList.get(position).mScrollerIndex;
			boolean statusVisible = mItemList.get(position).mScrollerVisible;
			boolean checked = mItemList.get(position).mChecked;
			boolean checkBoxVisible = mItemList.get(position).mCheckBoxVisible;
			
			itemView.setItemName(name);
			itemView.setScrollerIndex(scrollerIndex);
			itemView.setEnabled(enable);
			itemView.setCheckBox(checked);
			
			// -1 is the sentinel for no resource: then the Drawable is used instead, and a -1
			// status image hides the status icon.
			if (image != -1) {
				itemView.setItemImage(image);
			} else {
				itemView.setItemImage(drawable);
			}
			
			if (statusImage != -1) {
				itemView.setStatusImage(statusImage);
				itemView.setStatusImageVisibility(true);
			} else {
				itemView.setStatusImageVisibility(false);
			}
			
			if (statusVisible) {
				itemView.setScrollerVisibility(true);
			} else {
				itemView.setScrollerVisibility(false);
			}
			
			if (checkBoxVisible) {
				itemView.setCheckBoxVisibility(true);
			} else {
				itemView.setCheckBoxVisibility(false);
			}
				
		}
		
		Log.e(TAG, "getView " + position);
		
		return itemView;
	}
	
	public void clear() {
		if (mItemList != null) {
			// Nulling the list after emptying it makes getCount return 0 and set do nothing from
			// then on.
			mItemList.clear();
			mItemList = null;
		}
	}
	
	public void set(int index, SettingItem Item) {
		
		if (mItemList != null) {
			mItemList.set(index, Item);
			notifyDataSetChanged();
		}
	}

}
