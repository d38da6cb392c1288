/*
 * Handles the result of billing setup. On failure it stores the response code under "play_enable",
 * posts an error log request carrying the response code and message, and passes the reply to
 * ErrorLogResponseListener. On success it stores "0" and starts an inventory query with the
 * activity's purchase listener. Both paths send an analytics event built from one backParams map.
 * That map holds the response and message, plus on failure the URL, f_id and every posted
 * parameter.
 */
package com.elverio.asobo.browser;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.billing.ApiUrls;
import com.elverio.asobo.billing.BillingListener;
import com.elverio.asobo.billing.BillingResult;
import com.elverio.util.AppLog;

/**
 * IABHelper　セットアップの結果
 */
class BillingSetupListener implements BillingListener {

  /* default */final BrowserActivity activity;

  /**
   * Keeps the activity so the callback can reach its preferences, billing helper and purchase
   * listener; ErrorLogResponseListener also reaches the activity through this field.
   */
  BillingSetupListener( BrowserActivity activity ) {
    super();
    this.activity = activity;
  }

  @Override
  public void onResult( BillingResult serverResult ) {

    /* アナリティクス送信用 */
    Map backParams = new HashMap<>();
    backParams.put( "server_response", serverResult.getResponse() );
    backParams.put( "message", serverResult.getMessage() );

    AppLog.debug( "IabHelper セットアップ: 完了 --- "
                  + " BILLING_RESPONSE_CODE: " + serverResult.getResponse()
                  + " / Message: " + serverResult.getMessage() );

    // The stored "play_enable" value is always "0" on success and the raw response code on
    // failure.
    if ( serverResult.isFailure() ) {
      /** Play ストア対応済み判定 FALSE **/

      AppLog.debug( ">>> Playストア 対応確認: NG" );

      /* 端末情報ステータス */
      this.activity.preferences.putValue( "play_enable", String.valueOf( serverResult.getResponse() ) );

      /* エラーログのサーバ送信実行 */
      ApiUrls apiUrl = new ApiUrls( BrowserActivity.config.getLimit() );
      String urlWithErrorLog = apiUrl.getErrorLogUrl();

      backParams.put( "url", urlWithErrorLog );

      ApiLoader errorLogLoader = new ApiLoader( this.activity.appGlobal, 529 );
      errorLogLoader.putString( "f_id", this.activity.preferences.getValue( "f_id" ) );

      backParams.put( "f_id", this.activity.preferences.getValue( "f_id" ) );

      // Keys and values are the string forms of the ApiUrls constants. A failure with a null
      // message posts only two parameters, the error type and the response code.
      Map<String, String> params = new HashMap<>();
      params.put( String.valueOf( ApiUrls.PARAM_ERROR_TYPE ), String.valueOf( ApiUrls.ERROR_TYPE_SETUP ) );
      params.put( String.valueOf( ApiUrls.PARAM_RESPONSE_CODE ), String.valueOf( serverResult.getResponse() ) );
      if ( serverResult.getMessage() != null ) {
        params.put( String.valueOf( ApiUrls.PARAM_MESSAGE ), String.valueOf( serverResult.getMessage() ) );
      }

      Set<Entry<String, String>> paramSet = params.entrySet();
      // Each parameter goes into the POST body and is also copied into backParams, so the
      // analytics event mirrors what is sent to the server.
      for ( Entry<String, String> entry : paramSet ) {
        AppLog.debug( "POST --- BODY - KEY:" + entry.getKey()
                      + " / VAL:" + entry.getValue() );

        errorLogLoader.addPostParam( entry.getKey(), entry.getValue() );

        backParams.put( entry.getKey(), entry.getValue() );
      }
      // The analytics event is sent before the request is started, so it records the attempt
      // rather than the server's reply.
      AnalyticsLogger.logEventCycle20( "iab_helper_setup_send_sv", backParams );

      errorLogLoader.loadDefault( urlWithErrorLog, new ErrorLogResponseListener( this ) );

    } else {
      /** Play ストア対応済み判定 TRUE **/

      AppLog.debug( ">>> Playストア 対応確認: OK ---> Querying inventory へ" );

      /* 端末情報ステータス */
      this.activity.preferences.putValue( "play_enable", String.valueOf( 0 ) );

      backParams.put( "play_enable", String.valueOf( 0 ) );
      AnalyticsLogger.logEventCycle20( "iab_helper_setup_result", backParams );

      /* Queryを実行 */
      this.activity.billingHelper.queryInventory( this.activity.purchaseListener );
    }

  }
}
