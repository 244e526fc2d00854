/*
 * Static owner of the single billing object. initialize picks the full implementation when the
 * IntentSender class exists and in-app billing is enabled, and otherwise the inert base one;
 * getBilling hands it out. destroy cleans the object and drops it, and initPurchase swaps in a
 * fresh full implementation.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.base.BaseConfig;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class PPYBillingManager {

    public static String SOURCE = "market";

	private static PPYBilling15 billing;
	public static Context _ctx;

	private PPYBillingManager() {
	}

	public static void initialize(Context context) {
		try {
			// Only the first call builds anything; if a constructor throws, the error is logged
			// and billing stays null until a later call.
			if (billing == null) {
                _ctx = context.getApplicationContext();
                if (LangUtils.existClass("android.content.IntentSender") && BaseConfig.IN_APP_BILLING) {
                    billing = new PPYBilling(context);
                }
                if (billing == null) {
                    billing = new PPYBilling15();
                }
            }
		} catch (Exception e) {
			LogUtils.e(e, "Failed to initialize billing");
		}
	}

    public static void initPurchase(Context context) {
        if (LangUtils.existClass("android.content.IntentSender") && BaseConfig.IN_APP_BILLING) {
            destroy();
            // When the condition fails, the existing billing object is kept.
            billing = new PPYBilling(context);
        }
    }

	public static PPYBilling15 getBilling() {
		return billing;
	}

    public static void destroy() {
        if (billing != null) {
            billing.clean();
            billing = null;
        }
    }
}
