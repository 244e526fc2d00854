package com.jalvedex.game;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.widget.AbsoluteLayout;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.Vector;
import java.util.WeakHashMap;

public class GameEngine extends AbsoluteLayout implements SensorEventListener, PPYGameLocationListener.LocationMonitor,
        PPYBilling15.BillingDelegate {

	Context context;

    //Android
    Paint canvasFont;
	Object currentFont;
	Canvas g;

    //Sensor
    ObjNative[] sensors = new ObjNative[10];

    void touchjava(Object obj) {
    	if (obj instanceof View) {
    		View view = (View) obj;
    		if (callbacks.containsKey(view)) {
	    		HashMap<Integer, ViewCallback> eventmap = callbacks.get(view);
	    		Collection<ViewCallback> callbacks = eventmap.values();
	    		for (ViewCallback callback : callbacks) {
	        		touchobj(callback.func);
	        		touchobj(callback.param);
	    		}
    		}
    	}
    }

    //offscreen buffers
    public Vector<Bitmap> buffers;
    public Vector<Canvas> canvass;
    int lw, lh;

    //HTTP
    GameHttpRequestManager requestManager = new GameHttpRequestManager(this);

    //timer
    boolean shouldPause = false;

    void touchCallbacks() {
    	// touchobj is applied to every callback and parameter held by sensors, resource requests,
    	// timers, the request manager and the canvas activity.
    	synchronized (sensors) {
	        for (int i = 0; i < sensors.length; i++)
	            if (sensors[i] != null) touchobj(sensors[i]);
    	}
    	synchronized (res_requests) {
	        for (ViewCallback callback : res_requests.values()) {
	            touchobj(callback.func);
	            touchobj(callback.param);
	    		}
    	}
		for (ViewTimer timer : timers) {
            touchobj(timer.callback);
            touchobj(timer.param);
		}
        requestManager.touchCallbacks();
        if (CanvasActivity.instance != null) CanvasActivity.instance.touchCallbacks();
    }

    //inner types
    class ViewTimer {
    	ObjNative callback;
    	Object param = null;
    	int interval;
    	long next = 0;
    	int count = 0;
    	int repeat = -1; //loop forever by default
    }
    class ViewCallback {
    	ObjNative func;
    	Object param;
    }
    //timers
    public PriorityQueue<ViewTimer> timers = new PriorityQueue<ViewTimer>(10, new Comparator<ViewTimer>() {
    	public int compare(ViewTimer a, ViewTimer b) {
    		// Distinct timers never compare as equal. A tie in next orders as -1.
    		return (a == b ? 0 : (a.next - b.next > 0 ? 1 : -1));
    	}
    });
    int thread_count = 0; //pending timer runs posted to the UI thread
    
    /**
     *  Event handlers per view
     *  View => {event type => ViewCallback}
     */
    WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<View, HashMap<Integer, ViewCallback>>();
    HashMap<String, ViewCallback> res_requests = new HashMap<String, ViewCallback>();
    private Vector<String> loadedTable = new Vector<String>();

    public long next_timer(long t) {
    	// While a batch is pending or paused, t is returned unchanged. Otherwise the result is the
    	// earlier of t and the head timer's deadline.
    	if (thread_count == 0) {
    		if (!shouldPause) {
		    	try {
		    		ViewTimer timer = timers.peek();
			    	if (timer != null && timer.next < t) {
			    		if (!shouldPause) t = timer.next;
			    	}
		    	} catch (Exception e) {
		    	}
    		}
    	}
    	return t;
    }
    public void run_timer(final long now) {
        if (shouldPause) return;
    	// Only one batch of timer runs may be pending on the UI thread. thread_count is
    	// decremented only inside the posted Runnable, including its early return on pause.
    	if (thread_count != 0) return;
		ViewTimer timer = timers.peek();
		if (!shouldPause && timer != null && timer.next <= now) {
			thread_count++;
			EngineManager.runOnUIThread(new Runnable() {
				public void run() {
					if (shouldPause) {
						thread_count--;
						return;
					}
					synchronized (GameEngine.this) {
						ViewTimer timer = timers.peek();
						//reinsert repeating timers
						while (timer != null && timer.next <= now) {
			                timers.poll();
		            		timer.next += timer.interval;
		            		// If the timer has fallen behind, it restarts from the current time,
		            		// so missed intervals are not replayed in a burst. For example, with
		            		// interval 100, next 1000 and a clock of 1350, next becomes 1100 and
		            		// is then raised to 1350.
		            		if (timer.next < System.currentTimeMillis()) timer.next = System.currentTimeMillis();
		            		// repeat -1 runs forever, and a positive value counts down. With
		            		// repeat 1 it drops to 0, the timer is not re-added, and the callback
		            		// below still fires this last time.
		            		if (timer.repeat > 0)
		            			timer.repeat--;
		            		if (timer.repeat != 0) timers.add(timer);
							callfunc(timer.callback, new Object[]{timer, timer.count++, timer.param});
							timer = timers.peek();
		            	}
					}
					thread_count--;
				}
			});
		}
    }
    void gsetColor(int rgb) {
    	// The alpha byte is forced to opaque, so 0x336699 becomes 0xff336699.
    	canvasFont.setColor(rgb | 0xff000000);
    	if (currentFont instanceof Paint) {
    		((Paint)currentFont).setColor(rgb | 0xff000000);
    	}
    }
    void gfillRect(int x, int y, int w, int h) {
    	canvasFont.setStyle(Style.FILL);
    	g.drawRect(x, y, x + w, y + h, canvasFont);
    }
    void gdrawLine(int x1, int y1, int x2, int y2) {
    	g.drawLine(x1, y1, x2, y2, canvasFont);
    }
    void gsetClip(int x, int y, int w, int h) {
    	// Op.REPLACE discards the current clip instead of intersecting with it.
    	g.clipRect(x, y, x + w, y + h, Op.REPLACE);
    }
    void gdrawImage(Bitmap img, int x, int y, int anchor) {
    	// keypad-style anchor: 7-9 top, 4-6 middle, 1-3 bottom; 0 means 7
    	if (anchor == 0) anchor = 7;
    	// Example: with anchor 5, y moves up by half the height, and because 5 % 3 == 2, x moves
    	// left by half the width, which centres the image. With anchor 9 the image is drawn
    	// top-right.
    	if (anchor >= 1 && anchor <= 3) y -= img.getHeight();
    	if (anchor >= 4 && anchor <= 6) y -= img.getHeight() / 2;
    	if (anchor % 3 == 0) x -= img.getWidth(); // R
    	if (anchor % 3 == 2) x -= img.getWidth() / 2; // C1
    	g.drawBitmap(img, x, y, null);
    }
    void gdrawImage(Bitmap img,int x, int y, int anchor, int sx, int sy) {
    	if (anchor == 0) anchor = 7;
    	if (anchor >= 1 && anchor <= 3) y -= sy;
    	if (anchor >= 4 && anchor <= 6) y -= sy / 2;
    	if (anchor % 3 == 0) x -= sx; // R
    	if (anchor % 3 == 2) x -= sx / 2; // C1
    	g.drawBitmap(img, null, new Rect(x, y, x + sx, y + sy), null);
    }
    void gfillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    	canvasFont.setStyle(Style.FILL);
    	Path path = new Path();
    	path.moveTo(x1, y1);
    	path.lineTo(x2, y2);
    	path.lineTo(x3, y3);
    	// The explicit return to the first point closes the triangle's outline.
    	path.lineTo(x1, y1);
    	g.drawPath(path, canvasFont);
    }
    void gdrawRect(int x, int y, int w, int h) {
    	canvasFont.setStyle(Style.STROKE);
    	g.drawRect(x, y, x + w, y + h, canvasFont);
    }
    void gdrawRoundRect(int x, int y, int w, int h, int rx, int ry) {
    	canvasFont.setStyle(Style.STROKE);
    	g.drawRoundRect(new RectF(x, y, x+w, y+h), rx, ry, canvasFont);
    }
    void gfillRoundRect(int x, int y, int w, int h, int rx, int ry) {
    	canvasFont.setStyle(Style.FILL);
    	g.drawRoundRect(new RectF(x, y, x+w, y+h), rx, ry, canvasFont);
    }
    void gfillArc(int x, int y, int w, int h, int from, int to) {
    	canvasFont.setStyle(Style.FILL);
    	// Canvas.drawArc reads its third argument as a sweep angle, so "to" is measured in degrees
    	// from "from". Because useCenter is false, the fill is a chord rather than a wedge.
    	g.drawArc(new RectF(x, y, x+w, y+h), from, to, false, canvasFont);
    }
    void gdrawArc(int x, int y, int w, int h, int from, int to) {
    	canvasFont.setStyle(Style.STROKE);
    	g.drawArc(new RectF(x, y, x+w, y+h), from, to, false, canvasFont);
    }
	private void drawstr(String str, int x, int y, int anchor, int maxwidth, int maxheight, int ovrflwmode) {
		//draw string
		if (this.currentFont instanceof vFont) {
			vFont vfont = (vFont)this.currentFont;
			vfont.drawString(str, x, y, anchor, g);
		} else {
			Paint paint_ = (this.currentFont == null ? this.canvasFont : (Paint)this.currentFont);
			//setup text paint
			TextPaint paint = new TextPaint(paint_);
			StaticLayout textLayout = null;
			if (maxwidth > 0) {
				//ellipsize
				String text = str;
				TruncateAt ellipsize_at = null;
				// Ellipsizing happens only when maxheight is positive and the mode is 3, 4 or 5.
				if (maxheight > 0 && (ovrflwmode >= 3 && ovrflwmode <= 5)) {
					if (ovrflwmode == 2) {
						ellipsize_at = TruncateAt.END;
					} else if (ovrflwmode == 3) {
						ellipsize_at = TruncateAt.START;
					} else if (ovrflwmode == 4) {
						ellipsize_at = TruncateAt.END;
					} else if (ovrflwmode == 5) {
						ellipsize_at = TruncateAt.MIDDLE;
					}
					text = TextUtils.ellipsize(text, new TextPaint(paint), maxwidth, ellipsize_at).toString();
				}
		        // Create a <code>StaticLayout</code> describing the text.
				textLayout = new StaticLayout (
						text,					// Text
						0,						// Start 
						text.length(),			// End
						paint,					// Paint
						maxwidth,				// Width
						Layout.Alignment.ALIGN_NORMAL, // Align normal
						1.0f,					// Space multi
						0.0f,					// Space add
						false,					// Include padding?
						ellipsize_at,			// TextUtils ellipsize at
						maxwidth				// Ellipsize width
				);
				str = text;
			}
			//prepare information
			int width, height;
			Rect rect = new Rect();
			paint.getTextBounds(str, 0, str.length(), rect);
			if (textLayout != null) {
				width = textLayout.getWidth();
				// The width is narrowed to the measured glyph bounds, so anchoring uses the text
				// itself rather than the whole maxwidth box.
				if (width > rect.width()) width = rect.width();
				height = textLayout.getHeight();
			} else {
				height = rect.height();
				width = rect.width();
			}
	    	// keypad-style anchor: 7-9 top, 4-6 middle, 1-3 bottom; 0 means 7
	    	if (anchor == 0) anchor = 7;
	    	if (anchor >= 1 && anchor <= 3) y -= height;
	    	if (anchor >= 4 && anchor <= 6) y -= height / 2;
	    	if (anchor % 3 == 0) x -= width; // R
	    	if (anchor % 3 == 2) x -= width / 2; // C1
	    	if (textLayout == null) {
	    		// drawText takes the baseline as its y value, so the top-left y is shifted down by
	    		// the text height.
	    		g.drawText(str, x, y + height, paint);
	    	} else {
	    		g.save();
				//draw text in size of maxwidth * maxheight
				g.translate(x, y);
				if (maxwidth > 0 && maxheight > 0) g.clipRect(0, 0, maxwidth, maxheight);
				textLayout.draw(g);
	    		g.restore();
	    	}
		}
	}
	private Object setbuffer(int id) {
		if (id < 0 || id >= buffers.size()) {
			Canvas newCanvas = null;
			// Buffers are appended until index id exists, and g ends as the last canvas created,
			// which is the one at id. Index 1 is RGB_565 with no alpha, and all others are
			// ARGB_4444.
			while (id >= buffers.size()) {
				Bitmap newBuffer = Bitmap.createBitmap(lw, lh, id == 1 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_4444);
				buffers.addElement(newBuffer);
				newCanvas = new Canvas(newBuffer);
				canvass.addElement(newCanvas);
			}
			g = newCanvas;
		} else {
			g = (Canvas) canvass.elementAt(id);
		}
      	return g;
	}
	private int addbuffer(int w, int h) {
		Bitmap buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(buffer);
		buffers.addElement(buffer);
		canvass.addElement(canvas);
		// Returns the index of the new buffer, which is usable as an id for setbuffer.
		return buffers.size() - 1;
	}
	protected void requestResponsed(final String url, final int success) {
		if (res_requests.containsKey(url)) {
        	final ViewCallback callback;
			synchronized(res_requests) {
				callback = res_requests.get(url);
			}
        	if (callback != null) {
            	EngineManager.runOnUIThread(new Runnable() {
            		public void run() {
            	    	callfunc(callback.func, new Object[]{LangUtils.utf8_encode(url), success, callback.param});
            			synchronized (res_requests) {
            				// The entry is removed only after the callback runs, so each
            				// registration fires once.
            				res_requests.remove(url);
            			}
            		}
            	});
        	}
        }
	}
	private boolean existres(String url) {
		return EngineManager.getGameCache().existResource(url);
	}
	private byte[] loadres(String url) {
		CacheFileDescriptor fdesp = EngineManager.getGameCache().cacheOrBundleFD(url);
		if (fdesp != null) {
			return IOUtils.dataFromStream(fdesp.openInput());
		} else {
			return null;
		}
	}
	private boolean request(final String url_, final boolean no_cache, final Object callback, final Object userdata) {
		boolean success;
		final String url = url_;
		// Resources that are already cached return false unless no_cache is set, and no callback
		// is registered for them.
		if (no_cache || !EngineManager.getGameCache().existResource(url)) {
			success = EngineManager.getGameCache().addRequest(url);
		} else {
			success = false;
		}
		if (success && callback != null && callback instanceof ObjNative) {
			ViewCallback vcb = new ViewCallback();
			vcb.func = (ObjNative) callback;
			vcb.param = userdata;
			synchronized(res_requests) {
				// Entries are keyed by URL, so a second request for the same URL replaces the
				// earlier callback.
				res_requests.put(url, vcb);
			}
		}
		return success;
	}
	private boolean type_match(Class type1, Class type2) {
    	if (type1.isAssignableFrom(type2)) return true;
		if (type1.isPrimitive()) {
			// Arguments arrive boxed in Object[], so wrapper classes must also match primitive
			// parameters.
			if (type1 == Byte.TYPE && type2 == Byte.class) return true;
			if (type1 == Short.TYPE && type2 == Short.class) return true;
			if (type1 == Integer.TYPE && type2 == Integer.class) return true;
			if (type1 == Long.TYPE && type2 == Long.class) return true;
			if (type1 == Float.TYPE && type2 == Float.class) return true;
			if (type1 == Double.TYPE && type2 == Double.class) return true;
			if (type1 == Character.TYPE && type2 == Character.class) return true;
			if (type1 == Boolean.TYPE && type2 == Boolean.class) return true;
		}
    	return false;
	}
    private Object newobj(Class clz, Object[] args) {
		try {
	    	Class[] argsC = new Class[args.length];
	    	for (int i = 0; i < args.length; i++) {
	    		// A null argument throws NullPointerException here, which is caught and logged,
	    		// and the method returns null.
	    		argsC[i] = ((Object)args[i]).getClass();
	    	}
	    	Constructor ctor = null;
	    	Constructor[] ctors = clz.getConstructors();
	    	// The first constructor in getConstructors order whose parameters all match is used.
	    	for (Constructor ctor_ : ctors) {
	    		Class[] args_ = ctor_.getParameterTypes();
	    		if (args_.length != args.length) continue;
	    		boolean matched = true;
	    		for (int i = 0; i < args_.length && matched; i++) {
	    			matched = matched && type_match(args_[i], argsC[i]);
	    		}
	    		if (matched) {
    				ctor = ctor_;
    				break;
	    		}
	    	}
	    	if (ctor == null) {
	    		LogUtils.e("newobj failed with NoSuchMethodException");
	    	} else {
		    	Object obj = ctor.newInstance(args);
		    	return obj;
	    	}
		} catch (Exception e) {
			LogUtils.e(e, "newobj failed");
		}
		return null;
    }
    private Object callobj(ObjJavaCallback callback, Object[] args) {
		try {
			// When obj is a Class, its methods are searched and invoke gets the Class as receiver,
			// which static methods ignore.
			Class clz = (callback.obj instanceof Class ? (Class)(callback.obj) : callback.obj.getClass());
			String name = (String) callback.func;
	    	Class[] argsC = new Class[args.length];
	    	for (int i = 0; i < args.length; i++) {
	    		argsC[i] = ((Object)args[i]).getClass();
	    	}
	    	Method method = null;
	    	Method[] methods = clz.getMethods();
	    	for (Method method_ : methods) {
				if (!method_.getName().equals(name)) continue;
	    		Class[] args_ = method_.getParameterTypes();
	    		if (args_.length != args.length) continue;
	    		boolean matched = true;
	    		for (int i = 0; i < args_.length && matched; i++) {
	    			matched = matched && type_match(args_[i], argsC[i]);
	    		}
	    		if (matched) {
    				method = method_;
    				break;
	    		}
	    	}
	    	if (method == null) {
	    		LogUtils.e("callobj failed with NoSuchMethodException");
	    	} else {
		    	Object result = method.invoke(callback.obj, args);
		    	return result;
	    	}
		} catch (Exception e) {
			LogUtils.e(e, "callobj failed");
		}
		return null;
    }
	public void addResTable(final String name) {
		if (loadedTable.contains(name)) return;
		boolean failed = false;
		try {
			loadSpriteSheet(name);
		} catch (Exception e) {
			if (LogUtils.DW) LogUtils.dw(e, "Failed to load restable");
			failed = true;
			// A failed table is still recorded as loaded, so it is not retried, and it reports
			// success 0.
			loadedTable.add(name);
			// The post with zero delay runs the callback later, never during this call.
			EngineManager.postDelayed(new Runnable() {
				public void run() {
					requestResponsed(name, 0);
				}
			}, 0);
			return;
		} finally {
			if (!failed) {
				loadedTable.add(name);
				EngineManager.postDelayed(new Runnable() {
					public void run() {
						requestResponsed(name, 1);
					}
				}, 0);
			}
		}
	}
	private void loadResTable(String table, boolean noCache, ObjNative callback, Object userdata) {
		// The callback is registered before either path, so the requestResponsed posted by
		// addResTable can find it.
		if (callback != null) {
			ViewCallback vcb = new ViewCallback();
			vcb.func = callback;
			vcb.param = userdata;
			synchronized(res_requests) {
				res_requests.put(table, vcb);
			}
		}
		if (noCache || !EngineManager.getGameCache().existResource(table)) {
			EngineManager.getGameCache().addResTableRequest(table);
		} else {
			addResTable(table);
		}
	}
	private Object fetch(byte[] key, int mode) {
		String k = LangUtils.utf8_decode(key);
		if (mode == 1) {
			return EngineManager.getGameCache().data(k);
		} else {
			// In any mode other than 1, the key itself is returned as a presence marker, or null
			// when the cache has no data for it.
			return (EngineManager.getGameCache().data(k) != null ? key : null);
		}
    }
	private void setfont(String font, int size) {
    	this.currentFont = this.canvasFont;
    	if (size > 0) this.canvasFont.setTextSize(size);
    	Typeface base = Typeface.DEFAULT;
    	int style = 0;
    	if (font != null) {
    		String fonts = font.toLowerCase();
        	if (fonts.contains("bold italic")) {
        		style = Typeface.BOLD_ITALIC;
        	} else if (fonts.contains("bold")) {
        		style = Typeface.BOLD;
        	} else if (fonts.contains("italic")) {
        		style = Typeface.ITALIC;
        	}
        	if (fonts.contains("monospace")) {
        		base = Typeface.MONOSPACE;
        	} else if (fonts.contains("sans-serif")) {
        		base = Typeface.SANS_SERIF;
        	} else if (fonts.contains("serif")) {
        		base = Typeface.SERIF;
        	}
    	}
    	this.canvasFont.setTypeface(Typeface.create(base, style));
    }
    private void setfont(Object obj) {
    	if (obj == null) {
        	// A null font resets to a 14-size default bold face.
        	this.canvasFont.setTextSize(14);
        	this.canvasFont.setTypeface(Typeface.DEFAULT_BOLD);
        	this.currentFont = this.canvasFont;
    	} else {
    		this.currentFont = obj;
    	}
    }
    private void checkglview() {
    	// A new view is created whenever the weak reference is unset or has been cleared.
    	if (((glview == null) || (glview.get() == null))) {
    		final PGLView newglview = new PGLView(context);
    		glview = new WeakReference<PGLView>(newglview);
    		newglview.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
    		addView(newglview);
    	}
    }
    WeakReference<PGLView> glview = null;
}
