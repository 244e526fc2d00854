/*
 * Queues URL requests and runs up to four HttpConnection downloads at once on a fixed pool of four
 * threads. Every public method locks the dispatcher. Each change to the queue or the running list
 * ends in poll(), which moves requests from the queue into free slots. Cacheable requests are
 * answered from the game cache when possible. A cacheable request whose URL is already downloading
 * waits until that download finishes, at which point its body is normally in the cache.
 * Connections report back through the ConnectionDelegate callbacks, which free the slot and poll
 * again.
 */
package com.jalvedex.http;

import com.jalvedex.game.GameUtils;
import com.jalvedex.utils.LogUtils;

import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class WebDispatcher implements HttpConnection.ConnectionDelegate {
	@Override
	public synchronized void connectionFailed(HttpConnection aConn, int error) {
		try {
			LogUtils.w("connection failed %d, %s", error, aConn);
			httpConnections.remove(aConn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		poll();
	}

	@Override
	public synchronized void connectionFinished(HttpConnection aConn) {
		try {
			httpConnections.remove(aConn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		poll();
	}

	/**
	 * Delegates are cleared on the connections and on their requests, so downloads still running
	 * end without reaching anyone. shutdownNow then interrupts the pool threads.
	 */
	public synchronized void onClose() {
		int len = httpConnections.size();
		for (int i = 0; i < len; i++) {
			HttpConnection conn = httpConnections.get(i);
			try {
				conn.setDelegate(null);
			} catch (Exception ex) {
			}
			try {
				conn.getRequest().setDelegate(null);
			} catch (Exception ex) {
			}
		}
		httpConnections.clear();
		try {
			if (httpService != null) {
				httpService.shutdownNow();
			}
			httpService = null;
		} catch (Exception e) {
			LogUtils.w(e, "failed to shutdown the httpservice");
		}
	}

	private LinkedList<URLRequest> requestQueue = new LinkedList<URLRequest>();
	private ArrayList<HttpConnection> httpConnections = new ArrayList<HttpConnection>(
			4);
	/**
	 * Four threads, matching the four-connection limit checked in poll.
	 */
	private ThreadPoolExecutor httpService = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(4);

	public synchronized void appendRequest(URLRequest aRequest) {
		try {
			// A null URL is only logged; the request is still queued.
			if (aRequest.getUrl() == null) {
				LogUtils.w(new InvalidParameterException(
						"uri in the request is null"), "uri is null");
			}
			requestQueue.add(aRequest);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to appendRequest: " + aRequest);
		}
		poll();
	}

	public synchronized void appendRequests(List<URLRequest> aRequests) {
		try {
			for (int i = 0; i < aRequests.size(); i++) {
				URLRequest request = aRequests.get(i);
				if (request == null) {
					continue;
				}
				if (request.getUrl() == null) {
					LogUtils.w(new InvalidParameterException(
							"uri in the request is null"),
							"uri is null %d", i);
				}
				requestQueue.addLast(request);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to appendRequests");
		}
		poll();
	}

	public synchronized void insertRequest(URLRequest aRequest) {
		try {
			if (aRequest.getUrl() == null) {
				LogUtils.w(new InvalidParameterException(
						"uri in the request is null"), "uri is null");
			}
			requestQueue.add(0, aRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		poll();
	}

	public synchronized void insertRequests(List<URLRequest> aRequests) {
		try {
			// Walking backwards with addFirst keeps the list's own order at the front: inserting
			// [A, B, C] into queue [Q] gives [A, B, C, Q].
			for (int i = aRequests.size() - 1; i >= 0; i--) {
				URLRequest request = aRequests.get(i);
				if (request == null) {
					continue;
				}
				if (request.getUrl() == null) {
					LogUtils.w(new InvalidParameterException(
							"uri in the request is null"),
							"uri is null, %d", i);
				}
				requestQueue.addFirst(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		poll();
	}

	public synchronized boolean existInWorker(URL lookupUrl) {
		try {
			for (int i = 0; i < httpConnections.size(); i++) {
				HttpConnection conn = httpConnections.get(i);
				URL url = conn.getRequest().getUrl();
				if (GameUtils.urlEquals(url, lookupUrl)) {
					return true;
				}
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed in existInWorker");
		}
		return false;
	}

	/**
	 * Also true when the URL is currently being downloaded, not only when it is waiting.
	 */
	public synchronized boolean existInQueue(URL lookupUrl) {
		try {
			if (existInWorker(lookupUrl)) {
				return true;
			}
			for (int i = 0; i < requestQueue.size(); i++) {
				URLRequest r = requestQueue.get(i);
				if (GameUtils.urlEquals(r.getUrl(), lookupUrl)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			LogUtils.w(e, "Failed in existQueue");
		}
		return false;
	}

	/**
	 * poll runs after the lock is released and takes the lock itself. Removing a running
	 * connection frees its slot, so another request can start.
	 */
	public boolean removeRequest(URLRequest aRequest) {
		boolean removed = false;
		if (aRequest != null) {
			synchronized (this) {
				try {
					if (requestQueue.contains(aRequest)) {
						requestQueue.remove(aRequest);
						removed = true;
					} else {
						for (int i = 0; i < httpConnections.size(); i++) {
							HttpConnection conn = httpConnections.get(i);
							if (conn.getRequest() == aRequest) {
								httpConnections.remove(i);
								removed = true;
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		poll();
		return removed;
	}

	public void poll() {
		synchronized (this) {
			URLRequest request;
			int idx = 0;
			try {
				// idx is where the next scan starts. Removing at i shifts later entries down, so
				// the scan resumes at i, and skipped entries before it stay skipped. For example,
				// with queue [A, B], A cacheable and already downloading, and three connections
				// running: the scan skips A, takes B and submits it, and the loop stops at four
				// connections.
				while (!requestQueue.isEmpty()
						&& httpConnections.size() < 4 && idx != -1) {
					request = null;
					// cacheable requests whose url is already being fetched stay queued
					for (int i = idx; i < requestQueue.size(); i++) {
						request = requestQueue.get(i);
						if (!request.isCacheable()
								|| !existInWorker(request.getUrl())) {
							requestQueue.remove(i);
							idx = i;
							break;
						}
						request = null;
					}
					if (request == null) {
						idx = -1;
						continue;
					}
					// A cache hit is answered synchronously under the lock without using a slot,
					// and the loop keeps filling slots.
					if (request.isCacheable() && request.findRequestInCache()) {
						request.fireRequestFinished();
					} else {
						submitHttpConnection(request);
					}
				}
			} catch (Exception e) {
				LogUtils.w(e, "error occurred in web cache loop");
			}
		}
	}

	private void submitHttpConnection(URLRequest request) {
		HttpConnection conn = new HttpConnection(request, this);
		// Added to the list before submission, so existInWorker and the slot count see it at once.
		httpConnections.add(conn);
		httpService.submit(conn);
	}
}
