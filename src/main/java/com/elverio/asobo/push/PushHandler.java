/*
 * Turns a received push intent into foreground or background handling, based on state kept in
 * Prefs. handleIntent drops the message when "push" is "200"; otherwise parseIntent builds a
 * PushMessage. When "app_status" is "2" (written by setStatusShowing), it gives ringer-mode
 * feedback and opens BrowserActivity with the message. On any other value it posts a status-bar
 * notification through showNotification and queues AlertRunnable on the handler to show
 * PushAlertDialog. The service constructor sets the context and handler that handleIntent and
 * showNotification use, and the Activity constructor sets the activity that isPushNotification and
 * getQueKey use.
 */
package com.elverio.asobo.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;
import com.elverio.util.NotificationAlerter;
import com.elverio.util.Prefs;

import java.util.HashMap;
import java.util.Map;

public class PushHandler {
    /**
     * Package-visible so AlertRunnable can pass it to PushAlertDialog; only the service
     * constructor sets it.
     */
    Context context;

    // スレッド上でUI操作処理を実行するためのハンドラ
    private Handler handler;

    /**
     * Set only by the Activity constructor; isPushNotification and getQueKey read the launching
     * intent through it.
     */
    Activity activity;

    Prefs prefs;
    NotificationAlerter sound;

    // アクティビティから呼び出す場合
    public PushHandler(Activity activity) {
        this.activity = activity;
        this.prefs = null;
        this.prefs = new Prefs(this.activity);
        this.sound = null;
        this.sound = new NotificationAlerter(this.activity);
    }


    // サービスから呼び出す場合
    public PushHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.prefs = null;
        this.prefs = new Prefs(this.context);
        this.sound = null;
        this.sound = new NotificationAlerter(this.context);
    }

    /**
     * Copies each expected extra as a string, and a missing key leaves that field null. Throws
     * NullPointerException if the intent carries no extras at all.
     */
    public PushMessage parseIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        PushMessage message = new PushMessage();
        message.setTitle(extras.getString("title"));
        message.setBody(extras.getString("body"));
        message.setQueKey(extras.getString("que_key"));
        message.setUrl(extras.getString("url"));
        message.setSound(extras.getString("sound"));
        message.setPostId(extras.getString("post_id"));
        return message;
    }

    /**
     * Marks the app as in the foreground ("2"), which makes handleIntent open BrowserActivity
     * directly instead of notifying.
     */
    public void setStatusShowing() {
        if(this.prefs != null) {
            this.prefs.putValue("app_status","2");
        }
    }

    /**
     * Posts a status-bar notification that reopens BrowserActivity with que_key and post_id, then
     * logs push_receive_background with the app status and every message field.
     */
    public void showNotification(PushMessage message) {

        AppLog.debug("=== CALLED");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("app_status", this.prefs.getValue("app_status"));
        parameters.put("push_notification", true);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClassName(context.getPackageName(), BrowserActivity.class.getName());
        intent.putExtra("que_key",message.getQueKey());
        intent.putExtra("push_notification",true);

        // イベントログ
        parameters.put("title", message.getTitle());
        parameters.put("body", message.getBody());
        parameters.put("que_key", message.getQueKey());
        parameters.put("url", message.getUrl());
        parameters.put("sound", message.getSound());
        parameters.put("post_id", message.getPostId());
        AppLog.debug("POST ID ---> " +message.getPostId());

        // post_id must parse as an int. The value is both the PendingIntent request code and the
        // notification id, so a later push with the same post_id replaces the earlier
        // notification.
        int pId = Integer.valueOf(message.getPostId());
        intent.putExtra("post_id",pId);


        PendingIntent contentIntent = PendingIntent.getActivity(context, pId, intent, 0);
        Notification.Builder builder = (new Notification.Builder(context.getApplicationContext()))
        .setContentIntent(contentIntent)
        .setTicker(message.getTitle())
        .setContentTitle(message.getTitle())
        .setSmallIcon(android.os.Build.VERSION.SDK_INT < 21 ? R.drawable.icon : R.drawable.icon_notify)
        .setContentText(message.getBody())
        .setWhen(System.currentTimeMillis())
        .setAutoCancel(true)
        .setContentTitle(message.getTitle())
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(0xff99ccff);
        }

        Notification n = null;
        // Builder.build() exists only from API 16, so older versions use getNotification().
        if (android.os.Build.VERSION.SDK_INT < 16) {
            // 4.1以前
            n = builder.getNotification();
        } else {
            // 4.1以降
            n = builder.build();
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(pId,n);

        // イベントログ
        AnalyticsLogger.logEvent("push_receive_background", parameters);
    }



    /**
     * Marks the app as not showing ("3"); any value other than "2" sends handleIntent to the
     * notification path.
     */
    public void setStatusBackground() {
        if(this.prefs != null) {
            this.prefs.putValue("app_status","3");
        }
    }

    public void handleIntent(Intent intent) {
        PushMessage message;
        Map<String, Object> parameters = new HashMap<String, Object>();

        AppLog.debug("=== CALLED");

        if(prefs ==null) {
            prefs = new Prefs(context);
        }

        //Push通信拒否設定かをチェック
        // 設定値が200のときには何もしない。
        if(prefs.getValue("push").equals("200")) {
            // A "push" value of "200" means push is turned off (PushRegistrar.register also stops
            // on it), so the message is dropped before parsing or logging.
            return;
        }

        //メッセージ生成
        message = parseIntent(intent);

        // Only an exact "2" counts as foreground; "3", an unset value or anything else goes to the
        // notification branch.
        AppLog.debug("=== アプリ状態: --> ダイアログ表示処理開始" + prefs.getValue("app_status"));
        // アプリがフォアグラウンド状態。
        if (prefs.getValue("app_status").equals("2")) {
            AppLog.debug("=== アプリ状態:表示中 --> ダイアログ表示処理開始");
            // イベントログ
            parameters.put("app_status", this.prefs.getValue("app_status"));
            parameters.put("title", message.getTitle());
            parameters.put("body", message.getBody());
            parameters.put("que_key", message.getQueKey());
            parameters.put("url", message.getUrl());
            parameters.put("sound", message.getSound());
            parameters.put("post_id", message.getPostId());


            if(this.sound == null) {
                sound = new NotificationAlerter(context);
            }

            // 着信モードを取得
            int ringerMode = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();

            // イベントログ
            parameters.put("sound_mode", ringerMode);

            switch(ringerMode) {
                case (AudioManager.RINGER_MODE_SILENT):
                    // サイレントの場合は何もしない
                    break;
                case (AudioManager.RINGER_MODE_VIBRATE):
                    // マナーモードなら、バイブのみ(サウンドはIntentの設定値を無視)
                    sound.vibrate2();
                    break;
                default:
                    // 通常モードなら完全設定に従う。
                    sound.vibrate2();
                    sound.playSound(message);
            }

            // BrowserActivityを表示させる
            Intent intent2 = new Intent();
            intent2.setClassName(context.getPackageName(), BrowserActivity.class.getName());
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // こいつはサービスから呼び出すからマストだよ。
            // The whole PushMessage travels as a Serializable extra. push_notification false sets
            // this launch apart from the notification and dialog launches, which set it true.
            intent2.putExtra("push_data", message);
            intent2.putExtra("push_notification", false);
            context.startActivity(intent2);

            // イベントログ
            AnalyticsLogger.logEvent("push_receive_foreground", parameters);


        } else {
            AppLog.debug("=== アプリ状態:非表示 --> Notification発生処理開始");
            // アプリが表示中ではない。
            showNotification(message);
            // Besides the notification, the alert dialog is queued on handler, so PushAlertDialog
            // is built on that handler's thread rather than the caller's.
            handler.post(new AlertRunnable(this,message));

        }

    }


    /**
     * Reads push_notification from the activity's launching intent, false when absent; it is true
     * for launches from the notification or the alert's OK button.
     */
    public boolean isPushNotification() {
        // 該当のクエリーかはIntentのパラメータで判定
        return activity.getIntent().getBooleanExtra("push_notification", false);
    }


    // Que_keyを取得
    public String getQueKey() {
        // Returns null when the launching intent has no que_key extra.
        return activity.getIntent().getStringExtra("que_key");
    }








}
