package com.jalvedex.potp;

import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the POTP connection on its own thread. The thread connects through a vConnector, decodes
 * each received frame with util.loads and hands it to the CmdHandlers registered for its command
 * (element 0). A lost or failed connection is tried again after RECONNECT_DELAY. Handlers and
 * delegates are called on POTP threads, never on the UI thread.
 */
public class PapayaThreadManager implements Runnable, vConnector.Delegate {

    private static final long RECONNECT_DELAY = 5000;
    // pause between two empty polls of the connector's receive buffer
    private static final long RECV_IDLE = 10;

    private final Map<Integer, List<CmdHandler>> handlers = new HashMap<Integer, List<CmdHandler>>();
    private final List<PotpConnectionDelegate> delegates = new ArrayList<PotpConnectionDelegate>();
    // written under delegates, so a delegate is told about an open connection exactly once
    private boolean connected = false;
    private volatile vConnector connector;
    private volatile boolean running = false;
    private volatile Thread thread;
    private String host;
    private int port;

    /**
     * Starts the connection thread. Later calls while it runs change nothing.
     */
    public synchronized void start(String host, int port) {
        if (running)
            return;
        this.host = host;
        this.port = port;
        running = true;
        thread = new Thread(this, "potp");
        // the connection must not keep a JVM (tests) alive on its own
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closes and forgets the connection and every handler and delegate, as a game that has ended
     * leaves it; start() may then run again.
     */
    public synchronized void stop() {
        running = false;
        thread = null;
        synchronized (handlers) {
            handlers.clear();
        }
        synchronized (delegates) {
            delegates.clear();
            connected = false;
        }
        vConnector c = connector;
        connector = null;
        if (c != null)
            c.close();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isConnected() {
        vConnector c = connector;
        return c != null && c.state() == vConnector.CONNECTED;
    }

    public void registerCmds(CmdHandler h, int... cmds) {
        synchronized (handlers) {
            for (int cmd : cmds) {
                List<CmdHandler> list = handlers.get(cmd);
                if (list == null) {
                    list = new ArrayList<CmdHandler>();
                    handlers.put(cmd, list);
                }
                if (!list.contains(h))
                    list.add(h);
            }
        }
    }

    public void unregisterCmd(CmdHandler h, int cmd) {
        synchronized (handlers) {
            List<CmdHandler> list = handlers.get(cmd);
            if (list != null)
                list.remove(h);
        }
    }

    /**
     * A delegate added while the connection is already open is told so at once: start() returns
     * before the connection is made, and the connection may still come up before the caller adds
     * its delegate.
     */
    public void addConnectionDelegate(PotpConnectionDelegate d) {
        boolean open;
        synchronized (delegates) {
            if (delegates.contains(d))
                return;
            delegates.add(d);
            open = connected;
        }
        if (open)
            d.onConnectionEstablished();
    }

    /**
     * Queues the message on the current connection. Before start() it is dropped.
     */
    public void send(Vector v) {
        vConnector c = connector;
        if (c == null) {
            LogUtils.w("potp is not started, message dropped: %s", v);
            return;
        }
        c.send(v);
    }

    public void send(Object... items) {
        Vector<Object> v = new Vector<Object>(items.length);
        for (Object item : items)
            v.addElement(item);
        send(v);
    }

    @Override
    public void run() {
        while (running && thread == Thread.currentThread()) {
            // a new connector each time, so no state is left over from the lost connection
            vConnector c = vConnector.getConnector(vConnector.SOCKET, this);
            connector = c;
            c.connect(host, port);
            while (c.state() != vConnector.CLOSED) {
                byte[] frame = c.recv();
                if (frame == null)
                    util.safeSleep(RECV_IDLE);
                else
                    dispatch(frame);
            }
            util.safeSleep(RECONNECT_DELAY);
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(byte[] frame) {
        Object o = util.loads(frame);
        if (!(o instanceof Vector) || ((Vector<Object>) o).isEmpty()
                || !(((Vector<Object>) o).elementAt(0) instanceof Integer)) {
            LogUtils.w("potp frame without a command: %s", o);
            return;
        }
        Vector<Object> data = (Vector<Object>) o;
        List<CmdHandler> list;
        synchronized (handlers) {
            List<CmdHandler> registered = handlers.get(data.elementAt(0));
            if (registered == null)
                return;
            list = new ArrayList<CmdHandler>(registered);
        }
        for (CmdHandler h : list) {
            try {
                h.handleServerResponse(data);
            } catch (Exception e) {
                // one failing handler must not end the connection thread
                LogUtils.e(e, "Failed to handle potp cmd %s", data.elementAt(0));
            }
        }
    }

    /**
     * Reaching CONNECTED means established; leaving CONNECTED means lost. A connect that fails
     * (CONNECTING to CLOSED) tells nobody.
     */
    @Override
    public void onConnectionStateUpdated(int previous, int current) {
        boolean established = current == vConnector.CONNECTED;
        if (!established && previous != vConnector.CONNECTED)
            return;
        List<PotpConnectionDelegate> list;
        synchronized (delegates) {
            connected = established;
            list = new ArrayList<PotpConnectionDelegate>(delegates);
        }
        for (PotpConnectionDelegate d : list) {
            try {
                if (established)
                    d.onConnectionEstablished();
                else
                    d.onConnectionLost();
            } catch (Exception e) {
                LogUtils.e(e, "Failed to tell potp delegate %s", d);
            }
        }
    }

    public interface PotpConnectionDelegate {
        void onConnectionEstablished();

        void onConnectionLost();
    }

    public interface CmdHandler {
        void handleServerResponse(Vector<Object> data);
    }
}
