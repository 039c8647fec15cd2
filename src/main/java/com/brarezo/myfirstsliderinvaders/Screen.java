/*
 * Contract for one game screen: set up, load, unload, handle back, take touches and draw a frame.
 */
package com.brarezo.myfirstsliderinvaders;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface Screen {
	public void init();
	public void unload();
	public void load();
	public void back();
	public boolean onTouchEvent(MotionEvent event);
	public void doDraw(Canvas canvas);
}
