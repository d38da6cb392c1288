/*
 * Horizontal scroll view that records its x offset and, on the first scroll event, starts a timer
 * running ScrollTimerTask every 100 ms alongside a handler and a settle task. stopTimer ends the
 * polling and reports the last offset to the listener, and snapToCell scrolls to a cell boundary.
 * Cell, screen and scroll widths must be set before snapping.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.Timer;

public class UIImageScrollView extends HorizontalScrollView {
	public OnValueChangedListener listener = null;
	private int cellWidth = 0;
	/**
	 * Set on the first scroll change and not reset in this class, so the timer starts once per
	 * view.
	 */
	boolean started= false;
	int scrollX = 0;
	int initialScrollX = 0;
	private Timer timer = null;
	Handler handler= null;
	Runnable pollTask = null;
	private int scrollWidth = 0;
	private int screenWidth =0;

	public UIImageScrollView(Context context) {
		super(context);
	}

	public UIImageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void startTimer(){
		this.handler= new Handler();
		this.timer= new Timer(false);
		this.pollTask= new ScrollSettleTask(this);
		this.timer.schedule(new ScrollTimerTask(this), 100L, 100L);
	}

	final void stopTimer(){
		if(this.timer!= null){
			this.timer.cancel();
			this.timer= null;
			this.handler.removeCallbacks(this.pollTask);
			this.handler= null;
			// The listener is called without a null check, so it must be set before the timer
			// stops.
			this.listener.onValueChanged(this.scrollX);
		}
	}

	final void snapToCell(){
		int remainder = 0;
		// near the end the view scrolls to the last position instead of snapping
		int target = this.scrollWidth - this.screenWidth;
		// cellWidth must be non-zero here, or the modulo throws ArithmeticException.
		remainder= this.scrollX % this.cellWidth;
		int halfWidth = target - this.cellWidth / 2;
		// Offsets past the last cell's midpoint keep the end target instead of snapping: scroll
		// width 1000 and screen width 400 give an end of 600 and a threshold of 550, so x 580 goes
		// to 600.
		if(this.scrollX <= halfWidth){
			// Rounds to the nearest boundary, with ties going down: at a cell width of 100, x 260
			// snaps to 300 and x 250 snaps to 200.
			if(remainder > this.cellWidth/2){
				target = this.scrollX + (this.cellWidth - remainder);
			} else{
				target = this.scrollX - remainder;
			}
		}
		this.smoothScrollTo(target, 0);
	}

	public int getScrollXPosition(){
		return this.scrollX;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The first scroll records the starting offset and starts polling.
		if(!this.started){
			started= true;
			this.initialScrollX= l;
			this.startTimer();
		}
		this.scrollX= l;
	}
	public void setCellWidth(int cellWidth){
		this.cellWidth= cellWidth;
	}
	public void setListener( OnValueChangedListener l ){

		this.listener= l;
	}
	public void setScreenWidth(int width){
		this.screenWidth= width;
	}
	public void setScrollWidth(int width){
		this.scrollWidth= width;
	}

	/**
	 * The new position is applied 10 ms later by a posted ScrollXTask, not at once.
	 */
	public void setScrollXPosition(int x){
		Handler handler= new Handler();
		handler.postDelayed(new ScrollXTask(this, this, x), 10);
	}
}
