/*
 * Polled on a UIImageScrollView. Once scrollX stops changing between runs, it clears started,
 * stops the timer and calls snapToCell; otherwise it stores scrollX as the next baseline.
 */
package com.elverio.photoedit.view;

/**
 * スクロール時に指定された操作を行う
 *
 */
class ScrollSettleTask implements Runnable {
    final UIImageScrollView source;

    ScrollSettleTask (UIImageScrollView source) {
        this.source = source;             
    }

    @Override
    public void run() {
        // 前回から位置が変わっていなければスクロール停止とみなす
        if (source.scrollX == source.initialScrollX) {
            source.started = false;
            source.stopTimer();
            source.snapToCell();
        } else {
            source.initialScrollX = source.scrollX;
        }
    }
};
