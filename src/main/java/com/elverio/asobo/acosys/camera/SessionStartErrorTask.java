/*
 * Runnable posted on mainHandler when setup in SessionStateCallback.onConfigured throws; it
 * reports code 9 with a fixed session-start failure message.
 */
package com.elverio.asobo.acosys.camera;

/**
 * セッション開始エラータスク
 *
 */
class SessionStartErrorTask implements Runnable {
    final SessionStateCallback callback;

    SessionStartErrorTask(SessionStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.controller.notifyListener(
                9,
                "カメラセッションを開始できません。"
        );
    }
}
