/*
 * Stand-in for the GPUImage library's obfuscated classes (not served by any registry under these
 * letter names; GL does not run under Robolectric). Own code, written from the callers in
 * com.elverio.photoedit.view: the saturation filter.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/**
 * Saturation: 0.0 gives grey, 1.0 leaves the image as it is.
 */
public class p extends AdjustFilter {
    public p(float saturation) {
        this.value = saturation;
    }

    ColorMatrix matrix() {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(value);
        return m;
    }
}
