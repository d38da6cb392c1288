/*
 * Receives the server's reply to PlayInventoryListener's error-log post and only logs its text. A
 * null result is ignored, and nothing goes back to the listener.
 */
package com.elverio.asobo.browser;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.util.AppLog;

class ErrorLogCallback implements ResultListener {

    final PlayInventoryListener listener;

    ErrorLogCallback(PlayInventoryListener pListener) {
        this.listener = pListener;
    }

    @Override
    public void onResult(LoadResult pLoadResult) {
        String jsonResult = null;

        if (pLoadResult != null) {
            jsonResult = pLoadResult.getResponseText();
            AppLog.debug(">>>>> iab_errorlog.php Response: " + jsonResult);
        }
    }
}
