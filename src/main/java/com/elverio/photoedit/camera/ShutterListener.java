/*
 * Empty shutter callback passed to takePicture by FocusRetryTask; shutter events trigger no
 * action.
 */
package com.elverio.photoedit.camera;

class ShutterListener implements android.hardware.Camera.ShutterCallback
{
    final CameraPreview owner;
    ShutterListener(CameraPreview _scope)
    {
        owner = _scope;
    }

    @Override
    public void onShutter() {
    }
}
