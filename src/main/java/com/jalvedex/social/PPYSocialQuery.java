package com.jalvedex.social;

import org.json.JSONObject;

/**
 * A query to the social server. Subclasses set payload and queryDelegate; UrlQueryRequest sends
 * the payload and reports the outcome to the delegate.
 */
public class PPYSocialQuery {
    protected JSONObject payload;
    protected QueryDelegate queryDelegate;
    // set by a subclass to drop the query; UrlQueryRequest then treats it as expired
    protected boolean canceled = false;

    public String getPayloadString() {
        return payload.toString();
    }

    public QueryDelegate getQueryDelegate() {
        return queryDelegate;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public interface QueryDelegate {
        /**
         * error is null for a transport failure.
         */
        void onQueryFailed(PPYSocialQuery query, String error);

        void onQueryResponse(PPYSocialQuery query, JSONObject response);
    }
}
