/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing). The billing
 * library is served, but it only talks to the Play Store's billing service, which no machine here
 * has; this stand-in takes the place of that service. It connects at once and reports no purchase:
 * it knows no product and sells nothing. Only code among the tests can make it report one.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int SERVICE_DISCONNECTED = -1;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    static final List<StubClient> CONNECTED = new CopyOnWriteArrayList<>();
    static final Map<String, ProductDetails> PRODUCTS = new ConcurrentHashMap<>();

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new StubClient(listener);
        }
    }

    static final class StubClient extends BillingClient {
        final PurchasesUpdatedListener listener;
        private volatile boolean ready;

        StubClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // Connects at once and calls the setup listener synchronously with OK, unlike Play
            // Billing, which binds to the Play Store service and reports the result later.
            ready = true;
            CONNECTED.add(this);
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        }

        @Override
        public void endConnection() {
            ready = false;
            CONNECTED.remove(this);
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
            if (!ready) {
                detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), Collections.emptyList());
                return;
            }
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails known = PRODUCTS.get(product.productId);
                if (known != null && known.getProductType().equals(product.productType)) {
                    details.add(known);
                }
            }
            // Details come only from the static PRODUCTS map, and the listener runs synchronously,
            // unlike Play Billing, which queries Play asynchronously.
            detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
        }
    }
}
