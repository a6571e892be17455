/*
 * Test-only purchases on the Play Billing stand-in: the store sells the product at the price and
 * every connected client's listener is told of the purchase. This code lies among the tests alone.
 */
package com.android.billingclient.api;

import java.util.Collections;

public final class TestStore {
    private TestStore() {}

    public static void purchase(String productId, String purchaseToken, long priceAmountMicros, String priceCurrencyCode) {
        BillingClient.PRODUCTS.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, new ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode)));
        Purchase purchase = new Purchase(Collections.singletonList(productId), purchaseToken, Purchase.PurchaseState.PURCHASED);
        for (BillingClient.StubClient client : BillingClient.CONNECTED) {
            client.listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
    }
}
