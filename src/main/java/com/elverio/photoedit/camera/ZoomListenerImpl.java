/*
 * Forwards pinch zoom events to CameraPreview.applyZoom, except while mirrored is set (the front
 * camera in switchCamera), where the event is only logged and zoom stays unchanged.
 */
package com.elverio.photoedit.camera;

import com.elverio.asobo.acosys.view.ZoomListener;
import com.elverio.util.AppLog;

class ZoomListenerImpl implements ZoomListener
{
    final CameraPreview owner;

    ZoomListenerImpl(CameraPreview _scope)
    {
        owner = _scope;
    }
    @Override
    public void onZoom(float z, int mode)
    {
        AppLog.debug("m_bfFrontCam" + owner.mirrored);
        if (owner.mirrored)    //フロントカメラ
        {
            AppLog.debug("フロントカメラはズームNG");
        } else
        {
            owner.applyZoom(z, mode);
        }
    }
}
