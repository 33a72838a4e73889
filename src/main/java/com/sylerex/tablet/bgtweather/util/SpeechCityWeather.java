/*
 * Speaks text by passing it to a FetchTTSMp3 and, once that reports back, playing the MP3 file
 * found at Constants.MP3_PATH through one reused MediaPlayer. speech() sets mIsPlaying and starts
 * the fetch. The fetch listener's onFinished then resets or creates the player, reports start, and
 * either plays the file or reports an error code to the SpeechListener. mIsPlaying is shared by
 * every public method and the callbacks, and a fetch result that arrives while it is false is
 * dropped. pause() and resume() pass the playback offset through mPlaybackPosition.
 */
package com.sylerex.tablet.bgtweather.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.sylerex.tablet.bgtweather.Constants;

import java.io.File;
import java.io.IOException;

public class SpeechCityWeather {

	/**
	 * Result codes for onSpeechFinished: 0 on normal completion, 1 to 3 from the player's
	 * exceptions in onFinished, 4 when the MP3 file is missing; 5 to 7 are not raised here and can
	 * only arrive as the code handed to onFinished by FetchTTSMp3.
	 */
	public static final int NO_EXCEPTION = 0;
	public static final int ILLEGALARGUMENT_EXCEPTION = 1;
	public static final int ILLEGALSTATE_EXCEPTION = 2;
	public static final int IO_EXCEPTION = 3;
	public static final int FILE_NOT_FOUND_EXCEPTION = 4;
	public static final int UNSUPPORTED_ENCODING_EXCEPTION = 5;
	public static final int MALFORMED_URL_EXCEPTION = 6;
	public static final int PROTOCOL_EXCEPTION = 7;

	private static final String TAG = "SpeechCityWeather";
	private MediaPlayer mMediaPlayer = null;
	private FetchTTSMp3 mTTSMp3 = null;
	private SpeechListener mListener = null;

	public static interface SpeechListener {
		void onSpeechStart();

		void onSpeechStop();

		void onSpeechFinished(int exception);
	}

	/**
	 * True from speech() or resume() until stop(), pause(), destroy(), an error or completion
	 * clears it.
	 */
	private boolean mIsPlaying = false;

	public SpeechCityWeather(Context context, SpeechListener listener) {
		mListener = listener;
		mTTSMp3 = new FetchTTSMp3(context, mFetchMp3Listener);
	}

	private FetchTTSMp3.FetchMp3Listener mFetchMp3Listener = new FetchTTSMp3.FetchMp3Listener() {

		@Override
		public void onFinished(int exception) {
			Log.e(TAG, "FetchMp3Listener onFinished()");
			// A stop(), pause() or destroy() made while the fetch was running has cleared the
			// flag, so the result is ignored and nothing plays.
			if (!mIsPlaying)
				return;
			// init playback position
			mPlaybackPosition = 0;

			// prepare media player
			if (mMediaPlayer != null) {
				// Reset returns the reused player to its idle state, so setDataSource can be
				// called again on it; the player is only created on the first result.
				mMediaPlayer.reset();
			} else {
				mMediaPlayer = new MediaPlayer();
			}

			// start tts
			if (mListener != null) {
				// Start is reported before the error checks, so on failure the listener gets
				// onSpeechStart followed at once by onSpeechFinished with the error code.
				mListener.onSpeechStart();

				if (exception != NO_EXCEPTION) {
					mIsPlaying = false;
					mListener.onSpeechFinished(exception);
					return;
				}

				// check if the file exist
				File file = new File(Constants.MP3_PATH);
				if (!file.exists()) {
					mIsPlaying = false;
					mListener.onSpeechFinished(FILE_NOT_FOUND_EXCEPTION);
					return;
				}

				try {
					mMediaPlayer.setDataSource(Constants.MP3_PATH);

					// prepare() is synchronous and blocks this callback until the file is ready to
					// play.
					mMediaPlayer.prepare();
					mMediaPlayer.start();

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					mIsPlaying = false;
					mListener.onSpeechFinished(ILLEGALARGUMENT_EXCEPTION);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					mIsPlaying = false;
					mListener.onSpeechFinished(ILLEGALSTATE_EXCEPTION);
				} catch (IOException e) {
					e.printStackTrace();
					mIsPlaying = false;
					mListener.onSpeechFinished(IO_EXCEPTION);
				}

				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								Log.e(TAG, "##### onCompletion()");
								mListener.onSpeechFinished(NO_EXCEPTION);
								mIsPlaying = false;
							}
						});
			}
		}
	};

	/**
	 * -1 means no saved position. pause() stores the current position in ms; a new fetch sets it
	 * to 0 and stop() clears it to -1, as a stopped player cannot seek or start.
	 */
	private int mPlaybackPosition = -1;

	/**
	 * After release the field is nulled, so a later onFinished would build a new player instead of
	 * using the released one.
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void speech(String words) {
		mIsPlaying = true;
		mTTSMp3.start(words);
	}

	/**
	 * The player is stopped but kept; the next fetch result resets it before reuse, and clearing
	 * the position makes resume() a no-op until then.
	 */
	public void stop() {
		mIsPlaying = false;
		mPlaybackPosition = -1;

		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		if (mListener != null) {
			mListener.onSpeechStop();
		}
	}

	public void destroy() {
		mIsPlaying = false;

		if (mTTSMp3 != null) {
			mTTSMp3.destroy();
			mTTSMp3 = null;
		}
		releaseMediaPlayer();
		// After destroy() mTTSMp3 is null, so speech() must not be called on this object again.
		mFetchMp3Listener = null;
		mListener = null;
	}

	public void pause() {
		mIsPlaying = false;

		if (mMediaPlayer != null) {
			// Saves the offset in ms, for example 4200, which resume() seeks back to.
			mPlaybackPosition = mMediaPlayer.getCurrentPosition();
			mMediaPlayer.pause();
		}
	}

	public void resume() {
		mIsPlaying = true;
		// Plays only when a position is stored; after stop() the flag is set but nothing starts.
		// Example: pause at 4200 ms, resume seeks to 4200, clears it to -1 and starts.
		if (mPlaybackPosition != -1 && mMediaPlayer != null) {
			Log.d("debg", "tts resume:" + mPlaybackPosition);
			mMediaPlayer.seekTo(mPlaybackPosition);
			mPlaybackPosition = -1;
			mMediaPlayer.start();
		}
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}
}
