/*
 * Deferred task that asks the owner for menu item 2 of the stored layout and adds the owner's icon
 * layout for index 2 to it, using the stored layout parameters.
 */
package com.elverio.photoedit.view;

import android.widget.RelativeLayout;

class AddViewRunnable implements Runnable {
	final PhotoEditView owner;
	final RelativeLayout layout;
	final RelativeLayout.LayoutParams params;

	AddViewRunnable(PhotoEditView owner, RelativeLayout layout, RelativeLayout.LayoutParams params) {
		this.owner = owner;
		this.layout = layout;
		this.params = params;
	}

	public void run() {
		this.owner.getMenuItem(this.layout, 2).addView(this.owner.createIconLayout(2), this.params);
	}
}
