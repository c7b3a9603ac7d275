/*
 * Collects SKU details and purchases in two hash maps keyed by each item's id, so adding an item
 * whose id is already present replaces the earlier one. Callers read purchases back one at a time
 * by SKU or as a list of the SKUs of one item type.
 */
package com.draviria.remote.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 */
public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails skuDetails) {
        skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
    }

    List<String> getPurchaseSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        // The result order follows HashMap iteration and is unspecified.
        for(Purchase purchase: purchaseMap.values()){
            if(purchase.getItemType().equals(itemType)){
                result.add(purchase.getSku());
            }
        }
        return result;
    }
}
