package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.TextureView;

/**
 * Camera preview TextureView that reports a single tap as onTap(x, y) and a two-finger pinch as
 * onZoom(scale, 1) at its start and onZoom(scale, 2) on each move.
 */
public class GestureTextureView extends TextureView {

    private TextureZoomListener zoomListener;
    private TextureTapListener tapListener;
    private final PreviewGestureTracker gestures;

    public GestureTextureView(Context context) {
        super(context);
        // Gestures that arrive before a listener is set are dropped by the null checks.
        gestures = new PreviewGestureTracker(context) {
            @Override
            void onTap(float x, float y) {
                if (tapListener != null) {
                    tapListener.onTap(x, y);
                }
            }

            @Override
            void onZoom(float scale, int phase) {
                if (zoomListener != null) {
                    zoomListener.onZoom(scale, phase);
                }
            }
        };
    }

    public void setOnZoomListener(TextureZoomListener listener) {
        zoomListener = listener;
    }

    public void setOnTapListener(TextureTapListener listener) {
        tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches go through the tracker; its return value is passed on as is.
        return gestures.onTouchEvent(event);
    }
}
