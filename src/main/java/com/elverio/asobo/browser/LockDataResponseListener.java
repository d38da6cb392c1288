/*
 * Receives the reply to the lock data request. A null result is logged as unexpected, with
 * http_result "zzz", and sent as an analytics event. Any other result passes its response text
 * straight to the activity's verifyInAppPurchase.
 */
package com.elverio.asobo.browser;

import java.util.HashMap;
import java.util.Map;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;

/**
 * iab_lockdata.php のWebAPI応答のコールバック
 */
class LockDataResponseListener implements ResultListener {

  /* default */final BrowserActivity activity;

  LockDataResponseListener( BrowserActivity activity ) {
    super();
    this.activity = activity;
  }

  @Override
  public void onResult( LoadResult loadResult ) {
    Map<String, String> backParams = new HashMap<>();
    if ( loadResult == null ) {
      // "zzz" in backParams marks the case where no HTTP result arrived at all.
      backParams.put( "http_result", "zzz" );
      AnalyticsLogger.logUnexpected( backParams, 233 );
      AnalyticsLogger.logEventCycle20( "iab_pidlock_sv_response", backParams );

    } else {
      AppLog.debug( ">>>>> iab_lockdata.php Response: " + loadResult.getResponseText() );
      // A null response text is passed on to verifyInAppPurchase as it is.
      this.activity.verifyInAppPurchase( loadResult.getResponseText() );

    }
  }
}
