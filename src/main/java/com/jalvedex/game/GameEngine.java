package com.jalvedex.game;
import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.debug.PPYSocketManager;
import com.jalvedex.game.database.PPYGameDatabaseManager;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.utils.LogUtils;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Vector;
import java.util.WeakHashMap;
import javax.microedition.khronos.opengles.GL11;

public class GameEngine extends AbsoluteLayout implements SensorEventListener, PPYGameLocationListener.LocationMonitor,
        PPYBilling15.BillingDelegate {

    class ViewCallback {
        ObjNative func;
        Object param;
    }

    class ViewTimer {
        ObjNative callback;
        int count = 0;
        int interval;
        Object param = null;
        int repeat = -1;
        long next = 0;
    }

    /**
     * Same values as MotionEvent. The pointer index sits in bits 8 to 15. For example, action
     * 0x0105 is POINTER_DOWN for pointer 1.
     */
    public static final int ACTION_MASK = 255;
    public static final int ACTION_POINTER_DOWN = 5;
    public static final int ACTION_POINTER_INDEX_MASK = 65280;
    public static final int ACTION_POINTER_INDEX_SHIFT = 8;
    public static final int ACTION_POINTER_UP = 6;
    public static final boolean ANIMATION_CACHE = false;
    static final int C_FILE_ATTR_MODIFIED = 1;
    static final int C_FILE_ATTR_SIZE = 1;
    static final int C_FILE_ATTR_TYPE = 0;
    static final int C_FILE_BUNDLE = 0;
    static final int C_FILE_COPY = 5;
    static final int C_FILE_DELETE = 2;
    public static final int C_FILE_DIR = 2;
    public static final int C_FILE_FILE = 1;
    static final int C_FILE_LIST = 3;
    static final int C_FILE_LOCAL = 1;
    static final int C_FILE_MKDIR = 6;
    static final int C_FILE_MOVE = 4;
    public static final int C_FILE_NOT_FOUND = 0;
    static final int C_FILE_READ = 0;
    static final int C_FILE_WRITE = 1;
    public static final int DEFAULT_FONT_SIZE = 14;
    static final int DEFAULT_REPEAT = 4;
    public static final boolean DRAWING_CACHE = false;
    private static final int ENGINE_VERSION = 9;
    /**
     * One bit per key, so a single int can hold several keys pressed at once.
     */
    public static final int KeyBit_0 = 1;
    public static final int KeyBit_1 = 2;
    public static final int KeyBit_2 = 4;
    public static final int KeyBit_3 = 8;
    public static final int KeyBit_4 = 16;
    public static final int KeyBit_5 = 32;
    public static final int KeyBit_6 = 64;
    public static final int KeyBit_7 = 128;
    public static final int KeyBit_8 = 256;
    public static final int KeyBit_9 = 512;
    public static final int KeyBit_Back = 8388608;
    public static final int KeyBit_ChangeInputMode = 4194304;
    public static final int KeyBit_Clear = 1048576;
    public static final int KeyBit_Dial = 65536;
    public static final int KeyBit_Down = 8192;
    public static final int KeyBit_Left = 16384;
    public static final int KeyBit_LeftSoft = 131072;
    public static final int KeyBit_MidSoft = 2097152;
    public static final int KeyBit_Pound = 2048;
    public static final int KeyBit_Right = 32768;
    public static final int KeyBit_RightSoft = 262144;
    public static final int KeyBit_Select = 524288;
    public static final int KeyBit_Star = 1024;
    public static final int KeyBit_UnKnown = 536870912;
    public static final int KeyBit_Up = 4096;
    public static final int LINEBREAK_CHAR_WRAP = 1;
    public static final int LINEBREAK_CLIP = 2;
    public static final int LINEBREAK_HEAD_TRUNCATION = 3;
    public static final int LINEBREAK_MIDDLE_TRUNCATION = 5;
    public static final int LINEBREAK_TAIL_TRUNCATION = 4;
    public static final int LINEBREAK_WORD_WRAP = 0;
    private static final int MAX_STREAMS = 10;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_STEPINTO = 3;
    public static final int STATUS_STEPOVER = 2;
    public static final int STATUS_STOPPED = 0;
    private static int checkKey1;
    private static int checkKey2;
    private static int checkKey3;
    private static int checkKey4;
    private static int keyRepeatTimes;
    private static int keyState;
    private static int lastKey;
    private static int lastKeyCode;
    private static int lastPressedKey;
    private static int pressedKeyState;
    private static int pressedKeyState1;
    private static final Random[] rand = new Random[8];
    // sine values for 0..90 degrees, scaled by 1000
    private static final short[] tri;
    private static int repeatDelay;
    static {
        for (int i = 0; i < 8; ++i)
            GameEngine.rand[i] = new Random();
        tri = new short[] {0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309,
                326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616,
                629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848,
                857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978,
                982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000};
        GameEngine.repeatDelay = 4;
        // If "pge" cannot be loaded for any reason, "pge1.5" is tried. If that also fails, the
        // error escapes the static initializer and the class cannot be used.
        try {
            System.loadLibrary("pge");
        } catch (Throwable e) {
            System.loadLibrary("pge1.5");
        }
    }

    GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
    int stopPC = -1;
    int process = 0;
    int scores = 0;
    public int hashCode;
    int orientation;
    public int state = -1;
    public int room;
    public Vector cmds = new Vector();
    public Vector<Canvas> canvass;
    public Vector<Bitmap> buffers;

    boolean shouldScale = false;
    boolean shouldPause = false;
    float scaleX = 1f;
    float scaleY = 1f;
    Canvas g;
    int lw;
    int lh;
    File file_path;
    ObjNative[] sensors = new ObjNative[10];
    WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<View, HashMap<Integer, ViewCallback>>();
    WeakHashMap<View, Integer> bgcolors = new WeakHashMap<View, Integer>();
    WeakHashMap<View, Vector> image_requests = new WeakHashMap<View, Vector>();
    WeakHashMap<View, Vector> frame_requests = new WeakHashMap<View, Vector>();
    HashMap<String, ViewCallback> res_requests = new HashMap<String, ViewCallback>();
    HashMap<View, Drawable> delay_updates = new HashMap<View, Drawable>();
    Vector<MediaPlayer> medias = new Vector<MediaPlayer>();
    private SoundPool sound;
    private Vector<PPYSoundPlayer> soundPlayers = new Vector<PPYSoundPlayer>();
    private Vector<String> loadedTable = new Vector<String>();
    Context context;
    PPYSocketManager socketManager = null;
    boolean shouldUpdate = true;
    /**
     * Applies queued drawables while holding delay_updates, so producers locking the same map
     * cannot add entries mid-loop. ImageViews get the image, other views the background.
     * Animations are started only after they are attached.
     */
    Runnable updates = new Runnable() {
        @Override
        public void run() {
            synchronized (delay_updates) {
                for (Map.Entry<View, Drawable> e : delay_updates.entrySet()) {
                    View v = e.getKey();
                    if (v instanceof ImageView) {
                        ((ImageView) v).setImageDrawable(e.getValue());
                    } else {
                        v.setBackgroundDrawable(e.getValue());
                    }
                    if (e.getValue() instanceof AnimationDrawable) {
                        ((AnimationDrawable) e.getValue()).start();
                    }
                }
                delay_updates.clear();
            }
            // Set after the batch is applied, outside the lock, so the next batch can be queued.
            shouldUpdate = true;
        }
    };
    Matrix current_matrix = null;
    HashMap<Matrix, HashMap<String, WeakReference<Bitmap>>> bitmap_reverse = new HashMap<Matrix, HashMap<String, WeakReference<Bitmap>>>();
    HashMap<String, Typeface> customFonts = new HashMap<String, Typeface>();
    /**
     * MAX_STREAMS only sets the initial capacity here, not a limit.
     */
    public PriorityQueue<ViewTimer> timers = new PriorityQueue<ViewTimer>(MAX_STREAMS, new Comparator<ViewTimer>() {
        @Override
        public int compare(ViewTimer lhs, ViewTimer rhs) {
            // Earliest next is at the head. Distinct timers with equal next compare as -1, so
            // their relative order is not fixed.
            return lhs == rhs ? 0 : (lhs.next - rhs.next > 0 ? 1 : -1);
        }
    });

    Paint canvasFont;
    Object currentFont;
    Vector<MediaPlayer> soundC = new Vector<MediaPlayer>();
    int thread_count = 0;
    // multi-touch accessors looked up by reflection, null when unsupported
    Method MotionEvent_getPointerCount = null;
    Method MotionEvent_getPointerId;
    Method MotionEvent_getX;
    Method MotionEvent_getY;
    Method MotionEvent_getSize;
    Method MotionEvent_getPressure;
    String GLVENDOR = null;
    String GLRENDERER = null;
    String GLVERSION = null;
    String GLEXTENSIONS = null;
    boolean OESsupport = false;
    WeakReference<PGLView> glview = null;
    long lastbackground = 0L;
    int BACKGROUND_INTERVAL = 5000;
    float mx = 0.0F;
    float my = 0.0F;
    char lastChar = '\0';

    public GameEngine(Context context) {
        super(context);
        setFocusable(true);
        this.context = context;
        canvasFont = new Paint();
        canvasFont.setTextSize(DEFAULT_FONT_SIZE);
        canvasFont.setTypeface(Typeface.DEFAULT_BOLD);
        canvasFont.setAntiAlias(true);
        currentFont = canvasFont;
        setKeepScreenOn(true);
        try {
            // A failed lookup leaves that method and every later one null, while earlier ones stay
            // set.
            MotionEvent_getPointerCount = MotionEvent.class.getDeclaredMethod("getPointerCount");
            MotionEvent_getPointerId = MotionEvent.class.getDeclaredMethod("getPointerId", int.class);
            MotionEvent_getX = MotionEvent.class.getDeclaredMethod("getX", int.class);
            MotionEvent_getY = MotionEvent.class.getDeclaredMethod("getY", int.class);
            MotionEvent_getSize = MotionEvent.class.getDeclaredMethod("getSize", int.class);
            MotionEvent_getPressure = MotionEvent.class.getDeclaredMethod("getPressure", int.class);
        } catch (NoSuchMethodException e) {
            LogUtils.e("No Multi-touch Support");
        }
    }

    public Notification getGameNotification() {
        return requestManager.getNotification();
    }

    public int getNotificationId() {
        return requestManager.getNotificationId();
    }

    public int getNotificationDelay() {
        return requestManager.getNotificationDealy();
    }

    /**
     * Uploads to level 0 of the currently bound 2D texture. This must run on the GL thread with a
     * current context.
     */
    void texbitmap(Object param) {
        if (param instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) param;
            GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    private Bitmap drawable2tex(String resname) {
        // An id of 0 means no such drawable, giving null.
        int id = RR.drawableID(resname, false);
        Bitmap bm = null;
        if (id != 0) {
            Resources res = context.getResources();
            bm = BitmapFactory.decodeResource(res, id);
        }
        return bm;
    }

    private Bitmap resname2tex(String resname, int type, boolean mayRequest) {
        CacheFileDescriptor fd = EngineManager.getGameCache().cacheOrBundleFD(resname);
        // When the resource is not available, a download is queued only if mayRequest is set. Null
        // is returned either way.
        if (fd == null) {
            if (mayRequest) {
                EngineManager.getGameCache().addRequest(resname);
            }
            return null;
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // 0 and any unlisted type keep ARGB_8888.
        if (type == 1) {
            config = Bitmap.Config.ARGB_4444;
        } else if (type == 2) {
            config = Bitmap.Config.RGB_565;
        } else if (type == 3) {
            config = Bitmap.Config.ALPHA_8;
        }
        try {
            return fd.bitmapFromFD(config);
        } catch (Exception e) {
            LogUtils.e(e, "resname2tex");
        }
        return null;
    }

    private Bitmap text2tex(String text, String font, int size, int style, int width, int height, int align) {
        // Empty text yields no bitmap.
        if (text.length() <= 0)
            return null;
        Typeface tf;
        if (font == null) {
            tf = Typeface.defaultFromStyle(style);
        } else if (font.indexOf('/') != -1) {
            tf = customFonts.get(font);
            if (tf == null) {
                tf = Typeface.createFromAsset(context.getAssets(), font);
                if (tf != null) {
                    customFonts.put(font, tf);
                } else {
                    tf = Typeface.create(font, style);
                }
            }
        } else {
            tf = Typeface.create(font, style);
        }
        if (tf == null)
            return null;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(tf);
        paint.setTextSize(size);
        paint.setARGB(255, 255, 255, 255);
        int cwidth = (int) Math.ceil(paint.measureText(text));
        // Zero width means a single line as wide as the measured text, rounded up.
        if (width == 0)
            width = cwidth;
        Layout.Alignment align_type;
        if (align == 0) {
            align_type = Layout.Alignment.ALIGN_NORMAL;
        } else if (align == 1) {
            align_type = Layout.Alignment.ALIGN_CENTER;
        } else {
            align_type = Layout.Alignment.ALIGN_OPPOSITE;
        }
        StaticLayout layout = new StaticLayout(text, 0, text.length(), new TextPaint(paint), width, align_type, 1, 0, false);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);

        if (width <= 0)
            width = layout.getWidth();
        if (height <= 0)
            height = layout.getHeight();
        // createBitmap rejects zero or negative sizes, so each side is at least 1.
        if (width <= 1)
            width = 1;
        if (height <= 1)
            height = 1;
        // Opaque white text is drawn onto a bitmap cleared to fully transparent.
        Bitmap tex = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas cv = new Canvas(tex);
        tex.eraseColor(0);
        layout.draw(cv);
        return tex;
    }

    /**
     * The source is copied at the origin without scaling. Anything outside width x height is
     * cropped, and a smaller source leaves the rest transparent.
     */
    Bitmap resizebitmap(Bitmap bitmap, int width, int height, Object param) {
        Bitmap.Config cfg = bitmap.getConfig();
        if (cfg == null)
            cfg = Bitmap.Config.ARGB_8888;
        Bitmap newmap = Bitmap.createBitmap(width, height, cfg);
        Canvas canvas = new Canvas(newmap);
        // ALPHA_8 carries no colour, so a ColorFilter is only applied to other configs. param acts
        // as either a filter or a matrix, never both.
        if (cfg != Bitmap.Config.ALPHA_8 && param instanceof ColorFilter) {
            Paint paint = new Paint();
            paint.setColorFilter((ColorFilter) param);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } else {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        if (param instanceof Matrix) {
            Matrix transform = (Matrix) param;
            newmap = Bitmap.createBitmap(newmap, 0, 0, width, height, transform, true);
        }
        return newmap;
    }

    Bitmap maskBitmap(Bitmap bitmap, Vector<Vector<Integer>> maskVector) {
        // Works on a mutable copy so the source is left untouched. Each entry is x, y, w, h. For
        // example, {10, 20, 4, 3} clears 12 pixels to transparent. The rectangle must lie inside
        // the bitmap or setPixels throws.
        Bitmap newmap = bitmap.copy(bitmap.getConfig(), true);
        for (Vector<Integer> v : maskVector) {
            int x = v.elementAt(0);
            int y = v.elementAt(1);
            int w = v.elementAt(2);
            int h = v.elementAt(3);
            int[] pixels = new int[w * h];
            newmap.setPixels(pixels, 0, w, x, y, w, h);
        }
        return newmap;
    }

    private byte[] convertalpha(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One bit per pixel, rows padded to whole bytes. For example, width 10 gives (9 / 8) + 1 =
        // 2 bytes per row, so a 10x3 bitmap needs 6 bytes.
        int rowstride = (width - 1) / 8 + 1;
        byte[] bytes = new byte[height * rowstride];
        int[] row = new int[width];
        for (int i = 0; i < height; ++i) {
            bitmap.getPixels(row, 0, width, 0, i, width, 1);
            for (int j = 0; j < width; ++j) {
                // The shift is arithmetic, so any alpha from 0x80 up gives a negative value. Only
                // a fully transparent pixel gives 0 and sets its bit, with the lowest bit for the
                // leftmost pixel of each group of 8.
                if ((row[j] >> 24) == 0) {
                    bytes[i * rowstride + j / 8] |= (1 << (j % 8));
                }
            }
        }
        return bytes;
    }

    Bitmap resname2Bitmap(String resname, Bitmap.Config cfg, Matrix matrix) {
        // Cache keyed first by matrix (null means untransformed), then by name. Weak references
        // let bitmaps be collected, and a cleared reference falls through to a reload.
        HashMap<String, WeakReference<Bitmap>> map = bitmap_reverse.get(matrix);
        if (map != null && map.containsKey(resname)) {
            WeakReference<Bitmap> bm_ref = map.get(resname);
            Bitmap bitmap = bm_ref.get();
            if (bitmap != null)
                return bitmap;
        }
        CacheFileDescriptor fd = EngineManager.getGameCache().cacheOrBundleFD(resname);
        if (fd == null) {
            return null;
        }
        Bitmap bitmap = fd.bitmapFromFD(cfg);
        if (matrix != null)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (map != null) {
            map.put(resname, new WeakReference<Bitmap>(bitmap));
        } else {
            map = new HashMap<String, WeakReference<Bitmap>>();
            bitmap_reverse.put(matrix, map);
            map.put(resname, new WeakReference<Bitmap>(bitmap));
        }
        return bitmap;
    }

    /**
     * content must hold at least width * height * 4 bytes, or copyPixelsFromBuffer throws.
     */
    Bitmap newbitmap(int width, int height, byte[] content) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.wrap(content);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    /**
     * Null and Integer 0 are false. Every other object is true.
     */
    boolean checktrue(Object param) {
        if (param == null) {
            return false;
        } else if (param instanceof Integer) {
            return (((Integer) param).intValue() != 0);
        }
        return true;
    }

    /**
     * Playing MediaPlayers are stopped rather than paused and kept in soundC. That is why
     * resumeSound prepares each one again before starting it.
     */
    public void pauseSound() {
        try {
            for (int k = 0; k < medias.size(); k++) {
                MediaPlayer mp = medias.elementAt(k);
                if (mp.isPlaying()) {
                    mp.stop();
                    soundC.add(mp);
                }
            }
            if (!handleSoundAPI8("autoPause")) {
                for (int m = 0; m < soundPlayers.size(); m++) {
                    LogUtils.d("pppppp   soundPlayers.size() == %d,++++++ID == %d", soundPlayers.size(), soundPlayers
                            .elementAt(m).getPlayID());
                    sound.pause(soundPlayers.elementAt(m).getPlayID());
                }
            }
        } catch (Exception e) {
            LogUtils.e("pause sound error ");
        }
    }

    /**
     * Returns true only when the SoundPool method exists, the pool is not null, and the call
     * succeeds. False tells the caller to handle each stream itself.
     */
    private boolean handleSoundAPI8(String api) {
        try {
            Method soundPause = SoundPool.class.getMethod(api);
            if (soundPause != null && sound != null) {
                soundPause.invoke(sound);
                return true;
            }
        } catch (NoSuchMethodException e) {
            LogUtils.w(e, "There is no soundPause or soundResume method for handleSoundapI8");
        } catch (Exception e) {
            LogUtils.w(e, "soundPause implement error");

        }
        return false;
    }

    public void resumeSound() {
        try {
            while (soundC.size() > 0) {
                MediaPlayer mp = soundC.remove(0);
                mp.prepare();
                mp.start();
            }
            if (!handleSoundAPI8("autoResume")) {
                for (int n = 0; n < soundPlayers.size(); n++) {
                    sound.resume(soundPlayers.elementAt(n).getPlayID());
                }
            }
        } catch (Exception e) {
            LogUtils.e(e, "resume sound error ");
        } finally {
            // Always emptied, so players left over after a failed resume are not restarted on a
            // later call.
            soundC.removeAllElements();
        }
    }

    /**
     * Views are removed before taking the lock. Once context and sound are nulled, the engine
     * cannot be reused.
     */
    public void cleanup() {
        removeAllViews();
        synchronized (this) {
            for (int i = 0; i < sensors.length; ++i) {
                if (sensors[i] != null)
                    register_sensor(i, null);
            }
            synchronized (image_requests) {
                image_requests.clear();
            }
            synchronized (frame_requests) {
                frame_requests.clear();
            }
            synchronized (res_requests) {
                res_requests.clear();
            }
            synchronized (loadedTable) {
                loadedTable.clear();
            }
            timers.clear();
            while (medias.size() > 0) {
                MediaPlayer mp = medias.remove(0);
                mp.release();
            }
            while (soundPlayers.size() > 0) {
                try {
                    // Removing before stopping means the loop still advances when stop throws, and
                    // one failure does not skip the rest.
                    PPYSoundPlayer player = soundPlayers.remove(0);
                    sound.stop(player.getPlayID());
                    LogUtils.d("stop soundid: %d", player.getSoundID());
                } catch (Exception e) {
                    LogUtils.w("failed to stop: %s", e.toString());
                }
            }
            // Released once, then nulled, so a second cleanup does not touch a released pool.
            if (sound != null)
                sound.release();
            sound = null;
            try {
                PPYGameDatabaseManager.getInstance().clear();
            } catch (Exception e) {
                LogUtils.e("Failed to clear game database. %s", e.toString());
            }

            callbacks.clear();
            done();
            bgcolors.clear();
            buffers.clear();
            canvass.clear();
            customFonts.clear();
            g = null;

            canvasFont = null;
            currentFont = null;
            context = null;
            EngineManager.getGameCache().clearRequest();
        }
    }
}
