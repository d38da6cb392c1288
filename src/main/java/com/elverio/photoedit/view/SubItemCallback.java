package com.elverio.photoedit.view;

import android.widget.RelativeLayout;

/**
 * Gets the first stamp category while the category strip is built, and opens its stamp strip.
 */
class SubItemCallback implements TextSelectListener {
	final PhotoEditView owner;

	SubItemCallback(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onTextSelected(String category) {
		// The stamp panel is rootLayout child 2, and its child 1 is the upper layout that holds the
		// stamp strip (the same layout SubItemListener gets).
		RelativeLayout upperLayout = (RelativeLayout) ((RelativeLayout) this.owner.rootLayout.getChildAt(2)).getChildAt(1);
		// The same sizes SubItemListener passes, so the first category's strip is built the same
		// way as a tapped one.
		this.owner.addFrameItem(upperLayout, 54, 44, category);
	}
}
