/*
 * Records a tapped point in owner.focusPoint, but only while state is 1, the running preview; taps
 * in any other state are ignored.
 */
package com.elverio.photoedit.camera;

import android.annotation.TargetApi;
import android.graphics.PointF;
import android.os.Build;

import com.elverio.asobo.acosys.view.TapListener;

class TapFocusListener implements TapListener
{
    final CameraPreview owner;

    TapFocusListener(CameraPreview _scope)
    {
        owner = _scope;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTap(float x, float y)
    {
        if (owner.state == 1)
        {
            owner.focusPoint = new PointF(x, y);
        }
    }
}
