/*
 * Receives the unlock reply requested by ConsumeListener and logs it. When the activity still has
 * purchaseReady true and a non-empty productId, it requests a new sequence id to start the next
 * purchase. A null result does nothing.
 */
package com.elverio.asobo.browser;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.util.AppLog;

class UnlockCallback implements ResultListener {

    final ConsumeListener listener;

    UnlockCallback(ConsumeListener pListener) {
        this.listener = pListener;
    }

    @Override
    public void onResult(LoadResult pLoadResult) {

        String jsonResult = null;

        if (pLoadResult != null) {
            jsonResult = pLoadResult.getResponseText();
            AppLog.debug(">>>>> iab_unlocked.php Response: " + jsonResult);

            // 消費処理の完了を受け取る。(購入処理フラグが存在すること＆実際に購入処理情報があること）
            if (listener.activity.purchaseReady && listener.activity.productId.length() > 0) {

                AppLog.debug(">>>>> 消費処理:完了 --> 新規課金: 開始");

                // 新規課金のためのシーケンスＩＤ実行要求
                listener.activity.requestSequenceId();
            }
        }
    }
}
