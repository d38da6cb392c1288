/*
 * When run, sends code 9 with a focus error message, leaving the owner's state and flags
 * unchanged.
 */
package com.elverio.photoedit.camera;

class FocusErrorRunnable implements Runnable {

    final CameraController owner;

    FocusErrorRunnable(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyListener(9, "フォーカス処理でエラーが発生しました。");
    }
}
