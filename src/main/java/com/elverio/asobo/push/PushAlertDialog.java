/*
 * Shows one push message at a time as a system-alert dialog with OK and Cancel buttons, and logs
 * push_drop_alert_show. The dialog and context are static package fields so that
 * OpenBrowserListener and DismissListener can reach them. Each show replaces any dialog still on
 * screen.
 */
package com.elverio.asobo.push;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.R;

import java.util.HashMap;
import java.util.Map;

public class PushAlertDialog {

    static AlertDialog dialog;
    static Context context;
    private static PushHandler pushHandler;


    public static void dismissDialog() {
        // Dismisses and clears the current dialog only while it is showing. A non-null dialog that
        // is no longer showing keeps its reference until the next show overwrites it.
        if (dialog != null ) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }


    // 通知表示
    public static void show(Context context, PushHandler handler, PushMessage message) {
        PushAlertDialog.context = context;
        PushAlertDialog.pushHandler = handler;
        String title;
        String msg;

        // すでに出現してる場合は消す
        dismissDialog();

        // ダイアログ生成
        dialog = new AlertDialog.Builder(context).create();

        // ダイアログのタイプ設定 (システムアラート)
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        // タイトル
        title = message.getTitle();
        dialog.setTitle(title);

        // メッセージ
        msg = message.getBody();
        dialog.setMessage(msg);

        // OK opens the browser for this message, and Cancel only closes the dialog.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dlg_btn_ok), new  OpenBrowserListener(message));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dlg_btn_cancel), new DismissListener());

        // 表示
        dialog.show();

        // イベントログ
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("title",title);
        parameters.put("message",msg);
        AnalyticsLogger.logEvent("push_drop_alert_show", parameters);
    }


}
