package com.jalvedex.game;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.utils.LogUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameEngine extends AbsoluteLayout implements
        SensorEventListener, PPYGameLocationListener.LocationMonitor, PPYBilling15.BillingDelegate {
    boolean shouldScale = false;
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    
    /**
     * Weak keys let a view's callback table disappear once the view is collected. The inner map
     * goes from an event code (1, 2, 4, 8, 16, 64, 128, 256, 512, 1024, 2048) to the callback
     * registered for it.
     */
    WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<View, HashMap<Integer, ViewCallback>>();
    /**
     * Filled by reflection. While it is null, the pointer count stays 0 and touch callbacks get a
     * null pointer list.
     */
    Method MotionEvent_getPointerCount = null;
    String GLVENDOR = null;
    String GLRENDERER = null;
    String GLVERSION = null;
    String GLEXTENSIONS = null;
    boolean OESsupport = false;

    Context context;    
    Method MotionEvent_getPointerId;
    Method MotionEvent_getX;
    Method MotionEvent_getY;
    Method MotionEvent_getSize;
    Method MotionEvent_getPressure;

    /**
     * Pairs a native function with a value that is handed back to it as the third argument of
     * every call.
     */
    class ViewCallback {
        ObjNative func;
        Object param;
    }

    interface ViewToImage {
        void drawCanvas(Canvas canvas);
    }

    /**
     * Single-line text field that forwards key-down (64), key-up (128) and trackball (256) events
     * to registered callbacks.
     */
    class PEditText extends EditText implements ViewToImage {
        public PEditText(Context c) {
            super(c);
            // Unit 0 is raw pixels, so the 14 px size follows scaleX as it is when the view is
            // built.
            setTextSize(0, 14.0f * scaleX);
            setDrawingCacheEnabled(false);
            // This disables the animation cache on the enclosing GameEngine, not on this field.
            GameEngine.this.setAnimationCacheEnabled(false);
            setSingleLine();            
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The superclass runs first so the text still gets edited, and the callback result is
            // ORed with its result. Enter also hides the soft keyboard.
            boolean ret = super.onKeyDown(keyCode, event);
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            if (callbacks.containsKey(this)) {
                HashMap<Integer, ViewCallback> vcbs = callbacks.get(this);
                if (vcbs.containsKey(64)) {
                    ViewCallback vcb = vcbs.get(64);
                    return checktrue(callfunc(vcb.func,
                            new Object[] { this, 64, vcb.param, keyCode}))
                            || ret;
                }
            }
            return ret;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean ret = super.onKeyUp(keyCode, event);
            if (callbacks.containsKey(this)) {
                HashMap<Integer, ViewCallback> vcbs = callbacks.get(this);
                if (vcbs.containsKey(128)) {
                    ViewCallback vcb = vcbs.get(128);
                    return checktrue(callfunc(vcb.func,
                            new Object[] { this, 128, vcb.param, keyCode }))
                            || ret;
                }
            }
            return ret;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            // Trackball moves are ignored. Other actions pass x and y times 1000 so fractional
            // deltas survive as ints, e.g. 0.25 becomes 250.
            if (callbacks.containsKey(this)
                    && event.getAction() != MotionEvent.ACTION_MOVE) {
                HashMap<Integer, ViewCallback> vcbs = callbacks.get(this);
                if (vcbs.containsKey(256)) {
                    ViewCallback vcb = vcbs.get(256);
                    return checktrue(callfunc(vcb.func, new Object[] {
                            this, 256, vcb.param,
                            (int) (event.getX() * 1000.0f),
                            (int) (event.getY() * 1000.0f) }));
                }
            }
            return false;
        }

        @Override
        public void drawCanvas(Canvas canvas) {
            dispatchDraw(canvas);
        }
    }

    /**
     * Container that turns touch, key and trackball events into callback calls with script event
     * codes. Without a registered callback table it handles nothing.
     */
    class PAbsoluteLayout extends AbsoluteLayout implements ViewToImage {
        public PAbsoluteLayout(Context c) {
            super(c);
            setDrawingCacheEnabled(false);
            setAnimationCacheEnabled(false);            
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (callbacks.containsKey(this)) {
                // map the masked action to the script's touch event code
                int touchEvent = -1;
                // Masking with 0xff drops the pointer index bits, so a second finger's down and up
                // arrive as 5 and 6 (pointer down and pointer up).
                switch (event.getAction() & 0xff) {
                case MotionEvent.ACTION_DOWN:
                    touchEvent = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchEvent = 2;
                    break;
                case MotionEvent.ACTION_UP:
                    touchEvent = 4;
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    touchEvent = 512;
                    break;
                case 5:
                    touchEvent = 1024;
                    break;
                case 6:
                    touchEvent = 2048;
                    break;
                default:
                    return false;
                }

                HashMap<Integer, ViewCallback> vcbs = callbacks.get(this);

                // a hover-down callback may veto the touch-down event
                if (touchEvent == 1) {
                    if (vcbs.containsKey(16)) {
                        if (vcbs.containsKey(touchEvent)) {
                            float x = event.getX();
                            float y = event.getY();
                            float rx = event.getRawX();
                            float ry = event.getRawY();
                            if (shouldScale) {
                                x = x / scaleX;
                                y = y / scaleY;
                                rx = rx / scaleX;
                                ry = ry / scaleY;
                            }
                            ViewCallback vcb = vcbs.get(16);
                            if (!checktrue(callfunc(vcb.func, new Object[] {
                                    this, 16, vcb.param, (int) x, (int) y,
                                    (int) rx, (int) ry }))) {
                                return false;
                            }
                        }
                    }
                }
                
                // a short press followed by release counts as a click
                if (touchEvent == 4) {
                    if (vcbs.containsKey(8)) {
                        long eventTimeOffset = event.getEventTime() - event.getDownTime();
                        if (eventTimeOffset < 500) {
                            ViewCallback vcb = vcbs.get(8);
                            callfunc(vcb.func, new Object[]{this, 8, vcb.param});
                        }
                    }
                }
                
                boolean ret = false;                
                if (vcbs.containsKey(touchEvent)) {
                    Vector pointVec = null;

                    // Stays 0 if reflection is unavailable or fails, and then pointVec is passed
                    // as null.
                    int pointCount = 0;
                    try {
                        if (MotionEvent_getPointerCount != null) {
                            Integer count = (Integer) MotionEvent_getPointerCount
                                    .invoke(event);
                            pointCount = count.intValue();
                        }
                    } catch (IllegalArgumentException e) {
                        LogUtils.e(e, "getPointerCount");
                    } catch (IllegalAccessException e) {
                        LogUtils.e(e, "getPointerCount");
                    } catch (InvocationTargetException e) {
                        LogUtils.e(e, "getPointerCount");
                    }

                    float ex = event.getX();
                    float ey = event.getY();
                    float erx = event.getRawX();
                    float ery = event.getRawY();
                    if (shouldScale) {
                        ex = ex / GameEngine.this.scaleX;
                        ey = ey / GameEngine.this.scaleY;
                        erx = erx / GameEngine.this.scaleX;
                        ery = ery / GameEngine.this.scaleY;
                    }
                    ViewCallback vcb = vcbs.get(touchEvent);

                    if (pointCount > 0) {
                        pointVec = new Vector();
                        for (int i = 0; i < pointCount; i++) {
                            Integer id = 0;
                            // Zero defaults survive if any reflective call throws. A pointer can
                            // then carry partly filled values, because the getters run in order.
                            Float x = (float) 0, y = (float) 0, size = (float) 0, pressure = (float) 0;
                            try {
                                id = (Integer) MotionEvent_getPointerId.invoke(
                                        event, i);
                                x = (Float) MotionEvent_getX.invoke(event, i);
                                y = (Float) MotionEvent_getY.invoke(event, i);
                                size = (Float) MotionEvent_getSize.invoke(event,
                                        i);
                                pressure = (Float) MotionEvent_getPressure
                                        .invoke(event, i);
                            } catch (IllegalArgumentException e) {
                                LogUtils.e(e, "getPoint");
                            } catch (IllegalAccessException e) {
                                LogUtils.e(e, "getPoint");
                            } catch (InvocationTargetException e) {
                                LogUtils.e(e, "getPoint");
                            }
                            // Each entry is [id, x, y, size*100, pressure*100] as ints. These x
                            // and y come straight from the event, without the shouldScale division
                            // applied to ex and ey.
                            Vector v = new Vector();
                            v.add(id);
                            v.add((int) x.floatValue());
                            v.add((int) y.floatValue());
                            // Scaling by 100 keeps two decimals as an int. For example, a pressure
                            // of 0.75 becomes 75.
                            v.add((int) (size.floatValue() * 100));
                            v.add((int) (pressure.floatValue() * 100));
                            pointVec.add(v);
                        }
                    }
                    callfunc(vcb.func, new Object[] {
                            this,
                            touchEvent,
                            vcb.param,
                            (int) ex,
                            (int) ey,
                            (int) erx,
                            (int) ery,
                            pointVec
                    });
                    // Consumes the event whenever a callback is registered, whatever the callback
                    // returns.
                    ret = true;                    
                }                
                return ret;
            } else {
                return false;
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (callbacks.containsKey(this)) {
                HashMap<Integer, ViewCallback> vcbs = callbacks.get(this);
                if (vcbs.containsKey(64)) {
                    ViewCallback vcb = vcbs.get(64);
                    return checktrue(callfunc(vcb.func, new Object[] { this,
                            64, vcb.param, keyCode }));
                }
            }
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (callbacks.containsKey(this)) {
                HashMap<Integer, ViewCallback> vcbs = callbacks.get(this);
                if (vcbs.containsKey(128)) {
                    ViewCallback vcb = vcbs.get(128);
                    return checktrue(callfunc(vcb.func, new Object[] { this,
                            128, vcb.param, keyCode }));
                }
            }
            return false;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            if (callbacks.containsKey(this)
                    && event.getAction() != MotionEvent.ACTION_MOVE) {
                HashMap<Integer, ViewCallback> vcbs = callbacks.get(this);
                if (vcbs.containsKey(256)) {
                    ViewCallback vcb = vcbs.get(256);
                    return checktrue(callfunc(vcb.func, new Object[] {
                            this, 256, vcb.param,
                            (int) (event.getX() * 1000.0f),
                            (int) (event.getY() * 1000.0f) }));
                }
            }
            return false;
        }

        @Override
        public void drawCanvas(Canvas canvas) {
            dispatchDraw(canvas);
        }
    }

    
    class PGLView extends GLSurfaceView implements ViewToImage {
        PGLRenderer renderer;

        public PGLView(Context c) {
            super(c);
            try {
            // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil, with an
            // RGBA_8888 surface. If that throws, it falls back to the default chooser without a
            // depth buffer.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            getHolder().setFormat(1);
            } catch (Exception ex) {
                setEGLConfigChooser(false);
            }
            setDrawingCacheEnabled(false);
            GameEngine.this.setAnimationCacheEnabled(false);
            setRenderer(renderer = new PGLRenderer());
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();            
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The GL thread's renderer callbacks lock the same object, so input never runs at the
            // same time as init, resize or render.
            synchronized (GameEngine.this) {
                return glTouchEvent(event);
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            synchronized (GameEngine.this) {
                // 6, 7 and 8 are the key-down, key-up and trackball codes. Key events pass 0 as
                // the third value.
                return glKeyEvent(6, keyCode, 0);
            }
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            synchronized (GameEngine.this) {
                return glKeyEvent(7, keyCode, 0);
            }
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            synchronized (GameEngine.this) {
                return glKeyEvent(8,
                        (int) (event.getX() * 1000.0f),
                        (int) (event.getY() * 1000.0f));
            }
        }

        @Override
        public void drawCanvas(Canvas canvas) {
            dispatchDraw(canvas);
        }
        
        public void setTranslucent() {        
            // Places this surface above other surfaces in the window, and format -3 makes it
            // translucent.
            setZOrderMediaOverlay(true);
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            getHolder().setFormat(-3);
        }
        
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            super.surfaceDestroyed(holder);
        }
    }

    
    class PGLRenderer implements GLSurfaceView.Renderer {
        public void onDrawFrame(GL10 gl) {
            synchronized (GameEngine.this) {
                glRender();
            }
        }

        public void onSurfaceChanged(GL10 gl, int w, int h) {
            synchronized (GameEngine.this) {
                LogUtils.d("on ori surface changd 480: (%d,%d)", w, h);
                LogUtils.d("on surface changd 480: (%d,%d)", w, h);
                glResize(w, h);
            }
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // The GL strings are read only on the first surface creation, and later re-creations
            // reuse them. This runs outside the lock because it only touches these fields.
            if (GLVENDOR == null) {
                GLVENDOR = gl.glGetString(GL10.GL_VENDOR);
                GLRENDERER = gl.glGetString(GL10.GL_RENDERER);
                GLVERSION = gl.glGetString(GL10.GL_VERSION);
                GLEXTENSIONS = gl.glGetString(GL10.GL_EXTENSIONS);
                // Records whether the driver lists the framebuffer object extension.
                OESsupport = GLEXTENSIONS.indexOf("GL_OES_framebuffer_object") != -1;
            }
            synchronized (GameEngine.this) {
                glInit();
            }
        }
    }    
}
