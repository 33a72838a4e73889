/*
 * An Android activity that shows a grid of six continent buttons and, once one is picked, a
 * scrolling screen of five city views driven by SlideController, laid over the scene set up by the
 * BGLScenesActivity base. The flag mIsContinentState records which screen is current. A continent
 * click shrinks the grid, and the end of that shrink expands the slide views; Back shrinks the
 * slides when they are showing, and the end of that shrink expands the grid again. Both
 * transitions run through two ExpandAndShrinkAnimation objects whose end callbacks swap visibility
 * between the continent view and the scroll view. A looping MediaPlayer plays while the activity
 * is resumed, touches are routed through a GestureDetector to the slide controller, and locale and
 * weather broadcasts arrive through listeners registered statically on their receivers.
 */
package com.sylerex.tablet.bgtweather;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerex.minibgl.util.scene.BGLScenesActivity;
import com.sylerex.tablet.bgtweather.animation.ExpandAndShrinkAnimation;
import com.sylerex.tablet.bgtweather.animation.Flip3dAnimation;
import com.sylerex.tablet.bgtweather.service.LocaleReceiver;
import com.sylerex.tablet.bgtweather.service.LocaleReceiver.LocaleListener;
import com.sylerex.tablet.bgtweather.service.WeatherUpdateReceiver;
import com.sylerex.tablet.bgtweather.service.WeatherUpdateReceiver.WeatherUpdateReceiverListener;
import com.sylerex.tablet.bgtweather.view.CustomScrollViewer;
import com.sylerex.tablet.bgtweather.view.GlobalTouchLayout;
import com.sylerex.tablet.bgtweather.weather.InfoController;

import java.io.IOException;
import java.util.ArrayList;

public class GlobalWeatherActivity extends BGLScenesActivity implements Animation.AnimationListener,
		OnClickListener, OnTouchListener, GestureDetector.OnGestureListener, ExpandAndShrinkAnimation.Listener {
	
	private static final String TAG = GlobalWeatherActivity.class.getSimpleName();

	private static final String RESOURCE = "android.resource://";
	public static final int R_EVENT_INVALID = 0;
	/**
	 * Chooses which init overload onCreate calls; it is private and nothing in this class assigns
	 * it, so the three-argument init is the one that runs.
	 */
	private static boolean MIPS_MODE = false;
	
	private Flip3dAnimation m3DRotation;
	private Flip3dAnimation m3DRotationReverse;
	
	private LinearLayout mContinentView;
	
	/**
	 * List order must match the indices the continent click listener assigns (Asia 0 through
	 * Oceania 5), because that index is passed to initShrink and initExpand on the animation built
	 * from this list.
	 */
	private static ArrayList<Integer> CONTINENT_VIEW_ID = new ArrayList<Integer>();
	/**
	 * The five city views animated by mSlideViewAnimation; shrink and expand on this list always
	 * start from index 0.
	 */
	private static ArrayList<Integer> SLIDE_VIEW_ID;
	
	static {
		CONTINENT_VIEW_ID.add(R.id.asia_view);
		CONTINENT_VIEW_ID.add(R.id.europe_view);
		CONTINENT_VIEW_ID.add(R.id.africa_view);
		CONTINENT_VIEW_ID.add(R.id.namerica_view);
		CONTINENT_VIEW_ID.add(R.id.samerica_view);
		CONTINENT_VIEW_ID.add(R.id.oceania_view);
		
		
		SLIDE_VIEW_ID = new ArrayList<Integer>();
		SLIDE_VIEW_ID.add(R.id.city_view_1);
		SLIDE_VIEW_ID.add(R.id.city_view_2);
		SLIDE_VIEW_ID.add(R.id.city_view_3);
		SLIDE_VIEW_ID.add(R.id.city_view_4);
		SLIDE_VIEW_ID.add(R.id.city_view_5);
	}
	
	private LinearLayout mAsiaView;
	private LinearLayout mEuropeView;
	private LinearLayout mAfricaView;
	private LinearLayout mNAmericaView;
	private LinearLayout mSAmericaView;
	private LinearLayout mOceaniaView;
	
	private Button mAsiaButton;
	private Button mEuropeButton;
	private Button mAfricaButton;
	private Button mNAmericaButton;
	private Button mSAmericaButton;
	private Button mOceaniaButton;
	
	private RelativeLayout mGlobalGroupView;
	
	private int mDisplayWidth;
	private int mDisplayHeight;
	private CustomScrollViewer mScrollView;
	private int mCurrentIndex = 0;
	
	private ExpandAndShrinkAnimation mContinentViewAnimation = null;
	private ExpandAndShrinkAnimation mSlideViewAnimation = null;
	
	/**
	 * Range 0 to 5, set only by the continent click listener. It is kept across configuration
	 * changes so the grid can expand back from the continent that was chosen.
	 */
	private int mContinentSelectedIndex = 0;
	/**
	 * Set to false at click time, before the shrink animation finishes, so the click guard,
	 * onResume, the network callback and the shrink-end handler all see the slide state straight
	 * away.
	 */
	private boolean mIsContinentState = false;
	private boolean mIsExpandAnimationEnded = false;
	
	private Context mContext = null;
	private SlideController mSlideController;
	private RelativeLayout mMainLayout;
	
	private GestureDetector mGestureDetector;
	private TextView mFPS = null;
	private MediaPlayer mMediaPlayer;
	private LayoutInflater mInflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v("debg", "on create");
		mContext = getApplicationContext();
		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so it can be the content view; initGroupView later adds
		// mGlobalGroupView into it.
		mMainLayout = (RelativeLayout)mInflater.inflate(R.layout.activity_global_weather, null);
		setContentView(mMainLayout);
		if (MIPS_MODE)
			init(R.id.global_main, R.id.glview, RootScene.class, 2, false);
		else
			init(R.id.global_main, R.id.glview, RootScene.class);
		mIsContinentState = true;
		
		// Order matters: initGroupView sets mContinentView and mScrollView, which
		// initContinentView, SlideController.initViews and initAnimation all look up or wrap.
		initGroupView();
		initContinentView();
		mSlideController = new SlideController(this);
		mSlideController.initViews(mGlobalGroupView, mScrollView);
		initAnimation();
		
		mMediaPlayer = new MediaPlayer();
		try {
			// The URI is the package's android.resource scheme followed by a numeric resource id;
			// setDataSource throws IOException if it cannot be opened, and that case is only
			// printed.
			Uri uri = Uri.parse(RESOURCE + getApplication().getPackageName() + "/2131034123");
			mMediaPlayer.setDataSource(GlobalWeatherActivity.this, uri);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.setOnCompletionListener(mMediaPlayListener);
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("debg", "ErrorCode : "+ what);
					return false;
				}});
			// A MediaPlayer keeps a single completion listener, so this seek-to-start handler
			// replaces mMediaPlayListener set a few lines above.
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					try {
						Log.d("debg", "onCompletion");
						mMediaPlayer.seekTo(0);
					} catch (Exception e) {
						Log.e("debg", e.getMessage(), e);
					}
				}
			});
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// The layout forwards touches to onTouch, which feeds the GestureDetector created next;
		// the detector then calls back the gesture methods of this activity.
		GlobalTouchLayout layout = (GlobalTouchLayout) findViewById(R.id.global_touch_layout);
		layout.setSuperTouchListener(this);
		mGestureDetector = new GestureDetector(this, this);
		
		// The listener fields are instance initializers, so they are already built when onCreate
		// runs even though they are declared further down.
		LocaleReceiver.registerListener(mLocaleListener);
		WeatherUpdateReceiver.registerListener(mWeatherUpdateListener);
	}
	
	protected void onStart() {
		super.onStart();
		int pid = android.os.Process.myPid();
		Log.v("debg", "on start:" + pid);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("debg", "on reusme");
		// onPause stops the player, and a stopped MediaPlayer has to be prepared again before it
		// can start, so each resume calls prepare before start.
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The slide controller is resumed only when the slide screen is current; onPause pauses it
		// regardless of state.
		if (mSlideController!=null && !mIsContinentState){
			mSlideController.resume();
		}
    	InfoController.updateLocaleStrings(mContext);
	}

	protected void onStop() {
		super.onStop();
		Log.v("debg", "onStop");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("debg", "onPause");
		if (mMediaPlayer!=null)
			mMediaPlayer.stop();
		if (mSlideController != null)
			mSlideController.pause();
	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("debg", "on destroy");
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if(mSlideController!=null){
        	mSlideController.destroy();
        	mSlideController=null;
        }
		if(mSlideViewAnimation!=null){
			mSlideViewAnimation.destroy();
			mSlideViewAnimation = null;
		}
		if(mContinentViewAnimation!=null){
			mContinentViewAnimation.destroy();
			mContinentViewAnimation = null;
		}
		// Clearing these drops the references the activity holds to its listeners and context once
		// it is destroyed.
		mContext = null;
		mLocaleListener = null;
		mWeatherUpdateListener = null;
		mContinentClickedListener = null;
		mMediaPlayListener = null;
		
	}

	private void initAnimation() {
		// animation type 17: continent views, 18: slide views
		mContinentViewAnimation = new ExpandAndShrinkAnimation(mContinentView, CONTINENT_VIEW_ID, 2, 3, ExpandAndShrinkAnimation.TYPE_CONTINENT_ANIMATION);
		// Completion of both expand and shrink is reported back to onExpandAnimationEnded and
		// onShrinkAnimationEnded with this animation's type.
		mContinentViewAnimation.setListener(this);
		
		// Wraps the slide_view1 child of the current scroll view, so it has to be rebuilt whenever
		// mScrollView is replaced, as onConfigurationChanged does.
		mSlideViewAnimation = new ExpandAndShrinkAnimation(mScrollView.findViewById(R.id.slide_view1),SLIDE_VIEW_ID, 1, 5, ExpandAndShrinkAnimation.TYPE_SLIDE_VIEW_ANIMATION);
		mSlideViewAnimation.setListener(this);
	}
	
	@SuppressWarnings("deprecation")
	private void initGroupView() {
		Display display = getWindowManager().getDefaultDisplay();
		// The width is kept for onScroll, which passes it to the slide controller.
		mDisplayWidth = display.getWidth();
		mDisplayHeight = display.getHeight();
		// Inflating with a null parent drops the root's layout params, so full-size params aligned
		// to the top left are set explicitly before the view is added.
		mGlobalGroupView = (RelativeLayout) mInflater.inflate(R.layout.global_weather_group, null);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mGlobalGroupView.setLayoutParams(param);
		
		mScrollView = (CustomScrollViewer) mGlobalGroupView.findViewById(R.id.flingScrollViewer);
		// The continent grid is the first screen, so the slide scroller starts hidden but keeps
		// its layout space.
		mScrollView.setVisibility(View.INVISIBLE);
		mContinentView = (LinearLayout) mGlobalGroupView.findViewById(R.id.continent_view);
		LinearLayout mContinentLockView = (LinearLayout) mGlobalGroupView.findViewById(R.id.continent_lock_view);
		mContinentLockView.setVisibility(View.GONE);
		mMainLayout.addView(mGlobalGroupView);
	}
	
	private void initContinentView() {
		mAsiaButton = (Button) mContinentView.findViewById(R.id.asia_button);
		mEuropeButton = (Button) mContinentView.findViewById(R.id.europe_button);
		mAfricaButton = (Button) mContinentView.findViewById(R.id.africa_button);
		mNAmericaButton = (Button) mContinentView.findViewById(R.id.namerica_button);
		mSAmericaButton = (Button) mContinentView.findViewById(R.id.samerica_button);
		mOceaniaButton = (Button) mContinentView.findViewById(R.id.oceania_button);
		mAsiaView = (LinearLayout) mContinentView.findViewById(R.id.asia_view);
		mEuropeView = (LinearLayout) mContinentView.findViewById(R.id.europe_view);
		mAfricaView = (LinearLayout) mContinentView.findViewById(R.id.africa_view);
		mNAmericaView = (LinearLayout) mContinentView.findViewById(R.id.namerica_view);
		mSAmericaView = (LinearLayout) mContinentView.findViewById(R.id.samerica_view);
		mOceaniaView = (LinearLayout) mContinentView.findViewById(R.id.oceania_view);
		// mContinentClickedListener is a field initialized at construction, so it is non-null here
		// even on the first call from onCreate.
		mEuropeButton.setOnClickListener(mContinentClickedListener);
		mAsiaButton.setOnClickListener(mContinentClickedListener);
		mAfricaButton.setOnClickListener(mContinentClickedListener);
		mNAmericaButton.setOnClickListener(mContinentClickedListener);
		mSAmericaButton.setOnClickListener(mContinentClickedListener);
		mOceaniaButton.setOnClickListener(mContinentClickedListener);
	}

	@Override
	protected boolean dispatchKeyEventToScenes(KeyEvent event) {
		
		// Returning false keeps every key event away from the scenes; Back is handled in onKeyUp
		// instead.
		return false;
	}

	@Override
	public void onClick(View v) {
	}


	private OnClickListener mContinentClickedListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Once a click has flipped the state, further clicks are ignored, so a second tap
			// during the shrink cannot start another transition. For example, tapping Africa sets
			// index 2 and shrinks the grid from entry 2.
			if (mIsContinentState) {
				if(v == mAsiaButton) {
					mContinentSelectedIndex = 0;
				} else if(v == mEuropeButton) {
					mContinentSelectedIndex = 1;
				} else if(v == mAfricaButton) {
					mContinentSelectedIndex = 2;
				} else if(v == mNAmericaButton) {
					mContinentSelectedIndex = 3;
				} else if(v == mSAmericaButton) {
					mContinentSelectedIndex = 4;
				} else if(v==mOceaniaButton) {
					mContinentSelectedIndex = 5;
				}
				
				mContinentViewAnimation.initShrink(mContinentSelectedIndex, 300, 500);
				mContinentViewAnimation.startShrink();
				
				// The controller is told the continent right away, while the grid is still
				// shrinking and before the slide views expand.
				mSlideController.setContinent(mContinentSelectedIndex);
				mIsContinentState = false;
			}
		}

	};

	@Override
	public void onAnimationEnd(Animation animation) {
		
		// The pivot is the center of the Asia button, so a 200 by 100 pixel button gives a pivot
		// at (100, 50); the rotation runs for 500 ms with an accelerating interpolator and holds
		// its end state.
		float centerX = mAsiaButton.getWidth() / 2.0f;
		float centerY = mAsiaButton.getHeight() / 2.0f;
		// Create a new 3D rotation with the supplied parameter
		Flip3dAnimation reverseRotation = new Flip3dAnimation(-90, 0, centerX, centerY);
		reverseRotation.setDuration(500);
		reverseRotation.setFillAfter(true);
		reverseRotation.setInterpolator(new AccelerateInterpolator());
		
		mAsiaView.startAnimation(reverseRotation);
		mAsiaView.startAnimation(reverseRotation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	private OnCompletionListener mMediaPlayListener = new OnCompletionListener() {
		
		public void onCompletion(MediaPlayer player) {
			Log.d("debg", "player back onCompletion");
			mMediaPlayer.stop();
			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfigs) {
		super.onConfigurationChanged(newConfigs);
		
		// Orientation is only logged here; the rebuild below runs the same way for every
		// orientation.
		if( (newConfigs.orientation == Configuration.ORIENTATION_PORTRAIT) || (newConfigs.orientation == Configuration.ORIENTATION_SQUARE) ){
			Log.d("debg", "onConfigurationChanged:portrait");
        }else{
           Log.d("debg", "onConfigurationChanged:landscape");
        }
		
		// The group view is removed and every reference into it is dropped, then the layout is
		// inflated again so views for the new configuration are used.
		mMainLayout.removeView(mGlobalGroupView);
		mGlobalGroupView = null;
		mContinentView = null;
		mAsiaButton = null;
		mEuropeButton = null;
		mAfricaButton = null;
		mNAmericaButton = null;
		mSAmericaButton = null;
		mOceaniaButton = null;
		mAsiaView = null;
		mEuropeView = null;
		mAfricaView = null;
		mNAmericaView = null;
		mSAmericaView = null;
		mOceaniaView = null;

		initGroupView();
		initContinentView();
		if(mSlideController!=null){
			mSlideController.initViews(mGlobalGroupView, mScrollView);
		}
		initAnimation();
		mIsExpandAnimationEnded = true;
		// Visibility is set straight to the end state of the current screen with no animation; in
		// the slide state the controller is also restored to the saved continent.
		if (mIsContinentState){
			mContinentView.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.INVISIBLE);
		}else{
			mContinentView.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
			mSlideController.restoreToState(mIsContinentState, mContinentSelectedIndex);
		}

	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// On the slide screen Back returns to the grid. Both animations are cancelled first so a
		// transition already underway cannot finish on top of the new one. On the grid screen Back
		// closes the activity and ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mIsContinentState) {
				mIsContinentState = true;
				mSlideController.stop();
				Log.d("debg", "back to continent");
				mContinentViewAnimation.cancel();
				mSlideViewAnimation.cancel();
				// If the scroller is still hidden, the slides never finished appearing, so the
				// grid expands directly. Otherwise the slides shrink first, and
				// onShrinkAnimationEnded then expands the grid.
				if (mScrollView.getVisibility() == View.INVISIBLE || mScrollView.getVisibility() == View.GONE){
					mContinentViewAnimation.initExpand(mContinentSelectedIndex, 300, 500);
					mContinentViewAnimation.startExpand();
				}else{
					mSlideViewAnimation.initShrink(0, 300, 500);
					mSlideViewAnimation.startShrink();
				}

			} else if (mIsContinentState) {
				finish();
				// Killing the process after finish ends the app outright rather than leaving it
				// cached.
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
			}
			Log.d("debg", "back key up");
		}
		// Every key-up reports as handled, whatever the key code.
		return true;
		
	}
	
	public boolean onTouch(View view, MotionEvent event) {
		// The detector's result is returned, which decides whether the touch layout treats the
		// event as consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Each scroll step is passed on with the display width saved in initGroupView, and false
		// is returned.
		mSlideController.onScroll(e1, e2, distanceX, distanceY, mDisplayWidth);
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d("debg", "tap");
		return false;
	}



	private LocaleListener mLocaleListener = new LocaleListener() {
		@Override
		public void onLocaleChanged() {
			Log.e("debg", "##### onLocaleChanged()");
			// A locale change closes the activity instead of refreshing its text in place.
			GlobalWeatherActivity.this.finish();
		}
	};
	
	private WeatherUpdateReceiverListener mWeatherUpdateListener = new WeatherUpdateReceiverListener() {
		
		@Override
		public void onConnectChanged(boolean isConnected) {
			// Connectivity changes are forwarded only while the slide screen is current.
			if(mSlideController!=null && mIsContinentState==false){
				mSlideController.networkStatusChanged(isConnected);
			}
			
		}
		
		@Override
		public void onAutoUpdateCompleted() {
			
		}
	};

	@Override
	public void onExpandAnimationEnded(int type) {
		// After the continent grid expands, the state is set back to continent and the grid
		// becomes the visible screen.
		if (type == ExpandAndShrinkAnimation.TYPE_CONTINENT_ANIMATION){
		// continent expand end
		mIsContinentState = true;
		
		mScrollView.setVisibility(View.INVISIBLE);
		mContinentView.setVisibility(View.VISIBLE);
		Log.w("debg", "continent expand end");
		}
		else if (type == ExpandAndShrinkAnimation.TYPE_SLIDE_VIEW_ANIMATION){
			mScrollView.setVisibility(View.VISIBLE);
			mContinentView.setVisibility(View.GONE);
			Log.w("debg", "slide expand end");
		}
		
	}

	@Override
	public void onShrinkAnimationEnded(int type) {
		if (type == ExpandAndShrinkAnimation.TYPE_CONTINENT_ANIMATION){
		// shrink continent end
		if(!mIsContinentState){
			mSlideViewAnimation.initExpand(0, 300, 500);
			mSlideViewAnimation.startExpand();
			mScrollView.setVisibility(View.VISIBLE);
			mContinentView.setVisibility(View.GONE);
			Log.w("debg", "continent shrink end");
		}
		}
		else if (type == ExpandAndShrinkAnimation.TYPE_SLIDE_VIEW_ANIMATION){
			// When the slides finish shrinking, the grid expands from the continent that was
			// chosen, closing the Back transition started in onKeyUp.
			mContinentViewAnimation.initExpand(mContinentSelectedIndex, 300, 500);
			mContinentViewAnimation.startExpand();
			mScrollView.setVisibility(View.INVISIBLE);
			mContinentView.setVisibility(View.VISIBLE);
			Log.w("debg", "slide shrink end");
		}
		
	}
}
