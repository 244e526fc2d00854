/*
 * Describes one HTTP fetch: its URL, cache flag, timeouts, optional multipart fields and save
 * file. It also holds the response length and bytes that HttpConnection fills in. start() queues
 * it on the engine's dispatcher and cancel() removes it. Results reach a weakly held delegate
 * through fireRequestFinished and fireRequestFailed. A finished in-memory body is stored in the
 * game cache under the URL string, where findRequestInCache can later find it. A static bitmap
 * cache decodes bodies into bitmaps keyed by URL.
 */
package com.jalvedex.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.utils.BitmapCache;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

public class URLRequest {
	public static interface RequestDelegate {
		void requestFinished(URLRequest aRequest);

		void requestFailed(URLRequest aRequest, int error);
	}

	public class ParseDBCacheException extends Exception {
		public ParseDBCacheException(String details, Throwable t) {
			super(details, t);
		}
	}

	/**
	 * Matched as a plain substring anywhere in the full URL string, query or not.
	 */
	private static final String K_QUERY_DB_CACHE = "__db_cache=";

	/**
	 * The type stored with each post param; HttpConnection writes 0 as a text field, 1 as a file
	 * opened from a cache URL, and 2 as raw bytes.
	 */
	public static final int FIELD_STRING = 0;
	public static final int FIELD_CACHE_URL = 1;
	public static final int FIELD_BYTES = 2;

	public static BitmapCache BM_CACHE = new BitmapCache(10);

	protected URL url;
	protected boolean cacheable = false;
	protected boolean requireSid = true;
	/**
	 * Weak, so the caller must keep its own strong reference to the delegate or callbacks are
	 * silently lost; getDelegate logs a warning when that happens.
	 */
	protected WeakReference<RequestDelegate> delegateRef;
	protected File saveFile;
	protected byte[] data;
	protected long dataLength;
	protected HashMap<String, Pair<Integer, Object>> postParams;
	protected boolean dispatchable = false;

	/**
	 * A value of -1 or any value not above zero makes HttpConnection use its default timeouts.
	 */
	public int connectTimeout = -1;
	public int readTimeout = -1;

	public URLRequest() {

	}

	public URLRequest(URL aUrl, boolean cache_enabled) {
		this.url = aUrl;
		this.cacheable = cache_enabled;
	}

	public boolean isDBCache() {
		return getDBCacheIndex() > -1;
	}

	private int getDBCacheIndex() {
		return url.toString().indexOf(K_QUERY_DB_CACHE);
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public boolean isRequireSid() {
		return requireSid;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	public void setDelegate(RequestDelegate delegate) {
		if (delegate == null) {
			delegateRef = null;
		} else {
			delegateRef = new WeakReference<RequestDelegate>(delegate);
		}
	}

	public File getSaveFile() {
		return saveFile;
	}

	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	public RequestDelegate getDelegate() {
		if (delegateRef != null && delegateRef.get() == null) {
			LogUtils.w("the delegate has been GCed, please check if it caused any problems.");
		}
		return delegateRef != null ? delegateRef.get() : null;
	}

	@Override
	public String toString() {
		return "UrlRequest{" + "_url=" + (url == null ? null : url.getPath())
				+ ", ," + "=, _cacheable=" + cacheable + ", _requireSid="
				+ requireSid + ", _delegateRef=" + delegateRef + "} host ="
				+ (url == null ? null : url.getHost());
	}

	/**
	 * The delegate is cleared first, so a connection that is already running finishes without
	 * calling back.
	 */
	public void cancel() {
		setDelegate(null);
		try {
			EngineManager.getDispatcher().removeRequest(this);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to cancel request");
		}
	}

	/**
	 * With insert the request goes to the front of the dispatcher queue, otherwise to the back.
	 */
	public void start(boolean insert) {
		if (insert) {
			EngineManager.getDispatcher().insertRequest(this);
		} else {
			EngineManager.getDispatcher().appendRequest(this);
		}
	}

	public void addPostParam(String key, String value) {
		this.addPostParam(key, value, FIELD_STRING);
	}

	/**
	 * A null key or value is ignored, and a repeated key replaces the earlier value and type.
	 */
	public void addPostParam(String key, Object value, int type) {
		if (key == null || value == null) {
			return;
		}
		if (postParams == null) {
			postParams = new HashMap<String, Pair<Integer, Object>>();
		}
		postParams.put(key, new Pair<Integer, Object>(type, value));
	}

	public void setDispatchable(boolean dispatchable) {
		this.dispatchable = dispatchable;
	}

	public boolean isDispatchable() {
		return dispatchable;
	}

	public long getDataLength() {
		return dataLength;
	}

	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}

	public void setData(byte[] data) {
		this.data = data;
		setDataLength(data == null ? 0 : data.length);
	}

	public byte[] getData() {
		// For downloads saved to a file the bytes are read from it on first call and then kept in
		// memory.
		if (data == null && this.getSaveFile() != null) {
			data = IOUtils.dataFromFile(getSaveFile());
		}
		return data;
	}

	public void fireRequestFinished() {
		// Caches the body before the delegate runs, so the delegate can already rely on the cache
		// entry.
		saveRequest();
		RequestDelegate delegate = getDelegate();
		if (delegate != null) {
			delegate.requestFinished(this);
		}
	}

	public void fireRequestFailed(int error) {
		RequestDelegate delegate = getDelegate();
		if (delegate != null) {
			delegate.requestFailed(this, error);
		}
	}

	/**
	 * An empty or unreadable cache file counts as a miss, so the request goes to the network.
	 */
	public boolean findRequestInCache() {
		File cacheFile = EngineManager.getGameCache().getCacheFile(
				getUrl().toString());
		if (cacheFile == null) {
			return false;
		}
		byte[] bytes = IOUtils.dataFromFile(cacheFile);
		if (bytes != null && bytes.length > 0) {
			setData(bytes);
			setDataLength(bytes.length);
			if (LogUtils.D) {
				LogUtils.d("Cache hit: %s", getUrl().toString());
			}
			return true;
		}
		return false;
	}

	private void saveRequest() {
		// Zero-length bodies are never cached. File downloads are not copied into the cache
		// either, since they already live in the save file.
		if (getDataLength() <= 0) {
			LogUtils.w("null data from %s", getUrl());
			return;
		}
		if (getSaveFile() == null) {
			EngineManager.getGameCache().saveBytesWithKey(getUrl().toString(),
					data);
		}
	}

	public static Bitmap getCachedBitmap(String key) {
		return BM_CACHE.get(key);
	}

	public static Bitmap getCachedBitmap(URL url) {
		return BM_CACHE.get(url.toString());
	}

	/**
	 * Uses the shared bitmap cache keyed by URL string and decodes the body only on a miss. Any
	 * exception, such as a null URL, returns null.
	 */
	public Bitmap getBitmap() {
		try {
			String key = getUrl().toString();
			Bitmap bitmap = BM_CACHE.get(key);
			if (bitmap == null) {
				byte[] data = getData();
				if (data != null && data.length > 0) {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null) {
						BM_CACHE.put(key, bitmap);
					}
				}
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
