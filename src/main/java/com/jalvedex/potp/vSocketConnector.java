/*
 * Implements the connector over TCP, framing each message as a 4-byte big-endian length followed
 * by a util.dumps payload. connect opens the socket and starts a background thread in run, which
 * reassembles incoming frames into recvbuffer and drains sendbuffer onto the socket. Callers queue
 * with send and poll with recv, so both queues are shared with the reader thread and are locked on
 * themselves. close sets CLOSING, which makes run exit, release the socket and set CLOSED.
 */
package com.jalvedex.potp;

import com.jalvedex.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class vSocketConnector extends vConnector implements Runnable {
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    protected String host;
    protected int port;
    /**
     * recvbuffer holds complete received payloads, oldest first. sendbuffer holds header and
     * payload arrays waiting to be written.
     */
    protected Vector<byte[]> recvbuffer, sendbuffer;
    /**
     * This is true while the run thread is active. connect waits on it so that a new connection
     * never overlaps the previous reader thread.
     */
    protected boolean running = false;
    
    public vSocketConnector(Delegate delegate) {
    	super(delegate);
        recvbuffer = new Vector<byte[]>();
        sendbuffer = new Vector<byte[]>();
    }
    
    public void connect(String host, int port) {
    	// Closing first and then spinning until running clears lets the previous reader thread
    	// release its socket before these fields are reused.
    	close();
		while (running) ;
    	this.host = host;
    	this.port = port;
    	setState(CONNECTING);
    	if (_connect()) {
    		setState(CONNECTED);
    		new Thread(this).start();
    	} else {
    		setState(CLOSED);
    	}
	}

	@Override
	public int state() {
		return this.state;
	}

	@Override
	public byte[] recv() {
		// Returns the oldest complete payload, or null when not connected or when nothing is
		// queued. A zero-length frame comes back as an empty array.
		if (this.state != CONNECTED) return null;
		try {
		    if (recvbuffer.size() != 0) {
		        synchronized (recvbuffer) {
		            return recvbuffer.remove(0);
		        }
		    }
		} catch (Exception e) {}
		return null;
	}
	
	@Override
	public void close() {
		// Setting CLOSING before _close makes the run loop stop at its next state check, after
		// which run sets CLOSED.
		if (state == CLOSED) return;
		try {
			setState(CLOSING);
			_close();
            recvbuffer.removeAllElements();
            sendbuffer.removeAllElements();
            this.host = null;
	    } catch (Exception e) {}
	}
	
	protected boolean _connect() {
		try {
			socket = new Socket(host, port);
			// The 100 ms read timeout keeps reads from blocking, so run can write queued data and
			// count idle rounds. TCP_NODELAY sends small frames without batching.
			socket.setSoTimeout(100);
			socket.setTcpNoDelay(true);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		connected_time = System.currentTimeMillis();
		running = true;
		// heartbeat counts idle read rounds; each read times out after 100 ms
		int bytenum = 0, heartbeat = 0, len;
		// pack collects the 4-byte header. recv is null while a header is being read and holds the
		// payload buffer while a body is being read, and bytenum counts the bytes filled in
		// whichever buffer is active.
		byte[] recv = null, pack = new byte[4];
		try {
			while (this.state == CONNECTED){
				try {
				    if (!socket.isConnected()) {
			            setState(CLOSING);
				        break;
				    }
					heartbeat++;
					len = 0;
					try {
						if (recv == null)
							len = inputStream.read(pack, bytenum, 4 - bytenum);
						else
							len = inputStream.read(recv, bytenum, recv.length - bytenum);
					} catch (SocketTimeoutException e) {}
					if (len < 0) {
                        setState(CLOSING);
                        break;
                    } else if (len > 0) {
						bytenum += len;
						if (recv == null) {
							if (bytenum >= 4) {
								// Decodes the header big-endian, so bytes 00 00 01 2C give 300. A
								// length over 1 MiB or a negative length ends the connection.
								len = (((pack[0] & 0xFF) << 24) | ((pack[1] & 0xFF) << 16) | ((pack[2] & 0xFF) << 8) | (pack[3] & 0xFF));
								if (len > 1048576 || len < 0) {
						            setState(CLOSING);
									break;
								} else if (len == 0){
                                    synchronized (recvbuffer) {
                                        recvbuffer.add(new byte[0]);
                                    }
                                } else {
									recv = new byte[len];
								}
								bytenum = 0;
                                heartbeat = 0;
							} else {
								heartbeat = 0;
							}
						} else {
							if (bytenum >= recv.length) {
								synchronized (recvbuffer) {
                                    recvbuffer.add(recv);
                                    bytenum = 0;
                                    heartbeat = 0;
                                    recv = null;
                                }
							} else {
								heartbeat = 0;
							}
                        }
					}
					// After 600 consecutive idle rounds of about 100 ms each (roughly a minute),
					// sends a keepalive: a one-element vector holding 9999.
					if (heartbeat >= 600) {
						Vector<Object> v = new Vector<Object>();
						v.add(9999);
						send(v);
						heartbeat = 0;
					}
					checksend();
				}
		        catch (Exception e) {
		            LogUtils.e("other error in run of vSocketConnector:" + e);
                    setState(CLOSING);
                    break;
		        }
			}
		}
        catch (Exception e) {
            LogUtils.e("error in run of vSocketConnector:" + e);
        }
		if (this.socket != null) _close();
        this.setState(CLOSED);
        this.running = false;
	}
	
	/**
	 * Writes the queued arrays in order and flushes once the queue empties. An array that fails to
	 * write is put back at the head of the queue before the exception propagates.
	 */
	private void checksend() throws IOException {
		if (this.outputStream == null) return;
		while (sendbuffer.size() > 0) {
            byte[] wait;
            synchronized (sendbuffer) {
                wait = sendbuffer.remove(0);
            }
			try {
                outputStream.write(wait);
                if (sendbuffer.size() == 0)
                    outputStream.flush();
            } catch (Exception e) {
                synchronized (sendbuffer) {
                    sendbuffer.add(0, wait);
                }
                // the connection is broken: run() closes it
                throw e;
            }
		}
	}
	
	/**
	 * With null, only reports whether writes are pending. Otherwise the header and payload are
	 * queued under one lock, so another sender's frame cannot land between them; a 300-byte
	 * payload gets header 00 00 01 2C. The actual write happens on the reader thread.
	 */
	public boolean send(Object o) {
        if (o == null) {
            if (this.sendbuffer.size() > 0) return true;
            return false;
        }
        byte[] tosend = util.dumps(o);
        byte[] pack = new byte[4];
        pack[0] = (byte) (tosend.length >> 24);
        pack[1] = (byte) (tosend.length >> 16);
        pack[2] = (byte) (tosend.length >> 8);
        pack[3] = (byte) tosend.length;
        synchronized (sendbuffer) {
            sendbuffer.addElement(pack);
            sendbuffer.addElement(tosend);
	    }
        return true;
	}
	
	/**
	 * Each close has its own try, so one failure does not skip the rest, and a field is set to
	 * null only if its close succeeded.
	 */
	protected void _close() {
        try {
			inputStream.close();
			inputStream = null;
	    } catch (Exception e) {}
		try {
			outputStream.close();
			outputStream = null;
		} catch (Exception e) {}
		try {
			socket.close();
			socket = null;
		} catch (Exception e) {}
	}
}
