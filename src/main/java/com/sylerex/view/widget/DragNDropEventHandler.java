/*
 * Callbacks for a drag gesture, from start through entering, moving over and leaving a target to
 * stop and the drop with its source position.
 */
package com.sylerex.view.widget;

import android.view.MotionEvent;

public interface DragNDropEventHandler {
	public void onStartDrag(MotionEvent ev);
	
	public int onDragIn(MotionEvent ev);
	
	public void onDragOut(MotionEvent ev);
	
	public int onDragOver(MotionEvent ev);
	
	public void onStopDrag(MotionEvent ev);
	
	public void onDrop(int fromPosition, Object data);
}
