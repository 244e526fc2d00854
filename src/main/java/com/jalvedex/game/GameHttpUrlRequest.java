/*
 * A URLRequest that carries what GameHttpRequestManager needs to answer it: the shared id, whether
 * the body is JSON, the engine callback func and its param, and a timeout that stays 0 unless the
 * second constructor sets it. Both constructors call setRequireSid(false).
 */
package com.jalvedex.game;

import com.jalvedex.http.URLRequest;

import java.net.URL;

public class GameHttpUrlRequest extends URLRequest {
    public int id;
    public boolean json;
    public ObjNative func;
    public int timeout = 0;
    public Object param;

    public GameHttpUrlRequest(int id, URL url, boolean json, ObjNative func, Object param) {
        super(url, false);
        this.id = id;
        this.json = json;
        this.func = func;
        this.param = param;
        setRequireSid(false);
    }

    public GameHttpUrlRequest(int id, URL url, boolean json, ObjNative func, int timeout, Object param) {
        super(url, false);
        this.id = id;
        this.json = json;
        this.func = func;
        this.timeout = timeout;
        this.param = param;
        setRequireSid(false);
    }
}
