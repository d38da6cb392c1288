/*
 * Receives events from the camera layout. When a result object arrives, it closes the camera.
 * Unless the event is -1, it also lays a photo edit view built from that object over the top
 * container and logs an analytics event.
 */
package com.elverio.asobo.browser;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.photoedit.camera.CameraLayout;
import com.elverio.photoedit.view.PhotoEditView;
import com.elverio.util.AppLog;

/**
 * カメライベント受け取り処理
 */
class CameraEventCallback implements ResultCallback {

    final CameraContainerRunnable parent;
    final CameraLayout animator;

    CameraEventCallback(CameraContainerRunnable parent, final CameraLayout animator) {
        this.parent = parent;
        this.animator = animator;
    }

    @Override
    public void onResult(int event, Object param) {
        AppLog.debug("\u30ab\u30e1\u30e9\u30a4\u30d9\u30f3\u30c8" + event + "\u30d1\u30e9\u30e1\u30fc\u30bf" + param);
        Map<String, Object> params = new HashMap<String, Object>();
        // A null param does nothing at all: the camera layout stays open and nothing is logged.
        if (param != null) {
            params.put("param", param);
            animator.dismiss();
            // Event -1 with a non-null param only dismisses the camera, without adding a view or
            // logging.
            if (event != -1) {
                // 撮影画像を編集ビューとして重ねる
                RelativeLayout container = (RelativeLayout)
                        parent.activity.findViewById(R.id.top_container);
                // Here param must be a Bitmap, or the cast throws ClassCastException.
                PhotoEditView photoView = new PhotoEditView(parent.activity.activity, (Bitmap) param);
                container.addView(photoView);
                // Logged only after the view is added; params carries the result object under
                // "param".
                AnalyticsLogger.logEventCycle50("photoedit_add_view", params);
            }
        }
    }
}
