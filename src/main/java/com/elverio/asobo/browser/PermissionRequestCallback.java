/*
 * Handles the camera or gallery choice. It asks for the matching permission through the activity
 * and then hides the web view. Choice 0 requests camera permission, and 1 requests storage read
 * permission. Any other value changes nothing.
 */
package com.elverio.asobo.browser;

import android.Manifest;
import android.view.View;

import com.elverio.photoedit.view.ChoiceCallback;

/**
 * カメラ／ギャラリー選択ダイアログの選択時処理
 */
class PermissionRequestCallback implements ChoiceCallback {

    final BrowserActivity activity;

    PermissionRequestCallback(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChoice(int choice) {
        if (choice == 0) {
            // カメラ
            String[] permissions = {Manifest.permission.CAMERA};
            activity.getPermissionsAndLaunch(permissions);
            // The web view is hidden right after the permission request is started.
            activity.setWebViewVisibility(View.GONE);
        } else if (choice == 1) {
            // ギャラリー
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            activity.getPermissionsAndPickImage(permissions);
            activity.setWebViewVisibility(View.GONE);
        }
    }
}
