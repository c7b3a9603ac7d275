// Stand-in for a purchase record of the Play billing service (the app's in-app-billing helper's Purchase), which
// cannot be had here. Built from the store's JSON ("productId").
package com.draviria.remote.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String itemType;
    private final String sku;
    private final String json;
    private final String signature;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        this.signature = signature;
        // Only productId is read here; the store's JSON also carries order id, purchase token and
        // purchase state.
        this.sku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    public String getItemType() {
        return itemType;
    }
}
