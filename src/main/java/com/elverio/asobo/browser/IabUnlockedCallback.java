/*
 * Receives the result of the unlock request and only logs its response text. A null result is
 * ignored, and nothing else is done with the response.
 */
package com.elverio.asobo.browser;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.util.AppLog;

/**
 * iab_unlocked.php通信完了後の処理
 */
class IabUnlockedCallback implements ResultListener {

    final BrowserActivity activity;

    IabUnlockedCallback(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(LoadResult rs) {
        if (rs != null) {
            AppLog.debug(">>>>> iab_unlocked.php Response: " + rs.getResponseText());
        }
    }
}
