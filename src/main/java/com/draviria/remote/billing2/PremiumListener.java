/*
 * Callbacks for the outcomes of premium purchases and restores, each given a product tag.
 */
package com.draviria.remote.billing2;

public interface PremiumListener {
    void onGranted(String tag);
    void onRevoked(String tag);
    void onRestored(String tag);
    void onRestoreRevoked(String tag);
}
