/*
 * Fallback billing object: every query reports no support or null, and the purchase, verification
 * and lifecycle calls do nothing, so callers can use it when real billing is absent. It also keeps
 * the list of delegates that want billing results, held through weak references. The subclass that
 * PPYBillingManager creates inherits this list and the default behaviour.
 */
package com.jalvedex.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.jalvedex.base.PPYIABInterfaceBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONStringer;

public class PPYBilling15 implements PPYIABInterfaceBase.IABDelegate {

	public static interface BillingDelegate {
		public void onBillingFinished(boolean success, String requestId, String productId, String signedData);
	}

    /**
     * Weak references let a registered delegate be garbage collected without unregistering; an
     * entry whose delegate was collected stays in the list with a null referent.
     */
    protected Vector<WeakReference<BillingDelegate>> listening;

    public PPYBilling15() {
        listening = new Vector<WeakReference<BillingDelegate>>();
    }

    @Override
    public void onIABFinished(boolean success, String requestId, String data) {
    };

	public boolean checkSupport() {
		return false;
	}

	public String getItemId(String item) {
		return null;
	}

	public void initPurchaseDB(int version) {
	}

	public void onResume() {
	}

	public void setItems(Vector items) {
	}

	public void setPurchaseDetail(String orderId, JSONStringer json) {
	}

	public void sendItemsRequest() {
	}

	public void verifyPurchases(String signedData, String sig, ArrayList payments, String cpid) {
	}

    public void verifyPurchases(Purchase purchase) {
    }

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	public void clean() {
	}

	public boolean billingV2Supported() {
		return false;
	}

	public boolean billingSupported() {
		return false;
	}

    /**
     * Forwards the call as a non-subscription purchase.
     */
    public void purchase(Activity activity, BillingDelegate delegate, String productId, String requestId) {
        purchase(activity, delegate, productId, false, requestId);
    }

    public void purchase(Activity activity, BillingDelegate delegate, String productId, boolean subscription, String requestId) {
    }

    public synchronized void register(BillingDelegate delegate) {
        for (int i = 0; i < listening.size(); i++) {
            // Delegates are matched by identity, so the same delegate is held at most once.
            if (listening.get(i).get() == delegate) return;     // already added
        }
        listening.add(new WeakReference<BillingDelegate>(delegate));
    }

    public synchronized void unregister(BillingDelegate delegate) {
        for (int i = 0; i < listening.size(); i++) {
            if (listening.get(i).get() == delegate) {
                // Removes only the first match; register keeps duplicates out, so there is at most
                // one.
                listening.remove(i);
                break;
            }
        }
    }
}
