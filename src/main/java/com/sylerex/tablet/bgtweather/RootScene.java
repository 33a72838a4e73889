/*
 * Builds a 3D scene with one earth object that spins about the vertical axis on each control step,
 * and picks between two cameras by screen orientation. onCreated selects the prepared asset file
 * as the resource search path, loads the world, the object, its transform and both cameras while
 * that path is selected, binds the world to one camera, then clears the path. control resets the
 * earth to its stored transform and rotates it by the growing mDegree. onConfigurationChanged
 * rebinds the camera, and onKeyEvent tracks held number keys as directions.
 */
package com.sylerex.tablet.bgtweather;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylerex.minibgl.util.BGLCamera;
import com.sylerex.minibgl.util.BGLCameraInfo;
import com.sylerex.minibgl.util.BGLFloatLocalWorld;
import com.sylerex.minibgl.util.BGLFloatVector;
import com.sylerex.minibgl.util.BGLObject;
import com.sylerex.minibgl.util.scene.BGLAppScene;
import com.sylerex.minibgl.util.scene.BGLScenesConductor;
import com.sylerex.opengles.MiniBgl;

public class RootScene  extends BGLAppScene {
	private final static String TAG = RootScene.class.getSimpleName();
	
	private BGLObject mEarth;
	private BGLFloatVector mRotateVec;
	/**
	 * Grows by one per control call and is passed as the rotation amount; it has no bound and
	 * overflows to negative after Integer.MAX_VALUE.
	 */
	int mDegree = 0;
	private int mOrientation;
	
	/**
	 * Captured once after loading; control restores it before each rotation, so the earth turns by
	 * the total mDegree from this pose instead of compounding the rotations of earlier frames.
	 */
	private BGLFloatLocalWorld mTransform;
	
	
	
	
	private BGLCamera mCamera;
	private BGLCamera mCamera_port;
	private float mAngle=0;
	
	private boolean mIsKeyDown = false;
	/**
	 * Holds the d-pad code mapped from a held number key, and -1 when no mapped key is down.
	 */
	private int     mKeyCode   = -1;
	
	
	private static final int MSG_EVENT  = 1234;
	
	
	private RelativeLayout mGlobaleWeatherLayout;
	private Button mAsiaButton;
	
	private LinearLayout mContintentView;
	
	private static String B3Z_PATH;
	
	
	public RootScene(BGLScenesConductor conductor, AttributeSet attributes) {
		super(conductor, attributes);
	}

	public RootScene(BGLScenesConductor conductor) {
		super(conductor);
	}

	@Override
	public void onCreated(){

		// Open model file
		B3Z_PATH=this.getBGTAssets().prepareAssetFile("EARTH.ZIP");
		// Set resource search path in file system here  and prepare BGT Assets
		MiniBgl.bglSelectResourceFile(B3Z_PATH);	
		float fWindowWidth = (float)this.getAppConductor().getWindowWidth();
		float fWindowHeight = ((float)this.getAppConductor().getWindowHeight());
		WindowManager wm = (WindowManager)getAppConductor().getContext().getSystemService(Context.WINDOW_SERVICE);
		// Rotation index of the default display; ROTATION_0 or ROTATION_180 binds camera
		// "earth.000", and ROTATION_90 or ROTATION_270 binds "earth.001".
		mOrientation = wm.getDefaultDisplay().getOrientation();
		
		
		
		
		mEarth = new BGLObject(this.getAppConductor().initWorld("earthW", true), "earth.b3d").getObjectByName("Earth");
		// Transform slot 1 is the same slot that control writes back before rotating.
		mTransform = mEarth.getTransform(1);
		mCamera = this.getAppConductor().initCamera("EARTH.ZIP", "earth.b3d", "earth.000", (int)fWindowWidth, (int)fWindowHeight);
		mCamera_port = this.getAppConductor().initCamera("EARTH.ZIP", "earth.b3d", "earth.001", (int)fWindowWidth, (int)fWindowHeight);
		BGLCameraInfo ci = mCamera.getCameraInfo();
		ci.getAt();
		ci.getFrom();
		if(mOrientation != Surface.ROTATION_90 && mOrientation != Surface.ROTATION_270)
		{
			this.getAppConductor().setWorldCameraBinding("earthW", "earth.000");
			Log.i("debg","root scene land mode:"+mOrientation);
		}
		else
		{
			this.getAppConductor().setWorldCameraBinding("earthW", "earth.001");
			Log.i("debg","root scene portrait mode:"+mOrientation);
			
		}
		addControlObject(mEarth);
		// Remove resource search path, and Resume BGT Assets.
		MiniBgl.bglSelectResourceFile(null);
		
		// Create rotate vector.
		mRotateVec = new BGLFloatVector( 0.0f, 1.0f, 0.0f );
		Log.i("debg","root scene : end of onCreate");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.i("debg","root scene : onResume");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.i("debg","root scene : onPause");
	}
	
	@Override
	public void onDestroy()
	{
		
	}
	
	@Override
	public boolean onTouchEvent(BGLCamera camera, MotionEvent event)
	{
		return super.onTouchEvent(camera, event);
	}
	
	@Override
	protected boolean onKeyEvent(int keyCode, KeyEvent keyevent) {
		// Returns true only while a mapped key is held. Pressing 4 stores DPAD_LEFT and returns
		// true, and releasing it resets to -1 and returns false. An ACTION_UP from any key clears
		// the state, and an unmapped key pressed while 2 is held leaves DPAD_UP in place.
		int action = keyevent.getAction();
		
		switch(action)
		{
			case KeyEvent.ACTION_DOWN:
				
				Log.d(TAG, "ACTION_DOWN , key =  " + keyCode + " , = " + System.currentTimeMillis());
				// number keys 2/4/6/8 act as d-pad directions
				if(keyCode == KeyEvent.KEYCODE_2){
					mIsKeyDown = true;
					mKeyCode   = KeyEvent.KEYCODE_DPAD_UP;
				}
				else if(keyCode == KeyEvent.KEYCODE_4){
					mIsKeyDown = true;
					mKeyCode   = KeyEvent.KEYCODE_DPAD_LEFT;
				}
				else if(keyCode == KeyEvent.KEYCODE_6){
					mIsKeyDown = true;
					mKeyCode   = KeyEvent.KEYCODE_DPAD_RIGHT;
				}
				else if(keyCode == KeyEvent.KEYCODE_8){
					mIsKeyDown = true;
					mKeyCode   = KeyEvent.KEYCODE_DPAD_DOWN;
				}
				break;
			case KeyEvent.ACTION_UP:
				Log.d(TAG, "ACTION_UP = " + System.currentTimeMillis());
				if(mIsKeyDown){
					mIsKeyDown = false;
					mKeyCode   = -1;
				}
				break;
			case KeyEvent.ACTION_MULTIPLE:
				Log.d(TAG, "ACTION_MULTIPLE = " + System.currentTimeMillis());
				break;
				
		}
		return mIsKeyDown;
	}
	
	@Override
	public void render3D() {
		
		super.render3D();
	}

	@Override
	public void control() {
		
		super.control();
		mDegree++;
		mEarth.setTransform(mTransform, 1);
		mEarth.rotateQuat(mRotateVec, mDegree);
		
		
	}

	@Override
	public void renderImage() {
		super.renderImage();
	}	
	
	@Override
	public void onReleaseResources() {
		
	};
	
	@Override
	public void onRestoreResources() {
	    
	};
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		Log.i("debg","root scene onConfigurationChanged:"+config.orientation);
		// Portrait binds "earth.001"; landscape and undefined orientations bind "earth.000",
		// matching the choice made in onCreated.
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			this.getAppConductor().setWorldCameraBinding("earthW", "earth.001");
		}
		else
		{
			this.getAppConductor().setWorldCameraBinding("earthW", "earth.000");
		}
	}

}
