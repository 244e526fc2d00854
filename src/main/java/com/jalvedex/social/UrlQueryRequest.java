/*
 * Sends one PPYSocialQuery's payload to the server's query endpoint and passes the JSON reply to
 * the query's delegate. A reply counts as a success only when its status field is 1; anything
 * else, including a failed request, goes to onQueryFailed.
 */
package com.jalvedex.social;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.game.GameUtils;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.LangUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UrlQueryRequest extends URLRequest implements URLRequest.RequestDelegate {
    /**
     * 45 seconds, in milliseconds.
     */
    public static final int QUERY_EXPIRE_INTERVAL = 45 * 1000;
    
    private PPYSocialQuery query;
    private long startTime;
    
    public UrlQueryRequest(PPYSocialQuery query) {
        // The clock starts when the request is built, not when it is sent.
        startTime = System.currentTimeMillis();
        this.query = query;
        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("payload", query.getPayloadString());
        this.url = GameUtils.url(GameUtils.compositeUrl("query", params), EngineConfig.SocialServer);
        this.dispatchable = true;
        this.setDelegate(this);
    }
    
    public boolean isExpired() {
        // Expired once the query is canceled or more than 45000 ms have passed, so a check 45001
        // ms after construction returns true.
        return query.isCanceled()
                || (System.currentTimeMillis() - startTime > QUERY_EXPIRE_INTERVAL);
    }

    @Override
    public void requestFailed(URLRequest req, int errcode) {
        PPYSocialQuery.QueryDelegate delegate = query.getQueryDelegate();
        if (delegate != null)
            delegate.onQueryFailed(query, null);
    }

    @Override
    public void requestFinished(URLRequest req) {
        PPYSocialQuery.QueryDelegate delegate = query.getQueryDelegate();
        if (delegate != null) {
            JSONObject rs = LangUtils.parseJsonObject(LangUtils.utf8String(req.getData(), "{}"));
            // A missing status reads as 0, so such a reply is treated as failed and its error
            // field passed on.
            int status = LangUtils.getJsonInt(rs, "status", 0);
            if (status == 1) {
                delegate.onQueryResponse(query, rs);
            } else {
                delegate.onQueryFailed(query, LangUtils.getJsonString(rs, "error"));
            }
        }
    }
}
