/*
 * A tap on a stamp cell stores the tapped bitmap as the edit view's current stamp; the scroll
 * position and index are ignored.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

import com.elverio.util.AppLog;

class StampTapListener implements BitmapCallback {

	final StampBitmapCallback callback;

	StampTapListener(StampBitmapCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onBitmapReady(Bitmap bitmap, int scrollX, int index) {
		this.callback.editView.stampBitmap = bitmap;
		AppLog.debug("mStamp" + this.callback.editView.stampBitmap);
	}
}
