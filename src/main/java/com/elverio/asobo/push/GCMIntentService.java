package com.elverio.asobo.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elverio.util.AppLog;

/**
 * Receives GCM intents on an IntentService worker thread, forwards data messages to one
 * PushHandler, and always releases the wakeful broadcast at the end.
 */
public class GCMIntentService extends IntentService {

    private PushHandler pushHandler = null;
    private Handler handler;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        Bundle extras = intent.getExtras();
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                AppLog.error("=== !!! 送信エラー !!!");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                AppLog.error("=== !!! サーバーからメッセージが消去された !!!");

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                AppLog.debug("=== INTENT Received 受信内容: " + extras.toString());
                // The handler is created lazily, once per service instance, and reused for later
                // intents in the same instance.
                if (pushHandler == null) {
                    AppLog.debug("=== CALLED");
                    pushHandler = new PushHandler(this, handler);
                }
                try {
                    pushHandler.handleIntent(intent);
                } catch (RuntimeException e) {
                    AppLog.error("=== !!! メッセージ処理エラー !!! " + e);
                }
            }
        }
        // This must run on every path, including empty extras and error types, or the wake lock
        // taken by the receiver is never released.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart runs on the main thread before onHandleIntent, so this Handler is bound to the
        // main looper and lets PushHandler post UI work from the worker thread. It is set before
        // super.onStart hands the intent to the worker thread.
        handler = new Handler();
        super.onStart(intent, startId);
    }

}
