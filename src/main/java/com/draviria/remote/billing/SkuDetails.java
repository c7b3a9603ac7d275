/*
 * Wraps one product listing from a billing JSON response. The constructor parses the JSON once,
 * copies productId, type, price, title and description into fields, and keeps the raw text for
 * toString.
 */
package com.draviria.remote.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType;
    String productId;
    String title;
    String type;
    String price;
    String description;
    String json;
    /**
     * Missing keys do not throw, because optString is used; only text that is not a JSON object
     * raises JSONException.
     */
    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
