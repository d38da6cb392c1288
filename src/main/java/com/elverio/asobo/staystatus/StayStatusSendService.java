/*
 * Handles each intent on the IntentService worker thread by reading exec_mode. Mode "1" sends the
 * device check-in, and mode "2" passes the status extra on to login/logoff handling. One
 * StayStatusSender is created lazily and kept in a field, so later intents handled by the same
 * service instance reuse it and its parameter map.
 */
package com.elverio.asobo.staystatus;

import android.app.IntentService;
import android.content.Intent;

import com.elverio.util.AppLog;

/**
 *  ステイステータス送信、SEDを送信してユーザーIDを取得
 */
public class StayStatusSendService extends IntentService {

    StayStatusSender sender;

	public StayStatusSendService() {
        super("StayStatusSendService");
    }

    public StayStatusSendService(String name) {
        super(name);
        AppLog.debug("***** CALLED -- name:" + name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("----- Destroy -----");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing or empty exec_mode, or any value other than "1" or "2", does nothing.
        String mode = intent.getStringExtra("exec_mode");
        if (mode != null && mode.length() >= 1) {
            AppLog.debug("----- IntentService処理: " + mode);
            if (mode.equals("1") == true) {
                if (sender == null) {
                    sender = new StayStatusSender(this);
                }
                sender.sendDeviceId();
            } else if (mode.equals("2") == true) {
                String status = intent.getStringExtra("status");
                // Mode "2" needs a non-empty status; otherwise nothing is sent.
                if (status == null || status.length() < 1) {
                    return;
                }
                AppLog.debug("--- CALLED - MODE: " + mode + " / STATUS: " + status);
                if (sender == null) {
                    sender = new StayStatusSender(this);
                }
                sender.handleStatus(status);
            }
        }
    }

}
