// Stand-in for Google Play Billing's PurchasesUpdatedListener: receives the purchase flow's outcome.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
