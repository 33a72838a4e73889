/*
 * Hosts the settings list in a Fragment, animates a container in the host activity in and out, and
 * turns row clicks into saved settings. An adapter must be handed over with setAdapter before
 * onStart, which binds it to the list and builds both animations. playAnimation drives a small
 * state machine: INIT starts the enter animation, its end moves to IDLE, the next call starts the
 * exit animation, and its end returns to INIT and hides the container. Clicks on known item ids
 * update the item, persist the value through Constants.saveSettingValue and then notify the
 * registered onItemSelectListener.
 */
package com.sylerex.tablet.bgtweather.SettingPanel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sylerex.tablet.bgtweather.Constants;
import com.sylerex.tablet.bgtweather.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SettingPanel extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "SettingPanel";

	private static final int UID = 2345;

	public static final int STATE_INIT = 0;
	public static final int STATE_ENTER = 1;
	public static final int STATE_IDLE = 2;
	public static final int STATE_EXIT = 3;

	private Context mContext = null;
	private ListView mListView = null;
	private SettingAdapter mAdapter = null;

	private AnimationSet mAnimationSetEnter = null;
	private AnimationSet mAnimationSetExit = null;
	private View mFragmentView = null;
	private View mMainiLayout = null;
	private ImageView mCloseButton = null;

	private onItemSelectListener mListener = null;
	private Handler mUIHandler = null;// UI 메시지 처리 핸돌러

	/**
	 * Current step of the show and hide cycle, one of the STATE_* values, written only by
	 * changeState after the state's side effects have run.
	 */
	private int mAnimationState = STATE_INIT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this.getActivity();
		mUIHandler = new Handler();
	}

	/**
	 * The animated view is looked up in the activity, not in this fragment's layout, so the
	 * activity's layout must contain setting_fragment; if it does not, the animation and
	 * visibility steps do nothing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		mFragmentView = this.getActivity().findViewById(R.id.setting_fragment);
		mMainiLayout = inflater.inflate(R.layout.setting_panel, container, false);
		mCloseButton = (ImageView) mMainiLayout.findViewById(R.id.setting_closeImg);
		mListView = (ListView) mMainiLayout.findViewById(R.id.setting_list);

		return mMainiLayout;
	}

	public void setAdapter(SettingAdapter adapter) {
		// Clearing the old adapter also empties the list it was built from, since the adapter
		// holds that list by reference.
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}

		mAdapter = adapter;
	}

	/**
	 * Requires mAdapter to be set whenever the list view exists, since notifyDataSetChanged is
	 * called on it without a null check.
	 */
	public void initListView() {
		if (mListView != null) {
			mListView.setAdapter(mAdapter);
			mListView.setSelector(R.drawable.back_alpha);
			mListView.setSelected(false);
			mListView.setOnItemClickListener(this);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();

		initListView();
		
		// Tapping close runs playAnimation, so from IDLE it starts the exit, while during an enter
		// or exit animation the state is left as it is.
		mCloseButton.setOnClickListener(new View.OnClickListener (){

			@Override
			public void onClick(View arg0) {
				playAnimation();
				if (mListener !=null){
				mListener.onSettingClosed();
				}
				Log.e(TAG, "mCloseButton clicked....");
			}
			
		});

		// Builds and caches both animation sets up front, then resets to INIT, which hides the
		// container until playAnimation is called.
		getExitAnimation();
		getEnterAnimation();
		changeState(STATE_INIT);
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		super.onDestroyView();

		// Drops every view, animation and adapter reference; clearing the adapter also empties its
		// item list, so a new adapter must be set before the view is created again.
		mUIHandler = null;
		if (mFragmentView != null) {
			mFragmentView.clearAnimation();
			mFragmentView = null;
		}

		if (mListView != null) {
			mListView.setAdapter(null);
			mListView = null;
		}

		if (mAnimationSetEnter != null) {
			mAnimationSetEnter.cancel();
			mAnimationSetEnter = null;
		}

		if (mAnimationSetExit != null) {
			mAnimationSetExit.cancel();
			mAnimationSetExit = null;
		}

		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter = null;
		}

		mMainiLayout = null;
		mContext = null;
		mCloseButton = null;
		mListener = null;
	}

	/**
	 * Built once and cached: slides in from one own width to the right to its resting place while
	 * fading from transparent to opaque, both over 500 ms, and leaves no transformation once it
	 * ends.
	 */
	public AnimationSet getEnterAnimation() {
		if (mAnimationSetEnter == null) {
			mAnimationSetEnter = new AnimationSet(true);

			TranslateAnimation  animationT = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

			animationT.setDuration(500);
			mAnimationSetEnter.addAnimation(animationT);

			Animation animationA = new AlphaAnimation(0.0f, 1.0f);
			animationA.setDuration(500);
			mAnimationSetEnter.addAnimation(animationA);

			mAnimationSetEnter.setFillAfter(false);
		}

		return mAnimationSetEnter;
	}

	/**
	 * Built once and cached: fades from full to half opacity over 300 ms while, after a 100 ms
	 * offset, sliding one own width to the right over 500 ms, so the whole set lasts 600 ms.
	 */
	public AnimationSet getExitAnimation() {

		if (mAnimationSetExit == null) {

			mAnimationSetExit = new AnimationSet(true);
			
			Animation animationA = new AlphaAnimation(1.0f, 0.5f);
			animationA.setDuration(300);
			mAnimationSetExit.addAnimation(animationA);
			
			TranslateAnimation  animationT = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animationT.setStartOffset(100);
			animationT.setDuration(500);
			mAnimationSetExit.addAnimation(animationT);

			mAnimationSetExit.setFillAfter(false);
		}

		return mAnimationSetExit;
	}

	public void playAnimation() {
		// From INIT the panel enters and from IDLE it exits; calls made while an enter or exit
		// animation runs leave the state unchanged.
		switch (mAnimationState) {
		case STATE_INIT:
			changeState(STATE_ENTER);
			break;

		case STATE_IDLE:
			changeState(STATE_EXIT);
			break;

		case STATE_ENTER:
			// do nothing.
			if (mAnimationState != STATE_ENTER) {
				changeState(STATE_EXIT);
			}
			break;

		case STATE_EXIT:
			if (mAnimationState != STATE_EXIT) {
				changeState(STATE_EXIT);
			}
			break;

		default:
			break;
		}

	}

	public int getCurrentState() {
		return mAnimationState;
	}

	private void playEnterAnimation() {
		// Visibility is set before starting so the animation is drawn, and onAnimationEnd in
		// mAnimationListener then advances the state.
		if (mFragmentView != null) {
			mFragmentView.setVisibility(View.VISIBLE);
			AnimationSet animationSet = getEnterAnimation();
			animationSet.setAnimationListener(null);
			mFragmentView.startAnimation(animationSet);
			animationSet.setAnimationListener(mAnimationListener);
		}
	}

	private void playExitAnimation() {
		if (mFragmentView != null) {
			mFragmentView.setVisibility(View.VISIBLE);
			AnimationSet animationSet = getExitAnimation();
			animationSet.setAnimationListener(null);
			mFragmentView.startAnimation(animationSet);
			animationSet.setAnimationListener(mAnimationListener);
		}
	}

	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
			Log.d(TAG, "onAnimationStart ...");
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			Log.d(TAG, "onAnimationRepeat ...");
		}

		@Override
		public void onAnimationEnd(Animation arg0) {

			// Finishing an enter settles in IDLE with the container shown; finishing an exit
			// returns to INIT, hides the container and reports onSettingAminEnd.
			switch (mAnimationState) {

			case STATE_ENTER:
				changeState(STATE_IDLE);
				break;

			case STATE_EXIT:
				changeState(STATE_INIT);
				if (mListener != null) {
					mListener.onSettingAminEnd();
				}
				break;

			default:
				break;
			}

			// Detaches the finished animation from the container.
			if (mFragmentView != null) {
				mFragmentView.clearAnimation();
			}

		}
	};

	/**
	 * Runs the side effect for the target state, then records it; entering EXIT calls
	 * onSettingClosed as the exit animation starts, not when it ends.
	 */
	private void changeState(int state) {

		switch (state) {
		case STATE_INIT:
			if (mFragmentView != null) {
				mFragmentView.setVisibility(View.GONE);
			}
			break;

		case STATE_IDLE:
			if (mFragmentView != null) {
				mFragmentView.setVisibility(View.VISIBLE);
			}
			break;

		case STATE_ENTER:
			playEnterAnimation();
			break;

		case STATE_EXIT:
			playExitAnimation();
			if ( mListener != null ) {
				mListener.onSettingClosed();
			}
			break;

		default:
			break;
		}

		mAnimationState = state;
	}

	public void setOnItemSelectListener(onItemSelectListener listener) {
		mListener = listener;
	}

	/**
	 * Callbacks to the host: onItemSelected after a handled click, onSettingClosed when the exit
	 * starts (the close button also calls it directly), and onSettingAminEnd once the exit
	 * animation has finished.
	 */
	public interface onItemSelectListener {
		public void onItemSelected(int position, long id);
		public void onSettingAminEnd();
		public void onSettingClosed();
	}
	
	/**
	 * Reloads the update-frequency item's scroller index from the Setting_File preferences (key
	 * Update_Frequency, 0 if absent), stopping at the first item with that id.
	 */
	private void refreshUpdateFrequencyItem() {
		
		SettingItem item;
        int updateFrequency;
        int count = mAdapter.getCount();
        
        for (int i = 0; i < count; i++) {
        	
        	item = (SettingItem)mAdapter.getItem(i);
        	if (item.mItemId == SettingItem.ITEM_UPDATE_FREQUENCY) {
        		
        		updateFrequency = mContext.getSharedPreferences("Setting_File",
                        Context.MODE_PRIVATE).getInt("Update_Frequency", 0);
        		item.mScrollerIndex = updateFrequency;
        		
        		break;
        	}
        }
	}
	
	/**
	 * Makes the checks behave like a radio group over every row: with pos 2 in four rows, row 2 is
	 * checked and rows 0, 1 and 3 are cleared, whatever their type.
	 */
	private void refreshCheckBoxItem(int pos) {
		
		SettingItem item;
        int count = mAdapter.getCount();
        
        for (int i = 0; i < count; i++) {
        	
        	item = (SettingItem)mAdapter.getItem(i);
        	
        	if (i == pos) {
        		item.mChecked = true;
        	} else {
        		item.mChecked = false;
        	}
        } // for
        
        mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Log.d(TAG, "onItemSelected ...");

		// id comes from SettingAdapter.getItemId, so it is the clicked item's mItemId.
		if (id == SettingItem.ITEM_DEGREE_UNIT) // Degree Unit
		{
			SettingItem item = (SettingItem) mAdapter.getItem(position);
			int degUnit;

			// 1 = Fahrenheit, 0 = Celsius
			if (item.mStatusImage == R.drawable.switch_c) {
				item.mStatusImage = R.drawable.switch_f;
				degUnit = 1;
			} else {
				item.mStatusImage = R.drawable.switch_c;
				degUnit = 0;
			}

			refreshUpdateFrequencyItem();
			mAdapter.notifyDataSetChanged();
			Constants.saveSettingValue(mContext, "Degree_Unit", degUnit);
		}
		else if (id == SettingItem.ITEM_UPDATE_NOTIFITATION) {
			SettingItem item = (SettingItem) mAdapter.getItem(position);
			boolean isNotify;

			// Same toggle pattern: anything other than switch_off becomes switch_off and saves
			// false.
			if (item.mStatusImage == R.drawable.switch_off) {
				item.mStatusImage = R.drawable.switch_on;
				isNotify = true;
			} else {
				item.mStatusImage = R.drawable.switch_off;
				isNotify = false;
			}
			
			refreshUpdateFrequencyItem();
			mAdapter.notifyDataSetChanged();
			Constants.saveSettingValue(mContext, "Update_Notifitation", isNotify);
		}
		else if (id == SettingItem.ITEM_THEME_PLUGIN) {
			SettingItem item = (SettingItem) mAdapter.getItem(position);
			refreshCheckBoxItem(position);
			// The chosen theme is stored as the item's mItemComment string.
			Constants.saveSettingValue(mContext, "Theme", item.mItemComment);
		}
		else if (id == SettingItem.ITEM_THEME_MORE) {
			openAndroid();
			// Returns before the listener call, so the host is not told about this click.
			return;
		}

		if (mListener != null) {
			mListener.onItemSelected(position, id);
		}
	}
	
	private void openAndroid() {
		// Opens a market search URI; if no installed activity handles it, the exception is caught
		// and only its stack trace is printed.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse("market://search?q=9s-Weather HD Theme+");
		intent.setData(data);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	} 
	
	private void openS_Market() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String url= "smart://search?q=";
		String keyword = "Example Studio";
		try {
			url=url+URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Uri data = Uri.parse(url);
		intent.setData(data);
				
		boolean hasMarketApp;
		List<ResolveInfo> activities = mContext.getPackageManager()
				.queryIntentActivities(intent, 0);
		hasMarketApp = (activities != null && !activities.isEmpty()) ? true
				: false;
		
		if (hasMarketApp == true) {
			Log.d("debg", "has smarket app");
			startActivity(intent);
		}else{
			Log.d("debg", "doesn't has smarket app");
			url= "http://www.smartapp.tw/search?q=";
			try {
				url=url+URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			data = Uri.parse(url);
			intent.setData(data);
			startActivity(intent);
		}
	}

}
