/*
 * Handles the reply to the sequence ID request. On a usable reply it stores the sequence ID in
 * preferences and starts the purchase flow with that ID and the returned public key. A null result
 * or text, a non-OK server code or a JSON failure is reported as unexpected through analytics
 * instead. Every path sends the "iab_seqid_sv_response" event; the success and JSON-failure paths
 * send it once, after the try block.
 */
package com.elverio.asobo.browser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.billing.ApiUrls;
import com.elverio.util.AppLog;

/**
 * getSequenceID のWebAPI応答のコールバック
 */
class SequenceIdResponseListener implements ResultListener {

  /* default */final BrowserActivity activity;

  SequenceIdResponseListener( BrowserActivity activity ) {
    super();
    this.activity = activity;
  }

  @Override
  public void onResult( LoadResult loadResult ) {

    Map<String, String> backParams = new HashMap<>();

    if ( loadResult == null ) {

      AnalyticsLogger.logUnexpected( backParams, 216 );
      AnalyticsLogger.logEventCycle20( "iab_seqid_sv_response", backParams );

    } else {

      AppLog.debug( ">>>>> getSequenceID Response: " + loadResult.getResponseText() );
      // The reply is also appended to the activity's own log.
      this.activity.appendLog( ">>>>> getSequenceID Response: " + loadResult.getResponseText() );

      String response = loadResult.getResponseText();
      if ( response == null ) {

        AnalyticsLogger.logUnexpected( backParams, 217 );
        AnalyticsLogger.logEventCycle20( "iab_seqid_sv_response", backParams );

      } else {

        JSONObject json;
        try {
          json = new JSONObject( response );

          String sequenceId = json.getString( ApiUrls.KEY_SEQUENCE_ID );

          // An empty sequence ID or the marker "zzz" stops here only when the reply's code differs
          // from CODE_OK as a string; with CODE_OK the code goes on to store and launch.
          if ( sequenceId == null || sequenceId.length() <= 0 || sequenceId.equals( "zzz" ) ) {
            // ERRORの場合
            String codeReturned = json.getString( ApiUrls.KEY_CODE );

            if ( !codeReturned.equals( String.valueOf( ApiUrls.CODE_OK ) ) ) {

              String message = ">>> サーバー処理エラー - CODE:" + codeReturned;
              AppLog.error( message );

              backParams.put( "error_code", codeReturned );

              AnalyticsLogger.logUnexpected( backParams, 218 );
              AnalyticsLogger.logEventCycle20( "iab_seqid_sv_response", backParams );
              return;
            }
          }

          // A missing public key throws before anything is stored, so neither the preference nor
          // the purchase flow is touched.
          String publicKey = json.getString( ApiUrls.KEY_PUBLIC_KEY );

          this.activity.preferences.putValue( "sequence", sequenceId );

          backParams.put( "seq_id", sequenceId );

          this.activity.launchPurchaseFlow( sequenceId, publicKey );

        } catch ( JSONException e ) {
          AppLog.errorWithThrowable( ">>> JSONパース例外", e );

          backParams.put( "exception", e.toString() );

          AnalyticsLogger.logUnexpected( backParams, 219 );
        }

        AnalyticsLogger.logEventCycle20( "iab_seqid_sv_response", backParams );

      }
    }

  }
}
