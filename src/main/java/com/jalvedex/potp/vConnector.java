/*
 * Defines the connection contract: state codes, transport type codes, and the connect, state,
 * recv, send and close operations that a concrete connector implements. Every state change goes
 * through setState, which reports the previous and new state to a delegate held by weak reference.
 */
package com.jalvedex.potp;

import java.lang.ref.WeakReference;

public abstract class vConnector {
    public static final int CLOSED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int CLOSING = 3;
    public static final int SOCKET = 0;
    public static final int HTTP_CMNET = 2;
    public static final int HTTP_CMWAP = 3;
    public static final int SOCKET_HTTP_CMWAP = 4;
	public long connected_time;
    
    protected boolean shouldaskretry = false;
    protected int state = CLOSED;
    /**
     * The weak reference keeps the connector from holding its delegate alive. Once the delegate is
     * collected, state updates are silently not reported.
     */
    protected WeakReference<Delegate> _delegateRef;
    public vConnector(Delegate delegate) {
    	_delegateRef = new WeakReference<Delegate>(delegate);
    }
    
    public void setState(int state) {
        int previous = this.state;
        this.state = state;
        Delegate delegate = (_delegateRef == null ? null : _delegateRef.get());
        if (delegate != null) delegate.onConnectionStateUpdated(previous, state);
    }
    
    public abstract void connect(String host, int port);
    public abstract int state();
    public abstract byte[] recv();
    public abstract boolean send(Object o);
    public abstract void close();
    
    /**
     * Returns a socket connector for every type value; the type argument is not consulted.
     */
    public static vConnector getConnector(int type, vConnector.Delegate delegate) {
        return new vSocketConnector(delegate);
    }
    
    public interface Delegate {
    	public void onConnectionStateUpdated(int previous, int current);
    }
}
