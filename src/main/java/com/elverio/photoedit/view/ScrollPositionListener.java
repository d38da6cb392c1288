/*
 * Menu cell handler that saves the scroll view's current x position on the owner. Twenty
 * milliseconds later, it runs the owner's main-menu handler through a DelayedCallRunnable.
 */
package com.elverio.photoedit.view;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

class ScrollPositionListener implements CellSelectListener {
	final PhotoEditView owner;
	final UIImageScrollView scrollView;
	final RelativeLayout layout;
	final EditToolMenuLayout callback;

	ScrollPositionListener(PhotoEditView owner, UIImageScrollView scrollView, RelativeLayout layout, EditToolMenuLayout callback) {
		this.owner = owner;
		this.scrollView = scrollView;
		this.layout = layout;
		this.callback = callback;
	}

	public void onCellClick(int index, View view) {
		this.owner.scrollPosition = this.scrollView.getScrollXPosition();
		// new Handler() binds to the calling thread's looper, so this must run on a thread that
		// has one, as click callbacks on the UI thread do.
		Handler handler = new Handler();
		handler.postDelayed(new DelayedCallRunnable(this, index), 20);
	}
}
