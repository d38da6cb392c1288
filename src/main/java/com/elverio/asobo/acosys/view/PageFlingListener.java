/*
 * Reads a fling from its start and end points and turns the pager by one page when the motion is
 * more sideways than upright; velocities are not used.
 */
package com.elverio.asobo.acosys.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A mostly horizontal fling turns the pager one page: right to left goes forward.
 */
class PageFlingListener extends GestureDetector.SimpleOnGestureListener {
	final StampPagerView pager;

	PageFlingListener(StampPagerView stampPagerView) {
		pager = stampPagerView;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// With no starting event there is no distance to measure, so the fling is left unhandled.
		if (e1 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// Equal or more vertical motion is not taken.
		if (Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		// For example, dx = -120 and dy = 30 is a leftward swipe and opens the next page.
		if (dx < 0) {
			pager.showPage(pager.getCurrentPage() + 1);
		} else {
			pager.showPage(pager.getCurrentPage() - 1);
		}
		return true;
	}
}
