package com.elverio.asobo.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.elverio.util.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands each one to
 * GCMIntentService while holding a partial wake lock, so that the device does not sleep before
 * the service has run. The service lets go of the lock with completeWakefulIntent when it is done.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    // サービスへ渡すIntentに付ける受信番号
    private static final String KEY_RECEIPT = "com.elverio.asobo.push.RECEIPT";

    // 受信番号ごとのウェイクロック（サービスの処理が終わるまで保持）
    private static final Map<Integer, PowerManager.WakeLock> held = new HashMap<Integer, PowerManager.WakeLock>();
    /**
     * Receipts start at 1, so the default 0 read in completeWakefulIntent never matches a held
     * lock.
     */
    private static int receipts = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("=== GCM 受信: " + intent);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "asobo:gcm");
        // 手放すのは一度だけ。サービスが終わらなくても1分で切れる
        lock.setReferenceCounted(false);
        lock.acquire(60 * 1000L);
        // Guarded by held because completeWakefulIntent may run on another thread than this
        // receiver.
        synchronized (held) {
            receipts++;
            held.put(receipts, lock);
            intent.putExtra(KEY_RECEIPT, receipts);
        }
        // 受信したIntentをそのままサービスへ渡す
        intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
        // startService returns null when the service cannot be found. The lock is then released at
        // once rather than at the timeout.
        if (context.startService(intent) == null) {
            completeWakefulIntent(intent);
        }
    }

    /**
     * Releases the wake lock taken for this intent (nothing for an intent this receiver did not
     * start).
     */
    public static void completeWakefulIntent(Intent intent) {
        PowerManager.WakeLock lock;
        synchronized (held) {
            // The entry is removed, so a second call for the same intent finds nothing and
            // releases nothing.
            lock = held.remove(intent.getIntExtra(KEY_RECEIPT, 0));
        }
        if (lock != null) {
            lock.release();
        }
    }
}
