/*
 * Processes the receipt server's reply. It logs the raw text, parses the response code and
 * message, and on a continuation code clears the activity's purchase state, shows the message and
 * consumes every unprocessed purchase in the history. Each failure logs its own unexpected code
 * plus the iab_play_history_response event, then stops. Paths that get through log that event once
 * at the end. After that, another sequence request is sent if the activity's purchaseReady flag is
 * set.
 */
package com.elverio.asobo.browser;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.billing.ApiUrls;
import com.elverio.asobo.billing.Purchase;
import com.elverio.util.AppLog;

/**
 * iab_receipt.php通信完了後の処理
 */
class PlayHistoryCallback implements ResultListener {

    final BrowserActivity activity;

    PlayHistoryCallback(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(LoadResult eRs) {
        Map<String, Object> params = new HashMap<String, Object>();
        // A null result logs code 207 and ends; nothing else runs.
        if (eRs == null) {
            AnalyticsLogger.logUnexpected(params, 207);
            AnalyticsLogger.logEventCycle20("iab_play_history_response", params);
        } else {
            AppLog.debug(">>>>> iab_receipt.php eResponse: " + eRs.getResponseText());
            activity.appendLog(">>>>> iab_receipt.php eResponse: " + eRs.getResponseText());

            String responseString = eRs.getResponseText();
            params.put("res_json", responseString);
            // サーバから返ってきたレスポンス
            if (responseString == null || responseString.length() <= 0) {
                AnalyticsLogger.logUnexpected(params, 208);
                AnalyticsLogger.logEventCycle20("iab_play_history_response", params);
            } else {
                // These starting values exist only for definite assignment: any path that leaves
                // the try without assigning them returns in the catch.
                int rCode = -1;
                String ePayMessage = null;
                try {
                    JSONObject json = new JSONObject(responseString);
                    // A missing key or a non-numeric code throws, so it ends up in the catch as
                    // 209.
                    rCode = Integer.parseInt(json.getString(ApiUrls.KEY_RESPONSE_CODE));
                    params.put("res_code", rCode);
                    // The message is read only when the code differs from CONNECTION_OK, so
                    // ePayMessage stays null for an OK code. If the message key is missing, the
                    // exception also lands in the catch.
                    if (rCode != ApiUrls.CONNECTION_OK) {
                        ePayMessage = json.getString(ApiUrls.KEY_MESSAGE);
                    }
                    params.put("message", ePayMessage);
                } catch (Exception e) {
                    AppLog.errorWithThrowable("!!! \u5c65\u6b74JSON\u30d1\u30fc\u30b9\u6642\u306b\u4f8b\u5916", e);
                    params.put("exception", e.toString());
                    AnalyticsLogger.logUnexpected(params, 209);
                    AnalyticsLogger.logEventCycle20("iab_play_history_response", params);
                    return;
                }
                // Only the continuation code resets state and consumes history; any other code
                // skips straight to the final event and the purchaseReady check.
                if (rCode == ApiUrls.CONTINUATION_REQUEST) {
                    // The purchase state is cleared before the history is even parsed, so it stays
                    // cleared even if a later step fails and returns.
                    activity.purchaseReady = false;
                    activity.productId = null;
                    activity.preferences.putValue("productid", "zzz");
                    activity.preferences.putValue("sequence", "zzz");
                    if (ePayMessage != null && ePayMessage.length() > 0) {
                        // The toast appears only when the server sent a non-empty message.
                        Toast.makeText(activity.getApplicationContext(), ePayMessage, Toast.LENGTH_LONG).show();
                    }
                    int iHistoryNum = 0;
                    String sHistoryList = null;
                    try {
                        // history_num and history must both be present, or code 210 is logged and
                        // nothing is consumed.
                        JSONObject json = new JSONObject(responseString);
                        iHistoryNum = json.getInt("history_num");
                        sHistoryList = json.getString("history");
                        params.put("history_num", iHistoryNum);
                        params.put("history", sHistoryList);
                    } catch (JSONException e) {
                        AppLog.errorWithThrowable("!!! iab_receipt.php \u9001\u4fe1\u5f8c \u8907\u6570\u306e\u30dd\u30a4\u30f3\u30c8\u672a\u51e6\u7406\u5206\u8ffd\u52a0\u51e6\u7406 JSONObject\u751f\u6210\u6642\u306b\u4f8b\u5916", e);
                        AnalyticsLogger.logUnexpected(params, 210);
                        AnalyticsLogger.logEventCycle20("iab_play_history_response", params);
                        return;
                    }
                    // With history_num 0 or less, nothing is consumed, but the final event and the
                    // purchaseReady check still run.
                    if (iHistoryNum > 0) {   // 未処理分が1件以上あれば消費処理
                        JSONArray historyArray = null;
                        try {
                            historyArray = new JSONArray(sHistoryList);// 未処理分のリスト
                            params.put("array_data", historyArray);
                        } catch (JSONException e) {
                            AppLog.errorWithThrowable("!!! iab_receipt.php \u9001\u4fe1\u5f8c \u8907\u6570\u306e\u30dd\u30a4\u30f3\u30c8\u672a\u51e6\u7406\u5206\u8ffd\u52a0\u51e6\u7406 JSONOArray\u751f\u6210\u6642\u306b\u4f8b\u5916", e);
                            params.put("exception", e.toString());
                            AnalyticsLogger.logUnexpected(params, 211);
                            AnalyticsLogger.logEventCycle20("iab_play_history_response", params);
                            return;
                        }
                        String sPurchaseTemp = null;  //Purchase型に変換前のString
                        List<Purchase> iabPurchaseList = new ArrayList<>();
                        // The loop runs history_num times, not the array's length. For example,
                        // history_num 2 with a three-item array reads only the first two entries,
                        // while history_num 3 with a two-item array fails at index 2 with code
                        // 212.
                        for (int i = 0; i < iHistoryNum; i++) {
                            try {
                                sPurchaseTemp = historyArray.getString(i);
                                // count and purchase are overwritten on each pass, so a failure
                                // log shows the entry that failed.
                                params.put("count", i);
                                params.put("purchase", sPurchaseTemp);
                            } catch (JSONException e) {
                                AppLog.errorWithThrowable("!!! iab_receipt.php \u9001\u4fe1\u5f8c \u8907\u6570\u306e\u30dd\u30a4\u30f3\u30c8\u672a\u51e6\u7406\u5206\u8ffd\u52a0\u51e6\u7406 JSONOArray\u304b\u3089String\u3092\u751f\u6210\u6642\u306b\u4f8b\u5916", e);
                                AnalyticsLogger.logUnexpected(params, 212);
                                AnalyticsLogger.logEventCycle20("iab_play_history_response", params);
                                return;
                            }
                            // If any entry cannot become a Purchase, the method returns with code
                            // 213, and none of the list is consumed.
                            try {
                                iabPurchaseList.add(new Purchase(sPurchaseTemp));
                            } catch (JSONException e) {
                                AppLog.errorWithThrowable("!!!  iab_receipt.php \u9001\u4fe1\u5f8c \u8907\u6570\u306econsumePurchase\u7528\u306b\u306bPurchase\u751f\u6210\u3057\u3066\u305f\u3089\u4f8b\u5916", e);
                                AnalyticsLogger.logUnexpected(params, 213);
                                AnalyticsLogger.logEventCycle20("iab_play_history_response", params);
                                return;
                            }
                        }
                        AppLog.debug(rCode + "\u8907\u6570\u89e3\u9664:" + iabPurchaseList);
                        // 未処理アイテムをまとめて消費
                        activity.billingHelper.consumePurchases(0, iabPurchaseList, activity.historyListener);
                    }
                }

                // Logged once for every path that reaches here, with whatever params were
                // gathered.
                AnalyticsLogger.logEventCycle20("iab_play_history_response", params);
                // In the continuation branch the flag was cleared above, so this re-request
                // follows only if something set it again before this point.
                if (activity.purchaseReady) {
                    // 引き続き処理が必要なら再度サーバに送信
                    activity.requestSequenceId();
                }
            }
        }
    }
}
