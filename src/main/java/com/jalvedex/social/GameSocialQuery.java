/*
 * Social query that keeps the JSON payload and delegate it is built with, and adds public fields
 * for a native callback, a parameter and an id.
 */
package com.jalvedex.social;

import com.jalvedex.game.ObjNative;

import org.json.JSONObject;

public class GameSocialQuery extends PPYSocialQuery{
    public Object param;
    public ObjNative func;
    public int id;
    
    public GameSocialQuery(JSONObject payload, QueryDelegate delegate) {
        this.payload = payload;
        this.queryDelegate = delegate;
    }
}
