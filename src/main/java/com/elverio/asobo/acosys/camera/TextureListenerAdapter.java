/*
 * Passes the preview surface's events to CameraController. Surface availability sets ready bit
 * 0b0010 and opens the camera only once startPreview has set 0b0001. A size change reapplies the
 * preview transform.
 */
package com.elverio.asobo.acosys.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

class TextureListenerAdapter implements TextureView.SurfaceTextureListener {
    final CameraController controller;
    TextureListenerAdapter(CameraController controller) {
        this.controller = controller;
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        controller.readyFlags |= 0b0010;
        // This needs an exact match, so any extra bit set in readyFlags blocks the open.
        if(controller.readyFlags == 0b0011) {
            controller.openCamera(width, height);
        }
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // TextureListenerAdapter.onSurfaceTextureDestroyed()はtrue返すこと！
        return true;
    }
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
        controller.configureTransform(w, h);
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
