/*
 * Static helpers that map a weather icon code to an image name from the day or night, portrait or
 * landscape lists in Constants, load a theme drawable as a mutable bitmap, and build a share
 * image. createSharedBitmap decodes the theme background, draws city, description and temperature
 * text on it in white, copies it, and writes the copy as PNG to external storage through
 * saveToSDCard. mIsPortrait is process-wide static state read by the two-argument
 * getWeatherImageName.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import com.sylerex.accweather.AccuWeatherConstant;
import com.sylerex.tablet.bgtweather.Constants;
import com.sylerex.tablet.bgtweather.theme.ThemeInfo;
import com.sylerex.tablet.bgtweather.theme.ThemeManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class WeatherImageUtil {
	private static final String TAG = "WeatherImageUtil";
	/**
	 * Read by the two-argument overload, so whoever sets it changes the orientation for every
	 * later caller.
	 */
	public static boolean mIsPortrait = false;
	public static Date mDate = null;
	public static String getWeatherImageName(int weatherIconCode, int dayOrNight) {
		
		
		return getWeatherImageName(weatherIconCode, dayOrNight, mIsPortrait);
	}
	
	public static String getWeatherImageName(int weatherIconCode, int dayOrNight, boolean isPortrait) {
		// A negative or too large weatherIconCode throws; an index past the end of the day
		// landscape list falls back to 0, and since only that list is checked, the other three
		// must be at least as long.
		int imageIndex = AccuWeatherConstant.FORECAST_ICON_CODE_IMAGE_MAP[weatherIconCode];
		if (imageIndex >= Constants.mDayWeatherLandscapeImageList.length)
			imageIndex = 0;
		String imgName = null;
		if (isPortrait) {
			// Constants.DAY selects the day list; any other value selects the night list.
			if (dayOrNight == Constants.DAY) {
				imgName = Constants.mDayWeatherPortraitImageList[imageIndex];
			} else {
				imgName = Constants.mNightWeatherPortraitImageList[imageIndex];
			}
		} else {
			if (dayOrNight == Constants.DAY) {
				imgName = Constants.mDayWeatherLandscapeImageList[imageIndex];
			} else {
				imgName = Constants.mNightWeatherLandscapeImageList[imageIndex];
			}
		}

		return imgName;
	}

	public static Bitmap createWidgetBitmap(Context context, String theme_pn, String filename)
	{       
		Log.d(TAG, "createWidgetBitmap theme = " + theme_pn);
		
		ThemeManager themeMgr = new ThemeManager(context);
		ThemeInfo themeInfo = themeMgr.getThemeInfoWithPackageName(theme_pn);
		Resources res = themeInfo.mResources;
		
		// getIdentifier gives 0 when the theme package has no drawable of that name, so null is
		// returned instead of decoding.
		int bgid = res.getIdentifier(filename, "drawable", theme_pn);
		if (bgid == 0) {
			Log.d(TAG, "createWidgetBitmap return!");
			return null;
		}
		// Copying with true yields a mutable ARGB_8888 bitmap; a null result from decodeResource
		// would throw here.
		Bitmap drawable = BitmapFactory.decodeResource(res, bgid).copy(Bitmap.Config.ARGB_8888,true);

		return drawable;
	}
	
	public static String createSharedBitmap(Context context, 
			String theme_pn, String currentCity, String weatherState, 
			String temperature, String filename)
	{        
		Log.d(TAG, "createSharedBitmap theme = " + theme_pn);

		// Pixel sizes and offsets for the fixed text layout below; cityNameLimit is the number of
		// characters kept before "..." is appended.
		int cityTextSize = 26;
		int cityNameLimit = 22;
		int textLeftMargin = 10;
		int curweather_textsize = 22;
		int curweather_x_offset = 13;
		int temperature_space = 26;
		// Every call uses this one file name, so each share image overwrites the previous one.
		String savePath = Environment.getExternalStorageDirectory() + File.separator + "shareWheather.png";
		
		ThemeManager themeMgr = new ThemeManager(context);
		ThemeInfo themeInfo = themeMgr.getThemeInfoWithPackageName(theme_pn);
		Resources res = themeInfo.mResources;
		
		int bgid = res.getIdentifier(filename, "drawable", theme_pn);
		if (bgid == 0) {
			Log.d(TAG, "createSharedBitmap return!");
			// A missing drawable returns savePath without writing anything, while a failed save
			// below returns null.
			return savePath;
		}
		Bitmap bitmap = BitmapFactory.decodeResource(res, bgid).copy(Bitmap.Config.ARGB_8888,true);
		
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		float src_left = 0;
		float src_top = 0;
		float src_right = src_left + bitmap.getWidth();
		float src_bottom = src_top + bitmap.getHeight();
		
		int dst_w = bitmap.getWidth();
		int dst_h = bitmap.getHeight();
		
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.SANS_SERIF);
		
		// draw city name
		paint.setTextSize(cityTextSize);
		// Baselines at y 30 and 55 stack the city and description at the top left, 10 px from the
		// edge.
		canvas.drawText(creatLimitLengthText(currentCity, cityNameLimit), src_left + textLeftMargin, src_top + 30, paint);
		
		// draw weather description
		paint.setTextSize(curweather_textsize);
		canvas.drawText(weatherState, src_left + textLeftMargin, src_top + 55, paint);
		
		// draw temperature data at the bottom right corner
		paint.setTextSize(40);
		// Width is estimated at 20 px per character, not measured: "25C" is 60 px, so on a 300 by
		// 200 bitmap the text starts at x = 300 - 60 - 13 = 227 with its baseline at 200 - 26 =
		// 174.
		float temperature_length = 20*temperature.length();
		canvas.drawText(temperature, src_right - temperature_length - curweather_x_offset, src_bottom - temperature_space, paint);
		
		
		// Copies the whole bitmap from (0, 0) at full size; this copy is the one saved and then
		// recycled.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap,(int)src_left,(int)src_top,dst_w, dst_h);
		
		boolean saved = saveToSDCard(newBitmap, savePath);

		if (newBitmap != null)
			newBitmap.recycle();
		
		// null means compress reported failure or an exception was caught while writing.
		return saved ? savePath : null;
	}
	
	/**
	 * Keeps the first parameter characters and appends "...": a 25-character name with limit 22
	 * becomes 22 characters plus "...", 25 in all; a null name throws.
	 */
	private static String creatLimitLengthText(String currentCity, int parameter)
	{
		int len=currentCity.length();
		if (len>parameter)
		{
			return currentCity.substring(0, parameter)+"...";
		}
		return currentCity;
	}
	
	private static boolean saveToSDCard(Bitmap iconBitmap,String mSavePath)
	{
		// Takes compress's result; the Exception handler sets it back to false if flush or opening
		// the file throws.
		boolean ret = false;
		Log.i(TAG, "Save path = "+mSavePath);
    	FileOutputStream outputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try
		{
	        outputStream = new FileOutputStream(mSavePath);
	        bufferedOutputStream = new BufferedOutputStream(outputStream);
            Log.e(TAG, "Save with PNG format...........");
	        ret = iconBitmap.compress(Bitmap.CompressFormat.PNG,100,bufferedOutputStream);
	        bufferedOutputStream.flush();
	        Log.i(TAG, "save picture to SD Card OK........");
		}
		catch(OutOfMemoryError e)
		{
			Log.i(TAG, "Exception Occure when save picture to SD Card ,reason = "+e.getMessage());
			e.printStackTrace();
		}
    	catch(Exception e)
    	{
    		ret = false;
    		Log.i(TAG, "Exception Occure when save picture to SD Card ,reason = "+e.getMessage());
    	}
		finally
		{
	    	// Closing the buffered stream also closes outputStream, and closing a FileOutputStream
	    	// a second time has no effect.
	    	try
	    	{
	    		if (bufferedOutputStream != null)
	    			bufferedOutputStream.close();
				if (outputStream != null)
					outputStream.close();
	    	}
	    	catch(Exception e)
	    	{
	    		Log.i(TAG, "Exception Occure when free OutputStream,reason = "+e.getMessage());
	    		e.printStackTrace();
	    	}
		}
		return ret;
	}
}
