/*
 * Keeps one gesture's state across touch events: the down point and tapping flag for taps, and the
 * starting finger spacing for pinches. A tap fires on up only if no second finger came down and
 * the finger stayed within the system touch slop. A pinch starts when exactly two fingers are
 * down, and each move reports the current spacing divided by the starting one.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns the touches on a camera preview (GestureTextureView, GestureSurfaceView) into a single tap,
 * onTap(x, y), and a two-finger pinch, onZoom(scale, 1) at its start and onZoom(scale, 2) on each move.
 */
abstract class PreviewGestureTracker {

    private final int touchSlop;
    private float downX;
    private float downY;
    // Cleared once the finger moves beyond the slop or a second finger comes down.
    private boolean tapping;
    /**
     * Zero means no pinch is being tracked; move events then report no zoom.
     */
    private float startSpacing;

    PreviewGestureTracker(Context context) {
        // Slop in pixels for this screen, so the tap test scales with density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    abstract void onTap(float x, float y);

    abstract void onZoom(float scale, int phase);

    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapping = false;
                // Only the second finger starts a pinch; a third finger does not reset the
                // spacing.
                if (event.getPointerCount() == 2) {
                    startSpacing = fingerDistance(event);
                    // Fingers at the same spot give zero, which would divide by zero later.
                    if (startSpacing > 0) {
                        onZoom(1f, 1);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    if (startSpacing > 0) {
                        // Starting 200 px apart and now 300 px apart reports a scale of 1.5.
                        onZoom(fingerDistance(event) / startSpacing, 2);
                    }
                } else if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    tapping = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any one finger ends the pinch; the remaining fingers must lift and come
                // down again for a new one.
                startSpacing = 0;
                break;
            case MotionEvent.ACTION_UP:
                if (tapping) {
                    onTap(event.getX(), event.getY());
                }
                tapping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                startSpacing = 0;
                break;
        }
        // Every event is consumed, so the moves and up of each gesture keep arriving here.
        return true;
    }

    // 2本の指の間の距離
    private static float fingerDistance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
