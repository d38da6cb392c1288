/*
 * Captures a horizontal offset at construction and, when run, sets it on target with setScrollX,
 * so a scroll view's position can be applied later.
 */
package com.elverio.photoedit.view;

class ScrollXTask implements Runnable {
    final UIImageScrollView source;
    final UIImageScrollView target;
    final int scrollX;

    ScrollXTask (final UIImageScrollView source,
                 final UIImageScrollView target, final int scrollX) {
        this.source = source;
        this.target = target;
        this.scrollX = scrollX;
    }

    @Override
    public void run() {
        target.setScrollX(scrollX);
    }
};
