/*
 * About screen that shows the installed version name and wires four buttons: close, open a fixed
 * web page, compose an email through a chooser, or search the app market. initView looks up the
 * views and attaches one shared click listener that branches on the view id. It runs in onCreate
 * and again in onConfigurationChanged, after setContentView has replaced the views and dropped
 * their listeners.
 */
package com.sylerex.tablet.bgtweather;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SylerexAboutActivity extends Activity {
	private static final String TAG = "SylerexAboutActivity";
	private static final String SYLEREX_EMAIL = "";
	/**
	 * Static, so the subject built in initView is shared by every instance; it stays null until
	 * initView has run once.
	 */
	private static String mSubject = null;
	private TextView mVersionTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_main);

		initView();
	}

	private Button mOKButton = null;
	private Button mFaceBookPageButton = null;
	private Button mMarketButton = null;
	private Button mEmailButton = null;
	private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.about_ok:
				// RESULT_OK is set before finish so that the caller receives it with the result.
				setResult(RESULT_OK);
				finish();

				break;

			case R.id.about_facebookbtn:
				Intent facebookintent = new Intent(Intent.ACTION_VIEW);
				facebookintent
						.setData((Uri
								.parse("http://www.facebook.example/pages/sample-app")));
				startActivity(facebookintent);
				break;
			case R.id.about_emailbtn:

				// Any exception from building or starting the chooser is caught and only printed,
				// so the screen stays open.
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { SYLEREX_EMAIL });
					intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
					startActivity(Intent.createChooser(intent, "Email us"));

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case R.id.about_marketbtn:

				openAndroid_Market();
				break;

			default:
				;
			}

		}
	};

	private void initView() {

		mOKButton = (Button) findViewById(R.id.about_ok);
		mFaceBookPageButton = (Button) findViewById(R.id.about_facebookbtn);
		mMarketButton = (Button) findViewById(R.id.about_marketbtn);
		mEmailButton = (Button) findViewById(R.id.about_emailbtn);

		mOKButton.setOnClickListener(mButtonOnClickListener);
		mFaceBookPageButton.setOnClickListener(mButtonOnClickListener);
		mMarketButton.setOnClickListener(mButtonOnClickListener);
		mEmailButton.setOnClickListener(mButtonOnClickListener);

		// The subject is the app name wrapped in angle brackets; for an app named Weather it is
		// <Weather>.
		mSubject = "<" + getResources().getString(R.string.app_name) + ">";

		mVersionTextView = (TextView) findViewById(R.id.about_version_text);
		 // The versionName of this package is appended to an empty string. If the lookup throws,
		 // the exception is printed and the text view keeps whatever text the layout gave it.
		 try {
		 String version = "";
		 version += getPackageManager().getPackageInfo("com.sylerex.tablet.bgtweather",
		 0).versionName;
		 mVersionTextView.setText(version);
		 } catch (Exception e) {
		 e.printStackTrace();
		 }

	}

	private void openAndroid_Market() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri
				.parse("market://search?q=sampleapps");
		intent.setData(uri);
		// If no app handles the market URI, the ActivityNotFoundException is printed and nothing
		// else happens.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void openS_Market() {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);

		String uriString = null;
		if (activities != null && !activities.isEmpty()) {
			uriString = "smart://search?q=";
		} else {
			uriString = "http://www.smartapp.tw/search?q=";
		}

		try {
			uriString += URLEncoder.encode(
					"", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Uri uri = Uri.parse(uriString);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again on a configuration change, so initView must find every view
		// and reattach the listener a second time; the old view references are replaced.
		setContentView(R.layout.about_main);
		initView();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
}
