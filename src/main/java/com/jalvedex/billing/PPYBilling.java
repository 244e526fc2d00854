/*
 * Wraps the platform's billing client for one-time in-app product purchases. The constructor opens
 * the connection. A successful setup loads product details and owned purchases. purchase() starts
 * the store's purchase flow. Each purchase that comes back is stored by its token, and its order
 * id is persisted with that token before the purchase is sent to a server for verification. The
 * server's reply (onIABFinished) finds the purchase again through its order id and consumes it.
 * Only a successful consume reports success to the listeners and removes the purchase from both
 * stores.
 */
package com.jalvedex.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.jalvedex.base.PPYDataStoreHelper;
import com.jalvedex.base.PPYIABInterfaceBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One object is the listener for all five billing callbacks: purchase updates, connection state,
 * product details, owned-purchase queries and consume results. These callbacks, and the server
 * reply in onIABFinished, share _purchases, mDataStoreHelper and the inherited listening list.
 */
public class PPYBilling extends PPYBilling15 implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener {
    private static final String TAG = "IABv6";
    private final boolean mDebugLog;
    /**
     * Product ids sent in the details query; only ids returned by the store end up in
     * _productDetailsList, so an id missing from this list can never be bought through purchase().
     */
    private static final List<String> allProductList = List.of(
        "com.evtatra.slots.coins.0999",
        "com.evtatra.slots.coins.09999",
        "com.evtatra.slots.coins.1999",
        "com.evtatra.slots.coins.20000",
        "com.evtatra.slots.coins.299",
        "com.evtatra.slots.coins.32000",
        "com.evtatra.slots.coins.48000",
        "com.evtatra.slots.coins.499",
        "com.evtatra.slots.coins.4999",
        "com.evtatra.slots.coins.8000",
        "com.evtatra.slots.coins.80000",
        "com.evtatra.slots.coins.bronze.10000",
        "com.evtatra.slots.coins.bronze.108000",
        "com.evtatra.slots.coins.bronze.1080000",
        "com.evtatra.slots.coins.bronze.11000",
        "com.evtatra.slots.coins.bronze.12000",
        "com.evtatra.slots.coins.bronze.132000",
        "com.evtatra.slots.coins.bronze.1320000",
        "com.evtatra.slots.coins.bronze.15000",
        "com.evtatra.slots.coins.bronze.168000",
        "com.evtatra.slots.coins.bronze.1680000",
        "com.evtatra.slots.coins.bronze.18000",
        "com.evtatra.slots.coins.bronze.22000",
        "com.evtatra.slots.coins.bronze.24000",
        "com.evtatra.slots.coins.bronze.240000",
        "com.evtatra.slots.coins.bronze.26400",
        "com.evtatra.slots.coins.bronze.264000",
        "com.evtatra.slots.coins.bronze.28000",
        "com.evtatra.slots.coins.bronze.28800",
        "com.evtatra.slots.coins.bronze.288000",
        "com.evtatra.slots.coins.bronze.3000",
        "com.evtatra.slots.coins.bronze.3300",
        "com.evtatra.slots.coins.bronze.3600",
        "com.evtatra.slots.coins.bronze.36000",
        "com.evtatra.slots.coins.bronze.360000",
        "com.evtatra.slots.coins.bronze.43200",
        "com.evtatra.slots.coins.bronze.432000",
        "com.evtatra.slots.coins.bronze.4500",
        "com.evtatra.slots.coins.bronze.52800",
        "com.evtatra.slots.coins.bronze.528000",
        "com.evtatra.slots.coins.bronze.5400",
        "com.evtatra.slots.coins.bronze.60000",
        "com.evtatra.slots.coins.bronze.600000",
        "com.evtatra.slots.coins.bronze.6600",
        "com.evtatra.slots.coins.bronze.66000",
        "com.evtatra.slots.coins.bronze.660000",
        "com.evtatra.slots.coins.bronze.67200",
        "com.evtatra.slots.coins.bronze.672000",
        "com.evtatra.slots.coins.bronze.72000",
        "com.evtatra.slots.coins.bronze.720000",
        "com.evtatra.slots.coins.bronze.8400",
        "com.evtatra.slots.coins.bronze.90000",
        "com.evtatra.slots.coins.bronze.900000",
        "com.evtatra.slots.coins.bronze.new.11000",
        "com.evtatra.slots.coins.bronze.new.14000",
        "com.evtatra.slots.coins.bronze.new.5000",
        "com.evtatra.slots.coins.bronze.new.5500",
        "com.evtatra.slots.coins.bronze.new.6000",
        "com.evtatra.slots.coins.bronze.new.7500",
        "com.evtatra.slots.coins.bronze.new.9000",
        "com.evtatra.slots.coins.bronze200.15000",
        "com.evtatra.slots.coins.bronze200.180000",
        "com.evtatra.slots.coins.bronze200.1800000",
        "com.evtatra.slots.coins.bronze200.30000",
        "com.evtatra.slots.coins.bronze200.72000",
        "com.evtatra.slots.coins.bronze200.720000",
        "com.evtatra.slots.coins.bronze300.20000",
        "com.evtatra.slots.coins.bronze300.240000",
        "com.evtatra.slots.coins.bronze300.2400000",
        "com.evtatra.slots.coins.bronze300.40000",
        "com.evtatra.slots.coins.bronze300.96000",
        "com.evtatra.slots.coins.bronze300.960000",
        "com.evtatra.slots.coins.diamond.105000",
        "com.evtatra.slots.coins.diamond.1176000",
        "com.evtatra.slots.coins.diamond.11760000",
        "com.evtatra.slots.coins.diamond.126000",
        "com.evtatra.slots.coins.diamond.154000",
        "com.evtatra.slots.coins.diamond.168000",
        "com.evtatra.slots.coins.diamond.1680000",
        "com.evtatra.slots.coins.diamond.184800",
        "com.evtatra.slots.coins.diamond.1848000",
        "com.evtatra.slots.coins.diamond.196000",
        "com.evtatra.slots.coins.diamond.201600",
        "com.evtatra.slots.coins.diamond.2016000",
        "com.evtatra.slots.coins.diamond.21000",
        "com.evtatra.slots.coins.diamond.23100",
        "com.evtatra.slots.coins.diamond.25200",
        "com.evtatra.slots.coins.diamond.252000",
        "com.evtatra.slots.coins.diamond.2520000",
        "com.evtatra.slots.coins.diamond.302400",
        "com.evtatra.slots.coins.diamond.3024000",
        "com.evtatra.slots.coins.diamond.31500",
        "com.evtatra.slots.coins.diamond.369600",
        "com.evtatra.slots.coins.diamond.3696000",
        "com.evtatra.slots.coins.diamond.37800",
        "com.evtatra.slots.coins.diamond.420000",
        "com.evtatra.slots.coins.diamond.4200000",
        "com.evtatra.slots.coins.diamond.46200",
        "com.evtatra.slots.coins.diamond.462000",
        "com.evtatra.slots.coins.diamond.4620000",
        "com.evtatra.slots.coins.diamond.470400",
        "com.evtatra.slots.coins.diamond.4704000",
        "com.evtatra.slots.coins.diamond.504000",
        "com.evtatra.slots.coins.diamond.5040000",
        "com.evtatra.slots.coins.diamond.58800",
        "com.evtatra.slots.coins.diamond.630000",
        "com.evtatra.slots.coins.diamond.6300000",
        "com.evtatra.slots.coins.diamond.70000",
        "com.evtatra.slots.coins.diamond.756000",
        "com.evtatra.slots.coins.diamond.7560000",
        "com.evtatra.slots.coins.diamond.77000",
        "com.evtatra.slots.coins.diamond.84000",
        "com.evtatra.slots.coins.diamond.924000",
        "com.evtatra.slots.coins.diamond.9240000",
        "com.evtatra.slots.coins.diamond.new.35000",
        "com.evtatra.slots.coins.diamond.new.38500",
        "com.evtatra.slots.coins.diamond.new.42000",
        "com.evtatra.slots.coins.diamond.new.52500",
        "com.evtatra.slots.coins.diamond.new.63000",
        "com.evtatra.slots.coins.diamond.new.77000",
        "com.evtatra.slots.coins.diamond.new.98000",
        "com.evtatra.slots.coins.diamond200.105000",
        "com.evtatra.slots.coins.diamond200.1260000",
        "com.evtatra.slots.coins.diamond200.12600000",
        "com.evtatra.slots.coins.diamond200.210000",
        "com.evtatra.slots.coins.diamond200.504000",
        "com.evtatra.slots.coins.diamond200.5040000",
        "com.evtatra.slots.coins.diamond300.140000",
        "com.evtatra.slots.coins.diamond300.1680000",
        "com.evtatra.slots.coins.diamond300.16800000",
        "com.evtatra.slots.coins.diamond300.280000",
        "com.evtatra.slots.coins.diamond300.672000",
        "com.evtatra.slots.coins.diamond300.6720000",
        "com.evtatra.slots.coins.gold.108000",
        "com.evtatra.slots.coins.gold.1080000",
        "com.evtatra.slots.coins.gold.11250",
        "com.evtatra.slots.coins.gold.132000",
        "com.evtatra.slots.coins.gold.1320000",
        "com.evtatra.slots.coins.gold.13500",
        "com.evtatra.slots.coins.gold.150000",
        "com.evtatra.slots.coins.gold.1500000",
        "com.evtatra.slots.coins.gold.16500",
        "com.evtatra.slots.coins.gold.165000",
        "com.evtatra.slots.coins.gold.1650000",
        "com.evtatra.slots.coins.gold.168000",
        "com.evtatra.slots.coins.gold.1680000",
        "com.evtatra.slots.coins.gold.180000",
        "com.evtatra.slots.coins.gold.1800000",
        "com.evtatra.slots.coins.gold.21000",
        "com.evtatra.slots.coins.gold.225000",
        "com.evtatra.slots.coins.gold.2250000",
        "com.evtatra.slots.coins.gold.25000",
        "com.evtatra.slots.coins.gold.270000",
        "com.evtatra.slots.coins.gold.2700000",
        "com.evtatra.slots.coins.gold.27500",
        "com.evtatra.slots.coins.gold.30000",
        "com.evtatra.slots.coins.gold.330000",
        "com.evtatra.slots.coins.gold.3300000",
        "com.evtatra.slots.coins.gold.37500",
        "com.evtatra.slots.coins.gold.420000",
        "com.evtatra.slots.coins.gold.4200000",
        "com.evtatra.slots.coins.gold.45000",
        "com.evtatra.slots.coins.gold.55000",
        "com.evtatra.slots.coins.gold.60000",
        "com.evtatra.slots.coins.gold.600000",
        "com.evtatra.slots.coins.gold.66000",
        "com.evtatra.slots.coins.gold.660000",
        "com.evtatra.slots.coins.gold.70000",
        "com.evtatra.slots.coins.gold.72000",
        "com.evtatra.slots.coins.gold.720000",
        "com.evtatra.slots.coins.gold.7500",
        "com.evtatra.slots.coins.gold.8250",
        "com.evtatra.slots.coins.gold.9000",
        "com.evtatra.slots.coins.gold.90000",
        "com.evtatra.slots.coins.gold.900000",
        "com.evtatra.slots.coins.gold.new.12500",
        "com.evtatra.slots.coins.gold.new.13750",
        "com.evtatra.slots.coins.gold.new.15000",
        "com.evtatra.slots.coins.gold.new.18750",
        "com.evtatra.slots.coins.gold.new.22500",
        "com.evtatra.slots.coins.gold.new.27500",
        "com.evtatra.slots.coins.gold.new.35000",
        "com.evtatra.slots.coins.gold200.180000",
        "com.evtatra.slots.coins.gold200.37500",
        "com.evtatra.slots.coins.gold200.450000",
        "com.evtatra.slots.coins.gold200.4500000",
        "com.evtatra.slots.coins.gold200.75000",
        "com.evtatra.slots.coins.gold300.240000",
        "com.evtatra.slots.coins.gold300.2400000",
        "com.evtatra.slots.coins.gold300.50000",
        "com.evtatra.slots.coins.gold300.600000",
        "com.evtatra.slots.coins.gold300.6000000",
        "com.evtatra.slots.coins.new.199",
        "com.evtatra.slots.coins.new.299",
        "com.evtatra.slots.coins.new.499",
        "com.evtatra.slots.coins.new.999",
        "com.evtatra.slots.coins.platinum.105600",
        "com.evtatra.slots.coins.platinum.1056000",
        "com.evtatra.slots.coins.platinum.112000",
        "com.evtatra.slots.coins.platinum.115200",
        "com.evtatra.slots.coins.platinum.1152000",
        "com.evtatra.slots.coins.platinum.12000",
        "com.evtatra.slots.coins.platinum.13200",
        "com.evtatra.slots.coins.platinum.14400",
        "com.evtatra.slots.coins.platinum.144000",
        "com.evtatra.slots.coins.platinum.1440000",
        "com.evtatra.slots.coins.platinum.172800",
        "com.evtatra.slots.coins.platinum.1728000",
        "com.evtatra.slots.coins.platinum.18000",
        "com.evtatra.slots.coins.platinum.211200",
        "com.evtatra.slots.coins.platinum.2112000",
        "com.evtatra.slots.coins.platinum.21600",
        "com.evtatra.slots.coins.platinum.240000",
        "com.evtatra.slots.coins.platinum.2400000",
        "com.evtatra.slots.coins.platinum.26400",
        "com.evtatra.slots.coins.platinum.264000",
        "com.evtatra.slots.coins.platinum.2640000",
        "com.evtatra.slots.coins.platinum.268800",
        "com.evtatra.slots.coins.platinum.2688000",
        "com.evtatra.slots.coins.platinum.288000",
        "com.evtatra.slots.coins.platinum.2880000",
        "com.evtatra.slots.coins.platinum.33600",
        "com.evtatra.slots.coins.platinum.360000",
        "com.evtatra.slots.coins.platinum.3600000",
        "com.evtatra.slots.coins.platinum.40000",
        "com.evtatra.slots.coins.platinum.432000",
        "com.evtatra.slots.coins.platinum.4320000",
        "com.evtatra.slots.coins.platinum.44000",
        "com.evtatra.slots.coins.platinum.48000",
        "com.evtatra.slots.coins.platinum.528000",
        "com.evtatra.slots.coins.platinum.5280000",
        "com.evtatra.slots.coins.platinum.60000",
        "com.evtatra.slots.coins.platinum.672000",
        "com.evtatra.slots.coins.platinum.6720000",
        "com.evtatra.slots.coins.platinum.72000",
        "com.evtatra.slots.coins.platinum.88000",
        "com.evtatra.slots.coins.platinum.96000",
        "com.evtatra.slots.coins.platinum.960000",
        "com.evtatra.slots.coins.platinum.new.20000",
        "com.evtatra.slots.coins.platinum.new.22000",
        "com.evtatra.slots.coins.platinum.new.24000",
        "com.evtatra.slots.coins.platinum.new.30000",
        "com.evtatra.slots.coins.platinum.new.36000",
        "com.evtatra.slots.coins.platinum.new.44000",
        "com.evtatra.slots.coins.platinum.new.56000",
        "com.evtatra.slots.coins.platinum200.120000",
        "com.evtatra.slots.coins.platinum200.288000",
        "com.evtatra.slots.coins.platinum200.2880000",
        "com.evtatra.slots.coins.platinum200.60000",
        "com.evtatra.slots.coins.platinum200.720000",
        "com.evtatra.slots.coins.platinum200.7200000",
        "com.evtatra.slots.coins.platinum300.160000",
        "com.evtatra.slots.coins.platinum300.384000",
        "com.evtatra.slots.coins.platinum300.3840000",
        "com.evtatra.slots.coins.platinum300.80000",
        "com.evtatra.slots.coins.platinum300.960000",
        "com.evtatra.slots.coins.platinum300.9600000",
        "com.evtatra.slots.coins.sale.199",
        "com.evtatra.slots.coins.sale.1999",
        "com.evtatra.slots.coins.sale.299",
        "com.evtatra.slots.coins.sale.499",
        "com.evtatra.slots.coins.sale.4999",
        "com.evtatra.slots.coins.sale.999",
        "com.evtatra.slots.coins.sale.9999",
        "com.evtatra.slots.coins.silver.100800",
        "com.evtatra.slots.coins.silver.1008000",
        "com.evtatra.slots.coins.silver.108000",
        "com.evtatra.slots.coins.silver.1080000",
        "com.evtatra.slots.coins.silver.12600",
        "com.evtatra.slots.coins.silver.135000",
        "com.evtatra.slots.coins.silver.1350000",
        "com.evtatra.slots.coins.silver.15000",
        "com.evtatra.slots.coins.silver.162000",
        "com.evtatra.slots.coins.silver.1620000",
        "com.evtatra.slots.coins.silver.16500",
        "com.evtatra.slots.coins.silver.18000",
        "com.evtatra.slots.coins.silver.198000",
        "com.evtatra.slots.coins.silver.1980000",
        "com.evtatra.slots.coins.silver.22500",
        "com.evtatra.slots.coins.silver.252000",
        "com.evtatra.slots.coins.silver.2520000",
        "com.evtatra.slots.coins.silver.27000",
        "com.evtatra.slots.coins.silver.33000",
        "com.evtatra.slots.coins.silver.36000",
        "com.evtatra.slots.coins.silver.360000",
        "com.evtatra.slots.coins.silver.39600",
        "com.evtatra.slots.coins.silver.396000",
        "com.evtatra.slots.coins.silver.42000",
        "com.evtatra.slots.coins.silver.43200",
        "com.evtatra.slots.coins.silver.432000",
        "com.evtatra.slots.coins.silver.4500",
        "com.evtatra.slots.coins.silver.4950",
        "com.evtatra.slots.coins.silver.5400",
        "com.evtatra.slots.coins.silver.54000",
        "com.evtatra.slots.coins.silver.540000",
        "com.evtatra.slots.coins.silver.64800",
        "com.evtatra.slots.coins.silver.648000",
        "com.evtatra.slots.coins.silver.6750",
        "com.evtatra.slots.coins.silver.79200",
        "com.evtatra.slots.coins.silver.792000",
        "com.evtatra.slots.coins.silver.8100",
        "com.evtatra.slots.coins.silver.90000",
        "com.evtatra.slots.coins.silver.900000",
        "com.evtatra.slots.coins.silver.9900",
        "com.evtatra.slots.coins.silver.99000",
        "com.evtatra.slots.coins.silver.990000",
        "com.evtatra.slots.coins.silver.new.11250",
        "com.evtatra.slots.coins.silver.new.13500",
        "com.evtatra.slots.coins.silver.new.16500",
        "com.evtatra.slots.coins.silver.new.21000",
        "com.evtatra.slots.coins.silver.new.7500",
        "com.evtatra.slots.coins.silver.new.8250",
        "com.evtatra.slots.coins.silver.new.9000",
        "com.evtatra.slots.coins.silver200.22500",
        "com.evtatra.slots.coins.silver200.270000",
        "com.evtatra.slots.coins.silver200.45000",
        "com.evtatra.slots.coins.silver300.30000",
        "com.evtatra.slots.coins.silver300.360000",
        "com.evtatra.slots.coins.silver300.3600000",
        "com.evtatra.slots.coins.silver300.60000",
        "com.evtatra.slots.coins.topoff.199",
        "com.evtatra.slots.coins.topoff.1999",
        "com.evtatra.slots.coins.topoff.299",
        "com.evtatra.slots.coins.topoff.499",
        "com.evtatra.slots.coins.topoff.4999",
        "com.evtatra.slots.coins.topoff.999",
        "com.evtatra.slots.coins.topoff.9999",
        "com.evtatra.slots.tools.diamondking",
        "com.evtatra.slots.tools.doublediamonds"
    );
    /**
     * Stays null until the first successful details response, and each later OK response replaces
     * it. Until then productDetailsByProductId returns null and every purchase() call fails at
     * once.
     */
    private List<ProductDetails> _productDetailsList = null;
    private Context _ctx = null;
    /**
     * In-memory map from purchase token to Purchase for purchases sent to the server but not yet
     * consumed. Writes are synchronized on the map itself.
     */
    private final HashMap<String, Purchase> _purchases = new HashMap<>();
    /**
     * Set true only by a successful setup and not reset by a disconnect, so billingSupported() can
     * stay true while the client reconnects.
     */
    private boolean _support = false;
    /**
     * Volatile because the retry runnable runs on the UI thread while clean() and the billing
     * callbacks may run elsewhere. _retryPending keeps at most one delayed reconnect queued, and
     * _cleaned stops new ones.
     */
    private volatile boolean _retryPending = false, _cleaned = false;

    /**
     * The context is kept for later UI-thread work, and the retry paths cast it to Activity, so it
     * must be an Activity for reconnects and detail re-queries to work.
     */
    public PPYBilling(Context ctx) {
        mDebugLog = false;

        _ctx = ctx;

        // The store must exist before any purchase arrives, because verifyPurchases writes order
        // id to token into it.
        initDataStoreHelper(ctx);

        // Pending one-time purchases are enabled, so a purchase can arrive whose state is not
        // PURCHASED; onIABFinished consumes only PURCHASED ones.
        billingClient = BillingClient.newBuilder(ctx).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Connection is asynchronous; the result lands in onBillingSetupFinished, which starts
        // both queries.
        startBillingConnection();
    }

    /**
     * Persistent map from order id to purchase token. The server reply names only an order id, and
     * this map turns it back into the token that keys _purchases.
     */
    private PPYDataStoreHelper mDataStoreHelper;

    /**
     * Idempotent: a second call keeps the existing helper.
     */
    private void initDataStoreHelper(Context ctx) {
        if (mDataStoreHelper == null) {
            mDataStoreHelper = new PPYDataStoreHelper(ctx);
        }
    }

    @Override
    public boolean billingSupported() {
        return _support;
    }

    /**
     * Calling startConnection while ready is skipped, so the retry path can call this freely after
     * the client has reconnected.
     */
    private void startBillingConnection() {
        if (!billingClient.isReady()) {
            logDebug("BillingClient: Start connection...");
            billingClient.startConnection(this);
        } else {
            logDebug("startBillingConnection already connected");
        }
    }

    /**
     * _ctx must be an Activity, or this cast throws. The no-argument Handler binds to the looper
     * of the thread that creates it, which is why it is created inside runOnUiThread. A failure
     * schedules another attempt 1000 ms later; at most one attempt is pending, and none after clean().
     */
    private void retryBillingServiceConnection() {
        // Example: a setup failure and a disconnect arriving together schedule one reconnect, not
        // two, because the second call sees _retryPending already true.
        if (_retryPending || _cleaned) return;
        // Set before posting so a callback arriving during the 1000 ms wait returns early.
        _retryPending = true;
        ((Activity) _ctx).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before reconnecting, so a failure from this new attempt can
                        // schedule the next one.
                        _retryPending = false;
                        if (!_cleaned) startBillingConnection();
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void clean() {
        // Set first so a reconnect already queued sees it and does not start a connection after
        // teardown.
        _cleaned = true;
        // Dropping listeners and stored purchases means a later server reply finds no purchase and
        // only logs a warning; the persisted order-id entries stay in mDataStoreHelper.
        listening.clear();
        _purchases.clear();
        logDebug("clean");

        // endConnection is only called on a ready client; a client still connecting is not ended
        // here.
        if (billingClient.isReady()) {
            logDebug("BillingClient endConnection");
            billingClient.endConnection();
        }
    }

    /**
     * Shortcut for a non-subscription purchase. The tag is used as the product id; proId is passed
     * on unchanged.
     */
    @Override
    public void purchase(Activity context, BillingDelegate delegate, String tag, String proId) {
        logDebug("---purchase productId= " + tag);
        purchase(context, delegate, tag, false, proId);
    }

    @Override
    public void purchase(Activity act, BillingDelegate delegate, String subscribeId, boolean isSubs,
                         String proId) {
        // Returns null when details have not loaded yet or the id was not returned by the store.
        // In that case, or when setup has not succeeded, listeners get a failure and no flow
        // starts.
        ProductDetails productDetails = productDetailsByProductId(subscribeId);
        if (productDetails == null || !billingSupported()) {
            purchaseFailed(subscribeId, "You are not allowed to make payments!");
            return;
        }

        // The delegate is handed to register before the flow launches, ahead of any result
        // callback.
        register(delegate);

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
        );

        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();

        // The returned response code is not checked here. The purchase outcome comes back through
        // onPurchasesUpdated.
        launchBillingFlow(act, flowParams);
    }

    private BillingClient billingClient;

    /**
     * Returns the synchronous response code of the launch. A not-ready client is only logged, and
     * the launch is attempted anyway.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!billingClient.isReady()) {
            // Let users try to buy things even if the billing client is not ready.
            logError("launchBillingFlow: BillingClient is not ready");
        }

        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        logDebug("launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Called for new purchases and again for every owned purchase on each query. A token already
     * in _purchases keeps its first Purchase object and its store entry, but the server request
     * below is still sent each time. Example: two onResume calls before a consume mean two
     * verification requests for the same token.
     */
    @Override
    public void verifyPurchases(Purchase pur) {
        if (!_purchases.containsKey(pur.getPurchaseToken())) {
            synchronized (_purchases) {
                _purchases.put(pur.getPurchaseToken(), pur);
            }
            // Order id to token is persisted because onIABFinished gets only the order id back
            // from the server.
            mDataStoreHelper.putStringValue(pur.getOrderId(), pur.getPurchaseToken());
        } else {
            LogUtils.d("purchase contains purchase for orderid: %s, old p: %s, new p: %s", pur.getOrderId(), pur, _purchases.get(pur.getPurchaseToken()));
        }
        LogUtils.d("verify purchase: %s, signature: %s", pur, pur.getSignature());
        // The original JSON and signature are wrapped for the server request. PPYPurchases takes
        // null as its third argument here.
        PPYPurchases purchase = new PPYPurchases(pur.getOriginalJson(), pur.getSignature(), null,
                pur.getDeveloperPayload());
        // The secret is turned into a string by concatenation, and this object is the callback, so
        // the server's answer arrives in onIABFinished.
        PPYIABInterfaceBase.getInstance().purchaseRequest(purchase.getParam(), "" + purchase.getSecret(),
                this);

        logDebug("verifyPurchases purchases= " + purchase);
        logDebug("verifyPurchases _purchases= " + _purchases);
    }

    /**
     * Reports success to each live listener. The argument order is onBillingFinished(true,
     * productId, orderId, payload).
     */
    private void purchaseFinished(String orderID, String purchaseID, String developerPayload) {
        if (listening.size() > 0) {
            for (int i = 0; i < listening.size(); i++) {
                // Listener entries whose get() returns null are skipped rather than removed.
                if (listening.get(i).get() == null)
                    continue;

                listening.get(i).get().onBillingFinished(true, purchaseID, orderID, developerPayload);
            }
        }
    }

    /**
     * Only logs a warning. Listeners are not notified.
     */
    private void purchaseCancel(String purchaseID) {
        LogUtils.w("You've canceled the payment");
    }

    /**
     * Variant without a developer payload, used when no Purchase object is at hand.
     */
    private void purchaseFailed(String purchaseID, String message) {
        purchaseFailed(purchaseID, message, null);
    }

    /**
     * Reports failure to each live listener. Here the third argument carries the error message
     * where the success path carries the order id.
     */
    private void purchaseFailed(String purchaseID, String message, String developerPayload) {
        logError("purchaseFailed productId= " + purchaseID);

        if (listening.size() > 0) {
            for (int i = 0; i < listening.size(); i++) {
                if (listening.get(i).get() == null)
                    continue;

                listening.get(i).get().onBillingFinished(false, purchaseID, message, developerPayload);
            }
        }
    }

    /**
     * Server reply for a verification request. success false means the request itself failed,
     * which is reported with an empty product id. On success the decrypted JSON's orderId leads
     * through mDataStoreHelper to the token and then to the stored Purchase.
     */
    @Override
    public void onIABFinished(boolean success, String orderId, String data) {
        logDebug("onIABFinished  success=" + success);
        if (success) {
            // The payload is decrypted before JSON parsing. The toString below is built only when
            // LogUtils.D is set.
            data = IOUtils.decrypt(data);
            JSONObject dic = LangUtils.parseJsonObject(data);
            if (LogUtils.D) {
                LogUtils.d("request purchase result: %s", dic.toString());
            }
            // optInt yields 0 when status is absent, so a reply without a status counts as
            // accepted.
            int status = dic.optInt("status");
            String callbackOrderId = dic.optString("orderId");
            // A reply for an order this process never stored, for example after clean() or a
            // restart before re-query, yields no Purchase and falls to the warning branch.
            String purchaseToken = mDataStoreHelper.getStringValue(callbackOrderId);
            Purchase purchase = _purchases.get(purchaseToken);

            logDebug("onIABFinished  pur=" + purchase + "  status=" + status);

            if (purchase != null) {
                // Example: status 0 with state PURCHASED starts a consume, and success is reported
                // only after onConsumeResponse. Status 0 with a pending state does nothing, and
                // the purchase stays in _purchases until a later query re-verifies it.
                if (status >= 0) {
                    if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                        consumeAsync(purchase);
                    }
                } else {
                    // An empty error string becomes null, so listeners see no message instead of
                    // an empty one.
                    String message = dic.optString("error");
                    if (message.isEmpty()) {
                        message = null;
                    }
                    // Only the first product of the purchase is reported, and the purchase stays
                    // in _purchases and the store.
                    purchaseFailed(purchase.getProducts().get(0), message, purchase.getDeveloperPayload());
                }
            } else {
                LogUtils.w("can't find purchase by: %s", dic);
            }
        } else {
            purchaseFailed("", "Transaction error");
        }
    }

    /**
     * On OK, both queries start at once; product details arrive in onProductDetailsResponse and
     * owned purchases in onQueryPurchasesResponse. Any other code schedules a reconnect through
     * the guarded retry path.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            _support = true;
            logDebug("BillingClient: connection ok");
            // The billing client is ready. You can query purchases here.
            queryProductDetails();
            queryPurchases();
        } else {
            logError("BillingClient: connection failed, code= " + responseCode + " msg= " + debugMessage);
            retryBillingServiceConnection();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        logDebug("onBillingServiceDisconnected");

        // Try to restore the connection after a short delay.
        retryBillingServiceConnection();
    }

    /**
     * Re-queries owned purchases on resume so purchases finished outside the app, or left
     * unconsumed, are sent for verification again.
     */
    @Override
    public void onResume() {
        super.onResume();
        queryPurchases();
    }

    /**
     * Queries one-time products only. A client that is not ready is logged and skipped, with no
     * retry from here.
     */
    private void queryPurchases() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP).build()
                    , this);
        } else if (billingClient == null) {
            logError("queryPurchases error, billingClient= null");
        } else {
            logError("queryPurchases error, billingClient= " + billingClient);
        }
    }

    /**
     * Builds one query entry per id in allProductList and sends them in a single request.
     */
    private void queryProductDetails() {
        if (billingClient != null && billingClient.isReady()) {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(ImmutableList.<QueryProductDetailsParams.Product>builder().addAll(getPPYQueryProductList()).build())
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
        } else if (billingClient == null) {
            logError("queryProductDetails error, billingClient= null");
        } else {
            logError("queryProductDetails error, billingClient= " + billingClient);
        }
    }

    /**
     * OK with a list sends each purchase to verifyPurchases. A cancel is silent. Every other case
     * reports a failure with an empty product id, including OK with a null list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                logDebug("onPurchasesUpdated Purchase successful. purchase: " + purchase);
                verifyPurchases(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user canceled the purchase flow; nothing is reported.
        } else {
            // The debug message from the billing result becomes the failure message passed to
            // listeners.
            logError("onPurchasesUpdated Error msg= " + debugMessage);
            // Handle any other error codes.
            purchaseFailed("", debugMessage);
        }
    }

    /**
     * Consumption marks the one-time product as used so it can be bought again. The result comes
     * back in onConsumeResponse, keyed by this token.
     */
    private void consumeAsync(Purchase pur) {
        // Consume the purchase async
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(pur.getPurchaseToken())
                        .build();

        logDebug("onsumeAsync  consumeParams= " + consumeParams);

        billingClient.consumeAsync(consumeParams, this);
    }

    /**
     * OK stores the list. FEATURE_NOT_SUPPORTED is logged with no retry. Any other code re-queries
     * after 1000 ms on the UI thread. That retry is separate from _retryPending and _cleaned, and
     * repeats for as long as such errors come back.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // check billingResult
        // process returned productDetailsList
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            processProductDetails(productDetailsList);
        } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            logError("onProductDetailsResponse Faild, msg= " + debugMessage);
        } else {
            logDebug("onProductDetailsResponse Faild, msg= " + debugMessage);
            // The null check guards only the context; a non-Activity context would still fail the
            // cast.
            if (_ctx != null) {
                ((Activity) _ctx).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryProductDetails();
                            }
                        }, 1000);
                    }
                });
            }
        }
    }

    /**
     * Replaces the cached list in full, so a product absent from the latest response can no longer
     * be found by productDetailsByProductId.
     */
    private void processProductDetails(List<ProductDetails> productDetailsList) {
        _productDetailsList = productDetailsList;
        logDebug("processProductDetails  size= " + productDetailsList.size());
    }

    /**
     * Linear scan with exact, case-sensitive id matching. Returns null for an empty or missing
     * list.
     */
    private ProductDetails productDetailsByProductId(String productId) {
        if (_productDetailsList != null && !_productDetailsList.isEmpty()) {
            for (ProductDetails productDetails : _productDetailsList) {
                if (productDetails.getProductId().equals(productId)) {
                    return productDetails;
                }
            }
        }
        return null;
    }

    /**
     * Every non-null owned purchase is sent to verifyPurchases without checking the result code.
     * Because consumed purchases are removed, the remaining ones are mainly purchases that were
     * not consumed before.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
        logDebug("onQueryPurchasesResponse  purchaseList= " + purchaseList);

        if (!purchaseList.isEmpty()) {
            for (Purchase pur : purchaseList) {
                if (pur == null)
                    continue;

                verifyPurchases(pur);
            }
        }
    }

    /**
     * Success is reported only here, after the store confirms the consume. The stored purchase is
     * then removed from memory and from the order-id store so it is not verified again.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        LogUtils.d("Consumption finished. billingResult: " + billingResult
                + ", purchaseToken: " + purchaseToken);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            LogUtils.d("Consumption successful. Provisioning.");
            // A token not in the map, for example after clean(), produces no callback and no
            // removal.
            if (_purchases.containsKey(purchaseToken)) {  // it should be
                Purchase purchase = _purchases.get(purchaseToken);
                if (purchase != null) {
                    final String orderID = purchase.getOrderId();
                    // Reporting happens before removal, so listeners run while the purchase is
                    // still stored.
                    purchaseFinished(orderID, purchase.getProducts().get(0), purchase.getDeveloperPayload());
                    synchronized (_purchases) {
                        _purchases.remove(purchaseToken);
                    }
                    // Removes the entry written in verifyPurchases, keyed by the same order id.
                    mDataStoreHelper.removeStringValue(orderID);
                }
            }
        } else {
            // A failed consume leaves the purchase stored, so the next purchase query verifies it
            // again and retries the consume.
            LogUtils.w("Error while consuming: " + debugMessage);
        }
    }

    private void logError(String msg) {
        Log.e(TAG, msg);
    }

    private void logWarn(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * The body is empty, so every logDebug call in this class produces no output. Only logError
     * and the LogUtils calls reach the log.
     */
    private void logDebug(String msg) {
    }

    /**
     * Every id is queried as an in-app one-time product. A fresh list is built on each call, so a
     * retry in onProductDetailsResponse rebuilds it.
     */
    private List<QueryProductDetailsParams.Product> getPPYQueryProductList( ) {
        // 商品ID不能搞错写错了
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productID : allProductList) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productID)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            );
        }
        return productList;
    }

}
