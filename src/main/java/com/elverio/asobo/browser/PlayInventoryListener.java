/*
 * Reacts to the result of the inventory query. On failure it stores the response code in the
 * play_enable preference, posts an error-log request with mode, code and message, and logs the
 * same values to analytics. On success it has billingHelper check purchase history and requests a
 * new sequence id when that check returns 1. Both paths fill one analytics map, which ends in the
 * iab_query_inventory_result event.
 */
package com.elverio.asobo.browser;

import java.util.HashMap;
import java.util.Map;

import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.billing.ApiUrls;
import com.elverio.asobo.billing.BillingResult;
import com.elverio.asobo.billing.IabException;
import com.elverio.asobo.billing.Inventory;
import com.elverio.asobo.billing.InventoryListener;
import com.elverio.util.AppLog;

class PlayInventoryListener implements InventoryListener {

    final BrowserActivity activity;

    PlayInventoryListener(BrowserActivity pActivity) {
        this.activity = pActivity;
    }

    @Override
    public void onQueryInventory(BillingResult pResult,
            Inventory pInventory) {

        AppLog.debug(">>>>> Playストアに対する購入済み課金アイテムの有効性確認: 終了 ---> " +
                "レスポンスに対する処理: 開始");

        HashMap<String, Object> analyticsMap = new HashMap<String, Object>();
        
        // A failure is saved and reported to the server.
        if (pResult.isFailure()) {
            AppLog.debug(">>>>> Failure");
            // Playストアへ接続できない場合はエラーログをサーバーへ送信する
            activity.preferences.putValue("play_enable", String
                    .valueOf(pResult.getResponse()));
            ApiLoader apiLoader;

            // ApiUrls is built from the shared config limit, and the error-log URL comes from it.
            ApiUrls apiUrls = new ApiUrls(BrowserActivity.config.getLimit());

            // 送信先URL
            String errorlogUrl = apiUrls.getErrorLogUrl();
            // アナリティクス用情報トレース
            analyticsMap.put("url", errorlogUrl);

            apiLoader = new ApiLoader(activity.appGlobal, 529);
            apiLoader.putString("f_id", activity.preferences
                    .getValue("f_id"));
            // アナリティクス用情報トレース
            analyticsMap.put("f_id",
                    activity.preferences
                            .getValue("f_id"));

            // 送信パラメータの保持領域
            Map<String, String> errorMap = new HashMap<>();
            // Same parameter keys as ConsumeListener's unlock request, but with the error-log mode
            // and the error code.
            errorMap.put(String.valueOf(com.elverio.asobo.billing.ApiUrls.PARAM_MODE),
                    String.valueOf(
                            com.elverio.asobo.billing.ApiUrls.MODE_ERROR_LOG));
            errorMap.put(String.valueOf(
                    com.elverio.asobo.billing.ApiUrls.PARAM_ERROR_CODE),
                    String.valueOf(pResult.getResponse()));
            // The message is posted only when the result carries one.
            if (pResult.getMessage() != null) {
                errorMap.put(String.valueOf(com.elverio.asobo.billing
                                .ApiUrls.PARAM_MESSAGE),
                        String.valueOf(pResult.getMessage()));
            }

            // アナリティクス用情報トレース:開始
            for (Map.Entry<String, String> errEntry : errorMap.entrySet()) {
                AppLog.debug("POST --- BODY - KEY:" + errEntry.getKey() + " / VAL:" + errEntry.getValue());
                apiLoader.addPostParam(errEntry.getKey(), errEntry.getValue());
                // アナリティクス用情報送出
                analyticsMap.put(errEntry.getKey(), errEntry.getValue());
            }

            // ErrorLogCallback handles the reply and only logs it.
            apiLoader.loadDefault(errorlogUrl, new ErrorLogCallback(this));
            // A failure goes to analytics twice: once as the cycle event and once as an unexpected
            // event tagged 205.
            AnalyticsLogger.logEventCycle20("iab_query_inventory_result",
                    analyticsMap);
            AnalyticsLogger.logUnexpected(analyticsMap, 205);

        } else if (pResult.isSuccess()) {

            AppLog.debug(">>>>> Success");
            try {
                // checkHistory can throw IabException. In that case the sequence request is
                // skipped, but the cycle event below is still sent.
                int res_code = activity.billingHelper.checkHistory();
                // アナリティクス用情報トレース：開始
                analyticsMap.put("history_res", res_code);

                // アナリティクス用情報トレース：終了
                activity.appendLog("Playストア履歴確認時 正常処理：" + res_code);
                // Only a history result of 1 triggers a sequence-id request; other values are only
                // logged.
                if (res_code == 1) {
                    // シーケンスＩＤ発行要求
                    activity.requestSequenceId();
                }
            } catch (IabException e) {
                AppLog.errorWithThrowable(">>> 例外発生 - IabException <<<", e);
                // アナリティクス情報トレース：開始
                analyticsMap.put("exception", e.toString());
                // The map, now holding the exception text, is logged as unexpected with tag 224
                // before the cycle event.
                AnalyticsLogger.logUnexpected(analyticsMap, 224);
            }

            // アナリティクス用情報トレース:終了
            AnalyticsLogger.logEventCycle20("iab_query_inventory_result",
                    analyticsMap);
        }
    }
}
