/*
 * Callback for the first-run install event that AnalyticsLogger.init sends. An error is only
 * logged. A success clears the Treasure Data first-run flag and uploads the queued events at once.
 */
package com.elverio.asobo.analytics;

import com.treasuredata.android.TDCallback;
import com.treasuredata.android.TreasureData;
import com.elverio.util.AppLog;

final class AnalyticsCallback implements TDCallback {
    @Override
    public void onError(String errorCode, Exception e) {
        AppLog.debug(String.format("+++++ addEvent: error. errorCode=%s, message=%s", errorCode, e.getMessage()));
    }

    @Override
    public void onSuccess() {
        // 初回起動フラグをクリアしてすぐに送信する
        TreasureData td = TreasureData.sharedInstance();
        // Uses the context stored by AnalyticsLogger.init, so init must run before this callback
        // fires.
        td.clearFirstRun(AnalyticsLogger.appContext);
        td.uploadEvents();
    }
}
