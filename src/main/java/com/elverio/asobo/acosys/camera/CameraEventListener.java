/*
 * Receives CameraRecorder events as numeric codes and applies each one to the owning CameraView;
 * codes not handled here are only logged. Code 1 drops the previous capture, 2 disables the
 * shutter, 3 shows the new image, 4 stores the video path, 7 re-lays out the preview, 8 applies a
 * controller state and 9 shows an alert.
 */
package com.elverio.asobo.acosys.camera;

import android.graphics.Bitmap;
import android.view.View;

import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.util.AppLog;

class CameraEventListener implements ResultCallback {
    
    final CameraView owner;
    CameraEventListener(CameraView arg2) {
        owner = arg2;
    }
    
    @Override
    public void onResult(int procId, Object data) {
        AppLog.debug("CameraCtrl イベントリスナ" + procId);
        switch(procId) {
        case 1:
            // The bitmap is detached from the ImageView after recycling, so the view never draws a
            // recycled bitmap.
            if (owner.capturedBitmap != null) {
                owner.capturedBitmap.recycle();
                owner.capturedBitmap = null;
                owner.captureImage.setImageBitmap(null);
            }
            owner.captureImage.setVisibility(View.GONE);
            break;
        case 2:
            owner.shutterButton.setEnabled(false);
            break;
        case 3:
            owner.showCapturedImage((Bitmap)data);
            owner.onCaptureComplete();
            break;
        case 4:
            owner.videoPath = (String) data;
            break;
        case 7:
            owner.layoutPreview();
            break;
        case 8:
            // The data for code 8 must be an Integer; any other type throws ClassCastException
            // here.
            owner.applyState(((Integer)data).intValue());
            break;
        case 9:
            String title = "";
            String msg = (String) data;
            owner.showAlert(title, msg);
            break;
        }

    }

}
