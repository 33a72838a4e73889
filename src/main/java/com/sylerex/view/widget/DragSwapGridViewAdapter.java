package com.sylerex.view.widget;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;

import com.sylerex.util.Range;

import java.util.ArrayList;

/**
 * Adapter that moves grid data through onDragData and animates the cells that shift between the
 * old and new positions.
 */
public abstract class DragSwapGridViewAdapter extends BaseAdapter implements
		DragSwapGridView.AdapterDragNDropEventHandler {
	
	private DragSwapGridView mListView;
	
	public DragSwapGridViewAdapter(DragSwapGridView listView) {
		mListView = listView;
	}

    /**
     * Called when user start to drag the specific view.
     * 
     * @param position
     *            The position user press
     * @param view
     *            The view user press
     */
	@Override
	public Bitmap onStartDragging(int position, View view) {
		return null;
	}
	
    /**
     * Called when dragging data over the listview cause the position of data
     * become different.
     * <p>
     * Normally, this method should be rewrote for changing data position and
     * return value of {@link #getView(int, View, ViewGroup)}.<br \>
     * See {@link DragSwapGridView.AdapterDragNDropEventHandler#onDrag(int, View, int, View)}
     * to get a detail example.
     * </p>
     * 
     * @param lastPosition
     *            Last position of dragging view
     * @param lastView
     *            Last view of dragging view
     * @param newPosition
     *            New position of dragging view
     * @param newView
     *            New view of dragging view
     * @return If returns true then do the swap animation, false not.
     */
	@Override
	public boolean onDrag(int lastPosition, View lastView, int newPosition,
			View newView) {
		// The data changes first. Animation runs only if the subclass accepts the move, and each
		// cell is then rebound with getView so it shows the new order.
		boolean ret = onDragData(lastPosition, lastView, newPosition, newView);
		if (ret) {
			final int firstVisible = mListView.getFirstVisiblePosition();
			final int start = Math.min(lastPosition, newPosition);
			final int end = Math.max(lastPosition, newPosition);
			// True when the item moved to a higher position. The cells in between then slide one
			// slot back, starting one column to the right.
			final boolean playLeft = lastPosition < newPosition;
			final Range<Integer>[] bounds = getBoundRange(start, end);
			// Converted to child indices, because getChildAt counts only visible children.
			int startPosition = start - firstVisible;
			int endPosition = end - firstVisible;
			// The total stagger is split across the affected cells, e.g. a total of 300 over 3
			// cells gives steps of 100.
			long animDelayOffset = mListView.mSwapAnimTotalOffset / (endPosition - startPosition + 1);
			for (int i = startPosition; i <= endPosition; i++) {
				View view = mListView.getChildAt(i);
				if (view != null) {
					view.clearAnimation();
					int position = i + firstVisible;
					view = getView(position, view, mListView);
					// The dragged item's new cell is kept invisible; every other cell is animated.
					boolean isTargetPosition = (i == (newPosition - firstVisible));
					view.setVisibility(isTargetPosition ? View.INVISIBLE : View.VISIBLE);
					
					if (!isTargetPosition) {
						Animation animation = null;
						int xDistance = mListView.getChildXDistance();
						int yDistance = mListView.getChildYDistance();
						int columnSize = mListView.getMaxItemsPerRow() - 1;
						for (int j = 0; j < bounds.length; j++) {
							Pair<Integer, Integer> bound = bounds[j];
							// A cell at a row boundary wraps. Moving forward, a row-end cell comes
							// from the far left of the row below. Moving backward, a row-start
							// cell comes from the far right of the row above.
							if (playLeft && bound.second == position) {
								animation = new TranslateAnimation(-(xDistance * columnSize), 0, yDistance, 0);
								animation.setDuration(mListView.mSwapAnimDuration);
								break;
							} else if (!playLeft && bound.first == position){
								animation = new TranslateAnimation(xDistance * columnSize, 0, -(yDistance), 0);
								animation.setDuration(mListView.mSwapAnimDuration);
								break;
							}
						}
						// Cells inside a row shift by a single column.
						if (animation == null) {
							if (playLeft) {
								animation = new TranslateAnimation(xDistance, 0, 0, 0);
								animation.setDuration(mListView.mSwapAnimDuration);
							} else {
								animation = new TranslateAnimation(-(xDistance), 0, 0, 0);
								animation.setDuration(mListView.mSwapAnimDuration);
							}
						}
						// Forward moves start at the first shifted cell. Backward moves start at
						// the last cell, so the wave follows the direction of travel.
						if (playLeft) {
							animation.setStartOffset((i - startPosition) * animDelayOffset);
						} else {
							animation.setStartOffset((endPosition - i) * animDelayOffset);
						}
						animation.setInterpolator(new OvershootInterpolator(0.8F));
						view.startAnimation(animation);
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Collects the consecutive lines from getLinesRangeTable, from the line holding start to the
	 * line holding end. A start before the first line clamps to the first line, and an end past
	 * the last line clamps to the last.
	 */
	private Range<Integer>[] getBoundRange(int start, int end) {
		Log.e("debug", "try to find range of start : " + start + ", end : " + end);
		ArrayList<Range<Integer>> lineTable = mListView.getLinesRangeTable();
		int size = lineTable.size();
		int startIndex = -1;
		int endIndex = -1;
		for (int i = 0; i < size; i++) {
			Range<Integer> bound = lineTable.get(i);
			if (startIndex == -1) {
				if (bound.inRange(start)) {
					startIndex = i;
				} else {
					startIndex = -1;
				}
			}
			if (endIndex == -1) {
				if (bound.inRange(end)) {
					endIndex = i;
				} else {
					endIndex = -1;
				}
			}
			if (startIndex != -1 && endIndex != -1) {
				break;
			}
		}
		if (startIndex == -1) {
			Range<Integer> bound = lineTable.get(0);
			if (start < bound.first) {
				startIndex = 0;
			}
		}
		if (endIndex == -1) {
			Range<Integer> bound = lineTable.get(size - 1);
			if (end > bound.second) {
				endIndex = size - 1;
			}
		}
		Log.e("debug", "startIndex : " + startIndex + ", endIndex : " + endIndex);
		Range<Integer>[] bounds = new Range[endIndex - startIndex + 1];
		for (int i = startIndex; i <= endIndex; i++) {
			Range<Integer> range = lineTable.get(i);
			bounds[i - startIndex] = range;
		}
		return bounds;
	}
    
    /**
     * Called when position of dragging data changed by user.
     * 
     * @param start
     * 				  The first position of dragging data
     * @param end
     *            The last position of dragging data
     * @return True for change position, false otherwise
     */
	public abstract boolean onDragData(int start, View startView, int end, View endView);
	
	public abstract boolean isDraggable(int position);
}
