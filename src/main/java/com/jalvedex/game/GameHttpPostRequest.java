package com.jalvedex.game;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.net.URL;
import java.util.HashMap;

public class GameHttpPostRequest extends GameHttpUrlRequest {

	public GameHttpPostRequest(int requestId, URL url, boolean requireSid, ObjNative p,
			Object param, int biz, Object bizparam) {
		super(requestId, url, requireSid, p, biz, bizparam);
		if (param instanceof byte[]) {
			this.addPostParam("data", param, 2);
		} else if (param instanceof HashMap<?, ?>) {
			HashMap<?, ?> paramMap = (HashMap<?, ?>) param;
			for (Object key : paramMap.keySet()) {
				addPostParam(LangUtils.objectToString(key),
						LangUtils.objectToString(paramMap.get(key)));
			}
		} else {
			LogUtils.w("Incorrect data format in http request post.");
		}
	}

}
