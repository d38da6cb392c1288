/*
 * Finishes a single consume and then asks the server to unlock. onConsume clears the activity's
 * pending-purchase fields and turns the billing result into a result_try value. It marks a product
 * ready again only on success, then posts mode, sequence, token, result_try, response code and
 * optional message to the unlock URL. UnlockCallback reads purchaseReady and productId when the
 * reply arrives, so both must be settled before loadDefault is called.
 */
package com.elverio.asobo.browser;

import java.util.HashMap;
import java.util.Map;

import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.billing.ApiUrls;
import com.elverio.asobo.billing.BillingResult;
import com.elverio.asobo.billing.ConsumeFinishedListener;
import com.elverio.asobo.billing.Purchase;
import com.elverio.util.AppLog;

class ConsumeListener implements ConsumeFinishedListener {

    final BrowserActivity activity;

    ConsumeListener(BrowserActivity pActivity) {
        this.activity = pActivity;
    }

    @Override
    public void onConsume(Purchase purchase, BillingResult result) {

        AppLog.debug("消費通知が終了した - Purchase: " + purchase + ", result: " + result);

        // Cleared first, so only the success branch can leave a purchase marked ready for
        // UnlockCallback.
        activity.purchaseReady = false;
        activity.productId = null;

        int result_try = com.elverio.asobo.billing.ApiUrls.RESULT_TRY_DEFAULT;

        // BillingResultから処理結果を取得
        int response = result.getResponse();

        activity.appendLog("消費通知が終了した - Purchase: " + purchase +
                ", result: " + result + "responseCode:" + response);

        // On success, a non-empty product id marks that product as the next to handle. An empty or
        // null id leaves purchaseReady false.
        if (result.isSuccess()) {
            //[消費シーケンス１] 正常に消費完了している場合
            AppLog.debug("PLAYへの消費完了通知処理:成功 --- ProductID:" + purchase.getProductId());
            result_try = com.elverio.asobo.billing.ApiUrls.RESULT_TRY_SUCCESS;
            String pro_code = purchase.getProductId();
            if (pro_code != null && pro_code.length() > 0) {
                activity.purchaseReady = true;
                // 次に消費すべき情報がある場合、ここで情報を取得する
                activity.productId = purchase.getProductId();
            }

        } else if (response == 9) {

            //[消費シーケンス２] ポイント追加時点ですでにpurchase情報が存在していた場合、
            // ここで再度サーバーへ消費完了情報を送信する「結果が0を保持する」
            activity.disposeBilling();

            AppLog.debug("PLAYへの消費完了通知処理:成功（ポイント追加後）" +
                    " --- ProductID:" + purchase.getProductId());
            activity.appendLog("PLAYへの消費完了通知処理:成功（ポイント追加後）" +
                    "---ProductID:" + purchase.getProductId());

            // Response code 9 is reported to the server as 0 with a success result_try, after the
            // billing helper has been disposed.
            response = 0;
            result_try = com.elverio.asobo.billing.ApiUrls.RESULT_TRY_SUCCESS;

        } else {
            // 消費完了通知に失敗した場合
            AppLog.error(">>>>>> Playストアの消費完了通知処理:失敗 ---> 理由:" + result.getMessage());
            // Any other response is sent with the failure result_try and its original code.
            result_try = com.elverio.asobo.billing.ApiUrls.RESULT_TRY_FAILURE;
        }

        // 送信する内容（次回シーケンスID)
        String sequence_id = activity.preferences.getValue("sequence");
        // An empty stored sequence is normalised to null, so the sequence parameter is posted with
        // a null value.
        if (sequence_id == null || sequence_id.length() == 0) {
            sequence_id = null;
        }

        ApiLoader apiLoader;
        ApiUrls apiUrls = new ApiUrls(BrowserActivity.config.getLimit());

        // 送信先URL(ロック解除)
        String requestUrl = apiUrls.getUnlockUrl();

        // f_id goes in through putString, separately from the POST parameter map.
        apiLoader = new ApiLoader(activity.appGlobal, 529);
        apiLoader.putString("f_id", activity.preferences
                .getValue("f_id"));

        // 送信パラメータの保持領域
        Map<String, String> postParam = new HashMap<>();
        postParam.put(String.valueOf(com.elverio.asobo.billing.ApiUrls.PARAM_MODE),
                String.valueOf(com.elverio.asobo.billing.ApiUrls.MODE_UNLOCK));
        postParam.put(String.valueOf(
                com.elverio.asobo.billing.ApiUrls.PARAM_SEQUENCE), sequence_id);
        postParam.put(String.valueOf(
                com.elverio.asobo.billing.ApiUrls.PARAM_TOKEN),
                purchase.getToken());
        postParam.put(String.valueOf(
                com.elverio.asobo.billing.ApiUrls.PARAM_RESULT_TRY),
                String.valueOf(result_try));
        postParam.put(String.valueOf(
                com.elverio.asobo.billing.ApiUrls.PARAM_RESPONSE_CODE),
                String.valueOf(response));
        // The message parameter is added only when the result carries one.
        if (result.getMessage() != null) {
            postParam.put(String.valueOf(com.elverio.asobo.billing
                            .ApiUrls.PARAM_MESSAGE),
                    String.valueOf(result.getMessage()));
        }

        // HashMap iteration order is unspecified, so the POST parameters are added in no fixed
        // order.
        for (Map.Entry<String, String> postEntry : postParam.entrySet()) {
            AppLog.debug("POST --- BODY - KEY:" + postEntry.getKey() + " / VAL:" + postEntry.getValue());
            apiLoader.addPostParam(postEntry.getKey(), postEntry.getValue());
        }

        // Playへの消費完了通知後、ロック解除要求を行う
        apiLoader.loadDefault(requestUrl, new UnlockCallback(this));
    }
}
