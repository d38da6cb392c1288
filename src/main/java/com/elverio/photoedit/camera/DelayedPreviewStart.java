/*
 * Posted by applyPreviewSize 100 ms after setup; starts the preview and sets state 1 only if the
 * camera is still open.
 */
package com.elverio.photoedit.camera;

class DelayedPreviewStart implements Runnable
{
    final CameraPreview owner;

    DelayedPreviewStart(CameraPreview _scope)
    {
        owner = _scope;
    }

    @Override
    public void run()
    {
        if (owner.camera != null)
        {
            owner.camera.startPreview();
            owner.setState(1);
        }
    }
}
