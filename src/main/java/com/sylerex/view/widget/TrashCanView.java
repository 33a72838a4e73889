/*
 * An ImageView that acts as a drop target. Callers report drag-over, drag-out and drop; the view
 * switches its StateListDrawable between pressed and empty states and forwards each event to an
 * optional listener. popLayout and hindLayout slide it up and down with animations that
 * setupMenuAnimation must create first, and isLayoutShowed keeps repeat calls from restarting an
 * animation. A per-thread table keyed by root view hash maps trash cans to rectangles.
 */
package com.sylerex.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class TrashCanView extends ImageView {
	
	/**
	 * Each thread gets its own table. The inner table is held only weakly, so it can be collected
	 * once nothing else references it.
	 */
	public static ThreadLocal<Hashtable<Integer, WeakReference<Hashtable<TrashCanView, Rect>>>> sTrashCans =
		new ThreadLocal<Hashtable<Integer,WeakReference<Hashtable<TrashCanView,Rect>>>>();
	
	private OnTrashCanEventListener mListener = null;
	
	private Animation mMoveDownAnimation;
	private Animation mPopUpAnimation;
	/**
	 * True after popLayout and false after hindLayout, so each call animates only on a real
	 * change.
	 */
	public boolean isLayoutShowed;
	
	public TrashCanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The first instance created on a thread creates the table, and later instances reuse it.
		if (sTrashCans.get() == null) {
			sTrashCans.set(new Hashtable<Integer, WeakReference<Hashtable<TrashCanView, Rect>>>());
		}
		
		mMoveDownAnimation = null;
		mPopUpAnimation = null;
		isLayoutShowed = false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (sTrashCans != null) {
			// Drops this root's entry on every layout, so no rectangle recorded before the layout
			// stays in the table.
			sTrashCans.get().remove(this.getRootView().hashCode());
		}
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	public void setOnTrashCanEventListener(OnTrashCanEventListener l){
		mListener = l;
	}
	
	public void onDropInTrashCan(View dragView) {
		Log.e("TrashCanView", "onDropInTrashCan...");
		// The drawable must be a StateListDrawable, such as a selector resource, or this cast
		// throws ClassCastException; the same holds for the other state methods.
		StateListDrawable d = (StateListDrawable) getDrawable();
		// The empty state restores the idle image after a drop.
		d.setState(new int[] {android.R.attr.state_empty});
		if (mListener != null) {
			mListener.onDropInTrashCan(dragView, this);
		}
	}
	
	public void onDragOver(View dragView) {
		Log.e("TrashCanView", "onDragOverTrashCan()...");
		StateListDrawable d = (StateListDrawable) getDrawable();
		// The pressed state highlights the can while a drag is over it.
		d.setState(new int[] {android.R.attr.state_pressed});
		if (mListener != null) {
			mListener.onDragOver(dragView, this);
		}
	}
	
	public void onDragOut(View dragView) {
		Log.e("TrashCanView", "onDragOutTrashCan()...");
		StateListDrawable d = (StateListDrawable) getDrawable();
		d.setState(new int[] {android.R.attr.state_empty});
		if (mListener != null) {
			mListener.onDragOut(dragView, this);
		}
	}
	
	public void setEmptyIcon() {
		StateListDrawable d = (StateListDrawable) getDrawable();
		d.setState(new int[] {android.R.attr.state_empty});
	}
	
	public void setPressedIcon() {
		StateListDrawable d = (StateListDrawable) getDrawable();
		d.setState(new int[] {android.R.attr.state_pressed});
	}
	
	public void setupMenuAnimation() {
		// Slides from its laid-out place down by one parent height. Fill-after keeps it there once
		// the 500 ms have run.
		mMoveDownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		mMoveDownAnimation.setFillAfter(true);
		mMoveDownAnimation.setDuration(500);
		
		// Starts one parent height below and ends at the laid-out position, which reverses the
		// move-down.
		mPopUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mPopUpAnimation.setFillAfter(true);
		mPopUpAnimation.setDuration(500);
	}
	
	@SuppressWarnings("unused")
	private void destroyAnimation() {
		if (null != mMoveDownAnimation) {
			mMoveDownAnimation.cancel();
			mMoveDownAnimation = null;
		}
		if (null != mPopUpAnimation) {
			mPopUpAnimation.cancel();
			mPopUpAnimation = null;
		}
	}
	
	public void hindLayout(){  
		// Relies on setupMenuAnimation having created the animation first. A second call in a row
		// does nothing.
		if (isLayoutShowed) {
			isLayoutShowed = false;
			startAnimation(mMoveDownAnimation);
		}
	}

	public void popLayout(){ 
		if (!isLayoutShowed) {
			isLayoutShowed = true;
			startAnimation(mPopUpAnimation);
		}
	}

	/**
	 * Receives each trash-can event together with the dragged view and the can that saw it.
	 */
	public interface OnTrashCanEventListener {
		void onDropInTrashCan(View dragView, TrashCanView trashCan);
		void onDragOver(View dragView, TrashCanView trashCan);
		void onDragOut(View dragView, TrashCanView trashCan);
	}
}
