/*
 * Logs a permission result. For result codes 0 and 1, it starts image picking through the
 * activity. Any other code is only logged, and the permission name is not used.
 */
package com.elverio.asobo.browser;

import com.elverio.util.AppLog;
import com.elverio.util.PermissionCallback;

/**
 * Permission確認結果の処理
 */
class PermissionResultHandlerO implements PermissionCallback {

    final BrowserActivity activity;

    PermissionResultHandlerO(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionResult(String permission, int result) {
        AppLog.debug("\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3\u306e\u78ba\u8a8d" + result);
        if (result == 0) {
            activity.pickImage();
        } else if (result == 1) {
            activity.pickImage();
        }
    }
}
