// Stand-in for Google Play Billing's client state listener, under the name the app imports:
// told when BillingClient.startConnection has set up, or when the service disconnects.
package billing;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgeListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
