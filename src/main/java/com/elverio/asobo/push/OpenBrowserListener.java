/*
 * OK-button listener for the push alert. It opens BrowserActivity in a new task with the message's
 * que_key and post_id, and logs push_drop_onclick. It then dismisses and clears the dialog shared
 * through PushAlertDialog's static fields.
 */
package com.elverio.asobo.push;

import android.content.DialogInterface;
import android.content.Intent;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.BrowserActivity;

import java.util.HashMap;
import java.util.Map;

final class OpenBrowserListener implements DialogInterface.OnClickListener {

    final PushMessage message;

    OpenBrowserListener(PushMessage message) {
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setClassName(PushAlertDialog.context.getPackageName(), BrowserActivity.class.getName());
        // The new-task flag is needed because the context stored by PushAlertDialog.show need not
        // be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("que_key",message.getQueKey());
        intent.putExtra("push_notification",true);
        // post_id arrives as text, and Integer.valueOf throws NumberFormatException if it is null
        // or not a whole number, before any activity starts.
        intent.putExtra("post_id",Integer.valueOf(message.getPostId()).intValue());

        // イベントログ
        parameters.put("que_key",message.getQueKey());
        parameters.put("push_notification",true);
        parameters.put("post_id",message.getPostId());
        AnalyticsLogger.logEvent("push_drop_onclick", parameters);

        PushAlertDialog.context.startActivity(intent);
        PushAlertDialog.dialog.dismiss();
        PushAlertDialog.dialog = null;
    }
}
