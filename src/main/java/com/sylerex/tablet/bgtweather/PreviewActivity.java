/*
 * Plays preview videos of the theme named in shared preferences on a surface view. The user steps
 * through them with horizontal flings and leaves with a double tap. init builds a playlist that
 * interleaves day and night video names, and mCurrentIndex walks it with wrap-around. Nothing
 * plays until the surface view calls onSurfaceViewReady. That callback, onResume and
 * onConfigurationChanged all post MESSAGE_PLAY_VIDEO to mHandler, which plays the current index.
 * onPause releases the player and onStop clears the readiness flag, so after a stop, playback
 * waits for the surface again.
 */
package com.sylerex.tablet.bgtweather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sylerex.tablet.bgtweather.theme.ThemeInfo;
import com.sylerex.tablet.bgtweather.theme.ThemeManager;
import com.sylerex.tablet.bgtweather.view.MainBackbroundSurfaceView;

import java.util.ArrayList;

public class PreviewActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, MainBackbroundSurfaceView.BgSurfaceViewListener {
    private static final String TAG = "PreviewActivity";

    private static final int MESSAGE_PLAY_VIDEO = 1;

    private MainBackbroundSurfaceView mBackgroundSurfaceView = null;

    private GestureDetector mGestureDetector = null;

    /**
     * Index 2k holds day entry k and 2k+1 holds night entry k, so three entries per array give six
     * names. The night array must be at least as long as the day array, because init reads both
     * arrays with the same i.
     */
    private ArrayList<String> mVideoNameList = new ArrayList<String>();
    private int mCurrentIndex = 0;

    /**
     * Set only by onSurfaceViewReady and cleared by init and onStop; onResume and
     * onConfigurationChanged request playback only while it is true.
     */
    private boolean mIsSurfaceViewReady = false;

    private ThemeManager mThemeMgr = null;
    private ThemeInfo mThemeInfo = null;

    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.preview_main);

        mContext = this.getApplicationContext();
        init();
    }

    private void init() {
        mBackgroundSurfaceView = (MainBackbroundSurfaceView)findViewById(R.id.main_surface);
        mBackgroundSurfaceView.initView();
        mBackgroundSurfaceView.registerListener(this);

        // The single-argument constructor also makes this activity the double-tap listener,
        // because it implements OnDoubleTapListener; that is how onDoubleTap gets called.
        mGestureDetector = new GestureDetector(this);
        mThemeMgr = new ThemeManager(mContext);

        // Must run after mThemeMgr is created, since the lookup goes through it.
        getSharedPreferences();

        mVideoNameList.clear();
        //add day and night videos
        for (int i = 0; i < Constants.WEATHER_VIDEO_DAY_ARRAY.length; i++) {
            mVideoNameList.add(Constants.WEATHER_VIDEO_DAY_ARRAY[i]);
            mVideoNameList.add(Constants.WEATHER_VIDEO_NIGHT_ARRAY[i]);
        }

        mIsSurfaceViewReady = false;
    }

    /**
     * Reads the theme package name stored under "Theme" in "Setting_File". If the manager has no
     * info for that name, it falls back to the default package and writes that name back so later
     * reads match. If the default also yields null, mThemeInfo stays null and playPreviewVideo
     * does nothing.
     */
    private void getSharedPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("Setting_File", Context.MODE_PRIVATE);
        final String DEFAULT = "com.sylerex.tablet.bgtweather"; // Default theme

        String packageName = sharedPreferences.getString("Theme", DEFAULT);
        mThemeInfo = mThemeMgr.getThemeInfoWithPackageName(packageName);
        if (mThemeInfo == null) {
            packageName = DEFAULT;
            mThemeInfo = mThemeMgr.getThemeInfoWithPackageName(packageName);
            Constants.saveSettingValue(mContext, "Theme", packageName);
        }
    }

    /**
     * Quietly ignores an out-of-range index, a missing surface view or a missing theme.
     */
    private void playPreviewVideo(int index) {
        if (mBackgroundSurfaceView != null && mThemeInfo != null) {
            if (index >= 0 && index < mVideoNameList.size()) {
                String videoName = mVideoNameList.get(index);
                Uri videoUri = mThemeInfo.getVideoUri(videoName);
                mBackgroundSurfaceView.playVideo(videoUri);
            }
        }
    }

    /**
     * Wraps forward: with six names, index 5 becomes 0. With an empty list the index becomes 0,
     * which playPreviewVideo rejects.
     */
    private void nextVideo() {
        mCurrentIndex++;
        if (mCurrentIndex >= mVideoNameList.size()) {
            mCurrentIndex = 0;
        }
        playPreviewVideo(mCurrentIndex);
    }

    /**
     * Wraps backward: from 0 it goes to size - 1, so 5 for six names; an empty list gives -1,
     * which is rejected.
     */
    private void prevVideo() {
        mCurrentIndex--;
        if (mCurrentIndex < 0) {
            mCurrentIndex = mVideoNameList.size() - 1;
        }
        playPreviewVideo(mCurrentIndex);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "##### onDestroy()");
        super.onDestroy();

        mContext = null;

        if (mBackgroundSurfaceView != null) {
            mBackgroundSurfaceView.destroy();
            mBackgroundSurfaceView = null;
        }

        if (mVideoNameList != null) {
            mVideoNameList.clear();
            mVideoNameList = null;
        }

        if (mThemeInfo != null) {
            mThemeInfo.destroy();
            mThemeInfo = null;
        }

        if (mThemeMgr != null) {
            mThemeMgr.destroy();
            mThemeMgr = null;
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "##### onStart()");
        super.onStart();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "##### onPause()");
        super.onPause();
        // mIsSurfaceViewReady is not cleared here, so a pause followed by a resume without a stop
        // replays at once from onResume.
        if (mBackgroundSurfaceView != null) {
            mBackgroundSurfaceView.releaseMediaPlayer();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "##### onResume()");
        super.onResume();

        // Reloaded so that a theme chosen while the activity was away takes effect on the next
        // play.
        getSharedPreferences();

        if (mHandler != null && mIsSurfaceViewReady == true) {
            mHandler.sendEmptyMessage(MESSAGE_PLAY_VIDEO);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "##### onStop()");
        super.onStop();
        // Prevents onResume from playing after a stop before the surface reports ready again.
        mIsSurfaceViewReady = false;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Stops playback, reinitialises the view for the new configuration, then replays the same
        // index if the surface is ready.
        if (mBackgroundSurfaceView != null) {
            mBackgroundSurfaceView.releaseMediaPlayer();
            mBackgroundSurfaceView.initView();
            mBackgroundSurfaceView.checkWindowOrientation();

            if (mHandler != null && mIsSurfaceViewReady == true) {
                mHandler.sendEmptyMessage(MESSAGE_PLAY_VIDEO);
            }
        }
    }

    //----------------------------------------------------------
    // Gesture Detector
    //----------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If there is no detector, the event counts as consumed.
        return mGestureDetector != null ? mGestureDetector.onTouchEvent(event) : true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only mostly horizontal flings change video. For example, velocityX -800 with velocityY
        // 200 calls prevVideo, while velocityX 300 with velocityY -900 is ignored. Either way the
        // fling counts as handled.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            // swipe left <- -- ->right swipe
            if (velocityX < 0) {
                prevVideo();
            } else if (velocityX > 0) {
                nextVideo();
            }
        } else {
            Log.d(TAG, "Ignore this fling ...");
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // A double tap closes the preview.
        finish();
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e){
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public void onSurfaceViewReady() {
        Log.d(TAG, "##### onSurfaceViewReady()");
        mIsSurfaceViewReady = true;
        mHandler.sendEmptyMessage(MESSAGE_PLAY_VIDEO);
    }

    /**
     * Field initialisers run before onCreate, so mHandler is set before any lifecycle method uses
     * it. The no-argument Handler binds to the looper of the thread that creates the activity, so
     * playback starts from that thread's queue.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PLAY_VIDEO:
                    playPreviewVideo(mCurrentIndex);
                    break;
                default:
                    break;
            }
        }
    };

}
