/*
 * Turns taps on the preview texture into a focus request. A tap is accepted only while
 * controller.state is 1 and no still capture is running (captureState 0). The tap point is stored
 * in touchPoint before the controller switches to state 7, so the code handling that state can
 * read it.
 */
package com.elverio.asobo.acosys.camera;

import android.graphics.PointF;

import com.elverio.asobo.acosys.view.TextureTapListener;
import com.elverio.util.AppLog;

/**
 * フォーカス操作イベントのストラテジー
 *
 */
class FocusTouchListener implements TextureTapListener {
    /**
     * 親クラスのコントローラ
     */
    final CameraController controller;

    FocusTouchListener(CameraController controller) {
        this.controller = controller;
    }

    /**
     * タップイベント実行
     *
     * @param x
     * @param y
     */
    @Override
    public void onTap(float x, float y) {
        AppLog.debug("m_iState" + this.controller.state);
        if (this.controller.state == 1
                && this.controller.captureState == 0) {
            // アプリがプレビュー状態かつ静止画キャプチャ処理中でなければ
            this.controller.touchPoint = new PointF(x, y);
            this.controller.setState(7);
        }
    }
}
