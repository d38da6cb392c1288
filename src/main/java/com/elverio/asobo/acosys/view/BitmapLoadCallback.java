/*
 * Callback that ImageLoadTask calls from onPostExecute with each loaded bitmap.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

public interface BitmapLoadCallback { 
	public void onBitmapLoaded(Bitmap result);
}
