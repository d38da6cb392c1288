/*
 * Stores each touch event's position, truncated to whole pixels, as a Point in the view's tag,
 * replacing any earlier tag. Returning false lets the event continue to the view's own handlers.
 */
package com.elverio.photoedit.view;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

/**
 * タッチ座標をビューのタグに保持する。
 *
 */
class TouchPointListener implements View.OnTouchListener {
    final PhotoEditView source;

    TouchPointListener (PhotoEditView source) {
        this.source = source;             
    }

    @Override
	public boolean onTouch(final View view, final MotionEvent event) {
    	final int x = (int)event.getX();
    	final int y = (int)event.getY();
    	
    	final Point point = new Point(x, y);
    	
    	view.setTag(point);
    	return false;
    }    
};
