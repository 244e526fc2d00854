/*
 * Holds the purchase-verification entry point and its callback interface, with a no-op default
 * that the object built by getInstance can override.
 */
package com.jalvedex.base;

import com.jalvedex.utils.LangUtils;

public class PPYIABInterfaceBase implements PPYKeepClass {

    public interface IABDelegate {
        public void onIABFinished(boolean success, String requestId, String data);
    }

    private static PPYIABInterfaceBase instance;
    public static PPYIABInterfaceBase getInstance() {
        if (instance == null) {
            // Built on the first call and cached, so later calls return the same object.
            instance = (PPYIABInterfaceBase) LangUtils.newSubClassInstance(
                "com.jalvedex.base.PPYIABInterface",
                "com.jalvedex.base.PPYIABInterfaceBase");
        }
        return instance;
    }

    public void purchaseRequest(String data, String reqid, IABDelegate delegate) {
    }
}
