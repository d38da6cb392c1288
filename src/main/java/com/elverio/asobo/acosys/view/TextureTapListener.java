package com.elverio.asobo.acosys.view;

/**
 * Receives a single tap on a GestureTextureView, in view pixels.
 */
public interface TextureTapListener {
    /**
     * Called once per tap. A touch that moves beyond the touch slop or gets a second finger is not
     * a tap.
     */
    void onTap(float x, float y);
}
