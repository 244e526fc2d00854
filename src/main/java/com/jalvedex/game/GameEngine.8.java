package com.jalvedex.game;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.utils.LogUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;
import java.util.WeakHashMap;

public class GameEngine extends AbsoluteLayout implements SensorEventListener, PPYGameLocationListener.LocationMonitor, PPYBilling15.BillingDelegate {
	/**
	 * Pairs a script function with the param that is passed back to it as the third argument.
	 */
	class ViewCallback {
		ObjNative func;
		Object param;
	}
	
	interface ViewToImage {
		public void drawCanvas(Canvas canvas);
	}

	Context context;
	boolean shouldScale = false;
	float scaleX = 1.0f, scaleY = 1.0f;
	/**
	 * Keys are views, so an entry goes away once its view is garbage collected. Inner keys are the
	 * single-bit event codes used below (1, 2, 4, 8, 16, 64, 128, 256, 512, 1024, 2048).
	 */
	WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<View, HashMap<Integer, ViewCallback>>();
	/**
	 * When MotionEvent_getPointerCount is set, the other five methods must be set too; invoking a
	 * null Method throws a NullPointerException that the catch blocks below do not handle.
	 */
	Method MotionEvent_getPointerCount = null, MotionEvent_getPointerId, MotionEvent_getX, MotionEvent_getY, MotionEvent_getSize, MotionEvent_getPressure;

    class PTextView extends TextView implements ViewToImage {
        public PTextView(Context context) {
            super(context);
            // The text size is the base of 14 px times scaleX at construction, e.g. 28 px at
            // scaleX 2. Later changes to scaleX do not resize existing views.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleX * 14);
			setDrawingCacheEnabled(false);
			// This turns off the animation cache on the enclosing engine, not on this view.
			GameEngine.this.setAnimationCacheEnabled(false);
        }
        @Override
		public boolean onTouchEvent(MotionEvent event) {
			if (!callbacks.containsKey(this)) {
				return false;
			}
			boolean ret = false;
			// map the Android action to the script's event code
			int eventType = event.getAction() & MotionEvent.ACTION_MASK;
			if (eventType == MotionEvent.ACTION_DOWN) {
				eventType = 1;
			} else if (eventType == MotionEvent.ACTION_MOVE) {
				eventType = 2;
			} else if (eventType == MotionEvent.ACTION_UP) {
				eventType = 4;
			} else if (eventType == 4) {
				eventType = 512;
			} else if (eventType == 5) {
				eventType = 1024;
			} else if (eventType == 6) {
				eventType = 2048;
			} else {
				return false;
			}
			
			HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
			
			// on touch down, the 16 callback may veto the touch-down callback
			if (eventType == 1 && targetCallbacks.containsKey(16) && targetCallbacks.containsKey(eventType)) {
				float x = event.getX();
				float y = event.getY();
				float rawX = event.getRawX();
				float rawY = event.getRawY();
				// The script works in unscaled coordinates, e.g. with scaleX 1.5 a touch at x =
				// 300 is reported as 200.
				if (shouldScale) {
					x /= scaleX;
					y /= scaleY;
					rawX /= scaleX;
					rawY /= scaleY;
				}
				
				ViewCallback callback = targetCallbacks.get(16);
				// Returning false on ACTION_DOWN leaves the gesture unconsumed, so Android sends
				// the later move and up events of that gesture elsewhere, not to this view.
				if (!checktrue(callfunc(callback.func, new Object[]{this, 16, callback.param, (int)x, (int)y, (int)rawX, (int)rawY}))) {
					return false;	
				}
			}

			// a short press released within 500 ms fires the 8 callback
			if (eventType == 4 && targetCallbacks.containsKey(8)) {
				// This fires before the up callback and does not set ret, so the touch is consumed
				// only if a code-4 callback also exists.
				if (event.getEventTime() - event.getDownTime() < 500) {
					ViewCallback callback = targetCallbacks.get(8);
					callfunc(callback.func, new Object[]{this, 8, callback.param});
				}
			}
			
			if (targetCallbacks.containsKey(eventType)) {
				int pointCount = 0;
				try {
					// A count of 0, whether the method is null or the call failed, makes points
					// null in the callback arguments.
					pointCount = MotionEvent_getPointerCount != null ? (Integer)MotionEvent_getPointerCount.invoke(event) : 0;
				} catch (IllegalArgumentException e) {
					LogUtils.e(e, "getPointerCount");
				} catch (IllegalAccessException e) {
					LogUtils.e(e, "getPointerCount");
				} catch (InvocationTargetException e) {
					LogUtils.e(e, "getPointerCount");
				}
				
				float x = event.getX();
				float y = event.getY();
				float rawX = event.getRawX();
				float rawY = event.getRawY();
				if (shouldScale) {
					x /= scaleX;
					y /= scaleY;
					rawX /= scaleX;
					rawY /= scaleY;
				}
				
				ViewCallback callback = targetCallbacks.get(eventType);
				Vector<Vector<Integer>> points = null;
				if (pointCount > 0) {
					points = new Vector<Vector<Integer>>();
					for (int i = 0; i < pointCount; i++) {
						int pointId = 0;
						float px = 0, py = 0, psize = 0, ppressure = 0;
						try {
							// If reflection fails partway, the point is still added, with zeros
							// for every value not yet read.
							pointId = (Integer)MotionEvent_getPointerId.invoke(event, i);
							px = (Float)MotionEvent_getX.invoke(event, i);
							py = (Float)MotionEvent_getY.invoke(event, i);
							psize = (Float)MotionEvent_getSize.invoke(event, i);
							ppressure = (Float)MotionEvent_getPressure.invoke(event, i);
						} catch (IllegalArgumentException e) {
							LogUtils.e(e, "getPoint");
						} catch (IllegalAccessException e) {
							LogUtils.e(e, "getPoint");
						} catch (InvocationTargetException e) {
							LogUtils.e(e, "getPoint");
						}
						Vector<Integer> point = new Vector<Integer>();
						point.add(pointId);
						point.add((int)px);
						point.add((int)py);
						// Size and pressure are scaled by 100 and truncated, e.g. a pressure of
						// 0.756 becomes 75. Unlike x and y above, per-pointer coordinates are not
						// divided by the scale.
						point.add((int)(psize * 100));
						point.add((int)(ppressure * 100));
						points.add(point);
					}
				}
				
				// Argument order: view, event code, param, local x, local y, raw x, raw y, pointer
				// list.
				callfunc(callback.func, new Object[]{this, eventType, callback.param, (int)x, (int)y, (int)rawX, (int)rawY, points});
				ret = true;
			}
			return ret;
        }
        
        @Override
        public boolean onKeyDown(int KeyCode,  KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
				if (targetCallbacks.containsKey(64)) {
					ViewCallback callback = targetCallbacks.get(64);
					// Whether the key is consumed depends on checktrue applied to the callback's
					// result.
					return checktrue(callfunc(callback.func, new Object[]{this, 64, callback.param, KeyCode}));
				}
			}
			return false;
        }
        
        @Override
        public boolean onKeyUp(int KeyCode,  KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
				if (targetCallbacks.containsKey(128)) {
					ViewCallback callback = targetCallbacks.get(128);
					return checktrue(callfunc(callback.func, new Object[]{this, 128, callback.param, KeyCode}));
				}
			}
			return false;
        }
        
		@Override
        public boolean onTrackballEvent(MotionEvent event) {
			// Trackball moves are ignored. Only the other trackball actions reach the 256
			// callback.
			if (!callbacks.containsKey(this) || event.getAction() == MotionEvent.ACTION_MOVE) {
				return false;
			}
			HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
			if (targetCallbacks.containsKey(256)) {
				ViewCallback callback = targetCallbacks.get(256);
				// Trackball offsets are fractional, so they are multiplied by 1000 to keep
				// precision as ints, e.g. 0.25 becomes 250.
				return checktrue(callfunc(callback.func, new Object[]{this, 256, callback.param, (int)(event.getX() * 1000), (int)(event.getY() * 1000)}));
			}
			return false;
        }

		public void drawCanvas(Canvas canvas) {
			dispatchDraw(canvas);
		}
    }
    
    /**
     * Event handling matches PTextView. Keep the two classes in step when changing either.
     */
    class PImageView extends ImageView implements ViewToImage {
        public PImageView(Context context) {
            super(context);
            setDrawingCacheEnabled(false);
			GameEngine.this.setAnimationCacheEnabled(false);
			// FIT_XY stretches the image to the view bounds without keeping its aspect ratio.
			setScaleType(ScaleType.FIT_XY);
        }
        @Override
		public boolean onTouchEvent(MotionEvent event) {
			if (!callbacks.containsKey(this)) {
				return false;
			}
			boolean ret = false;
			// map the Android action to the script's event code
			int eventType = event.getAction() & MotionEvent.ACTION_MASK;
			if (eventType == MotionEvent.ACTION_DOWN) {
				eventType = 1;
			} else if (eventType == MotionEvent.ACTION_MOVE) {
				eventType = 2;
			} else if (eventType == MotionEvent.ACTION_UP) {
				eventType = 4;
			} else if (eventType == 4) {
				eventType = 512;
			} else if (eventType == 5) {
				eventType = 1024;
			} else if (eventType == 6) {
				eventType = 2048;
			} else {
				return false;
			}
			
			HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
			
			// on touch down, the 16 callback may veto the touch-down callback
			if (eventType == 1 && targetCallbacks.containsKey(16) && targetCallbacks.containsKey(eventType)) {
				float x = event.getX();
				float y = event.getY();
				float rawX = event.getRawX();
				float rawY = event.getRawY();
				if (shouldScale) {
					x /= scaleX;
					y /= scaleY;
					rawX /= scaleX;
					rawY /= scaleY;
				}
				
				ViewCallback callback = targetCallbacks.get(16);
				if (!checktrue(callfunc(callback.func, new Object[]{this, 16, callback.param, (int)x, (int)y, (int)rawX, (int)rawY}))) {
					return false;	
				}
			}
			
			// a short press released within 500 ms fires the 8 callback
			if (eventType == 4 && targetCallbacks.containsKey(8)) {
				if (event.getEventTime() - event.getDownTime() < 500) {
					ViewCallback callback = targetCallbacks.get(8);
					callfunc(callback.func, new Object[]{this, 8, callback.param});
				}
			}
			
			if (targetCallbacks.containsKey(eventType)) {
				int pointCount = 0;
				try {
					pointCount = MotionEvent_getPointerCount != null ? (Integer)MotionEvent_getPointerCount.invoke(event) : 0;
				} catch (IllegalArgumentException e) {
					LogUtils.e(e, "getPointerCount");
				} catch (IllegalAccessException e) {
					LogUtils.e(e, "getPointerCount");
				} catch (InvocationTargetException e) {
					LogUtils.e(e, "getPointerCount");
				}
				
				float x = event.getX();
				float y = event.getY();
				float rawX = event.getRawX();
				float rawY = event.getRawY();
				if (shouldScale) {
					x /= scaleX;
					y /= scaleY;
					rawX /= scaleX;
					rawY /= scaleY;
				}
					
				ViewCallback callback = targetCallbacks.get(eventType);
				Vector<Vector<Integer>> points = null;
				if (pointCount > 0) {
					points = new Vector<Vector<Integer>>();
					for (int i = 0; i < pointCount; i++) {
						int pointId = 0;
						float px = 0, py = 0, psize = 0, ppressure = 0;
						try {
							pointId = (Integer)MotionEvent_getPointerId.invoke(event, i);
							px = (Float)MotionEvent_getX.invoke(event, i);
							py = (Float)MotionEvent_getY.invoke(event, i);
							psize = (Float)MotionEvent_getSize.invoke(event, i);
							ppressure = (Float)MotionEvent_getPressure.invoke(event, i);
						} catch (IllegalArgumentException e) {
							LogUtils.e(e, "getPoint");
						} catch (IllegalAccessException e) {
							LogUtils.e(e, "getPoint");
						} catch (InvocationTargetException e) {
							LogUtils.e(e, "getPoint");
						}
						Vector<Integer> point = new Vector<Integer>();
						point.add(pointId);
						point.add((int)px);
						point.add((int)py);
						point.add((int)(psize * 100));
						point.add((int)(ppressure * 100));
						points.add(point);
					}
				}
				
				callfunc(callback.func, new Object[]{this, eventType, callback.param, (int)x, (int)y, (int)rawX, (int)rawY, points});
				ret = true;
			}
			return ret;
		}
        
        @Override
        public boolean onKeyDown(int KeyCode,  KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
				if (targetCallbacks.containsKey(64)) {
					ViewCallback callback = targetCallbacks.get(64);
					return checktrue(callfunc(callback.func, new Object[]{this, 64, callback.param, KeyCode}));
				}
			}
			return false;
        }
        
        @Override
        public boolean onKeyUp(int KeyCode,  KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
				if (targetCallbacks.containsKey(128)) {
					ViewCallback callback = targetCallbacks.get(128);
					return checktrue(callfunc(callback.func, new Object[]{this, 128, callback.param, KeyCode}));
				}
			}
			return false;
        }

		@Override
        public boolean onTrackballEvent(MotionEvent event) {
			if (!callbacks.containsKey(this) || event.getAction() == MotionEvent.ACTION_MOVE) {
				return false;
			}
			HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
			if (targetCallbacks.containsKey(256)) {
				ViewCallback callback = targetCallbacks.get(256);
				return checktrue(callfunc(callback.func, new Object[]{this, 256, callback.param, (int)(event.getX() * 1000), (int)(event.getY() * 1000)}));
			}
			return false;
        }

		public void drawCanvas(Canvas canvas) {
			dispatchDraw(canvas);
		}
    }
}
