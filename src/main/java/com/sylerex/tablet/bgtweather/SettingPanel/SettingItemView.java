/*
 * One settings row whose child views are looked up once by init and then driven by setters that
 * SettingAdapter calls on every bind. Each setter checks the looked-up view for null, so calls
 * made before init, or on a layout lacking a child id, change nothing.
 */
package com.sylerex.tablet.bgtweather.SettingPanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerex.tablet.bgtweather.R;

public class SettingItemView extends RelativeLayout {
	
	private TextView	mItemName	= null;
	private ImageView	mItemImage	= null;
	private ImageView  	mStatusImage = null;
	private PeriodScroller mScroller = null;
	private CheckBox mCheckBox = null;
	
	public SettingItemView(Context context) {
		super(context);
	}
	
	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must run after the layout's children exist, that is after inflation, since findViewById
	 * searches only this view's subtree.
	 */
	public void init() {
		mItemName = (TextView) findViewById(R.id.item_name);
		mItemImage = (ImageView) findViewById(R.id.item_image);
		mStatusImage = (ImageView) findViewById(R.id.status_image);
		mScroller = (PeriodScroller) findViewById(R.id.period_scroller);
		mCheckBox = (CheckBox) findViewById(R.id.check_box);
	}
	
	public void setItemName(String name) {
		if (mItemName != null) {
			mItemName.setText(name);
			mItemName.setGravity(Gravity.CENTER_VERTICAL);
		}
	}
	
	public void setItemImage(int resId) {
		
		if (mItemImage != null) {
			mItemImage.setImageResource(resId);
		}
	}
	
	public void setItemImage(Drawable d) {
		
		// A null drawable leaves whatever image the view already shows, which on a recycled row is
		// the previous row's image.
		if (mItemImage != null && d != null) {
				mItemImage.setImageDrawable(d);
		}
	}
	
	public void setStatusImage(int resId) {
	
		if (mStatusImage != null) {
			mStatusImage.setImageResource(resId);
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so a hidden icon takes no space in the RelativeLayout.
	 */
	public void setStatusImageVisibility(boolean visibile) {
	
		if (mStatusImage != null) {
			if (visibile) {
				mStatusImage.setVisibility(View.VISIBLE);
			} else {
				mStatusImage.setVisibility(View.GONE);
			}
			
		}
	}
	
	public void setScrollerIndex(int scrollerIndex) {
		
		// Negative indices are ignored, leaving the scroller at its current focus.
		if (mScroller != null && scrollerIndex >= 0) {
			mScroller.setFocusIndex(scrollerIndex);
		}
	}
	
	/**
	 * Does not call super, so only the image, the name colour (white when enabled, grey when
	 * disabled) and the checkbox change state.
	 */
	@Override
	public void setEnabled(boolean enable) {
		
		// Set Item Image
		if (mItemImage != null) {
			mItemImage.setEnabled(enable);
		}
		
		// Set Item Name Color.
		if (!enable) {
			if (mItemName != null) {
				mItemName.setTextColor(Color.GRAY);
			}
		} else {
			if (mItemName != null) {
				mItemName.setTextColor(Color.WHITE);
			}
		}
		
		// Check Box
		if (mCheckBox != null) {
			mCheckBox.setEnabled(enable);
		}
	}
	
	public void setScrollerVisibility(boolean visibile) {
		
		if (mScroller != null) {
			if (visibile) {
				mScroller.setVisibility(View.VISIBLE);
			} else {
				mScroller.setVisibility(View.GONE);
			}
			
		}
	}
	
	public void setCheckBox(boolean checked) {
		if (mCheckBox != null) {
			mCheckBox.setChecked(checked);
		}
	}
	
	public void setCheckBoxVisibility(boolean visibile) {
		
		if (mCheckBox != null) {
			if (visibile) {
				mCheckBox.setVisibility(View.VISIBLE);
			} else {
				mCheckBox.setVisibility(View.GONE);
			}
			
		}
	}
	
}
