/*
 * Stand-in for the GPUImage library's obfuscated classes (not served by any registry under these
 * letter names; GL does not run under Robolectric). Own code, written from the callers in
 * com.elverio.photoedit.view: the filter group.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

import java.util.ArrayList;

/**
 * Runs its filters one after another in the order they were added.
 */
public class j extends AdjustFilter {
    private final ArrayList<AdjustFilter> filters = new ArrayList<AdjustFilter>();

    public j() {
    }

    public void a(AdjustFilter filter) {
        filters.add(filter);
    }

    ColorMatrix matrix() {
        ColorMatrix m = new ColorMatrix();
        for (AdjustFilter filter : filters) {
            m.postConcat(filter.matrix());
        }
        return m;
    }

    void applyTo(int[] pixels) {
        // One pass per filter, so each result is clamped before the next filter, as a chain of
        // render passes would be.
        for (AdjustFilter filter : filters) {
            filter.applyTo(pixels);
        }
    }
}
