// Stand-in for the Play Store's In-app Billing v3 service (the Play Store app, served by no
// registry). It answers as a store where this user has paid for nothing: billing is supported for
// "inapp", nothing is owned, the buy screen (StandInBuyActivity) ends without a purchase, and a
// consume of an unknown token is refused (ITEM_NOT_OWNED). Only a test's own call to
// addOwnedPurchase puts an owned item in.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    /** purchase token -> {productId, purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** For tests: makes the store hold a purchase (Play purchase JSON with productId and purchaseToken). */
    public synchronized void addOwnedPurchase(String purchaseData, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        owned.put(o.getString("purchaseToken"), new String[] { o.getString("productId"), purchaseData, signature });
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && "inapp".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        if (!supported(apiVersion, type)) {
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return result;
        }
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            result.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<String>();
        // In this stub every requested sku gets details, with an empty price and the sku as title.
        // The Play Store service lists only the products set up for the app, with their real price
        // and title.
        for (String sku : skus) {
            try {
                JSONObject o = new JSONObject();
                o.put("productId", sku);
                o.put("type", type);
                o.put("price", "");
                o.put("title", sku);
                o.put("description", "");
                details.add(o.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (!supported(apiVersion, type)) {
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return result;
        }
        for (String[] item : owned.values()) {
            if (item[0].equals(sku)) {
                result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return result;
            }
        }
        Intent intent = new Intent(context, StandInBuyActivity.class);
        intent.putExtra("sku", sku);
        intent.putExtra("developerPayload", developerPayload);
        PendingIntent buyIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        result.putInt("RESPONSE_CODE", OK);
        result.putParcelable("BUY_INTENT", buyIntent);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        if (!supported(apiVersion, type)) {
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return result;
        }
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // This stub returns all owned items in one answer and ignores continuationToken. The Play
        // Store service pages a long list and sets INAPP_CONTINUATION_TOKEN for the next call.
        for (String[] item : owned.values()) {
            items.add(item[0]);
            data.add(item[1]);
            signatures.add(item[2]);
        }
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) {
            return BILLING_UNAVAILABLE;
        }
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
