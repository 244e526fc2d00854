/*
 * Fills a POST request from data: a byte array becomes one "data" field of FIELD_BYTES, a HashMap
 * becomes one string field per entry via objectToString, and any other value is only logged,
 * adding no fields.
 */
package com.jalvedex.game;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.net.URL;
import java.util.HashMap;

public class GameHttpPostRequest extends GameHttpUrlRequest {

	public GameHttpPostRequest(int requestId, URL url, boolean json, ObjNative func,
			Object data, int timeout, Object param) {
		super(requestId, url, json, func, timeout, param);
		if (data instanceof byte[]) {
			this.addPostParam("data", data, FIELD_BYTES);
		} else if (data instanceof HashMap<?, ?>) {
			HashMap<?, ?> paramMap = (HashMap<?, ?>) data;
			for (Object key : paramMap.keySet()) {
				addPostParam(LangUtils.objectToString(key),
						LangUtils.objectToString(paramMap.get(key)));
			}
		} else {
			LogUtils.w("Incorrect data format in http request post.");
		}
	}

}
