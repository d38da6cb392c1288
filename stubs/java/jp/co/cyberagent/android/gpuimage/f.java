/*
 * Stand-in for the GPUImage library's obfuscated classes (not served by any registry under these
 * letter names; GL does not run under Robolectric). Own code, written from the callers in
 * com.elverio.photoedit.view: the brightness filter.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/**
 * Brightness as an offset on each colour channel, in units of full scale; 0.0 leaves the image as
 * it is.
 */
public class f extends AdjustFilter {
    public f(float brightness) {
        this.value = brightness;
    }

    ColorMatrix matrix() {
        float t = 255f * value;
        return new ColorMatrix(new float[] {
                1, 0, 0, 0, t,
                0, 1, 0, 0, t,
                0, 0, 1, 0, t,
                0, 0, 0, 1, 0});
    }
}
