/*
 * After autofocus finishes, stops the preview and, unless CameraPreview's state is 5 (stopped),
 * posts FocusRetryTask on a new Handler 200 ms later to take the picture.
 */
package com.elverio.photoedit.camera;

import android.hardware.Camera;
import android.os.Handler;

import com.elverio.util.AppLog;

class AutoFocusListener implements android.hardware.Camera.AutoFocusCallback
{
    final CameraPreview owner;
    AutoFocusListener(CameraPreview _scope)
    {
        owner = _scope;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        AppLog.debug("オートフォーカス完了" + owner.state);
        camera.stopPreview();

        //停止状態になっていればシャッターは切らない
        if (owner.state != 5)
        {
            new Handler().postDelayed(new FocusRetryTask(this), 200);
        }
    }
}
