/*
 * Stand-in for the GPUImage library's obfuscated classes (not served by any registry under these
 * letter names; GL does not run under Robolectric). Own code, written from the callers in
 * com.elverio.photoedit.view: the common type of the adjust filters q, g, f, p and j take.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/**
 * One colour adjustment, applied on the CPU as a ColorMatrix.
 */
public abstract class AdjustFilter {
    protected float value;

    public void setValue(float value) {
        this.value = value;
    }

    abstract ColorMatrix matrix();

    /**
     * Applies the matrix to ARGB pixels in place, clamping each channel to 0..255.
     */
    void applyTo(int[] pixels) {
        float[] m = matrix().getArray();
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = c >>> 24, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
            int ng = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
            int nb = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
            int na = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);
            pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
        }
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : Math.round(v));
    }
}
