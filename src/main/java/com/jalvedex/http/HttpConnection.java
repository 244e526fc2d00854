/*
 * Downloads one queued request over HTTP on a worker thread and reports the result to the request
 * and to an optional connection delegate. run() either sends the request's post parameters as a
 * multipart body or makes a plain request. On a 200 response it keeps the body either in memory on
 * the request or in the request's save file. Every outcome ends in exactly one
 * fireConnectionFinished or fireConnectionFailed call, which notifies the request before the
 * delegate. cancel() may be called from another thread while run() is reading and turns the result
 * into a failure.
 */
package com.jalvedex.http;

import android.util.Pair;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpConnection implements Runnable {
	protected long startTime;
	protected URLRequest request;
	/**
	 * Volatile because cancel() is called from other threads while run() checks this flag before
	 * each read. Once it is set, the bytes read so far are discarded and the failure code -2 is
	 * reported.
	 */
	private volatile boolean cancel = false;

	protected URL redirectURL;

	public static interface ConnectionDelegate {
		void connectionFinished(HttpConnection conn);

		void connectionFailed(HttpConnection conn, int error);
	}

	/**
	 * Held weakly, so a connection does not keep its delegate alive; if the delegate has been
	 * collected, only the request is notified.
	 */
	protected WeakReference<ConnectionDelegate> delegateRef;

	public void delegateConnectionFailed(HttpConnection o,
			ConnectionDelegate delegate, int error) {
		delegate.connectionFailed(o, error);
	}

	public void delegateConnectionFinished(HttpConnection o,
			ConnectionDelegate delegate) {
		delegate.connectionFinished(o);
	}

	public HttpConnection(URLRequest aRequest, ConnectionDelegate aDelegate) {
		this.request = aRequest;
		setDelegate(aDelegate);
		this.startTime = System.currentTimeMillis();
	}

	public HttpConnection(URLRequest aRequest) {
		this(aRequest, null);
	}

	/**
	 * The error is the HTTP status for a non-200 response, -2 when reading or saving the body
	 * fails or is cancelled, and -1 for an exception anywhere else in run().
	 */
	public void fireConnectionFailed(int error) {
		request.fireRequestFailed(error);
		ConnectionDelegate delegate = getDelegate();
		if (delegate != null) {
			delegateConnectionFailed(this, delegate, error);
		}
	}

	/**
	 * The request finishes first, which may store the body in the game cache, and only then is the
	 * delegate told. A dispatcher delegate can then free its slot and find that body in the cache
	 * for queued requests with the same URL.
	 */
	public void fireConnectionFinished() {
		try {
			request.fireRequestFinished();
		} catch (RuntimeException e) {
			// a failing callback is not a failed connection
			LogUtils.w(e, "request callback failed");
		}
		ConnectionDelegate delegate = getDelegate();
		if (delegate != null) {
			delegateConnectionFinished(this, delegate);
		}
	}

	public URLRequest getRequest() {
		return request;
	}

	public ConnectionDelegate getDelegate() {
		return delegateRef != null ? delegateRef.get() : null;
	}

	public void setDelegate(ConnectionDelegate delegate) {
		if (delegate != null) {
			delegateRef = new WeakReference<ConnectionDelegate>(delegate);
		} else {
			delegateRef = null;
		}
	}

	@Override
	public void run() {
		// Borrowed from a shared pool and handed back after the outer try, once every outcome has
		// been reported.
		final byte[] buffer = LangUtils.acquireBytes(1024);

		InputStream streamReader = null;
		HttpURLConnection conn = null;
		MultiPartFormOutputStream out = null;
		try {
			URL url = request.getUrl();
			String boundary = null;
			if (request.postParams != null) {
				conn = (HttpURLConnection) MultiPartFormOutputStream.createConnection(url);
				boundary = MultiPartFormOutputStream.createBoundary();
				conn.setRequestProperty("Content-Type",
						MultiPartFormOutputStream.getContentType(boundary));
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Cache-Control", "no-cache");
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The session key goes with every request and is sent as an empty string when there is
			// none.
			conn.setRequestProperty("social-sid", EngineManager
					.getGameSession().getSessionKey() == null ? ""
					: EngineManager.getGameSession().getSessionKey());
			conn.setRequestProperty("Accept-Encoding", "gzip");
			// Timeouts are in milliseconds. Connect defaults to 45000. Read uses an explicit value
			// when positive, otherwise 60000 for non-cacheable and 180000 for cacheable requests.
			conn.setConnectTimeout(request.connectTimeout > 0 ? request.connectTimeout
					: 45000);
			if (request.readTimeout > 0) {
				conn.setReadTimeout(request.readTimeout);
			} else if (!request.cacheable) {
				conn.setReadTimeout(60000);
			} else {
				conn.setReadTimeout(180000);
			}
			if (request.postParams == null) {
				conn.connect();
			} else {
				out = new MultiPartFormOutputStream(conn.getOutputStream(),
						boundary);
				// Entries with a null key are skipped, and a type other than the three FIELD
				// constants writes nothing. The fields follow HashMap iteration order, not the
				// order they were added.
				for (Map.Entry<String, Pair<Integer, Object>> p : request.postParams
						.entrySet()) {
					if (p.getKey() != null) {
						Pair<Integer, Object> pp = p.getValue();
						if (pp.first == URLRequest.FIELD_STRING) {
							out.writeField(p.getKey(), (String) pp.second);
						} else if (pp.first == URLRequest.FIELD_CACHE_URL) {
							CacheFileDescriptor fd = CacheFileDescriptor
									.fromPriaContentUrl((String) pp.second);
							out.writeFile(p.getKey(), "binary", p.getKey(),
									fd.openInput());
						} else if (pp.first == URLRequest.FIELD_BYTES) {
							out.writeFile(p.getKey(), "binary", p.getKey(),
									(byte[]) pp.second);
						}
					}
				}
				out.close();
			}
			final int rcode = conn.getResponseCode();
			if (rcode == HttpURLConnection.HTTP_OK) {
				long totalBytesRead = 0;
				ByteArrayOutputStream bufferOut = null;
				int n;
				final File saveFile = request.getSaveFile();
				if (saveFile == null) {
					boolean success = false;
					try {
						streamReader = IOUtils.getInputStream(conn);
						// Content-Length sizes the buffer, falling back to 1024 when the server
						// sends none (-1).
						bufferOut = new ByteArrayOutputStream(
								conn.getContentLength() == -1 ? 1024 : conn
										.getContentLength());
						int bytesRead = 0;
						while (!cancel) {
							bytesRead = streamReader.read(buffer);
							if (bytesRead == -1) {
								break;
							}
							totalBytesRead += bytesRead;
							bufferOut.write(buffer, 0, bytesRead);
						}
						// A cancel seen by the loop counts as failure even if the stream had
						// already reached its end.
						success = !cancel;
					} catch (Exception e) {
						LogUtils.w(e, "Failed to get data from %s", url);
						success = false;
					} finally {
						IOUtils.close(streamReader);
						IOUtils.close(bufferOut);
					}
					if (success) {
						request.setData(bufferOut.toByteArray());
						request.setDataLength(totalBytesRead);
						fireConnectionFinished();
					} else {
						request.setDataLength(-1);
						fireConnectionFailed(-2);
					}
				} else {
					// The body is written to a sibling temp file, for example a.png.tmp for a.png.
					// The old target is deleted and replaced by rename only after a full,
					// uncancelled read, so an error while reading leaves it as it was.
					final File saveFileBak = new File(
							saveFile.getAbsolutePath() + ".tmp");
					boolean success = false;
					FileOutputStream fout = null;
					IOUtils.mkdirs(saveFileBak);
					try {
						streamReader = IOUtils.getInputStream(conn);
						fout = new FileOutputStream(saveFileBak);
						while (!cancel) {
							n = streamReader.read(buffer);
							if (n == -1) {
								break;
							}
							fout.write(buffer, 0, n);
						}
						if (!cancel) {
							IOUtils.deleteFile(saveFile);
							success = saveFileBak.renameTo(saveFile);
						}
					} catch (Exception e) {
						LogUtils.e(e, "Failed to save to file %s", saveFile);
					} finally {
						IOUtils.close(streamReader);
						IOUtils.close(fout);
						// Removes a partial download; after a successful rename there is no file
						// left at this path.
						IOUtils.deleteFile(saveFileBak);
					}
					if (success) {
						// data stays null here; URLRequest.getData reads the saved file on first
						// use.
						request.setDataLength(saveFile.length());
						fireConnectionFinished();
					} else {
						request.setDataLength(-1);
						fireConnectionFailed(-2);
					}
				}
			} else {
				if (LogUtils.DW) {
					LogUtils.dw("http connection failed %s", request);
				} else {
					LogUtils.w("http connection failed: " + rcode);
				}
				conn.disconnect();
				// The status code itself becomes the error, for example 404.
				fireConnectionFailed(rcode);
			}
		} catch (Exception e) {
			LogUtils.w(e, "http connection failed");
			if (conn != null)
				conn.disconnect();
			fireConnectionFailed(-1);
		}
		LangUtils.releaseBytes(buffer);
	}

	public void cancel() {
		cancel = true;
	}
}
