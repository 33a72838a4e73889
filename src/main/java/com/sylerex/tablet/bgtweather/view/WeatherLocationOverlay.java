/*
 * Draws one weather item's info panel on a map, anchored above the item's geo point, and forwards
 * touches on it to the panel so its add-city button can be clicked. setWeather fills the panel's
 * texts and icon and then measures it. draw uses that measured size to place the panel and stores
 * its screen bounds in mRect. onTouchEvent uses mRect to move touch coordinates into the panel's
 * frame, so touches are matched against wherever the panel was last drawn. The add-city button is
 * hidden unless the overlay was built in add-location mode.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerex.accweather.AccuWeatherConstant;
import com.sylerex.tablet.bgtweather.Constants;
import com.sylerex.tablet.bgtweather.R;
import com.sylerex.tablet.bgtweather.weather.InfoController;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class WeatherLocationOverlay extends Overlay {

	@SuppressWarnings("unused")
	private static final String TAG = "WeatherLocationOverlay";

	private View mPanel;

	private WeatherItem mWeather;

	/**
	 * Reused by every projection so that drawing allocates no new Point.
	 */
	private Point mPoint = new Point();

	private TextView mCity, mTemp;

	private ImageView mWeatherIcon, mAddCityButton;

	/**
	 * Scales each color channel to 63/255 of its value and adds nothing; only the shadow branch of
	 * the four-argument draw uses it.
	 */
	private Paint mShadowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Squashes the height to a quarter and leaves the width unchanged; it is applied together with
	 * mShadowPainter.
	 */
	private Matrix mMatrix = new Matrix();

	/**
	 * Screen bounds of the panel at the last draw, which onTouchEvent reads to map touches into
	 * panel coordinates.
	 */
	private Rect mRect = new Rect();

	public interface OnClickToAddCityListener {
		public void onClickToAddCity(WeatherItem weather);
	}

	private OnClickToAddCityListener mOnClickToAddCityListener = null;

	public WeatherLocationOverlay(ViewGroup sv, boolean isAddLocationMode) {
		Context context = sv.getContext();
		// Because a root is passed, inflate attaches the layout to sv and returns sv, so mPanel is
		// sv itself and the lookups below search its whole tree.
		mPanel = LayoutInflater.from(context).inflate(R.layout.weather_overlay,
				sv);
		mCity = (TextView) mPanel.findViewById(R.id.city_name);
		mTemp = (TextView) mPanel.findViewById(R.id.city_temperature);
		mWeatherIcon = (ImageView) mPanel.findViewById(R.id.city_weather_icon);
		mAddCityButton = (ImageView) mPanel.findViewById(R.id.add_city_button);
		if (!isAddLocationMode) {
			mAddCityButton.setVisibility(View.GONE);
		} else {
			mAddCityButton.setVisibility(View.VISIBLE);
		}

		// Lets the shadow branch read the panel as a bitmap through getDrawingCache.
		mPanel.setDrawingCacheEnabled(true);

		mShadowPainter.setColorFilter(new LightingColorFilter(Color.argb(255,
				63, 63, 63), 0 /* add */));
		mMatrix.setSkew(0, 0);
		mMatrix.postScale(1, 0.25f);
	}

	/**
	 * Centers the panel's bottom edge on the projected point: a 200x80 panel at point (300, 400)
	 * gives left 200, top 320 and right 400, so mRect becomes (200, 320, 400, 400). Returning
	 * false tells the map that no immediate redraw is needed.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		if (mWeather != null) {
			GeoPoint geoPoint = mWeather.getGeoPoint();
			if (geoPoint != null) {
				Projection projection = mapView.getProjection();
				Point screenPoint = projection.toPixels(geoPoint, mPoint);
				int top = screenPoint.y - mPanel.getMeasuredHeight();
				int left = screenPoint.x - mPanel.getMeasuredWidth() / 2;
				int right = screenPoint.x + mPanel.getMeasuredWidth() / 2;
				mRect.set(left, top, right, screenPoint.y);

				// Draw only when the panel rectangle overlaps the map view's bounds.
				if (screenPoint.y >= 0 && top <= mapView.getHeight()
						&& right >= 0 && left <= mapView.getWidth()) {
					// save and restore keep the translation from leaking into whatever is drawn
					// after this overlay.
					canvas.save();
					// the shadow branch is disabled; the panel is always drawn
					if (false) {
						Bitmap bmp = mPanel.getDrawingCache();
						if (bmp != null) {
							canvas.translate(left + mPanel.getHeight() / 2,
									screenPoint.y - mPanel.getHeight() / 4);
							canvas.drawBitmap(bmp, mMatrix, mShadowPainter);
						}
					} else {
						// Moving the origin to the panel's top-left corner lets the view draw in
						// its own coordinates.
						canvas.translate(left, top);
						mPanel.draw(canvas);
					}
					canvas.restore();
				}
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// This only projects the point into mPoint and logs; the panel itself is drawn by the
		// four-argument draw.
		if (mWeather != null) {
			GeoPoint geoPoint = mWeather.getGeoPoint();
			Projection projection = mapView.getProjection();
			projection.toPixels(geoPoint, mPoint);

			Log.d("debug", "draw");
		}
		super.draw(canvas, mapView, shadow);
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return super.onTap(p, mapView);
	};

	/** 傳送 OnTouch 到 Panel view **/
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (mWeather != null) {
			// With mRect at (200, 320), the panel at (0, 0) and a touch at (250, 350), the panel
			// receives (50, 30).
			final int saveX = (int) event.getX(), saveY = (int) event.getY();
			int x = (int) event.getX() - mRect.left + mPanel.getLeft();
			int y = (int) event.getY() - mRect.top + mPanel.getTop();
			event.setLocation(x, y);
			boolean value = mPanel.dispatchTouchEvent(event);

			// reclaim the MotionEvent
			event.setLocation(saveX, saveY);
			// The panel's handled flag is returned, so a true result stops the map from passing
			// the event on.
			return value;
		}
		return super.onTouchEvent(event, mapView);
	};

	public void setWeather(WeatherItem weather, int type) {
		// Stored first so that draw and the add-city callback both see this item.
		mWeather = weather;
		/** 地點 **/
		String city = weather.getWeatherValue("city") + ", "
				+ weather.getWeatherValue("state");
		/** 溫度 **/
		String temp = weather.getWeatherValue("temperature");
		// type selects the temperature format that AccuInfoController applies.
		temp = InfoController.getTemperatureString(temp, type);
		// A missing city or state value is joined in as the text null.
		mCity.setText(city + " " + temp + "°");
		/** 地點下方溫度 **/
		String high = weather.getWeatherValue("hightemperature1");
		high = InfoController.getTemperatureString(high, type);
		String low = weather.getWeatherValue("lowtemperature1");
		low = InfoController.getTemperatureString(low, type);
		mTemp.setText(" H:" + high + " L:" + low);
		/** weather icon **/
		int icon = 0;
		String weathericon = weather.getWeatherValue("weathericon");
		// A missing or empty icon code falls back to entry 0, and a non-numeric code throws
		// NumberFormatException.
		if (weathericon != null && !weathericon.equals(""))
			icon = Integer.parseInt(weathericon);
		// The forecast code maps first to an image index, and that index then selects the drawable
		// resource.
		int index = AccuWeatherConstant.FORECAST_ICON_CODE_IMAGE_MAP[icon];
		mWeatherIcon.setBackgroundResource(Constants.WEATHER_FORECAST_ICON[index]);

		// AT_MOST 240 caps the panel at 240 by 240 pixels, and draw later uses this measured size
		// for placement.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(240,
				View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(240,
				View.MeasureSpec.AT_MOST);
		mPanel.measure(widthSpec, heightSpec);
		int width = mPanel.getMeasuredWidth();
		int height = mPanel.getMeasuredHeight();
		Log.e("debug", "panel width : " + width + ", height : " + height);
	}

	/** set click listener to button in MapView **/
	public void setOnClickToAddCityListener(OnClickToAddCityListener l) {
		mOnClickToAddCityListener = l;

		// The click handler reads the listener and mWeather at click time, so it reports the item
		// that was set last.
		mAddCityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mOnClickToAddCityListener.onClickToAddCity(mWeather);
			}
		});
	}

};
