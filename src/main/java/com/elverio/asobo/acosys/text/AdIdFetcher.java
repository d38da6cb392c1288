/*
 * Looks up the advertising id on the thread that Utils.fetchAdvertisingId starts. It hands the
 * result back through the handler it was given, so the callback runs on that handler's thread. The
 * id stays null when the user has limited ad tracking or when the lookup throws.
 */
package com.elverio.asobo.acosys.text;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.elverio.util.AppLog;

final class AdIdFetcher implements Runnable {

    final Context context;
    final ResultCallback callback;
    final Handler handler;

    AdIdFetcher(Context context, ResultCallback callback, Handler mHandler) {
        this.context = context;
        this.callback = callback;
        this.handler = mHandler;
    }

    @Override
    public void run() {
        AdvertisingIdClient.Info adInfo = null;
        String id = null;
        boolean limitAdTracking = false;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
            limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            // 端末設定にて、アプリ広告トラッキングが許可されていない場合、
            // IDの取得は行わない
            if(!limitAdTracking) {
                id = adInfo.getId();
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage());
            id = null;
        }
        // With no callback nothing is posted, and the lookup result is dropped.
        if(this.callback != null) {
            final String limitFlag = String.valueOf(limitAdTracking);
            // 非同期処理なのでメインスレッドへ問い合わせ
            this.handler.post(new AdIdCallbackTask(this,id,limitFlag));
        }
        return;
    }
}
