/*
 * Forwards pinch-zoom events to handleZoom, but only when the controller's state is 1 and
 * captureState is 0.
 */
package com.elverio.asobo.acosys.camera;

import com.elverio.asobo.acosys.view.TextureZoomListener;

class ZoomListenerAdapter implements TextureZoomListener {
    final CameraController controller;
    ZoomListenerAdapter(CameraController controller) {
        this.controller = controller;
    }
    @Override
    public void onZoom(float x, int action) {
        if(controller.state != 1 || controller.captureState != 0) return;
        controller.handleZoom(x, action);
    }
}
