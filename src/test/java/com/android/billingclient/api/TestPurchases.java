package com.android.billingclient.api;

/** Lets a test put a purchase in the billing stand-in's store, as if the user had paid. */
public final class TestPurchases {
    private TestPurchases() {
    }

    public static void add(String productId, long purchaseTime) {
        BillingClient.addPurchase(productId, purchaseTime);
    }

    public static int count() {
        return BillingClient.purchases.size();
    }

    public static boolean acknowledged(int index) {
        return BillingClient.purchases.get(index).isAcknowledged();
    }

    public static void clear() {
        BillingClient.purchases.clear();
    }
}
