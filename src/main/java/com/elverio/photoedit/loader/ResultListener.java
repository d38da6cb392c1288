/*
 * Receives the end of a load: a flag and an optional bitmap.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;

public interface ResultListener {
    void onResult(boolean failed, Bitmap bitmap);
}
