/*
 * Hosts the game engine view full screen and connects it to the platform: the lifecycle, keys, the
 * options menu, activity results and the Facebook calls. A background tick thread drives engine
 * ticks and timers from onCreate until finish sets finished. Script callbacks go through
 * engine.call or engine.callfunc. Work from other threads is posted to the UI thread first. The
 * static instance, the fbCallback and fbCallbackP pair and the command 22 registration are shared
 * state, set in onCreate and facebookHandle and cleared in finish or onDestroy. Menus the script
 * adds through addMenu are rebuilt into the Android options menu each time it opens.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.facebook.widget.WebDialog;
import com.jalvedex.base.BaseConfig;
import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.debug.PPYSocketManager;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

public class CanvasActivity extends Activity implements
		PapayaThreadManager.PotpConnectionDelegate,
		PapayaThreadManager.CmdHandler {
	/**
	 * Set once the engine is initialized in onCreate and cleared by finish and onDestroy.
	 * handleServerResponse reaches the engine through it.
	 */
	public static CanvasActivity instance;
	public GameEngine engine;
	Facebook facebook;
	public Handler handler;
	Vector<PPYMenu> menuVector = new Vector<PPYMenu>();
	boolean menuvisible = false;
	/**
	 * Volatile so the tick thread sees the write from finish and leaves its loop before finish
	 * joins it.
	 */
	volatile boolean finished = false;
	/**
	 * Script function answered by every Facebook listener. The listeners read it when they fire,
	 * so they answer whichever callback the latest facebookHandle call stored.
	 */
	private ObjNative fbCallback = null;
	private Object fbCallbackP;
	/**
	 * A HashSet, so adding the same Method twice keeps one entry, and the receivers run in no
	 * defined order.
	 */
	private Set<Method> activityResultReceivers = new HashSet<Method>();

	public void addResultReceiver(Method m) {
		activityResultReceivers.add(m);
	}

	/**
	 * Answers the feed dialog with code 1 and the post id when one comes back. Any other outcome
	 * gets -1 and a message, with fbCallbackP passed through as the third argument.
	 */
	public class StatusListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// A completed dialog without a post_id is reported as a failure, not as a success.
			final String postId = values.getString("post_id");
			if (postId != null) {
				if (fbCallback != null) {
					engine.callfunc(fbCallback, new Object[] { 1,
							LangUtils.utf8_encode(postId), fbCallbackP });
				}
			} else {
				if (fbCallback != null) {
					engine.callfunc(fbCallback, new Object[] { -1,
							LangUtils.utf8_encode("Post Failed"), fbCallbackP });
				}
			}
		}

		public void onFacebookError(FacebookError e) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, new Object[] { -1,
						LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
			}
		}

		public void onCancel() {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, new Object[] { -1,
						LangUtils.utf8_encode("Cancelled"), fbCallbackP });
			}
		}

		public void onError(DialogError e) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, new Object[] { -1,
						LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
			}
		}
	}

	/**
	 * Answers login with code 0 and the access token. The session is saved before the script hears
	 * of it, so facebookValid already reports 1 inside the callback.
	 */
	public class LoginListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			SessionStore.save(facebook, CanvasActivity.this);
			if (fbCallback != null) {
				engine.callfunc(fbCallback, new Object[] { 0,
						LangUtils.utf8_encode(facebook.getAccessToken()),
						fbCallbackP });
			}
		}

		public void onFacebookError(FacebookError e) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, new Object[] { -1,
						LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
			}
		}

		public void onCancel() {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, new Object[] { -1,
						LangUtils.utf8_encode("Cancelled"), fbCallbackP });
			}
		}

		public void onError(DialogError e) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, new Object[] { -1,
						LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
			}
		}
	}

	/**
	 * Answers graph requests with code 1 and the raw response text, or -1 with the exception
	 * message.
	 */
	public class ARequestListener implements AsyncFacebookRunner.RequestListener {

		// The runner calls its listener on its own thread; the script is called on the UI thread.
		private void answer(final Object[] ret) {
			// Copies the callback at answer time, so the posted Runnable uses it even if
			// fbCallback changes before the UI thread runs it.
			final ObjNative callback = fbCallback;
			EngineManager.runOnUIThread(new Runnable() {
				public void run() {
					engine.callfunc(callback, ret);
				}
			});
		}

		@Override
		public void onComplete(String response, Object state) {
			if (fbCallback != null) {
				answer(new Object[] { 1,
						LangUtils.utf8_encode(response), fbCallbackP });
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			if (fbCallback != null) {
				answer(new Object[] { -1,
						LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
			}
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			if (fbCallback != null) {
				answer(new Object[] { -1,
						LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
			}
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			if (fbCallback != null) {
				answer(new Object[] { -1,
						LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
			}
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			if (fbCallback != null) {
				answer(new Object[] { -1,
						LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
			}
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (engine != null) {
			// The script receives focus as an int, 1 for gained and 0 for lost.
			engine.call("onfocuschanged", new Object[] { hasFocus ? 1 : 0 });
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LogUtils.d("canvas activity: %b",
				EngineManager.isInitialized());
		// Without an initialized EngineManager the activity closes at once. engine stays null and
		// the tick thread never starts, which is why later callbacks check engine for null.
		if (!EngineManager.isInitialized()) {
			finish();
			return;
		}
		handler = new Handler();
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		engine = new GameEngine(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(engine, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		Intent intent = getIntent();

		byte[] scriptData = EngineManager.getGameCache().getScriptData();
		intent.getStringArrayExtra("playernames");
		intent.getStringArrayExtra("playerids");
		// The orientation extra defaults to 1 and only goes to the engine. The window's own
		// orientation comes from EngineConfig.
		int orientation = intent.getIntExtra("orientation", 1);
		setRequestedOrientation(EngineConfig.ORIENTATION);
		// Server commands numbered 22 are routed to handleServerResponse from here on. finish and
		// onDestroy unregister them.
		EngineManager.papaya().registerCmds(this, 22);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		// The last argument is EngineConfig.GAMEID * 100, for example 700 for a GAMEID of 7.
		engine.initialize(orientation,
				scriptData, screenWidth, screenHeight,
				EngineConfig.GAMEID * 100);
		instance = this;
		// A debug build opens the debugger's sockets once the commands can reach instance.
		if (BaseConfig.DEV_BUILD)
			engine.socketManager = new PPYSocketManager();
		tickThread.start();
		// potpLogined is static, so a login made before this activity opened is reported to the
		// script as soon as it starts.
		if (EngineManager.papaya().isConnected() && potpLogined) {
			engine.call("onPotpLogin", new Object[0]);
		}
		EngineManager.papaya().addConnectionDelegate(this);
	}

	/**
	 * Reads a whole asset into memory. It returns null when the asset cannot be opened or read.
	 */
	public byte[] getBundleScriptData(String filename) {
		InputStream in = null;
		byte[] data = null;
		try {
			in = getAssets().open(filename);
			data = IOUtils.dataFromStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.w("failed to get sgstest");
		} finally {
			IOUtils.close(in);
		}
		return data;
	}

	private static int roomid;
	public static boolean potpLogined;

	@Override
	public void finish() {
		// Stops the tick loop. The join waits for its current pass so cleanup never runs under a
		// tick. If onCreate bailed early, the thread was never started and join returns at once.
		finished = true;
		try {
			tickThread.join();
		} catch (InterruptedException e) {
		}
		super.finish();
		// instance is null when onCreate bailed early or cleanup already ran, so the engine is
		// cleaned up at most once through this path.
		if (instance != null) {
			engine.cleanup();
			if (engine.socketManager != null)
				engine.socketManager.close();
			instance = null;
			cleanMenu();
		}
		potpLogined = false;
		if (EngineManager.isInitialized()) {
			EngineManager.papaya().unregisterCmd(this, 22);
			EngineManager.getGameCache().quitGame();
			PPYBillingManager.destroy();
		}
	}

	@Override
	public void onDestroy() {
		// Also done in finish. This covers a destroy that did not pass through finish.
		EngineManager.papaya().unregisterCmd(this, 22);
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (engine != null) {
			engine.call("onpause", null);
			// shouldPause is written while holding engine.timers. onResume clears it under the
			// same lock.
			synchronized (engine.timers) {
				engine.shouldPause = true;
			}
			if (engine.glview != null) {
				GLSurfaceView view = engine.glview.get();
				if (view != null) {
					view.onPause();
				}
			}
			if (engine != null) {
				engine.pauseSound();
			}
		}
		super.onPause();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		if (instance == null || instance != this) {
			instance = this;
		}
		if (engine != null) {
			synchronized (engine.timers) {
				engine.shouldPause = false;
			}
			if (engine.glview != null) {
				GLSurfaceView view = engine.glview.get();
				if (view != null) {
					view.onResume();
				}
			}
			engine.clearNotification();
			engine.call("onresume", null);
		}
		if (engine != null) {
			engine.resumeSound();
		}
		if (PPYBillingManager.getBilling() != null) {
			PPYBillingManager.getBilling().onResume();
		}
		// cancelAll removes every notification this app has posted, not only the engine's.
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Order: the Facebook sessions first (the active one, then facebookHandle's login, then the
		// native share dialog), then the reflective receivers, then billing. If billing reports the
		// result as handled, the superclass never sees it.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}
		if (facebook != null) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
		com.dorvaren.facebook.Facebook.onActivityResult(requestCode, resultCode, data);
		LogUtils.d("111111111111onActivityResult%s%s%s%s",
				requestCode, resultCode, data, activityResultReceivers.size());
		// Each receiver is invoked with a null target, so it must be a static method taking (int,
		// int, Intent). A failing receiver is logged and the loop carries on to the rest.
		for (Method method : activityResultReceivers) {
			try {
				method.invoke(null, requestCode, resultCode, data);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// When billing claims the result, the method returns before the superclass call.
		if (PPYBillingManager.getBilling() != null) {
			if (PPYBillingManager.getBilling().handleActivityResult(requestCode,
					resultCode, data)) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int INTERVAL = 2000;

	// Drives engine ticks and timers until the activity finishes.
	private Thread tickThread = new Thread() {
		public void run() {
			int count = 0;
			long prevTime = System.currentTimeMillis();
			// Each pass waits at most INTERVAL / 40 = 50 ms: with prevTime 1000, endtime is 1050
			// unless next_timer returns another time.
			while (!finished && engine != null) {
				// One pass ticks the engine, sleeps until the nearest timer or the 50 ms cap, then
				// runs due timers with the time measured after the sleep.
				engine.tick();
				yield();
				long endtime = prevTime + INTERVAL / 40;
				long nearest = engine.next_timer(endtime);
				// next_timer returning exactly endtime means no timer came sooner. Any other
				// answer counts toward the blocking warning, which fires after 20 such passes in a
				// row and resets the count.
				if (nearest == endtime) {
					count = 0;
				} else if (++count >= 20) {
					count = 0;
					LogUtils.w("Warning: Timer thread is blocking.");
				}
				// With nearest 1020 and now 1005 it sleeps 15 ms. A nearest time already past
				// gives a negative delay, so it sleeps 1 ms instead.
				long delay = nearest - System.currentTimeMillis();
				try {
					sleep(Math.max(1, delay));
				} catch (InterruptedException e) {
				}
				prevTime = System.currentTimeMillis();
				engine.run_timer(prevTime);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and never reaches the superclass, so it does not close the activity.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void addMenu(PPYMenu menu) {
		menuVector.add(menu);
	}

	/**
	 * Removing a menu also calls its clean, so the caller must not reuse it.
	 */
	public void removeMenu(PPYMenu menu) {
		menuVector.remove(menu);
		menu.clean();
	}

	public void cleanMenu() {
		while (menuVector.size() > 0) {
			PPYMenu menu = menuVector.remove(0);
			menu.clean();
		}
	}

	WeakHashMap<MenuItem, PPYMenu> menuhash = new WeakHashMap<MenuItem, PPYMenu>();

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every opening. Group ids are list indexes, and submenu item ids are indexes
		// within their parent. For a plain A and a B with two subs, A is group 0 id 0, and B's
		// subs are group 1 ids 0 and 1.
		menuvisible = true;
		// With no script menus it returns false, so no menu is shown and the previous contents are
		// left as they were.
		if (menuVector != null && menuVector.size() > 0) {
			menuhash.clear();
			menu.clear();
			for (int i = 0; i < menuVector.size(); i++) {
				PPYMenu item = menuVector.get(i);

				if (item.isSubMenu()) {
					SubMenu sub = menu.addSubMenu(i, -1, 0, item.getTitle())
							.setIcon(item.getIcon());
					// The submenu's own item is mapped too, so selecting the header finds B and
					// runs its action if it has one.
					menuhash.put(sub.getItem(), item);
					for (int j = 0; j < item.getSubs().size(); j++) {
						MenuItem mItem = sub.add(i, j, 0, item.getSubs()
								.get(j).getTitle());
						menuhash.put(mItem, item.getSubs().get(j));
					}

				} else {
					MenuItem mItem = menu.add(i, i, 0, item.getTitle())
							.setIcon(item.getIcon());
					menuhash.put(mItem, item);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		menuvisible = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuvisible = false;
		// Lookup goes by the MenuItem object registered during the last rebuild, not by ids, since
		// ids repeat across groups.
		PPYMenu menu = menuhash.get(item);
		if (menu != null && menu.getAction() != null) {
			engine.callfunc(menu.getAction(), new Object[0]);
		}
		return false;
	}

	private void touchMenu(PPYMenu menu) {
		ObjNative act = menu.getAction();
		if (act != null) {
			engine.touchobj(act);
		}
		for (PPYMenu item : menu.getSubs()) {
			touchMenu(item);
		}
	}

	/**
	 * Passes every script object this activity holds to engine.touchobj: each menu action,
	 * recursively through subs, then the Facebook callback and its parameter.
	 */
	public void touchCallbacks() {
		// Vector's own methods lock on the vector, so holding it here keeps other threads' adds
		// and removes out while the loop runs.
		synchronized (menuVector) {
			for (PPYMenu menu : menuVector) {
				touchMenu(menu);
			}
		}
		if (fbCallback != null) {
			engine.touchobj(fbCallback);
		}
		if (fbCallbackP != null) {
			engine.touchobj(fbCallbackP);
		}
	}

	/**
	 * Safe to call from any thread. The function runs later on the UI thread, and only if an
	 * engine still exists then.
	 */
	public void callfunc(final ObjNative func, final Object[] args) {
		EngineManager.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (engine != null) {
					engine.callfunc(func, args);
				}
			}
		});
	}

	/**
	 * Returns null for a null vector. Otherwise each element is decoded from UTF-8 bytes.
	 */
	private String[] toStringArray(Vector vec) {
		if (vec == null) {
			return null;
		}
		String[] ret = new String[vec.size()];
		for (int i = 0; i < vec.size(); i++) {
			ret[i] = LangUtils.utf8_decode(vec.get(i));
		}
		return ret;
	}

	public boolean canPersistent() {
		return true;
	}

	private void authorize(String[] permissions) {
		// A null permission list is sent as an empty array.
		facebook.authorize(this,
				permissions == null ? new String[0] : permissions,
				new LoginListener());
	}

	/**
	 * api selects the action: 0 log in, 1 feed dialog, 2 graph request, 3 web dialog; any other
	 * value does nothing. Every params value must be a byte[], since each one is cast before
	 * decoding.
	 */
	public void facebookHandle(int api, Map params, ObjNative callback,
			Object p, Vector perms) {
		// Without setFacebookAppid nothing happens, and the callback is never stored or called.
		if (facebook == null) {
			return;
		}
		fbCallback = callback;
		fbCallbackP = p;
		switch (api) {
		case 0: {
			if (facebook.isSessionValid()) {
				if (fbCallback != null) {
					// Posted with zero delay so the answer reaches the script after this call
					// returns, as it would after a real login.
					EngineManager.postDelayed(new Runnable() {
						@Override
						public void run() {
							engine.callfunc(fbCallback, new Object[] { 0,
									LangUtils.utf8_encode(facebook
											.getAccessToken()), fbCallbackP });
						}
					}, 0);

				}
			} else {
				String[] permStrings = null;
				if (perms != null) {
					permStrings = toStringArray(perms);
				}
				authorize(permStrings);
			}
			break;
		}
		case 1: {
			// Without a session it logs in instead of posting. The script hears the login result,
			// code 0, and must call again to post.
			if (!facebook.isSessionValid()) {
				String[] permStrings = null;
				if (perms != null) {
					permStrings = toStringArray(perms);
				}
				authorize(permStrings);
			} else {
				Bundle bundle = new Bundle();
				Iterator it = params.keySet().iterator();
				while (it.hasNext()) {
					Object key = it.next();
					String k = LangUtils.utf8_decode(key);
					String v = LangUtils.utf8_decode((byte[]) params.get(key));
					bundle.putString(k, v);
				}
				facebook.dialog(this, "feed", bundle, new StatusListener());
			}
			break;
		}
		case 2: {
			if (!facebook.isSessionValid()) {
				// Only logged. The stored callback is never called in this case.
				LogUtils.w("Facebook: please login first");
			} else {
				String methodString = null;
				String[] permStrings = null;
				if (perms != null) {
					permStrings = toStringArray(perms);
				}
				String requestString = null;
				Bundle bundle = new Bundle();
				Iterator it = params.keySet().iterator();
				while (it.hasNext()) {
					Object key = it.next();
					String k = LangUtils.utf8_decode(key);
					String v = LangUtils.utf8_decode((byte[]) params.get(key));
					// Raw bytes under photobytes are sent as picture. request and method are taken
					// out of the bundle, and every other key becomes a string parameter.
					if (k.equals("photobytes")) {
						bundle.putByteArray("picture",
								(byte[]) params.get(key));
						continue;
					}
					if (k.equals("request")) {
						requestString = v;
					} else if (k.equals("method")) {
						methodString = v;
					} else {
						bundle.putString(k, v);
					}
				}
				// For example, request me/feed with method POST and message hi calls
				// request("me/feed", {message: "hi"}, "POST"). Without request, nothing is sent
				// and the callback is never called.
				if (requestString == null) {
					LogUtils.w("Facebook: must specify a request string");
				} else {
					AsyncFacebookRunner runner = new AsyncFacebookRunner(
							facebook);
					if (methodString == null) {
						runner.request(requestString, bundle,
								new ARequestListener());
					} else {
						runner.request(requestString, bundle, methodString,
								new ARequestListener(), null);
					}
				}
			}
			break;
		}
		case 3: {
			Bundle bundle = new Bundle();
			Iterator it = params.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				String k = LangUtils.utf8_decode(key);
				String v = LangUtils.utf8_decode((byte[]) params.get(key));
				bundle.putString(k, v);
			}
			String url = (String) bundle.get("url");
			WebDialog dialog = new WebDialog(this, url);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissal always reports code 0 with a null second argument, however the
					// dialog closed.
					if (fbCallback != null) {
						EngineManager.postDelayed(new Runnable() {
							@Override
							public void run() {
								engine.callfunc(fbCallback, new Object[] { 0,
										null, fbCallbackP });
							}
						}, 0);
					}
				}
			});
			dialog.show();
		}
		}
	}

	public void clearDebugPCs(int[] pcs) {
		for (int i : pcs) {
			engine.toggleDebugPC(i, false);
		}
	}

	public void setDebugPCs(int[] pcs) {
		for (int i : pcs) {
			engine.toggleDebugPC(i, true);
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	public boolean offlineGame() {
		return true;
	}

	@Override
	public void onConnectionEstablished() {
	}

	@Override
	public void onConnectionLost() {
		EngineManager.runOnUIThread(new Runnable() {
			public void run() {
				if (engine != null) {
					// Runs on the UI thread because the connection layer may report the loss from
					// elsewhere. potpLogined is cleared right away, before the script hears of it.
					engine.call("onPotpLost", new Object[0]);
				}
			}
		});
		potpLogined = false;
	}

	@Override
	public void handleServerResponse(Vector<Object> data) {
		// data holds the command first and the room second. Only command 22 for the engine's
		// current room reaches the game script; everything else is dropped.
		final int cmd = LangUtils.intValue(data.get(0));
		if (cmd == 22) {
			int r = LangUtils.intValue(data.get(1));
			if (instance.engine.room == r) {
				instance.engine.handleGameScript(data);
			}
		}
	}

	public void setFacebookAppid(String facebookAPPID) {
		// A new Facebook object is made only when the id changes, and its saved session is
		// restored. A null id or the same id keeps the current object and session.
		if (facebookAPPID != null
				&& (facebook == null || !facebookAPPID.equals(facebook.getAppId()))) {
			facebook = new Facebook(facebookAPPID);
			SessionStore.restore(facebook, this);
		}
	}

	public int facebookValid() {
		if (facebook != null) {
			// Returns an int, 1 or 0, for the script.
			return facebook.isSessionValid() ? 1 : 0;
		} else {
			return 0;
		}
	}

	public void facebookLogout() {
		if (facebook != null) {
			// The stored session is cleared before the remote logout starts. The logout's results
			// are ignored, and the script is not called back.
			SessionStore.clear(facebook, this);
			AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);
			runner.logout(this, new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onIOException(IOException e, Object state) {
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e,
						Object state) {
				}

				@Override
				public void onMalformedURLException(MalformedURLException e,
						Object state) {
				}

				@Override
				public void onFacebookError(FacebookError e, Object state) {
				}

				@Override
				public void onComplete(String response, Object state) {
				}
			});
		}
	}
}
