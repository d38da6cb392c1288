/*
 * Logs a permission result. For result codes 0 and 1, it asks the activity to hide the action bar
 * later. Any other code is only logged, and the permission name is not used.
 */
package com.elverio.asobo.browser;

import com.elverio.util.AppLog;
import com.elverio.util.PermissionCallback;

/**
 * Permission確認結果の処理
 */
class PermissionResultHandlerN implements PermissionCallback {

    final BrowserActivity activity;

    PermissionResultHandlerN(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionResult(String permission, int result) {
        AppLog.debug("\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3\u306e\u78ba\u8a8d" + result);
        // Both handled codes take the same action.
        if (result == 0) {
            activity.hideActionBarLater();
        } else if (result == 1) {
            activity.hideActionBarLater();
        }
    }
}
