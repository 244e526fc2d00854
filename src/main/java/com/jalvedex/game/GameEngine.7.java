package com.jalvedex.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.utils.LogUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;
import java.util.WeakHashMap;

public class GameEngine extends AbsoluteLayout implements SensorEventListener,
		PPYGameLocationListener.LocationMonitor, PPYBilling15.BillingDelegate {

	/**
	 * When shouldScale is set, drawing is scaled by scaleX/scaleY and touch coordinates are
	 * divided by them, so scripts work in one coordinate space.
	 */
	boolean shouldScale = false;
	float scaleX = 1.0f;
	float scaleY = 1.0f;

	ObjNative[] sensors = new ObjNative[10];

	public Vector<Bitmap> buffers;

	public Vector<Canvas> canvass;

	class ViewCallback {
		ObjNative func;
		Object param;
	}

	interface ViewToImage {

		public void drawCanvas(Canvas canvas);
	};

	/**
	 * Per view, the callbacks are keyed by event code. Weak keys let a view be collected once
	 * nothing else holds it.
	 */
	WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<View, HashMap<Integer, ViewCallback>>();

	Method MotionEvent_getPointerCount = null;
	Method MotionEvent_getPointerId;
	Method MotionEvent_getX;
	Method MotionEvent_getY;
	Method MotionEvent_getSize;
	Method MotionEvent_getPressure;

	class PView extends View implements ViewToImage {
		public PView(Context context) {
			super(context);
			setDrawingCacheEnabled(false);

			GameEngine.this.setAnimationCacheEnabled(false);
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Code 32 replaces normal drawing. The current canvas is kept at slot 0 of canvass,
			// with a null placeholder in buffers so the two vectors stay index-aligned.
			if (callbacks.containsKey(this)) {
				if (callbacks.get(this).containsKey(32)) {
					if (canvass.size() == 0) {
						canvass.add(canvas);
						buffers.addElement(null);
					} else {
						canvass.set(0, canvas);
					}
					ViewCallback cb = callbacks.get(this).get(32);

					// The scale is applied before the callback, so the script draws in unscaled
					// units.
					if (shouldScale) {
						canvas.scale(scaleX, scaleY);
					}
					callfunc(
							cb.func,
							new Object[] { this, 32,
									cb.param });
					return;
				}
			}
			super.onDraw(canvas);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			int eventAction;
			if (callbacks.containsKey(this)) {
				// map the motion action to the script's view command code
				int eventType = 0;
				// ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
				// whichever finger caused them.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					eventType = 1;
					break;
				case MotionEvent.ACTION_MOVE:
					eventType = 2;
					break;
				case MotionEvent.ACTION_UP:
					eventType = 4;
					break;
				case MotionEvent.ACTION_OUTSIDE:
					eventType = 512;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					eventType = 1024;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					eventType = 2048;
					break;
				default:
					// Unmapped actions, such as cancel, are not consumed.
					return false;
				}

				eventAction = eventType;

				HashMap<Integer, GameEngine.ViewCallback> viewEvent = callbacks
						.get(this);

				// Code 16 is a pre-check that runs only on a down that also has a down handler
				// (1). A false result drops the whole event.
				if (eventAction == 1
						&& viewEvent.containsKey(16)
						&& viewEvent.containsKey(eventAction)) {
					float localx = event.getX();
					float localy = event.getY();
					float rawx = event.getRawX();
					float rawy = event.getRawY();
					if (shouldScale) {
						// This converts screen pixels to script units. For example, x 300 with
						// scaleX 2 becomes 150.
						localx = localx / scaleX;
						localy = localy / scaleY;
						rawx = rawx / scaleX;
						rawy = rawy / scaleY;
					}
					ViewCallback cb = (ViewCallback) viewEvent
							.get(16);
					boolean isok = checktrue(callfunc(cb.func, new Object[] {
							this, 16, cb.param,
							(int) localx, (int) localy, (int) rawx, (int) rawy }));
					if (!isok) {
						return false;
					}

				}
				// A tap (code 8) fires on an up within 500 ms of the down. It runs before any up
				// handler (4).
				if (eventAction == 4
						&& viewEvent
								.containsKey(8)
						&& event.getEventTime() - event.getDownTime() < 500) {
					ViewCallback cb = (ViewCallback) viewEvent
							.get(8);
					callfunc(cb.func, new Object[] { this,
							8, cb.param });
				}
				if (viewEvent.containsKey(eventAction)) {
					Vector<Vector<Integer>> points = null;
					int pointcount = 0;
					try {
						// Pointer details come through reflected methods. If getPointerCount was
						// not resolved, points stays null and only the single-point coordinates
						// are sent.
						if (MotionEvent_getPointerCount != null) {
							Integer numPointer = (Integer) MotionEvent_getPointerCount
									.invoke(event);
							pointcount = numPointer.intValue();
						}
					} catch (IllegalArgumentException e) {
						LogUtils.e(e, "getPointerCount");
					} catch (IllegalAccessException e) {
						LogUtils.e(e, "getPointerCount");
					} catch (InvocationTargetException e) {
						LogUtils.e(e, "getPointerCount");
					}
					float localx = event.getX();
					float localy = event.getY();
					float rawx = event.getRawX();
					float rawy = event.getRawY();
					if (shouldScale) {
						localx = localx / scaleX;
						localy = localy / scaleY;
						rawx = rawx / scaleX;
						rawy = rawy / scaleY;
					}

					ViewCallback cb = (ViewCallback) viewEvent.get(eventAction);
					if (pointcount > 0) {
						points = new Vector<Vector<Integer>>();
						for (int i = 0; i < pointcount; i++) {
							int id = 0;
							float x = 0;
							float y = 0;
							float size = 0;
							float pressure = 0;
							try {
								Integer IdObj = (Integer) MotionEvent_getPointerId
										.invoke(event, i);
								id = IdObj.intValue();
								Float FloatObj = (Float) MotionEvent_getX
										.invoke(event, i);
								x = FloatObj.floatValue();
								FloatObj = (Float) MotionEvent_getY.invoke(
										event, i);

								y = FloatObj.floatValue();
								FloatObj = (Float) MotionEvent_getSize.invoke(
										event, i);
								size = FloatObj.floatValue();
								FloatObj = (Float) MotionEvent_getPressure
										.invoke(event, i);
								pressure = FloatObj.floatValue();

							} catch (IllegalArgumentException e) {
								LogUtils.e(e, "getPoint");
							} catch (IllegalAccessException e) {
								LogUtils.e(e, "getPoint");
							} catch (InvocationTargetException e) {
								LogUtils.e(e, "getPoint");
							}
							Vector<Integer> vc = new Vector<Integer>();
							vc.add(id);
							vc.add((int) x);
							vc.add((int) y);
							// Size and pressure are sent as truncated percentages. For example,
							// pressure 0.57 becomes 57.
							vc.add((int) (100.0f * size));
							vc.add((int) (100.0f * pressure));
							points.add(vc);
						}
					}
					callfunc(cb.func, new Object[] { this, eventAction,
							cb.param, (int) localx, (int) localy, (int) rawx,
							(int) rawy, points });
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, GameEngine.ViewCallback> viewEvent = callbacks
						.get(this);
				if (viewEvent.containsKey(64)) {
					ViewCallback cb = (ViewCallback) viewEvent
							.get(64);
					// The callback's truthiness decides whether the key counts as handled. 64 is
					// key down and 128 is key up.
					boolean isok = checktrue(callfunc(cb.func, new Object[] {
							this, 64, cb.param, keyCode }));
					return isok;
				}
			}
			return false;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, GameEngine.ViewCallback> viewEvent = callbacks
						.get(this);
				if (viewEvent.containsKey(128)) {
					ViewCallback cb = (ViewCallback) viewEvent
							.get(128);
					boolean isok = checktrue(callfunc(cb.func, new Object[] {
							this, 128, cb.param, keyCode }));
					return isok;
				}
			}
			return false;
		}

		@Override
		public boolean onTrackballEvent(MotionEvent event) {
			if (callbacks.containsKey(this))
				if (event.getAction() != MotionEvent.ACTION_MOVE) {
					HashMap<Integer, GameEngine.ViewCallback> viewEvent = callbacks
							.get(this);
					if (viewEvent.containsKey(256)) {
						ViewCallback cb = (ViewCallback) viewEvent
								.get(256);
						boolean isok = checktrue(callfunc(cb.func,
								new Object[] { this,
										256, cb.param,
										(int) (event.getX() * 1000.0f),
										(int) (event.getY() * 1000.0f) }));
						return isok;
					}
				}
			return false;
		}

		@Override
		public void drawCanvas(Canvas c) {
			dispatchDraw(c);
		}
	}

	@SuppressWarnings("deprecation")
	class PWebView extends FrameLayout implements ViewToImage {

		@SuppressWarnings("deprecation")
		public PWebView(Context context) {
			super(context);
			setDrawingCacheEnabled(false);
			setAnimationCacheEnabled(false);
			setFocusable(true);
			setFocusableInTouchMode(true);
			LogUtils.w("unsupporte pwebview");
		}

		public void drawCanvas(Canvas c) {
			dispatchDraw(c);
		}

	}

	Context context;

	public class Sensorf implements SensorEventListener,
			PPYGameLocationListener.LocationMonitor {
		@Override
		public void onAccuracyChanged(Sensor sensor, int role) {
		}

		@Override
		public void onSensorChanged(SensorEvent evt) {
			int senType = evt.sensor.getType();
			// Both locks are held so the callback runs while no other thread holding either lock
			// changes sensors.
			synchronized (this) {
				synchronized (sensors) {
					if (sensors[10 + senType] != null) {
						// The first argument is the code (10 + sensor type), followed by each
						// sensor value as a Double.
						Object[] obs = new Object[evt.values.length + 1];
						obs[0] = Integer.valueOf(10 + senType);
						for (int i = 0; i < evt.values.length; i++) {
							obs[i + 1] = Double.valueOf(evt.values[i]);
						}
						callfunc(sensors[(10 + senType)], obs);
					}
				}
			}
		}

		@Override
		public void resumeMyLocation() {
		}

		@Override
		public void onBestLocation(Location location) {
			synchronized (this) {
				synchronized (sensors) {
					if (sensors[10] != null) {
						Object[] obs = new Object[5];
						obs[0] = Integer.valueOf(10);
						double lat = location.getLatitude();
						double lon = location.getLongitude();
						obs[1] = Double.valueOf(lat);
						obs[2] = Double.valueOf(lon);
						// These are fractional parts taken with floor, so negative values also
						// give a result in [0, 1). For example, -122.25 gives 0.75.
						obs[3] = Double.valueOf(lat - Math.floor(lat));
						obs[4] = Double.valueOf(lon - Math.floor(lon));
						callfunc(sensors[10], obs);
					}
				}
			}
		}
	}
}
