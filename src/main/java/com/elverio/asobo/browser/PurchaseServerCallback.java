/*
 * Handles the server's reply after a purchase is sent. The JSON body supplies a message, shown as
 * a toast, and a numeric code. When the code equals CODE_CONSUME, the same body is parsed as a
 * Purchase and consumed through billingHelper, and the activity's consumeListener then continues
 * to the unlock request. Other codes, a null result and an empty body all end with disposeBilling.
 * Each path sends one iab_purchase_sv_response analytics event.
 */
package com.elverio.asobo.browser;

import android.widget.Toast;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.billing.Purchase;
import com.elverio.util.AppLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseServerCallback implements ResultListener {

    final BrowserActivity activity;

    PurchaseServerCallback(BrowserActivity pActivity) {
        this.activity = pActivity;
    }

    @Override
    public void onResult(LoadResult pLoadResult) {
        // Stays 0 when the body cannot be parsed or lacks a code, and is then compared with
        // CODE_CONSUME like any parsed value.
        int result_code = 0;
        Purchase p;
        HashMap<String, Object> analyticsMap = new HashMap<String, Object>();

        // アナリティクス用情報トレース:開始
        if (pLoadResult == null) {
            AnalyticsLogger.logEventCycle20("iab_purchase_sv_response", analyticsMap);
            activity.disposeBilling();
        } else {
            AppLog.debug(">>>>> サーバー送信 Response: " + pLoadResult
                    .getResponseText());
            activity.appendLog(">>> >>>>> サーバー送信 Response: " + pLoadResult
                    .getResponseText());
            // レスポンス文字列を取得し、処理を振り分ける
            String resultJsonString = pLoadResult.getResponseText();
            // A null or empty response text skips parsing entirely.
            if (resultJsonString != null && resultJsonString.length() > 0) {
                // アナリティクス用情報トレース
                analyticsMap.put("result", resultJsonString);

                try {
                    JSONObject jsonObject = new JSONObject(resultJsonString);
                    String userMessage = jsonObject
                            .getString(com.elverio.asobo.billing.ApiUrls.JSON_MESSAGE);
                    if (userMessage != null && userMessage.length() > 0) {
                        // アナリティクス用情報トレース
                        analyticsMap.put("message", userMessage);
                    }

                    // getString throws JSONException when the message key is missing. The jump to
                    // the catch then skips this toast and leaves result_code at 0.
                    Toast.makeText(activity.getApplicationContext(), userMessage,
                            Toast.LENGTH_LONG)
                            .show();

                    String resultCode = jsonObject.getString(com.elverio.asobo.billing.ApiUrls.JSON_CODE);
                    if (resultCode != null) {
                        // A non-numeric code throws NumberFormatException, which the catch of
                        // Exception also handles, leaving result_code at 0 after the toast has
                        // been shown.
                        result_code = Integer.valueOf(resultCode);
                    }

                    // アナリティクス用情報トレース
                    analyticsMap.put("code", result_code);

                } catch (Exception e) {
                    AppLog.errorWithThrowable(
                            "!!! iab_receipt.php 送信後レスポンスパンスパース時に例外", e);
                    // アナリティクス用情報トレース
                    analyticsMap.put("exception", e.toString());
                }
                // 結果コードが消費要求を示す場合、Purchaseを生成してPlayへの消費処理を行う
                if (result_code == com.elverio.asobo.billing.ApiUrls.CODE_CONSUME) {

                    // The whole response body doubles as the purchase JSON. consume is called with
                    // 9, and consumeListener receives its outcome.
                    try {
                        p = new Purchase(resultJsonString);
                        activity.billingHelper.consume(9, p, activity.consumeListener);
                    } catch (JSONException e) {
                        AppLog.errorWithThrowable(
                                "!!! 課金系処理をサーバーへ送信・ポイント追加後、play" +
                                        "への消費処理用にPurchase生成してたら例外", e);
                        // アナリティクス用情報トレース
                        analyticsMap.put("exception", e.toString());
                        // If the body cannot be turned into a Purchase, billing is disposed
                        // instead of consumed.
                        activity.disposeBilling();
                    }
                } else {
                    // 次の処理はない。
                    activity.disposeBilling();
                }
                // アナリティクス用情報トレース:終了
                AnalyticsLogger.logEventCycle20("iab_purchase_sv_response", analyticsMap);
            } else {
                // アナリティクス用情報トレース:終了
                AnalyticsLogger.logEventCycle20("iab_purchase_sv_response", analyticsMap);
                activity.disposeBilling();
            }
        }
    }
}
