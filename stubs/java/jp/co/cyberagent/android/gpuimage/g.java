/*
 * Stand-in for the GPUImage library's obfuscated classes (not served by any registry under these
 * letter names; GL does not run under Robolectric). Own code, written from the callers in
 * com.elverio.photoedit.view: the contrast filter.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/**
 * Contrast around mid grey: (c - 0.5) * value + 0.5; 1.0 leaves the image as it is.
 */
public class g extends AdjustFilter {
    public g(float contrast) {
        this.value = contrast;
    }

    ColorMatrix matrix() {
        float t = 127.5f * (1.0f - value);
        return new ColorMatrix(new float[] {
                value, 0, 0, 0, t,
                0, value, 0, 0, t,
                0, 0, value, 0, t,
                0, 0, 0, 1, 0});
    }
}
