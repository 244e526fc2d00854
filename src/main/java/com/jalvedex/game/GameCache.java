/*
 * Keeps game resources in a cache directory, on external storage when it is writable and in the
 * app's private storage otherwise, with lookups falling back to the bundled asset names listed in
 * game-resources.lst. Each key is hashed into a file name that is stored under a two-character
 * subfolder, and files still in the old flat layout are moved there lazily. Missing resources are
 * downloaded as GameResourceUrlRequest objects that stay in the requests map until a delegate
 * callback removes them and reports to the CanvasActivity engine. checkScriptUpdate drives the
 * script update, either as a direct download or as an md5 check, and its delegates then start
 * CanvasActivity or show an error dialog. initCache must run before any lookup, because it sets
 * dir and fills the asset sets.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Environment;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.http.URLRequest;
import com.jalvedex.http.URLRequest.RequestDelegate;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class GameCache implements RequestDelegate {
	private static Activity parent;
	/**
	 * Read by the script update delegates: when true, every update path that ends with usable
	 * script data starts CanvasActivity.
	 */
	public static boolean startAfterUpdate = true;
	/**
	 * Minimum milliseconds between two moves of old flat-layout files in getKeyFile; within this
	 * window the old file is returned unmoved.
	 */
	static final int interval = 50; //read old file interval 50
	private long lasttime = 0;

	protected File dir;
	protected boolean closed = true;

	/**
	 * Holds the names read from game-resources.lst; _assets_dir holds every parent path of those
	 * names.
	 */
	private HashSet<String> _assets = new HashSet<String>(1000);
	private HashSet<String> _assets_dir = new HashSet<String>(1000);

	/**
	 * Downloads in flight, keyed by resource name; an entry stays until its delegate calls
	 * removeRequest, which is what makes duplicate requests return false.
	 */
	private HashMap<String, GameResourceUrlRequest> requests = new HashMap<String, GameResourceUrlRequest>(100);
	private Timer _requestTimer = null;
	/**
	 * Non-null while a script check or download runs; checkScriptUpdate refuses to start another
	 * while it is set.
	 */
	private URLRequest updateRequest = null;
	/**
	 * Compares the md5 text sent by the server with the hash of the local script; on a mismatch it
	 * chains a full download handled by scriptDelegate, otherwise it may start the game.
	 */
	private RequestDelegate md5Delegate = new RequestDelegate() {
		@Override
		public void requestFinished(URLRequest request) {
			updateRequest = null;
			try {
				String respMd5 = LangUtils.utf8_decode(request.getData());
				String localMd5 = IOUtils.md5(getScriptData());
				// A null local hash means there is no script, so it counts as a mismatch and
				// forces a download.
				if (localMd5 == null || !localMd5.equalsIgnoreCase(respMd5)) {
					if (LogUtils.D)
						LogUtils.d("server %s, client %s", respMd5, localMd5);
					// Reassigning updateRequest keeps checkScriptUpdate blocked until the chained
					// download ends.
					updateRequest = new URLRequest(GameUtils.url(EngineConfig.SCRIPT_NAME), false);
					updateRequest.setRequireSid(false);
					updateRequest.setDelegate(scriptDelegate);
					updateRequest.start(true);
				} else if (startAfterUpdate) {
					startGameActivity(null);
				}
			} catch (Exception e) {
				LogUtils.w("Failed to check script update: " + e);
			}
		}

		@Override
		public void requestFailed(URLRequest request, int errorCode) {
			updateRequest = null;
			LogUtils.w("Failed to check script update:%d %s ", errorCode, request);
			byte[] scriptData = getScriptData();
			// Without any local script the game cannot start, so the dialog offers only quitting.
			if (scriptData == null || scriptData.length <= 0) {
				showUpdateError();
			} else {
				if (startAfterUpdate)
					startGameActivity(null);
			}
		}
	};

	private RequestDelegate scriptDelegate = new RequestDelegate() {
		@Override
		public void requestFailed(URLRequest request, int errorCode) {
			updateRequest = null;
			LogUtils.i("Failed to update game script: " + errorCode);
			if (getScriptData() == null) {
				showUpdateError();
			} else if (startAfterUpdate) {
				startGameActivity(null);
			}
		}

		@Override
		public void requestFinished(URLRequest request) {
			updateRequest = null;
			try {
				byte[] data = request.getData();
				if (data != null && data.length > 0) {
					IOUtils.writeBytesToFile(getCacheFile(EngineConfig.SCRIPT_NAME), data);
					LogUtils.i("script is updated: %s %d", IOUtils.md5(data), data.length);
					// Clearing the memo makes the next getScriptData reread the newly written
					// file.
					scriptData = null;
				}
			} catch (Exception e) {
				LogUtils.w("Failed to save script data: " + e);
			}

			// Runs even if saving failed, so the game starts with whatever script getScriptData
			// then finds.
			if (startAfterUpdate) {
				startGameActivity(null);
			}
		}
	};

	/**
	 * Delegate for addResTableRequest: success calls engine.addResTable and failure reports 0;
	 * either way the entry is removed first, even when no activity or engine is there to notify.
	 */
	private RequestDelegate resTableDelegate = new RequestDelegate() {
		@Override
		public void requestFailed(URLRequest request, int errorCode) {
			GameResourceUrlRequest r = (GameResourceUrlRequest) request;
			removeRequest(r.key);

			if (CanvasActivity.instance == null || CanvasActivity.instance.engine == null)
				return;

			CanvasActivity.instance.engine.requestResponsed(r.key, 0);
		}

		@Override
		public void requestFinished(URLRequest request) {
			GameResourceUrlRequest r = (GameResourceUrlRequest) request;
			removeRequest(r.key);

			if (CanvasActivity.instance == null || CanvasActivity.instance.engine == null)
				return;

			CanvasActivity.instance.engine.addResTable(r.key);
		}
	};

	protected String cacheDirName;

	protected Context context;

	public GameCache(final String cacheDirName, final Context context) {
		this.cacheDirName = cacheDirName;
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	public String getCacheDirName() {
		return cacheDirName;
	}

	public File getCacheDir() {
		return dir;
	}

	/**
	 * Chooses dir before clearing closed; assets are collected only if dir exists, and otherwise
	 * the call returns false.
	 */
	public boolean initCache() {
		prepareCacheDir();
		closed = false;
		return IOUtils.exist(dir) && doInitCache();
	}

	public boolean clearCache() {
		IOUtils.clearDir(dir);
		return true;
	}

	public boolean saveBytesWithKey(final String key, final byte[] bytes) {
		final File file = getCacheFile(key);
		// Creates the two-character parent folder that getKeyFile places the file under.
		IOUtils.mkdirs(file);
		return IOUtils.writeBytesToFile(file, bytes);
	}

	/**
	 * Maps a store name to dir/<first two chars>/<name>, e.g. "ab12..." to dir/ab/ab12...; a file
	 * left at dir/<name> is copied there and deleted only after a successful copy. Names shorter
	 * than two characters throw from substring.
	 */
	private File getKeyFile(String key) {
		String head = key.substring(0, 2);
		File src = new File(dir, key);
		File dest = new File(new File(dir, head), key);
		if (src.exists() && !dest.exists() && src.isFile()) {
			// Allows at most one move per interval; calls inside it get the old path, and later
			// calls move the file.
			if (System.currentTimeMillis() - lasttime < interval) {
				return src;
			}
			if (LogUtils.D)
				LogUtils.w("oldFile is file, copy to newfile old %s new %s", src.getAbsolutePath(), dest.getAbsolutePath());
			try {
				if (IOUtils.writeStreamToFile(dest, new FileInputStream(src)))
					IOUtils.deleteFile(src);
				if (LogUtils.D)
					LogUtils.d("delete file %s", src.getAbsolutePath());
			} catch (FileNotFoundException e) {
				LogUtils.e(e, "get cache file error key = %s", key);
			}

			// Updated even when the copy failed, so a failing file is retried only after the
			// interval.
			lasttime = System.currentTimeMillis();
		}
		return dest;
	}

	public File getCacheFile(final String key) {
		return getKeyFile(keyToStoreName(key));
	}

	public File getRelativeFile(String name) {
		return new File(dir.getAbsolutePath() + "/" + name);
	}

	/**
	 * Strips the dir path and the following slash, e.g. dir /x/c and file /x/c/ab/abc give
	 * "ab/abc"; the file must lie under dir.
	 */
	public String getUriPath(File file) {
		if (file == null) {
			return "";
		}
		return file.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1);
	}

	public byte[] loadBytesWithKey(final String key) {
		return IOUtils.dataFromFile(getCacheFile(key));
	}

	public void close() {
		closed = true;
	}

	protected void prepareCacheDir() {
		if (EngineManager.EXTERNAL_STORAGE_WRITABLE) {
			dir = new File(Environment.getExternalStorageDirectory(), cacheDirName);
			if (!dir.exists())
				dir.mkdirs();
			LogUtils.i("cache dir in external storage");
		} else {
			// getDir creates the folder if needed, so only the external branch calls mkdirs
			// itself.
			dir = context.getDir(cacheDirName, Context.MODE_PRIVATE);
			LogUtils.i("cache dir in phone storage");
		}
		if (!dir.exists())
			LogUtils.w("cache dir %s, doesn't exist", dir);
	}

	protected boolean doInitCache() {
		collectAssets();
		return true;
	}

	protected String keyToStoreName(final String key) {
		return IOUtils.md5(key);
	}

	/**
	 * Prefixes "game-resources/" and drops "." and ".." segments without resolving them, e.g.
	 * "img/../a.png" becomes "game-resources/img/a.png"; a skipped last segment leaves a trailing
	 * slash, e.g. "a/.." becomes "game-resources/a/".
	 */
	public static String normalizeAssetName(String name) {
		String prefix = "game-resources";
		if (!name.contains("/"))
			return prefix + "/" + name;
		String[] splited = name.split("/");
		StringBuilder sb = LangUtils.acquireStringBuilder(name.length());
		sb.append(prefix);
		sb.append('/');
		int len = splited.length;
		for (int i = 0; i < len; ++i) {
			String part = splited[i];
			if (part.equals("..") || part.equals("."))
				continue;
			sb.append(part);
			if (i < len - 1)
				sb.append('/');
		}
		return LangUtils.releaseStringBuilder(sb);
	}

	public CacheFileDescriptor cacheFD(final String name) {
		final File cacheFile = getCacheFile(name);
		if (cacheFile.exists()) {
			return new CacheFileDescriptor(cacheFile);
		}
		return null;
	}

	public CacheFileDescriptor bundleFD(final String name) {
		final String key = normalizeAssetName(name);
		if (_assets.contains(key)) {
			return new CacheFileDescriptor(key);
		}
		return null;
	}

	/**
	 * Checks the cache first, so a downloaded copy takes precedence over the bundled asset of the
	 * same name.
	 */
	public synchronized CacheFileDescriptor cacheOrBundleFD(final String name) {
		CacheFileDescriptor fd = cacheFD(name);
		return fd == null ? bundleFD(name) : fd;
	}

	/**
	 * Returns the absolute path of a cached file, the asset-relative key of a bundled one, or null
	 * if neither exists.
	 */
	public synchronized String getFullPath(final String name) {
		final File cacheFile = getCacheFile(name);
		if (cacheFile.exists()) {
			return cacheFile.getAbsolutePath();
		} else {
			String key = normalizeAssetName(name);
			if (_assets.contains(key))
				return key;
		}

		return null;

	}

	/**
	 * Starts the request directly rather than through the timer, and routes its result to
	 * resTableDelegate; returns false if the same name is already in flight.
	 */
	public synchronized boolean addResTableRequest(final String name) {
		if (requests.containsKey(name))
			return false;

		GameResourceUrlRequest r = new GameResourceUrlRequest(name, GameUtils.url(name),
				getCacheFile(name));
		r.setDelegate(resTableDelegate);
		// The entry is stored before the start, so a second call for the same name returns false.
		requests.put(name, r);
		r.start(false);
		return true;
	}

	public synchronized boolean addRequest(final String name) {
		if (requests.containsKey(name))
			return false;
		LogUtils.w("send http request %s:", name);
		final GameResourceUrlRequest r = new GameResourceUrlRequest(name, GameUtils.url(name),
				getCacheFile(name));
		// This class itself receives the result; the start runs on the timer's own thread with
		// zero delay, so the caller's thread does not wait for it.
		r.setDelegate(this);
		requests.put(name, r);
		if (_requestTimer == null)
			_requestTimer = new Timer(true);
		_requestTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				r.start(false);
			}
		}, 0);
		return true;
	}

	private synchronized void removeRequest(final String name) {
		requests.remove(name);
	}

	/**
	 * Returns null for a null name or for a resource found in neither the cache nor the bundle.
	 */
	public synchronized byte[] data(final String name) {
		if (name == null)
			return null;
		final CacheFileDescriptor fd = cacheOrBundleFD(name);
		if (fd != null)
			return IOUtils.dataFromStream(fd.openInput());
		return null;
	}

	/**
	 * Reads the list into _assets, then adds every ancestor of each entry, e.g.
	 * "game-resources/img/a.png" adds "game-resources/img" and "game-resources"; any exception is
	 * logged and can leave the sets partly filled.
	 */
	private void collectAssets() {
		try {
			IOUtils.linesFromStream(context.getAssets().open("game-resources.lst"), _assets);

			// get directories
			for (String d : _assets) {
				while (true) {
					int pos = d.lastIndexOf('/');
					if (pos != -1) {
						d = d.substring(0, pos);
						_assets_dir.add(d);
					} else
						break;
				}
			}
		} catch (Exception e) {
			LogUtils.w(e, "collectAssets");
		}
	}

	/**
	 * These checks compare the name exactly as it appears in the list: they neither normalize it
	 * nor look at the cache.
	 */
	public boolean exist(final String name) {
		return isFile(name) || isDirectory(name);
	}

	public boolean isFile(final String name) {
		return _assets.contains(name);
	}

	public boolean isDirectory(final String name) {
		if (_assets_dir.contains(name))
			return true;
		return false;
	}

	/**
	 * Cancelling the timer drops starts that are still scheduled; clearing the map lets the same
	 * names be requested again.
	 */
	public synchronized void clearRequest() {
		if (_requestTimer != null)
			_requestTimer.cancel();
		_requestTimer = null;
		for (GameResourceUrlRequest r : requests.values()) {
			r.cancel();
		}
		requests.clear();
	}

	public boolean existResource(final String name) {
		return cacheOrBundleFD(name) != null;
	}

	/**
	 * True only when a new download is queued; false if the resource exists or a request for it is
	 * already in flight.
	 */
	public boolean requestResource(final String name) {
		boolean result = false;
		if (!existResource(name)) {
			result = addRequest(name);
		}
		return result;
	}

	public boolean expireResource(final String name) {
		final CacheFileDescriptor fd = cacheOrBundleFD(name);
		if (fd != null && fd.remove()) {
			return true;
		}
		return false;
	}

	public Object resourceImage(final String name) {
		final CacheFileDescriptor fd = cacheOrBundleFD(name);
		if (fd != null) {
			return fd.getBitmap();
		}

		return null;
	}

	public boolean isInAssets(final String name) {
		return _assets.contains(name);
	}

	private byte[] scriptData;

	/**
	 * Memoized; a cached script wins over the bundled one. If neither can be read it stays null,
	 * and the next call tries again.
	 */
	public byte[] getScriptData() {
		if (scriptData == null) {
			File file = getCacheFile(EngineConfig.SCRIPT_NAME);
			if (file.exists()) {
				LogUtils.d("get script form cache %s", EngineConfig.SCRIPT_NAME);
				scriptData = IOUtils.dataFromFile(file);

			} else {
				try {
					LogUtils.d("get script form bundle %s", EngineConfig.SCRIPT_NAME);
					scriptData = IOUtils.dataFromStream(context.getAssets().open(
							EngineConfig.SCRIPT_NAME));
				} catch (Exception e) {
				}
			}
		}

		return scriptData;
	}

	/**
	 * With a url it downloads the script directly, appending the local hash as sig; without one it
	 * fetches SCRIPT_NAME + ".md5" for md5Delegate. Returns true only when sending threw, and
	 * parent is stored even when a request is already running.
	 */
	public boolean checkScriptUpdate(URL url, Activity par) {
		parent = par;
		if (updateRequest != null)
			return false;
		LogUtils.d("send script update");
		try {
			String name = EngineConfig.SCRIPT_NAME;
			if (url != null) {
				String sig = IOUtils.md5(getScriptData());
				if (sig != null)
					name += "?sig=" + sig;
				url = GameUtils.url(name, url);
				updateRequest = new URLRequest(url, false);
				updateRequest.setDelegate(scriptDelegate);
			} else {
				url = GameUtils.url(name + ".md5");
				updateRequest = new URLRequest(url, false);
				updateRequest.setDelegate(md5Delegate);
			}
			LogUtils.d("send script update %s", updateRequest.toString());
			updateRequest.connectTimeout = 5000;
			updateRequest.readTimeout = 10000;
			updateRequest.setRequireSid(false);
			updateRequest.start(true);

		} catch (Exception e) {
			LogUtils.w("Failed to send update request: " + e);
			return true;
		}
		return false;
	}

	public static void setStartMode(boolean twoStagesMode) {
		GameCache.startAfterUpdate = twoStagesMode;
	}

	/**
	 * Posts to the UI thread; a null context falls back to the application context, and a
	 * non-Activity context needs FLAG_ACTIVITY_NEW_TASK for startActivity.
	 */
	public static void startGameActivity(final Context activityContext) {
		EngineManager.runOnUIThread(new Runnable() {
			public void run() {
				try {
					Context context = activityContext;
					if (context == null)
						context = EngineManager.getApplicationContext();
					Intent intent = new Intent(context, CanvasActivity.class);
					if (!(context instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (LogUtils.D)
							LogUtils.d("new activity task");
					}
					context.startActivity(intent);
				} catch (Exception e) {
					LogUtils.e(e, "Failed to start game activity: " + e);
				}
			}
		});
	}

	/**
	 * Result of addRequest downloads: failure reports 0 to the engine, requestFinished reports 1,
	 * and both drop the map entry first.
	 */
	@Override
	public void requestFailed(URLRequest request, int errorCode) {
		if (LogUtils.D)
			LogUtils.d("resource request failed: " + request.getUrl());
		GameResourceUrlRequest gRequest = (GameResourceUrlRequest) request;
		removeRequest(gRequest.key);
		try {
			if (CanvasActivity.instance == null || CanvasActivity.instance.engine == null)
				return;
			CanvasActivity.instance.engine.requestResponsed(gRequest.key, 0);
		} catch (Exception e) {
			LogUtils.w("Failed to call engine requestResponsed: " + e);
		}
	}

	@Override
	public void requestFinished(URLRequest request) {
		if (LogUtils.D)
			LogUtils.d("resource request finished: " + request.getUrl());
		GameResourceUrlRequest gRequest = (GameResourceUrlRequest) request;
		removeRequest(gRequest.key);
		try {
			if (CanvasActivity.instance == null || CanvasActivity.instance.engine == null)
				return;
			CanvasActivity.instance.engine.requestResponsed(gRequest.key, 1);
		} catch (Exception e) {
			LogUtils.w("Failed to call engine requestResponsed: " + e);
		}
	}

	/**
	 * Finishes the activity saved by checkScriptUpdate, then destroys the engine.
	 */
	public void quitGame() {
		if (parent != null) {
			parent.finish();
			parent = null;
		}
		EngineManager.destroy();
	}

	/**
	 * Builds the dialog on the UI thread; OK dismisses it and quits the game.
	 */
	private void showUpdateError() {
		EngineManager.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle(RR.stringID("warning"))
						.setMessage(RR.stringID("checkin_connection_fail")).create();
				OnClickListener confirmListener = new OnClickListener() {

					@Override
					public void onClick(DialogInterface di, int which) {
						di.dismiss();
						quitGame();
					}
				};
				dialog.setButton(RR.getString("base_ok"), confirmListener);
				dialog.show();
			}
		});

	}
}
