package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.debug.PPYSocketManager;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import java.util.HashMap;
import java.util.Vector;
import java.util.WeakHashMap;

// Members used here but declared in other parts of the class:
//   Runnable updates
//   Bitmap resname2Bitmap(String s, Bitmap.Config config, Matrix matrix)
//   public void setstate(int state)
public class GameEngine extends AbsoluteLayout implements SensorEventListener,
		PPYBilling15.BillingDelegate, PPYGameLocationListener.LocationMonitor {
	protected native void touchobj(Object obj);

	/**
	 * Maps an Android key code to one bit of the engine's key masks. Digits 0-9, star and pound
	 * take 0x1 up to 0x800 in that order, and the D-pad takes 0x1000 to 0x8000. Back, clear and
	 * delete share 0x100000. Any unmapped key returns 0x20000000, so it still counts as a press,
	 * but all such keys are indistinguishable.
	 */
	static private final int GetKeyBit(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CLEAR:
		case KeyEvent.KEYCODE_DEL:
			return 0x100000;

		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return 0x80000;

		case KeyEvent.KEYCODE_0:
			return 0x1;

		case KeyEvent.KEYCODE_1:
			return 0x2;

		case KeyEvent.KEYCODE_2:
			return 0x4;

		case KeyEvent.KEYCODE_3:
			return 0x8;

		case KeyEvent.KEYCODE_4:
			return 0x10;

		case KeyEvent.KEYCODE_5:
			return 0x20;

		case KeyEvent.KEYCODE_6:
			return 0x40;

		case KeyEvent.KEYCODE_7:
			return 0x80;

		case KeyEvent.KEYCODE_8:
			return 0x100;

		case KeyEvent.KEYCODE_9:
			return 0x200;

		case KeyEvent.KEYCODE_STAR:
			return 0x400;

		case KeyEvent.KEYCODE_POUND:
			return 0x800;

		case KeyEvent.KEYCODE_DPAD_UP:
			return 0x1000;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 0x2000;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 0x4000;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 0x8000;
		}
		return 0x20000000;
	}

	private static final short[] tri;

	/**
	 * Integer sine from the quarter-wave table tri, which must cover indices 0..90 because angle
	 * 90 reads tri[90]. Negative angles wrap first, so sin(-30) becomes 330 and returns -tri[30].
	 */
	private final int sin(int angle) {
		angle %= 360;
		while (angle < 0)
			angle += 360;

		if (angle < 90)
			return tri[angle];
		else if (angle < 180)
			return tri[180 - angle];
		else if (angle < 270)
			return -tri[angle - 180];
		else
			return -tri[360 - angle];
	}

	/**
	 * Converts script values to text: null gives "None", a Vector gives "[a,b]" with each element
	 * converted recursively, and byte[] is decoded as UTF-8.
	 */
	private final static String str(Object obj) {
		if (obj == null) {
			return "None";
		} else if (obj instanceof Number) {
			return obj.toString();
		} else if (obj instanceof Vector) {
			StringBuilder result = LangUtils.acquireStringBuilder(0);
			Vector<?> vec = (Vector<?>) obj;
			result.append("[");
			for (int i = 0; i < vec.size(); i++) {
				if (i > 0) {
					result.append(",");
				}
				result.append(str(vec.elementAt(i)));
			}
			result.append("]");
			return LangUtils.releaseStringBuilder(result);
		} else if (obj instanceof byte[]) {
			return LangUtils.utf8_decode((byte[]) obj);
		}
		return obj.toString();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		// Motion builds up on one axis at a time, and a step on one axis resets the other. Y is
		// handled first, so when both are non-zero, x wins.
		case MotionEvent.ACTION_MOVE: {
			if (y != 0) {
				mx = 0;
				my += y;
			}
			if (x != 0) {
				my = 0;
				mx += x;
			}
			return true;
		}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false lets the system handle MENU.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		// Auto-repeat events are dropped, so holding a key counts as one press. Held-key repeat
		// comes from pressedKeyState1 in checkKey instead.
		if (event.getRepeatCount() == 0) {
			keyPressed(keyCode);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		keyReleased(keyCode);
		return true;
	}

	/**
	 * Called once per frame. Each whole trackball unit becomes a one-frame D-pad press, and the
	 * fraction is kept; for example, my = 2.3 yields a down press now and 1.3 is left over.
	 */
	public void getKeyState() {
		if (my >= 1.0) {
			my -= 1.0;
			pressedKeyState |= 0x2000;
			// Clearing the previous-frame bit makes every trackball unit count as a fresh edge,
			// even on consecutive frames.
			lastPressedKey &= ~0x2000;
		}
		if (my <= -1.0) {
			my += 1.0;
			pressedKeyState |= 0x1000;
			lastPressedKey &= ~0x1000;
		}

		if (mx >= 1.0) {
			mx -= 1.0;
			pressedKeyState |= 0x8000;
			lastPressedKey &= ~0x8000;
		}

		if (mx <= -1.0) {
			mx += 1.0;
			pressedKeyState |= 0x4000;
			lastPressedKey &= ~0x4000;
		}

		// keyState holds only keys pressed this frame that were not pressed last frame.
		keyState = pressedKeyState & ~lastPressedKey;
		lastPressedKey = pressedKeyState;

		// If the last key was not pressed this frame, the double-press counter restarts.
		if ((lastKey & pressedKeyState) == 0) {
			keyRepeatTimes = 0;
		}
		pressedKeyState = 0;
	}

	int getLastKeyCode() {
		return lastKeyCode;
	}

	/**
	 * keyRepeatTimes counts further presses of the same key bit, and a different key restarts it
	 * at 0. Every checkKeyN mask is armed so that held-key polling swallows the first polls after
	 * the press.
	 */
	public void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		int keyBit = GetKeyBit(keyCode);
		pressedKeyState |= keyBit;
		pressedKeyState1 |= keyBit;
		checkKey1 |= keyBit;
		checkKey2 |= keyBit;
		checkKey3 |= keyBit;
		checkKey4 |= keyBit;
		keyRepeatTimes++;
		if (lastKey != keyBit) {
			keyRepeatTimes = 0;
		}
		lastKey = keyBit;
	}

	public void keyRepeated(int keyCode) {
		pressedKeyState1 |= GetKeyBit(keyCode);
	}

	public void keyReleased(int keyCode) {
		pressedKeyState1 &= (~GetKeyBit(keyCode));
	}

	public void showNotify() {
		pressedKeyState1 = 0;
	}

	/**
	 * checkKey only consults masks up to the interval, so masks above it are cleared. Intervals
	 * above 4 act like 4.
	 */
	public void setKeyRepeat(int interval) {
		repeatDelay = interval;
		if (repeatDelay < 2)
			checkKey2 = 0;
		if (repeatDelay < 3)
			checkKey3 = 0;
		if (repeatDelay < 4)
			checkKey4 = 0;
	}

	/**
	 * A press returns true on its edge frame. While the key stays held, the next repeatDelay polls
	 * (at most 4) return false, then every poll returns true. For example, with repeatDelay 2 the
	 * sequence is true, false, false, true, true.
	 */
	public boolean checkKey(int keyBit) {
		if ((keyState & keyBit) != 0) {
			return true;
		} else if (checkCtrlKey(keyBit)) {
			return true;
		} else if ((pressedKeyState1 & keyBit) != 0) {
			if ((checkKey1 & keyBit) != 0) {
				checkKey1 &= ~keyBit;
				return false;
			} else if (repeatDelay > 1) {
				if ((checkKey2 & keyBit) != 0) {
					checkKey2 &= ~keyBit;
					return false;
				} else if (repeatDelay > 2) {
					if ((checkKey3 & keyBit) != 0) {
						checkKey3 &= ~keyBit;
						return false;
					} else if (repeatDelay > 3) {
						if ((checkKey4 & keyBit) != 0) {
							checkKey4 &= ~keyBit;
							return false;
						} else
							return true;
					} else
						return true;
				} else
					return true;
			} else
				return true;
		} else {
			return false;
		}
	}

	/**
	 * True only on the third consecutive press of the same key, when keyRepeatTimes has reached 2.
	 */
	public boolean checkDoubleKey(int keyBit) {
		return keyRepeatTimes == 2 && (keyBit & lastKey) != 0;
	}

	public NotificationCallback popNotification(int noteID) {
		return requestManager.popNotitification(noteID);
	}

	public void clearNotification() {
		requestManager.clearNotifications();
	}

	public boolean checkCtrlKey(int keyBit) {
		return (keyBit & keyState) != 0;
	}

	/**
	 * The first two params are dropped, and the rest are queued for tick's state 1 to pass to
	 * "oncmd".
	 */
	public void handleGameScript(Vector params) {
		Vector cmd = new Vector();
		for (int i = 2; i < params.size(); i++) {
			cmd.add(params.get(i));
		}
		cmds.add(cmd);
	}

	private void debugwait(int pc) {
		try {
			if (stopPC != pc) {
				stopPC = pc;
			}
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private native Object call2(String method, Object[] params);

	/**
	 * Native calls are serialized on this with callfunc, appendScript and glScaleTo.
	 */
	public Object call(String method, Object[] params) {
		synchronized (this) {
			return call2(method, params);
		}
	}

	protected Object callfunc(Object obj, Object[] params) {
		synchronized (this) {
			return callfunc2(obj, params);
		}
	}

	private native Object callfunc2(Object obj, Object[] params);

	protected native int getActionLength();

	protected native int getNodeLength();

	protected native int getPC();

	private native byte[] getStack();

	protected boolean toggleDebugPC(int pc, boolean enable) {
		LogUtils.w("set wait pc: %d", pc);
		return toggleBreakPoint(pc, enable);
	}

	private native boolean toggleBreakPoint(int pc, boolean enable);

	public int toggleStatus(int key, int value) {
		socketManager.beginRun(key);
		// Resetting stopPC lets the next debugwait record the stop position afresh.
		stopPC = -1;
		return toggleRunningStatus(key, value);
	}

	private native int toggleRunningStatus(int status, int pc);

	public String getJNIStack() {
		return LangUtils.utf8_decode(getStack());
	}

	private native byte[] getData(long handle);

	public String getJNIData(long handle) {
		return LangUtils.utf8_decode(getData(handle));
	}

	private native void init(byte[] data, int width, int height);

	private native void putrestable(Object key, Object value);

	private native void done();

	private native void glInit();

	private native void glResize(int w, int h);

	private native boolean glTouchEvent(MotionEvent event);

	private native boolean glKeyEvent(int action, int left, int right);

	private native void glRender();

	private native void glScaleTo(float x, float y);

	private native void appendScript(byte[] script, int len);

	public void extraScript(byte[] script, int len) {
		synchronized (this) {
			appendScript(script, len);
		}
	}

	@Override
	public void onBillingFinished(final boolean success, final String pid, final String tid, final String payload) {
		// The reply goes through EngineManager.postDelayed with a delay of 0 rather than running
		// inside this callback. The third argument is 1 for success and 0 for failure.
		EngineManager.postDelayed(new Runnable() {
			@Override
			public void run() {
				byte[] tidBytes = LangUtils.utf8_encode(tid);
				byte[] pidBytes = LangUtils.utf8_encode(pid);
				byte[] dataBytes = LangUtils.utf8_encode(payload);
				if (success) {
					call("transactionFinished", new Object[] {
							tidBytes, pidBytes, 1, dataBytes });
				} else {
					call("transactionFailed", new Object[] {
							tidBytes, pidBytes, 0, dataBytes });
				}
			}
		}, 0);
	}

	@Override
	public void resumeMyLocation() {
	}

	interface ViewToImage {
		void drawCanvas(Canvas c);
	}

	class ViewCallback {
		ObjNative func;
		Object param;
	}

	class ViewFont {
		int size = 14;
		int style = 0;
		String name = null;
	}

	class ViewTimer {
		long next = 0;
		int count = 0;
		int repeat = -1;
		int interval;
		ObjNative callback;
		Object param = null;
	}

	/**
	 * These key fields are static, so all instances share one key state.
	 */
	private static int checkKey1 = 0;
	private static int checkKey2 = 0;
	private static int checkKey3 = 0;
	private static int checkKey4 = 0;
	private static int pressedKeyState = 0;
	private static int keyState = 0;
	private static int lastPressedKey = 0;
	private static int pressedKeyState1 = 0;
	private static int repeatDelay;
	private static int lastKey = 0;
	private static int keyRepeatTimes = 0;
	private static int lastKeyCode = 0;
	GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
	int lw, lh;
	public int state = -1;
	public Vector cmds = new Vector();
	boolean shouldScale = false;
	
	int stopPC = -1;
	boolean shouldPause = false;
	float scaleX = 1.0f, scaleY = 1.0f;
	WeakHashMap<View, Vector> image_requests = new WeakHashMap<View, Vector>();
	WeakHashMap<View, Vector> frame_requests = new WeakHashMap<View, Vector>();
	HashMap<View, Drawable> delay_updates = new HashMap<View, Drawable>();
	PPYSocketManager socketManager = null;
	boolean shouldUpdate = true;
	long lastbackground = 0;
	int BACKGROUND_INTERVAL = 5000;
	float mx = 0.0f, my = 0.0f;

	public void tick() {

		// Setting -100 before posting work keeps later ticks from posting it again. -100 does
		// nothing until the posted runnable sets the next state.
		switch (state) {
		case -1:
			setstate(-100);
			EngineManager.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					Object rtn = call("initialize", null);
					// A null or -1 result moves on to start. Any other value returns to -1, so
					// "initialize" runs again on a later tick.
					if (rtn == null) {
						setstate(0);
					} else if (((Number) rtn).intValue() == -1) {
						setstate(0);
					} else {
						setstate(-1);
					}
				}
			});
			break;
		case -100:
			break;
		case 0:
			setstate(-100);
			EngineManager.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					call("start", null);
					setstate(1);
				}
			});
			break;
		case 1: {
			// All queued commands are drained each tick, each one posted as its own "oncmd" call.
			int count = cmds.size();
			while (count > 0) {
				// process cmds
				final Object x = cmds.elementAt(0);
				cmds.removeElementAt(0);
				EngineManager.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						call("oncmd", new Object[] { x });
						setstate(1);
					}
				});
				count = cmds.size();
			}
		}
			break;
		}

		if (!image_requests.isEmpty()) {
			// The requests are copied under the lock so that loading runs without holding it.
			HashMap<View, Vector> loads = new HashMap<View, Vector>();
			HashMap<View, Vector> ready_list = new HashMap<View, Vector>();
			synchronized (image_requests) {
				loads.putAll(image_requests);
			}
			try {
				for (View v : loads.keySet()) {
					Vector params = loads.get(v);
					// Params layout: [0] resource name, [1] config code (0 ARGB_8888, 1 ARGB_4444,
					// 2 RGB_565, anything else ARGB_4444), [2] 0 while new, [3] delay, [4] matrix.
					String resource = (String) params.get(0);
					boolean load = (((Integer) params.get(2)).intValue() == 0); // new
					int delay = ((Integer) params.get(3)).intValue(); // delay update
					Matrix matrix = (Matrix)params.get(4);
					// A new request issues requestResource once, and its negated result is taken
					// as readiness. Later passes only check the cache.
					boolean ready = load ? !EngineManager.getGameCache().requestResource(resource) : EngineManager.getGameCache().existResource(resource);
					if (load) {
						params.set(2, 1);
						// With delay 0, the view is queued a null drawable while its image is
						// still loading.
						if (!ready && delay == 0) {
							synchronized (delay_updates) {
								delay_updates.put(v, null);
							}
						}
					}
					if (ready) {
						ready_list.put(v, params);
						Object opt = params.get(1);
						Bitmap.Config opt2 = Bitmap.Config.ARGB_4444;
						if (opt instanceof Integer && ((Integer)opt).intValue() == 0) {
							opt2 = Bitmap.Config.ARGB_8888;
						} else if (opt instanceof Integer && ((Integer)opt).intValue() == 1) {
							opt2 = Bitmap.Config.ARGB_4444;
						} else if (opt instanceof Integer && ((Integer)opt).intValue() == 2) {
							opt2 = Bitmap.Config.RGB_565;
						}
						Bitmap bmp = resname2Bitmap(resource, opt2, matrix);
						Drawable dr = new BitmapDrawable(bmp);
						synchronized (delay_updates) {
							delay_updates.put(v, dr);
						}
					}
				}
			} catch (Exception e) {
				LogUtils.e(e, "image_requests");
			}
			synchronized (image_requests) {
				for (View v : ready_list.keySet()) {
					// The request is removed only if the same Vector is still mapped, so a request
					// replaced during loading survives for the next tick.
					if (image_requests.get(v) == ready_list.get(v)) {
						image_requests.remove(v);
					}
				}
			}
		}

		if (!frame_requests.isEmpty()) {
			HashMap<View, Vector> loads = new HashMap<View, Vector>();
			HashMap<View, Vector> ready_list = new HashMap<View, Vector>();
			synchronized (frame_requests) {
				loads.putAll(frame_requests);
			}
			try {
				for (View v : loads.keySet()) {
					Vector params = loads.get(v);
					boolean load = (((Integer) params.get(0)).intValue() == 0); // new
					boolean ready = true;
					boolean reverse = false;
					
					// frame entries (resource name, bitmap or empty) are followed by their duration
					for (int i = 1; i < ((params.size() - 2)); i++) {						
						Object param = params.get(i);
						if (param instanceof String) {						
							String resource = (String)param;
							if (resource != null) {
								ready = ready && (load ? !EngineManager.getGameCache().requestResource(resource) : EngineManager.getGameCache().existResource(resource));
							}
						} else if (!(param instanceof Bitmap) && param != null) {
							if (param instanceof Integer && ((Integer)param).intValue() == 4) {
								reverse = true;
							}
							// Markers take no duration slot, so the extra skip is bypassed.
							continue;
						}
						i++;
					}
					if (load) {
						params.set(0, 1);
						if (!ready && reverse == false) {
							synchronized (delay_updates) {
								delay_updates.put(v, null);
							}
						}
					}
					if (ready) {
						Bitmap.Config opt = Bitmap.Config.ARGB_4444;
						boolean tilebck = false;
						Matrix matrix = (Matrix)params.get(params.size() - 1);
						ready_list.put(v, params);
						AnimationDrawable anim = new AnimationDrawable();
						// For example, [0, "a", 100, 3, "b", tx, ty, 200, 1, m] gives frame "a"
						// for 100, then "b" tiled tx/ty for 200, played once.
						for (int i = 1; i < ((params.size() - 2)); i++) {
							Object param = params.get(i);
							if (param == null) {
								Drawable drawable = new ColorDrawable(0);
								anim.addFrame(drawable, ((Integer)params.get(i + 1)).intValue());
								i++;
							} else if ((param instanceof String)) {
								String resource = (String)param;
								Bitmap bmp = resname2Bitmap(resource, opt, matrix);
								BitmapDrawable drawable = new BitmapDrawable(bmp);
								if (tilebck) {
									drawable.setTileModeXY(Shader.TileMode.values()[((Integer)params.get(i + 1)).intValue()], Shader.TileMode.values()[((Integer)params.get(i + 2)).intValue()]);
									tilebck = false;
									i += 2;
								}
								anim.addFrame(drawable, ((Integer)params.get(i + 1)).intValue());
								i++;
							} else if (param instanceof Bitmap) {
								Bitmap bmp = (Bitmap)param;
								BitmapDrawable drawable = new BitmapDrawable(bmp);
								if (tilebck) {
									drawable.setTileModeXY(Shader.TileMode.values()[((Integer)params.get(i + 1)).intValue()], Shader.TileMode.values()[((Integer)params.get(i + 2)).intValue()]);			
									tilebck = false;
									i += 2;
								}
								anim.addFrame(drawable, ((Integer)params.get(i + 1)).intValue());
								i++;
							} else if (param instanceof Integer) {
								if (((Integer)param).intValue() == 1) {
									opt = Bitmap.Config.ARGB_4444;
								} else if (((Integer)param).intValue() == 2) {
									opt = Bitmap.Config.RGB_565; 
								} else if (((Integer)param).intValue() == 0) {
									opt = Bitmap.Config.ARGB_8888; 
								} else if (((Integer)param).intValue() == 3) {
									tilebck = true;
								}
							}
						}
						int once = ((Integer)params.get(params.size() - 2)).intValue();
						anim.setOneShot(once == 1);
						// A one-shot animation with a single frame is replaced by that frame's
						// drawable.
						if (once == 1 && anim.getNumberOfFrames() == 1) {
							synchronized (delay_updates) {
								delay_updates.put(v, anim.getFrame(0));
							}
						} else {
							synchronized (delay_updates) {
								delay_updates.put(v, anim);
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtils.e(e, "frame_requests");
			}
			synchronized (frame_requests) {
				for (View v : ready_list.keySet()) {
					if (frame_requests.get(v) == ready_list.get(v)) {
						frame_requests.remove(v);
					}
				}
			}
		}

		if (!delay_updates.isEmpty() && shouldUpdate) {
			// Only one flush of delay_updates is posted until shouldUpdate becomes true again.
			shouldUpdate = false;
			EngineManager.runOnUIThread(updates);
		}
		// While paused, "inbackground" is called at most once every BACKGROUND_INTERVAL
		// milliseconds.
		if (shouldPause
				&& (System.currentTimeMillis() - lastbackground >= BACKGROUND_INTERVAL)) {
			EngineManager.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					call("inbackground", null);
				}
			});
			lastbackground = System.currentTimeMillis();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (shouldPause) {
			return;
		}
		// lw and lh are the engine's logical size. A different view size scales rendering, for
		// example lw 320 and w 480 give scaleX 1.5.
		if (lw == w && lh == h) {
			shouldScale = false;
			scaleX = scaleY = 1.0f;
			synchronized (this) {
				glScaleTo(1, 1);
			}
		} else {
			if (LogUtils.D) {
				LogUtils.d(
						"new (%d %d),old: (%d, %d), engine:(%d,%d)", w, h,
						oldw, oldh, lw, lh);
			}
			shouldScale = true;
			scaleX = (w * 1.0f) / lw;
			scaleY = (h * 1.0f) / lh;
			synchronized (this) {
				glScaleTo(scaleX, scaleY);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
