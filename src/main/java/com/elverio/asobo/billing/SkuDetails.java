/*
 * Wraps one product description received as JSON, keeping the raw text and the item type alongside
 * the fields parsed from it. The constructor parses once; getProductId and toString then read the
 * stored results.
 */
package com.elverio.asobo.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品の情報を保持します。
 */
public class SkuDetails {
    String itemType;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    /**
     * インスンタンスを初期化します。
     * @param itemType アイテムのタイプ
     * @param json JSON
     * @throws JSONException JSONにエラーがあったとき
     */
    @SuppressWarnings("nls")
    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        // new JSONObject throws JSONException when the text is not a JSON object, so no instance
        // is built from bad JSON. optString gives "" for any absent field; for example, JSON
        // without "price" leaves price as "".
        JSONObject o = new JSONObject(this.json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    /**
     * 商品ID を取得します。
     * @return 商品ID
     */
    public String getProductId() { return productId; }

    /**
     * テキスト表現を取得します。
     * @return テキスト
     */
    @Override
    public String toString() { return "SkuDetails:" + json; }
}
