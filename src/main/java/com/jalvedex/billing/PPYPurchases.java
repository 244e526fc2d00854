/*
 * Packs a purchase's signed data, signature, payment entries, package name and optional user id
 * into one JSON object, encrypts it and URI-encodes the result into param. The second constructor
 * restores an already built param together with its secret.
 */
package com.jalvedex.billing;

import android.net.Uri;

import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

public class PPYPurchases {
	private String param;
	private String signedData;
	private String signature;
	private HashMap paymentList;
	String payload;

	private long secret;

	public PPYPurchases(String signedData, String signature, HashMap paymentList, String payload) {
		this.signedData = signedData;
		this.signature = signature;
		this.paymentList = paymentList;
        this.payload = payload;
        LogUtils.d("purchase payload: %s", payload);

		JSONStringer json = new JSONStringer();
		try {
			json.object().key("data").value(signedData).key("signature").value(signature);
			if (paymentList != null) {
				JSONStringer paymentJson = new JSONStringer();
				paymentJson.object();
				// Keys must be strings and values must be JSONStringer instances, or the casts
				// throw ClassCastException.
				for (String key : (Set<String>) paymentList.keySet()) {
					JSONStringer pJson = (JSONStringer) paymentList.get(key);
					paymentJson.key(key).value(pJson);
				}
				// The secret is the current time in milliseconds and is also returned by
				// getSecret; with no payment list it stays 0.
				secret = System.currentTimeMillis();
				paymentJson.key("secret").value(secret);
				paymentJson.endObject();
				json.key("payments").value(paymentJson);
			}
			json.key("packagename").value(RR.PACKAGE_NAME);

            if (payload != null) {
                json.key("userid").value(payload);
            }
			json.endObject();
			// If a JSONException occurs, param stays null.
			this.param = Uri.encode(IOUtils.encrypt(json.toString()));
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to construct Purchase Object");
		}
	}

	public PPYPurchases(String param, long secret) {
		this.param = param;
		this.secret = secret;
	}

	public String getParam() {
		return param;
	}

	public long getSecret() {
		return secret;
	}
}
