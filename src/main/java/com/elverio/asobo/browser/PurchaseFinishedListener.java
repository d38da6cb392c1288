/*
 * Ends a purchase attempt. A failure with response code 7 hands off to sendConsumeRequest. Any
 * other failure clears productId and purchaseReady and disposes billingHelper, setting it to null
 * so later code sees no helper. A successful result is only logged here.
 */
package com.elverio.asobo.browser;

import com.elverio.asobo.billing.BillingResult;
import com.elverio.asobo.billing.Purchase;
import com.elverio.asobo.billing.PurchaseCallback;
import com.elverio.util.AppLog;

/**
 * 課金後のコールバック
 */
class PurchaseFinishedListener implements PurchaseCallback {

    final BrowserActivity activity;

    PurchaseFinishedListener(BrowserActivity pActivity) {
        this.activity = pActivity;
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {

        AppLog.debug(">>> 課金処理終了通知リスナー - " +
                "RESULT: " + result + " / PURCHASE: " + purchase);

        AppLog.debug(">>> 課金結果詳細 --- response code:" + result.getResponse() +
                " / response msg:" + result.getMessage());

        activity.appendLog(">>> 課金結果詳細 --- response code:" + result.getResponse() +
                " / response msg:" + result.getMessage());

        if (result.isFailure()) {

            // Response 7 is the one failure case that continues the flow instead of resetting it.
            if (result.getResponse() == 7) {
                // 既にアイテムは購入済みでロックされているのでサーバーから解除に必要な情報を取得する
                AppLog.debug(">>> 既にアイテムは購入済みでロックされているの" +
                        "でサーバーから解除に必要な情報を取得する");
                activity.sendConsumeRequest();
            } else {
                // 以下の場合は処理対象設定をクリアする（すでに課金に失敗済みのため）
                AppLog.debug("課金失敗 - 課金前ログをクリアする");
                activity.productId = null;
                activity.purchaseReady = false;
                // The guard lets this path run safely when the helper has already been cleared.
                if (activity.billingHelper != null) {
                    activity.billingHelper.dispose();
                    activity.billingHelper = null;
                }
            }

        } else {
            AppLog.debug("課金処理終了通知リスナー - 課金自体は成功 --> DBへ課金情報ストア: 開始");
            AppLog.debug("Playストアへ消費完了通知");
        }
    }
}
