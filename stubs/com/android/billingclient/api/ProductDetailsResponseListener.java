// Stand-in for Google Play Billing (com.android.billingclient), not served here: see BillingClient.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
