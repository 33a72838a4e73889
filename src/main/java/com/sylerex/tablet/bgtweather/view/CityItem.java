/*
 * A weather tile for one city that shows its name, description, high and low temperatures and an
 * icon, with a spinning indicator while an update runs. initCityView() must be called after the
 * layout is inflated and before any setter, since it finds every child view. Clicking the
 * background opens a dialog offering to add the city. On confirm the WeatherItem is saved in
 * WeatherStore and two broadcasts are sent. A single static dialog is shared by all tiles.
 */
package com.sylerex.tablet.bgtweather.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerex.tablet.bgtweather.Constants;
import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.service.database.WeatherStore;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;

public class CityItem extends RelativeLayout {
	/**
	 * Icons chosen by weather index; setWeatherImage maps any index past the end to the first.
	 */
	private static final int[] IMAGE_ID = { R.drawable.w_01, R.drawable.w_02,
			R.drawable.w_03, R.drawable.w_04, R.drawable.w_05, R.drawable.w_06 };

	private TextView mWeatherDescriptionTextView;

	private TextView mTemperatureTextView;

	private TextView mCityNameTextView;

	private LinearLayout mCityLayout;

	private ImageView mWeatherImageView;

	private ImageView mBackgorundView;
	public int mWeatherIndex;
	private ImageView mUpdateIndicator;
	private RotateAnimation mRotation;
	private String mUrl;
	private boolean mIsUpdating = false;

	private WeatherItem mWeather = null;

	private AnimationDrawable mUpdateAnimation;

	public static final String ADD_WEATHER_ACTION = "com.sylerex.globalweather.add";

	/**
	 * Clicks compare the stored city count against this limit before offering to add.
	 */
	private int mMaxCityItem = Constants.MAX_CITY_ITEMS;

	/**
	 * Static, so a click on any tile first dismisses a dialog opened by another tile.
	 */
	private static AlertDialog mDialog;

	public CityItem(Context context) {
		super(context);
	}

	public CityItem(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public CityItem(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
	}

	public void initCityView() {
		mCityNameTextView = (TextView) findViewById(R.id.cityitem_city_name);
		mWeatherDescriptionTextView = (TextView) findViewById(R.id.city_weather_description);
		mTemperatureTextView = (TextView) findViewById(R.id.city_hi_low);
		mWeatherImageView = (ImageView) findViewById(R.id.city_weather_image);
		mBackgorundView = (ImageView) findViewById(R.id.city_view);
		mCityLayout = (LinearLayout) findViewById(R.id.city_view_layout);
		// Sizes mCityLayout to the background image once its size is known, then removes itself so
		// the resize happens only once.
		mBackgorundView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						LayoutParams params = (LayoutParams) mCityLayout
								.getLayoutParams();
						params.width = mBackgorundView.getWidth();
						params.height = mBackgorundView.getHeight();
						Log.e("debg", "global w:" + params.width + ", h:"
								+ params.height);
						mCityLayout.setLayoutParams(params);

						mBackgorundView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
		mUpdateIndicator = (ImageView) findViewById(R.id.city_update_image);
		mUpdateIndicator.setBackgroundResource(R.drawable.update_indicator);
		// The background is an AnimationDrawable from update_indicator, which start and stop
		// drive.
		mUpdateAnimation = (AnimationDrawable) mUpdateIndicator
				.getBackground();

		mBackgorundView.setOnClickListener(mCityClickedListener);

		if (mRotation == null) {
			mRotation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		mRotation.setDuration(1000);
		mRotation.setInterpolator(new LinearInterpolator());
		mRotation.setRepeatMode(Animation.RESTART);
		mRotation.setRepeatCount(Animation.INFINITE);

	}

	public void setWeather(WeatherItem item) {
		mWeather = item;
	}

	public WeatherItem getWeather() {
		return mWeather;
	}

	public void startUpdateAnimation() {
		mUpdateIndicator.setVisibility(View.VISIBLE);
		mUpdateAnimation.setOneShot(false);
		mUpdateAnimation.start();
	}

	public void stopUpdateAnimation() {
		mUpdateAnimation.stop();
		mUpdateIndicator.setVisibility(View.INVISIBLE);
	}

	public String getCityName() {
		return mCityNameTextView.getText().toString();
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public boolean isUpdating() {
		return mIsUpdating;
	}

	public void setUpdating(boolean isUpdating) {
		this.mIsUpdating = isUpdating;
	}

	public void setCityName(String cityname) {
		mCityNameTextView.setText(cityname);
	}

	public void setTemperature(String high, String low) {
		// Example: "25" and "18" show as "25°/18°".
		mTemperatureTextView.setText(high + "\u00b0" + "/" + low + "\u00b0");
	}

	public void setDescription(String str) {
		mWeatherDescriptionTextView.setText(str);
	}

	public void setWeatherImage(int index) {
		// Example: with six icons, index 7 falls back to 0.
		if (index >= IMAGE_ID.length) {
			index = 0;
		}
		mWeatherImageView.setImageResource(IMAGE_ID[index]);
	}

	public void setCityVisibility(int visibility) {
		mWeatherImageView.setVisibility(visibility);
		mWeatherDescriptionTextView.setVisibility(visibility);
		mCityNameTextView.setVisibility(visibility);
		mTemperatureTextView.setVisibility(visibility);
		mBackgorundView.setVisibility(visibility);
		// The indicator follows the visibility only during an update; otherwise its animation is
		// stopped and it is hidden.
		if (mIsUpdating) {
			mUpdateIndicator.setVisibility(visibility);
		} else {
			stopUpdateAnimation();
		}
	}

	/**
	 * Shows placeholder strings and icon 0 with the indicator spinning.
	 */
	public void updateWithEmptyData() {
		setDescription(getResources().getString(R.string.city_weather_description));
		setWeatherImage(0);
		setCityName(getResources().getString(R.string.city));
		setTemperature("0", "0");
		startUpdateAnimation();
	}
	
	private View.OnClickListener mCityClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			// Tiles without a WeatherItem or without data ignore clicks.
			if (mWeather == null || !mWeather.hasData())
				return;
			
			Log.d("debg","city:" + mCityNameTextView.getText() + " click");
			
			String title = CityItem.this.getResources().getString(
					R.string.add_global_city_title);
			String msg = CityItem.this.getResources()
					.getString(R.string.add_new);
			String ok = CityItem.this.getResources()
					.getString(R.string.ok_string);
			String cancel = CityItem.this.getResources().getString(
					R.string.cancel_string);
			final WeatherStore store = new WeatherStore(getContext());
			// The stored count decides between the limit warning and the add dialog.
			int count = store.getWeatherCount();

			// check if city items reach the numbers you want
			if (count >= mMaxCityItem) {
				msg = CityItem.this.getResources().getString(
						R.string.message_reach_max);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext())
						.setMessage(msg)
						.setPositiveButton(
								ok,
								new DialogInterface.OnClickListener() {
									// nothing to do here
									// just disappear
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
				mDialog = builder.create();
				mDialog.show();
			} else {
				if (mWeather != null) {
					// The message is the add_new string followed by the city name.
					msg += mCityNameTextView.getText().toString();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext())
							.setMessage(msg)
							.setPositiveButton(ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// add the city
											WeatherStore store = new WeatherStore(
													getContext());
											// Saves the city first, then broadcasts
											// ADD_WEATHER_ACTION with its "url" value and a widget
											// update request.
											store.addWeather(mWeather);
											Intent intent = new Intent(
													ADD_WEATHER_ACTION);
											intent.putExtra("url",
													mWeather.getWeatherValue("url"));
											getContext().sendBroadcast(intent);

											Intent i = new Intent(
													"com.sylerex.tablet.bgtweather.action.UPDATE_WIDGET_DATA");
											getContext().sendBroadcast(i);
										}
									})
							.setNegativeButton(cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
										}
									});

					mDialog = builder.create();
					mDialog.show();
				} else {

					String defaultText = CityItem.this.getResources().getString(
							R.string.no_city);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext())
							.setTitle(title)
							.setMessage(defaultText)
							.setPositiveButton(
									ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});

					mDialog = builder.create();
					mDialog.show();
				}
			}
		}
	};
}
