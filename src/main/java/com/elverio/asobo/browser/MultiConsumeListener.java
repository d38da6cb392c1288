/*
 * Handles the outcome of consuming several purchases at once. The two untyped lists are read in
 * parallel, and each Purchase is paired with the BillingResult at the same index. Each pair is
 * reported through reportPurchaseResult with that purchase's own sequence id. The activity's
 * pending-purchase fields are cleared first, and unlike ConsumeListener nothing here sets them
 * again.
 */
package com.elverio.asobo.browser;

import java.util.List;

import com.elverio.asobo.billing.BillingResult;
import com.elverio.asobo.billing.HistoryListener;
import com.elverio.asobo.billing.Purchase;
import com.elverio.util.AppLog;

class MultiConsumeListener implements HistoryListener {

    final BrowserActivity activity;

    MultiConsumeListener(BrowserActivity pActivity) {
        this.activity = pActivity;
    }

    @Override
    public void onConsumeAll(List purchaseList, List resultList) {
        AppLog.debug("消費通知が終了した（複数処理） - Purchase: " + purchaseList + ", " +
                "result: " + resultList);
        activity.appendLog("消費通知が終了した（複数処理） - Purchase: " + purchaseList + ", " +
                "result: " + resultList);

        activity.purchaseReady = false;
        activity.productId = null;

        // If either list is null, the call ends after the state reset.
        if (purchaseList == null || resultList == null) {
            return;
        }

        // The loop count comes from the purchase list, so resultList needs at least as many
        // entries.
        int size = purchaseList.size();
        for (int i = 0; i < size; i++) {
            Purchase purchase = (Purchase) purchaseList.get(i);

            String productId = purchase.getProductId();
            String token = purchase.getToken();
            String seqid = purchase.getSeqId();

            BillingResult result = (BillingResult) resultList.get(i);
            int responseCode = result.getResponse();
            String message = result.getMessage();
            int result_try = com.elverio.asobo.billing.ApiUrls.RESULT_TRY_FAILURE;
            // Only response code 0 counts as success. Any other code, including 9, which
            // ConsumeListener treats as success, is reported as a failure.
            if (responseCode == 0) {
                // 購入結果情報（正常）
                result_try = com.elverio.asobo.billing.ApiUrls.RESULT_TRY_SUCCESS;
            }

            AppLog.debug("token:" + token);
            AppLog.debug("productId:" + productId);
            AppLog.debug("seqId:" + seqid);
            AppLog.debug("responseCode:" + responseCode);
            AppLog.debug("message:" + message);
            AppLog.debug("result_try:" + result_try);

            activity.reportPurchaseResult(seqid, token, result_try, responseCode, message);
        }
    }
}
