/*
 * Runs layoutHandles later; setObject posts it 200 ms after adding the frame.
 */
package com.elverio.photoedit.view;

/**
 * トリミング部分の矢印の表示位置を指定する。
 *
 */
class LayoutHandlesTask implements Runnable {
    final CropView source;

    LayoutHandlesTask (CropView source) {
        this.source = source;             
    }

    public void run() {
        source.layoutHandles();
    }
};
