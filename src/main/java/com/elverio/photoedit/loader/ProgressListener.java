/*
 * Receives the overlay's UI mode when its progress completes.
 */
package com.elverio.photoedit.loader;

public interface ProgressListener {
    public void onProgressComplete(int uiMode);
}
