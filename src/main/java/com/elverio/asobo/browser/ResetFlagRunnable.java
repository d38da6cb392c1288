/*
 * Resets the activity's adRequested flag to false when run; nothing else is changed.
 */
package com.elverio.asobo.browser;

/**
 * BrowserActivityのフラグを戻す処理
 */
class ResetFlagRunnable implements Runnable {

    final BrowserActivity activity;

    ResetFlagRunnable(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.adRequested = false;
    }
}
