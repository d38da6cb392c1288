/*
 * Callback through which EffectBitmapTask hands its rendered preview bitmap back from
 * onPostExecute.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;

public interface BitmapReadyCallback {
    public void onBitmapReady(Bitmap result);
}
