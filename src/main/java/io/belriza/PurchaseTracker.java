/*
 * Automatic in-app purchase tracking: while connected to Google Play Billing, each completed
 * purchase is looked up for its price and published as a jt_purchase event with that price and
 * currency as its money.
 */
package io.belriza;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Connects a Google Play Billing client and listens for purchase updates on it. For each purchased
 * product it queries the in-app product details through the same client and, from the query
 * callback, publishes a JtPurchaseEvent with the product id, the purchase token and, when a
 * one-time offer is present, its price as Money. connect and disconnect create and drop the client
 * under this object's lock, and publish reads it under the same lock, so a publish after
 * disconnect does nothing.
 */
class PurchaseTracker implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Action name given to every event this tracker publishes.
     */
    static final String PURCHASE_ACTION = "purchase";

    private final BaseBelriZaSdk sdk;
    /**
     * Null before connect, after disconnect, or when setting up the client failed; read and
     * written only under this object's lock.
     */
    private BillingClient client;

    PurchaseTracker(@NonNull BaseBelriZaSdk sdk) {
        this.sdk = sdk;
    }

    synchronized void connect() {
        // A second connect while a client exists does nothing, so at most one client is connected
        // at a time.
        if (client != null) {
            return;
        }
        // Catching Throwable also covers errors raised when the billing classes cannot be loaded.
        // The field is reset to null even if build succeeded and startConnection threw, so publish
        // sees no client and a later connect can try again.
        try {
            client = BillingClient.newBuilder(sdk.context).setListener(this).enablePendingPurchases().build();
            client.startConnection(this);
        } catch (Throwable e) {
            // the app does not ship Google Play Billing
            client = null;
            sdk.logger.error("Failed to set up automatic in-app purchase tracking", e);
        }
    }

    synchronized void disconnect() {
        if (client != null) {
            client.endConnection();
            client = null;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            sdk.logger.warn("Billing setup failed: " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // No reconnect happens here, and the client stays set, so connect will not build a new one
        // until disconnect has cleared it.
        sdk.logger.debug("Billing service disconnected");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Failed or cancelled updates, and an OK result without a purchase list, are ignored.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // A purchase can hold several products; each gets its own details query and its own
            // event, all with the same token.
            for (String productId : purchase.getProducts()) {
                publish(productId, purchase.getPurchaseToken());
            }
        }
    }

    private void publish(String productId, String token) {
        BillingClient billingClient;
        // The client is copied under the lock and the copy is used, so the query runs without
        // holding the lock even if disconnect clears the field meanwhile.
        synchronized (this) {
            billingClient = client;
        }
        if (billingClient == null) {
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()))
            .build();
        billingClient.queryProductDetailsAsync(params, (result, details) -> {
            // A failed query or an empty result only logs a warning; no event is sent for that
            // product.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                sdk.logger.warn("No product details for purchase of " + productId);
                return;
            }
            // Only the first details entry is read, since the query names a single product id.
            ProductDetails.OneTimePurchaseOfferDetails offer = details.get(0).getOneTimePurchaseOfferDetails();
            JtPurchaseEvent event = new JtPurchaseEvent(PURCHASE_ACTION, productId, token, BillingClient.ProductType.INAPP);
            if (offer != null) {
                // Micros are turned into currency units: 990000 micros becomes 0.99 in the offer's
                // currency code. Without a one-time offer the event is still published, just
                // without money.
                event.setMoney(new Money(offer.getPriceAmountMicros() / 1_000_000.0, offer.getPriceCurrencyCode()));
            }
            sdk.publishEvent(event);
        });
    }
}
