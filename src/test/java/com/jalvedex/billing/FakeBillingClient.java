/*
 * A BillingClient subclass that BillingTest puts into PPYBilling's field. startConnection marks
 * the client ready, and queryProductDetailsAsync answers with one product. launchBillingFlow
 * numbers each order from a counter, records the purchase as owned and posts it to the buyer.
 * queryPurchasesAsync lists the owned purchases, and consumeAsync removes one by token. Each
 * answer is posted to the main looper. packageName and consumeErrors let a test change the next
 * purchases and consumes. The remaining overrides throw UnsupportedOperationException.
 */
package com.jalvedex.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evtatra.slots.BuildConfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Test-only stand-in for Play's billing client, paid: it sells one product and answers a launched
 * purchase flow with a purchase of it, which stays owned until it is consumed. Answers come later
 * on the main looper, as the real client's do.
 */
class FakeBillingClient extends BillingClient {
    /**
     * Posted answers run only when the main looper processes them, which is never inside the call
     * that posted them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Gets every launched purchase; BillingTest passes the PPYBilling instance here.
     */
    private final PurchasesUpdatedListener buyer;
    private final String productId;
    /**
     * Purchases that were launched and not yet consumed; tests read it directly, and a successful
     * consume removes one by its purchase token.
     */
    final List<Purchase> owned = new ArrayList<>();
    /** packageName written into the next purchases. */
    String packageName = BuildConfig.APPLICATION_ID;
    /** How many consumes to answer with an error before they succeed. */
    int consumeErrors;
    /**
     * Set by startConnection, cleared by endConnection, and reported by isReady.
     */
    private boolean ready;
    /**
     * Counts launchBillingFlow calls. The third call gives order "GPA.0000-3", "token-3",
     * "payload-3" and "signature-3".
     */
    private int orders;

    FakeBillingClient(PurchasesUpdatedListener buyer, String productId) {
        this.buyer = buyer;
        this.productId = productId;
    }

    /**
     * Builds a BillingResult with the given code and the debug message "fake " followed by that
     * code.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("fake " + code).build();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Ready is set before the setup answer is posted, so isReady is already true while that
        // answer waits on the looper.
        ready = true;
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        main.post(() -> {
            try {
                // ProductDetails is built through its private JSON-string constructor by
                // reflection. The one-time offer is priceAmountMicros 2990000, which is 2.99 USD,
                // to match "$2.99".
                Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
                c.setAccessible(true);
                ProductDetails details = c.newInstance(new JSONObject().put("productId", productId)
                        .put("type", ProductType.INAPP).put("title", "coins").put("name", "coins")
                        .put("description", "coins").put("skuDetailsToken", "details-token")
                        .put("oneTimePurchaseOfferDetails", new JSONObject().put("priceAmountMicros", 2990000)
                                .put("priceCurrencyCode", "USD").put("formattedPrice", "$2.99")).toString());
                listener.onProductDetailsResponse(result(BillingResponseCode.OK), Collections.singletonList(details));
            } catch (Exception e) {
                // Any failure while building the product is rethrown as an AssertionError from the
                // looper, so it ends the test instead of being swallowed.
                throw new AssertionError(e);
            }
        });
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The counter goes up before use, so the first order is numbered 1.
        orders++;
        try {
            Purchase p = new Purchase(new JSONObject().put("orderId", "GPA.0000-" + orders)
                    .put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + orders).put("developerPayload", "payload-" + orders)
                    .toString(), "signature-" + orders);
            // The purchase is owned before its update is posted, so a query made right after the
            // launch already lists it.
            owned.add(p);
            main.post(() -> buyer.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(p)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The launch itself returns OK at once; the purchase arrives later through the buyer.
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // The copy is taken now, so consumes made before the answer runs do not change the list
        // that is sent.
        List<Purchase> list = new ArrayList<>(owned);
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        // ERROR stands while consumeErrors counts down. With consumeErrors = 1, the first consume
        // answers ERROR and keeps the purchase, and the next consume removes it and answers OK. A
        // token that is not owned answers ITEM_NOT_OWNED.
        int code = BillingResponseCode.ERROR;
        if (consumeErrors > 0)
            consumeErrors--;
        else if (owned.removeIf(p -> p.getPurchaseToken().equals(token)))
            code = BillingResponseCode.OK;
        else
            code = BillingResponseCode.ITEM_NOT_OWNED;
        // The result is built before posting, so the answer keeps the code chosen at call time.
        BillingResult r = result(code);
        main.post(() -> listener.onConsumeResponse(r, token));
    }

    // ---- not used by the game

    @Override
    public int getConnectionState() {
        // Throwing makes any call to the overrides below fail the test at once, instead of
        // returning a made-up answer.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
        throw new UnsupportedOperationException();
    }
}
