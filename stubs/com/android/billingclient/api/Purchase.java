// Stand-in for Google Play Billing's Purchase. The stand-in client never creates one; only a test
// does, through the public constructor, and hands it to BillingClient.setOwnedPurchasesForTest.
package com.android.billingclient.api;

import java.util.ArrayList;

public final class Purchase {
    private final String sku;
    private final boolean acknowledged;

    /** Test hook: a purchase of one sku, with the token "token-" + sku. */
    public Purchase(String sku, boolean acknowledged) {
        this.sku = sku;
        this.acknowledged = acknowledged;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        // Derived from the sku; Play Billing reads the token from the purchase data.
        return "token-" + sku;
    }
}
