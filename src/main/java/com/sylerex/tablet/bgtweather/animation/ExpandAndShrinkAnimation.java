/*
 * Plays a fade-and-slide over a grid of views found by resource ID. Expanding makes every cell
 * come out of one target cell, and shrinking collapses every cell into it. Callers build the
 * per-cell sets with initExpand or initShrink, then run them with startExpand or startShrink, and
 * each set goes to the view at the same row-major index. A shared end listener removes each
 * finished set from its list. Once the list is empty, it clears the playing flag and reports the
 * stored type to the Listener.
 */
package com.sylerex.tablet.bgtweather.animation;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.Iterator;

public class ExpandAndShrinkAnimation
{
	/**
	 * Type codes a caller may pass to the constructor; they are only stored and handed back to the
	 * Listener.
	 */
	public static final int TYPE_CONTINENT_ANIMATION = 17;
	public static final int TYPE_SLIDE_VIEW_ANIMATION = 18;
	private static final String TAG = ExpandAndShrinkAnimation.class.getSimpleName();
	private ArrayList<Integer> mResIdList = null;
	/**
	 * Pending sets in row-major order; the end listener removes each as it finishes, so an empty
	 * list means the whole run is done.
	 */
	private ArrayList<AnimationSet> mShrinkAnimationSet = new ArrayList<AnimationSet>();
	private ArrayList<AnimationSet> mExpandAnimationSet = new ArrayList<AnimationSet>();
	/**
	 * Views in the same order as the resource IDs; an entry is null when the layout has no view
	 * with that ID.
	 */
	private ArrayList<View> mViewList = new ArrayList<View>();
	private View mMainLayout = null;
	private Listener mListener = null;
	private int mRow;
	private int mCol;
	private int mType;
	/**
	 * Set by the start methods and cleared on completion or cancel; while true, init and start
	 * calls for that direction do nothing.
	 */
	private boolean mIsPlayShrinkAnimation = false;
	private boolean mIsPlayExpandAnimation = false;

	private Animation.AnimationListener mShrinkAnimationListener = new Animation.AnimationListener()
	{

		@Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Null only after destroy has discarded the list.
			if (mShrinkAnimationSet != null)
			{
				mShrinkAnimationSet.remove(animation);
				
				// Finds the view whose current animation is the set that just ended and sets that
				// view's alpha property to fully opaque.
				for (View view : mViewList)
					if (view != null && view.getAnimation() == animation)
						view.setAlpha(1.0f);
			}
			// Fires once, on the last set to end, because each set is removed before this check.
			if (mShrinkAnimationSet != null && mShrinkAnimationSet.isEmpty())
			{
				mListener.onShrinkAnimationEnded(mType);
				mIsPlayShrinkAnimation = false;
				Log.e(TAG, "Shrink AnimationEnd");
			}
		}
	};

	private Animation.AnimationListener mExpandAnimationListener = new Animation.AnimationListener()
	{

		@Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (mExpandAnimationSet != null)
			{
				mExpandAnimationSet.remove(animation);

				if (mExpandAnimationSet.isEmpty())
				{
					mListener.onExpandAnimationEnded(mType);
					mIsPlayExpandAnimation = false;
					Log.e(TAG, "Expand AnimationEnd");
				}
			}
		}
	};

	public interface Listener
	{
		void onShrinkAnimationEnded(int type);

		void onExpandAnimationEnded(int type);
	}

	/**
	 * RES_ID must hold at least row times col IDs, because the init methods index the view list up
	 * to row*col - 1.
	 */
	public ExpandAndShrinkAnimation(View mainLayout, ArrayList<Integer> RES_ID, int row, int col, int type)
	{
		mMainLayout = mainLayout;
		// Cloned so later changes to the caller's list do not affect this instance.
		mResIdList = (ArrayList<Integer>) RES_ID.clone();
		mRow = row;
		mCol = col;
		mType = type;

		for (int i = 0; i < mResIdList.size(); i++)
		{
			int resId = mResIdList.get(i);
			View v = mMainLayout.findViewById(resId);
			mViewList.add(v);
		}
	}

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	/**
	 * Cancels first. A cancelled set may still call back later; it then finds its list null.
	 */
	public void destroy()
	{
		cancel();
		if (mExpandAnimationSet != null && !mExpandAnimationSet.isEmpty())
		{
			mExpandAnimationSet.clear();
			mExpandAnimationSet = null;
		}
		if (mShrinkAnimationSet != null && !mShrinkAnimationSet.isEmpty())
		{
			mShrinkAnimationSet.clear();
			mShrinkAnimationSet = null;
		}

		mListener = null;
	}

	/**
	 * Builds one set per cell without starting it. fromIndex is row-major, so with 3 columns,
	 * index 4 gives row 1, column 1. The target cell only fades in, over both durations combined.
	 */
	public void initExpand(int fromIndex, int alpha_duration, int translate_duration)
	{

		if (!mIsPlayExpandAnimation)
		{
			// Stops sets from an earlier build before the list is cleared and refilled.
			cancelExpand();
			mExpandAnimationSet.clear();
			int tgrIndex = fromIndex;
			int rowTgr = tgrIndex / mCol;
			int colTgr = tgrIndex % mCol;

			for (int i = 0; i < mRow; i++)
			{
				for (int j = 0; j < mCol; j++)
				{
					int viewIndex = mCol * i + j;
					View view = mViewList.get(viewIndex);

					AnimationSet set = new AnimationSet(true);
					if (i == rowTgr && j == colTgr)
					{
						Animation animation = new AlphaAnimation(0.0f, 1.0f);
						animation.setDuration(alpha_duration + translate_duration);
						set.addAnimation(animation);
					}
					else
					{
						Animation animation = new AlphaAnimation(0.0f, 1.0f);
						animation.setDuration(alpha_duration);
						set.addAnimation(animation);

						// The start offset is in multiples of the cell's own size. For target
						// (1,1), the cell at (0,0) gets x = 1 and y = 1, so it begins over the
						// target and slides back to its own place.
						float x = 1.0f * (colTgr - j);
						float y = 1.0f * (rowTgr - i);
						animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, x, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, y, Animation.RELATIVE_TO_SELF, 0.0f);
						animation.setDuration(translate_duration);
						set.addAnimation(animation);
					}

					set.setFillAfter(true);
					mExpandAnimationSet.add(set);
				}
			}

		}
	}

	/**
	 * Mirrors initExpand: toIndex is row-major, and the other cells fade out while sliding onto
	 * the target.
	 */
	public void initShrink(int toIndex, int alpha_duration, int translate_duration)
	{

		if (!mIsPlayShrinkAnimation)
		{
			cancelShrink();
			mShrinkAnimationSet.clear();

			int tgrIndex = toIndex;
			int rowTgr = tgrIndex / mCol;
			int colTgr = tgrIndex % mCol;

			for (int i = 0; i < mRow; i++)
			{
				for (int j = 0; j < mCol; j++)
				{
					int viewIndex = mCol * i + j;
					View view = mViewList.get(viewIndex);
					AnimationSet set = new AnimationSet(true);

					if (i == rowTgr && j == colTgr)
					{
						// The target pulses from half to full opacity. It then fades out over a
						// second alpha_duration that starts when the first ends, so its run lasts
						// twice alpha_duration.
						Animation animation = new AlphaAnimation(0.5f, 1.0f);
						animation.setDuration(alpha_duration);
						set.addAnimation(animation);

						animation = new AlphaAnimation(1.0f, 0.0f);
						animation.setDuration(alpha_duration);
						animation.setStartOffset(alpha_duration);
						set.addAnimation(animation);
					}
					else
					{
						Animation animation = new AlphaAnimation(1.0f, 0.0f);
						animation.setDuration(alpha_duration);
						set.addAnimation(animation);

						float x = 1.0f * (colTgr - j);
						float y = 1.0f * (rowTgr - i);
						// Ends rather than starts at the target offset. With target (1,1), the
						// cell at (0,0) finishes one width right and one height down.
						animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, x, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, y);
						animation.setDuration(translate_duration);
						set.addAnimation(animation);
					}

					set.setFillAfter(true);
					mShrinkAnimationSet.add(set);
				}
			}
		}
	}

	public void startShrink()
	{
		if (!mIsPlayShrinkAnimation)
		{
			// Set i goes to view i, which relies on both lists sharing the row-major order.
			for (int i = 0; i < mShrinkAnimationSet.size(); i++)
			{
				AnimationSet set = mShrinkAnimationSet.get(i);
				mViewList.get(i).startAnimation(set);
				set.setAnimationListener(mShrinkAnimationListener);
			}
			mIsPlayShrinkAnimation = true;
		}
	}

	public void startExpand()
	{
		if (!mIsPlayExpandAnimation)
		{
			for (int i = 0; i < mExpandAnimationSet.size(); i++)
			{
				AnimationSet set = mExpandAnimationSet.get(i);
				mViewList.get(i).startAnimation(set);
				set.setAnimationListener(mExpandAnimationListener);
			}
			mIsPlayExpandAnimation = true;
		}
	}

	public void cancel()
	{
		cancelExpand();
		cancelShrink();
	}

	/**
	 * Cancels every child and then the set itself, then clears the flag so a new initExpand is
	 * accepted.
	 */
	public void cancelExpand()
	{
		int counter = 0;
		for (int i = 0; i < mExpandAnimationSet.size(); i++)
		{
			AnimationSet set = mExpandAnimationSet.get(i);
			Iterator<Animation> it = set.getAnimations().iterator();
			while (it.hasNext())
			{
				it.next().cancel();
				counter++;
			}
			set.cancel();
		}
		mIsPlayExpandAnimation = false;
	}

	public void cancelShrink()
	{
		int counter = 0;
		for (int i = 0; i < mShrinkAnimationSet.size(); i++)
		{

			AnimationSet set = mShrinkAnimationSet.get(i);
			Iterator<Animation> it = set.getAnimations().iterator();
			while (it.hasNext())
			{
				it.next().cancel();
				counter++;
			}
			set.cancel();
		}
		mIsPlayShrinkAnimation = false;
	}
}
