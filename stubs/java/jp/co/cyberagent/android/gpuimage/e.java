/*
 * Stand-in for the GPUImage library's obfuscated classes (not served by any registry under these
 * letter names; GL does not run under Robolectric). Own code, written from the callers in
 * com.elverio.photoedit.view: the scale type of the image view q.
 */
package jp.co.cyberagent.android.gpuimage;

public enum e {
    /** The whole image fits in the view, keeping its aspect ratio. */
    CENTER_INSIDE
}
