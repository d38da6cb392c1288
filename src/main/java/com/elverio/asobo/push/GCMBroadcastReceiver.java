package com.elverio.asobo.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.elverio.util.AppLog;

/**
 * Receives GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands each one to
 * GCMIntentService while holding a partial wake lock, so that the device does not sleep before
 * the service has run. The service lets go of the lock with completeWakefulIntent when it is done.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    // Intent extra that ties a started service intent to its wake lock.
    private static final String EXTRA_WAKE_ID = "com.elverio.asobo.push.WAKE_ID";

    // A lock left held (service never finished) is released by the system after this time.
    private static final long WAKE_TIMEOUT = 60 * 1000L;

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int lastWakeId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("=== GCM 受信: " + intent);
        // 受信したIntentをそのままサービスへ渡す
        intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
        startWakefulService(context, intent);
    }

    static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            lastWakeId = (lastWakeId == Integer.MAX_VALUE) ? 1 : lastWakeId + 1;
            int wakeId = lastWakeId;
            intent.putExtra(EXTRA_WAKE_ID, wakeId);
            ComponentName started = context.startService(intent);
            if (started == null) {
                return null;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "asobo:gcm_" + wakeId);
            lock.setReferenceCounted(false);
            lock.acquire(WAKE_TIMEOUT);
            wakeLocks.put(wakeId, lock);
            return started;
        }
    }

    /**
     * Releases the wake lock taken for this intent. Returns false when the intent was not started
     * by this receiver or its lock is already gone.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int wakeId = intent.getIntExtra(EXTRA_WAKE_ID, 0);
        if (wakeId == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.get(wakeId);
            if (lock == null) {
                return false;
            }
            lock.release();
            wakeLocks.remove(wakeId);
            return true;
        }
    }
}
