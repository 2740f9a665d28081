// Stand-in for Google Play Billing's BillingClient (the real library cannot be had here).
// It always answers "unpaid": setup succeeds, no purchases are owned, the products asked for are
// listed, and launchBillingFlow buys nothing. Only a test's call to setOwnedPurchasesForTest makes a purchase
// known. Callbacks are posted to the main looper, as the real client delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private static volatile List<Purchase> ownedPurchases = Collections.emptyList();

    /** Test hook: the purchases queryPurchasesAsync reports as owned (null or empty: none). */
    public static void setOwnedPurchasesForTest(List<Purchase> purchases) {
        ownedPurchases = purchases == null ? Collections.<Purchase>emptyList() : new ArrayList<>(purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no checks; Play Billing's build throws IllegalArgumentException when no
         * purchases listener is set or pending purchases are not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Runs r later on the main thread, unless the connection has been ended by then. */
    private void post(Runnable r) {
        handler.post(() -> {
            if (!ended) r.run();
        });
    }

    private BillingResult result() {
        return new BillingResult(ended ? BillingResponseCode.SERVICE_DISCONNECTED : BillingResponseCode.OK);
    }

    public void startConnection(AcknowledgeListener stateListener) {
        ended = false;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ended = true;
    }

    /**
     * skuType is ignored, so every owned purchase is reported, where Play Billing answers only for
     * the type asked.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        BillingResult result = result();
        List<Purchase> owned = new ArrayList<>(ownedPurchases);
        post(() -> responseListener.onQueryPurchasesResponse(result, owned));
    }

    /** Lists each product asked for, so the purchase flow can start (and then buys nothing). */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result = result();
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        post(() -> responseListener.onSkuDetailsResponse(result, details));
    }

    /** Buys nothing: the purchases listener hears USER_CANCELED with no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        if (listener != null) post(() -> listener.onPurchasesUpdated(result, null));
        // Returned at once as USER_CANCELED; Play Billing returns OK when the purchase screen
        // opens.
        return result;
    }

    public void acknowledgePurchase(AcknowledgeParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = result();
        post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}
