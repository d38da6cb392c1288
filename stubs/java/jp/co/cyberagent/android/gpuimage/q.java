/*
 * Stand-in for the GPUImage library's obfuscated classes (not served by any registry under these
 * letter names; GL does not run under Robolectric). Own code, written from the callers in
 * com.elverio.photoedit.view: the filtered image view. The filters are applied on the CPU with
 * android.graphics.ColorMatrix instead of OpenGL, so rendering and capture need no GL surface.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class q extends ImageView {
    private Bitmap image = null;
    private AdjustFilter filter = null;
    private Bitmap rendered = null;

    public q(Context context) {
        super(context);
    }

    public void setScaleType(e scaleType) {
        if (scaleType == e.CENTER_INSIDE) {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
        refresh();
    }

    public void setFilter(AdjustFilter filter) {
        this.filter = filter;
        refresh();
    }

    /**
     * Renders the image through the filter again, e.g. after a filter value changed.
     */
    public void refresh() {
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        if (filter != null) {
            filter.applyTo(pixels);
        }
        rendered = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        rendered.setPixels(pixels, 0, w, 0, 0, w, h);
        setImageBitmap(rendered);
    }

    /**
     * Captures the filtered image (at the image's own size).
     */
    public Bitmap b() throws InterruptedException {
        refresh();
        return rendered == null ? null : rendered.copy(Bitmap.Config.ARGB_8888, true);
    }
}
