/*
 * Re-enables touch on a CropView; setObject posts it 500 ms after locking input.
 */
package com.elverio.photoedit.view;

class EnableTouchTask implements Runnable {
    final CropView source;

    EnableTouchTask (CropView source) {
        this.source = source;             
    }

    public void run() {
        source.touchEnabled = true;
    }
};
