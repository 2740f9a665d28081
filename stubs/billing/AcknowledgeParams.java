// Stand-in for Google Play Billing's acknowledge-purchase params, under the name the app imports:
// the token of the purchase BillingClient.acknowledgePurchase is to acknowledge.
package billing;

public final class AcknowledgeParams {
    private final String purchaseToken;

    private AcknowledgeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgeParams build() {
            // A null token passes here; Play Billing's build throws IllegalArgumentException.
            return new AcknowledgeParams(purchaseToken);
        }
    }
}
