/*
 * A SurfaceView that plays a looping background video from a raw resource or a Uri, scaled to the
 * screen and centered with absolute layout params. initView hooks this view into its
 * SurfaceHolder, and it must run before playVideo because the MediaPlayer is bound to that holder
 * when it is first created. surfaceCreated notifies the registered listener. playVideo starts a
 * thread that creates or reuses the player, sets the source and looping, and prepares
 * synchronously. Playback starts only once both onPrepared and a nonzero onVideoSizeChanged have
 * fired, in either order; startVideoPlayback then sizes the buffer, repositions the view and
 * starts the player.
 */
package com.sylerex.tablet.bgtweather.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.sylerex.tablet.bgtweather.R;

import java.io.File;
import java.io.IOException;

public class MainBackbroundSurfaceView extends SurfaceView implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, MediaPlayer.OnErrorListener {

    private static final String TAG = "MainBackbroundSurfaceView";

    // Context
    private Context mContext = null;

    /**
     * Set only by getVideoSrc, as a path under the external storage root.
     */
    private static String mVideoFilePath = null;

    /**
     * Static, so the last resource id passed to playVideo is shared by every instance.
     */
    private static int mDefaultVideoId = R.raw.sunny_d;

    private static Uri mDefaultVideoUri = null;

    /**
     * The scaled size from calScaleVideoDimention, which doCleanUp resets to 0.
     */
    private int mVideoWidth = 0;

    private int mVideoHeight = 0;

    private MediaPlayer mMediaPlayer = null;

    private SurfaceHolder mSurfaceHolder = null;

    /**
     * This flag and the next one must both be true before playback starts, and each new init
     * clears them.
     */
    private boolean mIsVideoSizeKnown = false;

    private boolean mIsVideoReadyToBePlayed = false;

    /**
     * Filled from display metrics at construction and on configuration changes, or through the
     * setters. It drives both scaling and centering.
     */
    private int mScreenWidth = 0;

    private int mScreenHeight = 0;

    private BgSurfaceViewListener mListener = null;

    boolean mIsVideoSizeChanged = false;

    private int mSurfaceWidth = 0;

    private int mSurfaceHeight = 0;

    /**
     * Fired from surfaceCreated.
     */
    public interface BgSurfaceViewListener {
        public void onSurfaceViewReady();
    }

    /**
     * Reads the screen size at inflate time. initView must still be called to attach the surface
     * callbacks.
     */
    public MainBackbroundSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        checkWindowOrientation();
    }

    /**
     * The push-buffers type lets MediaPlayer render into the surface on older Android versions;
     * newer versions set it automatically.
     */
    public void initView() {
        setBackgroundColor(android.R.color.background_dark);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns true only if the file exists under the external storage root, and stores the built
     * path in mVideoFilePath.
     */
    private boolean getVideoSrc(String fineName) {
        boolean isVideoExsist = false;

        mVideoFilePath = Environment.getExternalStorageDirectory() + File.separator + fineName;

        if (mVideoFilePath == null) {
            Log.e(TAG, "Can't get video src from intent extra! (string null)");
        } else {
            try {
                File f = new File(mVideoFilePath);
                if (f == null || !f.exists()) {
                    Log.e(TAG, "Can't get video src from File! (!f.exists())");
                } else {
                    isVideoExsist = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while new File(mVideoSrcPath)!");
                e.printStackTrace();
            }
        }
        return isVideoExsist;
    }

    /**
     * Treats the screen as portrait only when height exceeds width, so 800x1280 is portrait and a
     * square screen is landscape.
     */
    public void checkWindowOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        if (mScreenHeight > mScreenWidth) {
            mIsPortrait = true;
        } else {
            mIsPortrait = false;
        }
    }
    
    /**
     * Stops and releases the player first, then clears the size and readiness state and the
     * listener.
     */
    public void destroy(){
        releaseMediaPlayer();
        doCleanUp();
        mListener = null;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "onBufferingUpdate percent:" + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion called");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback also waits for the size, since the size callback can arrive before or after
        // preparation.
        Log.d(TAG, "onPrepared called");
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged called");
        Log.e(TAG, "video width(" + width + ") or height(" + height + ")");
        // Returns without setting mIsVideoSizeKnown, so playback waits for a nonzero size.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mIsVideoSizeChanged = true;
        calScaleVideoDimention(width, height);
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    /**
     * Example landscape 1280x800 with a 640x480 video: scale 2.0 gives 1280x960. Portrait 800x1280
     * with the same video: scale 2.667 gives 1706x1280, because the int cast truncates 1706.67.
     */
    private void calScaleVideoDimention(int vedioWidth, int vedioHeight){
        // scale the video to the screen width in landscape, to the screen height in portrait
        float scale;
        if(mScreenWidth >= mScreenHeight){
            scale = (float)mScreenWidth / (float)vedioWidth; 
        }
        else{
           scale = (float)mScreenHeight / (float)vedioHeight;
        }
        mVideoWidth = (int)((float)vedioWidth * scale);
        mVideoHeight = (int)((float)vedioHeight * scale);
        Log.e(TAG, "mSurfaceWidth = " + mSurfaceWidth);
        Log.e(TAG, "mSurfaceHeight = " + mSurfaceHeight);
        Log.e(TAG, "scale = " + scale);
        Log.e(TAG, "mVideoWidth = " + mVideoWidth);
        Log.e(TAG, "mVideoHeight = " + mVideoHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(TAG, "surfaceChanged");

        mSurfaceWidth = width;
        mSurfaceHeight = height;
        Log.v(TAG, "mSurfaceWidth = " + mSurfaceWidth);
        Log.v(TAG, "mSurfaceHeight = " + mSurfaceHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated");
        if (mListener != null) {
            mListener.onSurfaceViewReady();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "media player is onError");
        Log.e(TAG, "onError(): what=" + what + ", extra=" + extra);
        // Returning true marks the error as handled.
        return true; // false: onCompletion called
    }

    // ==================================================================================
    public void playVideo(Uri uri) {
        // A null uri is ignored. prepare blocks, so it runs on a new thread instead of the
        // caller's.
        if (uri != null) {
            mDefaultVideoUri = uri;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    initVideoPlayerByResource(mDefaultVideoUri);
                    super.run();
                }
            };
            thread.start();
        }
    }

    public void playVideo(int videoId) {
        // The id is stored in the static field that the thread reads when it runs.
        mDefaultVideoId = videoId;
        Thread thread = new Thread() {
            @Override
            public void run() {
                initVideoPlayerByResource(mDefaultVideoId);
                super.run();
            }
        };
        thread.start();
    }

    // ==================================================================================

    public void stopPlay() {
        // Stops without releasing. A later playVideo reuses this player, because it is reset
        // before the new source is set.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        Log.e(TAG, "stopPlay video....");
    }

    public void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Nulling the field makes the next init create and configure a fresh player.
            mMediaPlayer = null;
        }
    }

    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    private void startVideoPlayback() {
        Log.e(TAG, "startVideoPlayback");

        // Matches the surface buffer to the scaled video size before the view itself is resized.
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        adjustSurfaceViewSize();

        mMediaPlayer.start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.e(TAG, "onLayout().....");
        super.onLayout(changed, l, t, r, b);
    }

    private void adjustSurfaceViewSize() {
        Log.e(TAG, "adjustSurfaceViewSize()....");
        // 計算起始位置
        int startX = (mScreenWidth - mVideoWidth) / 2;
        int startY = (mScreenHeight - mVideoHeight) / 2;

        AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(mVideoWidth, mVideoHeight, startX, startY);

        setLayoutParams(p);
        requestLayout();
        Log.e(TAG, "mScreenWidth = " + mScreenWidth);
        Log.e(TAG, "mScreenHeight = " + mScreenHeight);
        Log.e(TAG, "startX = " + startX);
        Log.e(TAG, "startY = " + startY);
    }

    private void initVideoPlayerByResource(Uri uri) {
        Log.e(TAG, "initVideoPlayer()......");
        doCleanUp();
        mDefaultVideoUri = uri;
        try {
            // The player and its listeners are set up once and reused by later calls.
            if (mMediaPlayer == null) {

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDisplay(mSurfaceHolder);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setScreenOnWhilePlaying(true);
            }

            // Sets the data source as a content Uri.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mContext, uri);
            mMediaPlayer.setLooping(true);
            // Prepares the player for playback, synchronously.
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException e1) {
            Log.e(TAG, "initVideoPlayerByResource IllegalArgumentException!");
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            Log.e(TAG, "initVideoPlayerByResource IllegalStateException!");
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } catch (Error e1) {
            e1.printStackTrace();
        }
    }

    private void initVideoPlayerByResource(int id) {
        Log.e(TAG, "initVideoPlayer()......");
        doCleanUp();
        mDefaultVideoId = id;
        AssetFileDescriptor afd;
        try {
            if (mMediaPlayer == null) {

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDisplay(mSurfaceHolder);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setScreenOnWhilePlaying(true);
            }
            // Sets the data source as a raw resource.
            mMediaPlayer.reset();
            afd = (mContext.getResources().openRawResourceFd(mDefaultVideoId));
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer leaves closing the descriptor to the caller, who may do so as soon as
            // setDataSource returns.
            afd.close();
            mMediaPlayer.setLooping(true);
            // Prepares the player for playback, synchronously.
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException e1) {
            Log.e(TAG, "initVideoPlayerByResource(int id) IllegalArgumentException!");
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            Log.e(TAG, "initVideoPlayerByResource(int id) IllegalStateException!");
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } catch (Error e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Overrides the display-metrics width for later scaling and centering, until
     * checkWindowOrientation runs again and overwrites it.
     */
    public void setScreenWidth(int screenWidth) {
        mScreenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        mScreenHeight = screenHeight;
    }

    /**
     * True when the screen height exceeds its width, as set by checkWindowOrientation.
     */
    private boolean mIsPortrait;

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Re-reads the screen size so that the next scale and centering use the rotated
        // dimensions.
        checkWindowOrientation();
    }

    /**
     * Used to register listener.
     * 
     * @param l
     *            the listener to be registered
     */
    public void registerListener(BgSurfaceViewListener l) {
        // Holds a single listener: a new call replaces the previous one, and null clears it.
        mListener = l;
    }
}
