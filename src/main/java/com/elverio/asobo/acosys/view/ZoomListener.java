package com.elverio.asobo.acosys.view;

/**
 * Receives a pinch on a GestureSurfaceView. scale is the finger spacing against the spacing at
 * the start of the pinch (1.0 at the start); action 1 is the pinch start, 2 a pinch move.
 */
public interface ZoomListener {
    void onZoom(float scale, int action);
}
