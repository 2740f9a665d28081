// Stand-in for Google Play Billing's SkuDetailsResponseListener: receives the product-details query's answer.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails);
}
