// Stand-in for Google Play Billing's SkuDetails. The stand-in client knows no products, so it
// never creates one.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
