/*
 * Ties the camera's lifetime to the preview surface that CameraPreview.startPreview registers:
 * creation opens the camera by cameraId and attaches it, a size change reapplies parameters
 * through applyPreviewSize, and destruction releases it. Failures reach the listener as code 9;
 * code 1 signals a camera ready for use.
 */
package com.elverio.photoedit.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.elverio.util.AppLog;

class SurfaceCallbackImpl implements SurfaceHolder.Callback
{
    final CameraPreview owner;

    SurfaceCallbackImpl(CameraPreview _scope)
    {
        owner = _scope;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (owner.camera != null)
        {
            // Preview is stopped before parameters change; applyPreviewSize restarts it only once
            // zoomLevel holds both bits.
            owner.camera.stopPreview();

            // プレビューサイズ設定 = カメラに渡す
            owner.applyPreviewSize();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // A camera still held is reused; open errors are logged and fall through to the code-9
        // report below.
        if (owner.camera == null)
        {
            try
            {
                if (owner.cameraId >= 0)
                    owner.camera = Camera.open(owner.cameraId);
                else
                    owner.camera = Camera.open();
            } catch (RuntimeException e)
            {
                AppLog.errorWithThrowable("例外発生", e);
            }

        }

        if (owner.camera != null)
        {
            owner.notifyListener(1, null);

            AppLog.debug("Surfaceコールバック" + owner.sensorOrientation);
            owner.camera.setDisplayOrientation(owner.sensorOrientation);

            try
            {
                owner.camera.setPreviewDisplay(holder);
            } catch (Exception e)
            {
                AppLog.errorWithThrowable("例外発生", e);
                owner.notifyListener(9, "カメラを起動できません。");
            }
        } else
        {
            owner.notifyListener(9, "カメラは使用できません。");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (owner.camera != null)
        {
            if (owner.state == 1)        //プレビュー中なら停止
                owner.camera.stopPreview();

            // カメラリソース解放
            owner.camera.release();

            owner.camera = null;
            // Clearing zoomLevel makes the next preview start wait for both openCamera and
            // applyPreviewSize again.
            owner.zoomLevel = 0;
        }
        // State 0 is set even when no camera was open.
        owner.setState(0);
    }
}
