/*
 * Resets the active view on a double tap, whatever the status. The view is sized to the full
 * display area at the top-left, and the base and previous sizes are reset so the next pinch starts
 * from there.
 */
package com.elverio.asobo.acosys.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * ダブルタップ操作リスナー
 */
class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    final ImageCropView owner;

    DoubleTapListener(ImageCropView view) {
        owner = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // These params have no margins, which places the view at the origin of the container.
        RelativeLayout.LayoutParams layoutDoubleTap = new RelativeLayout.LayoutParams(owner.displayWidth, owner.displayHeight);
        owner.activeView.setLayoutParams(layoutDoubleTap);
        owner.prevWidth = owner.displayWidth;
        owner.prevHeight = owner.displayHeight;
        owner.baseWidth = owner.displayWidth;
        owner.baseHeight = owner.displayHeight;
        owner.prevLeft = 0;
        owner.prevTop = 0;
        owner.layoutDone = false;
        return super.onDoubleTap(e);
    }
}
