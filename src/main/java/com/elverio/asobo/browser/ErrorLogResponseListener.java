/*
 * Handles the server reply to the error log request posted by BillingSetupListener. A null result,
 * null text or empty text is reported as unexpected through analytics. Otherwise the text is
 * parsed as JSON for a code and a message. A long toast shows the message when the code is not
 * CODE_OK and the message is not empty.
 */
package com.elverio.asobo.browser;

import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.billing.ApiUrls;
import com.elverio.util.AppLog;

/*
 * iab_errorlog.php のWebAPI応答のコールバック
 */
class ErrorLogResponseListener implements ResultListener {
  /* default */final BillingSetupListener setupListener;

  ErrorLogResponseListener( BillingSetupListener setupListener ) {
    super();
    this.setupListener = setupListener;
  }

  @Override
  public /* default */void onResult( LoadResult loadResult ) {

    Map<String, String> backParams = new HashMap<>();

    if ( loadResult == null ) {

      /* アナリティクス送信 用 */
      AnalyticsLogger.logUnexpected( backParams, 231 );

    } else {

      AppLog.debug( ">>>>> iab_errorlog.php Response: " + loadResult.getResponseText() );

      String response = loadResult.getResponseText();

      backParams.put( "result", response );

      if ( response == null ) {

        /* アナリティクス送信 用 */
        AnalyticsLogger.logUnexpected( backParams, 232 );

      } else if ( response.length() > 0 ) {

        // An empty code string leaves codeReturnedInt at 0, and the message starts empty, so no
        // toast appears unless the server sends a non-empty message.
        int codeReturnedInt = 0;
        String messageReturned = "";

        JSONObject json;
        try {
          json = new JSONObject( response );

          String codeReturned = json.getString( ApiUrls.KEY_CODE );

          backParams.put( "code", codeReturned );

          if ( codeReturned != null && codeReturned.length() > 0 ) {
            codeReturnedInt = Integer.parseInt( codeReturned );
          }

          messageReturned = json.getString( ApiUrls.KEY_MESSAGE );

          backParams.put( "message", messageReturned );

        } catch ( Exception em ) {

          AppLog.errorWithThrowable( "!!! IabHelper生成時のJSONパースで例外", em );

          backParams.put( "exception", em.toString() );

          return;
        }

        // Example: if the code parses to a value other than CODE_OK and the message is "X", a long
        // toast shows "X" using the application context.
        if ( codeReturnedInt == ApiUrls.CODE_OK ) {
          /** OKの場合はトーストを出さない **/

        } else {

          if ( messageReturned.length() > 0 ) {
            Toast.makeText( this.setupListener.activity.getApplicationContext(), messageReturned, Toast.LENGTH_LONG ).show();
          }
        }

      } else {

        /* アナリティクス送信 用 */
        AnalyticsLogger.logUnexpected( backParams, 232 );
      }
    }

  }

}
