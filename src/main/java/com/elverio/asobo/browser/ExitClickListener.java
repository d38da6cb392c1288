/*
 * Dialog click handler that removes the app's notification with id 1, the id MediaUploadService
 * posts under, and then ends the whole process.
 */
package com.elverio.asobo.browser;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

// 通知を消してアプリを終了する
class ExitClickListener implements DialogInterface.OnClickListener {
    final BrowserActivity activity;

    ExitClickListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
	    NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    // 最初のパラメータには設定した id を入れる　
	    nm.cancel( 1 );
        // The cancel has to run first, because System.exit stops the process at once with status
        // -1 and posted notifications would otherwise stay visible.
        System.exit(-1);
    }
}
