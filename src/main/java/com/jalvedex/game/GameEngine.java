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
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import java.lang.reflect.Constructor;
import java.util.Collection;
import android.content.Intent;
import android.view.ViewGroup;
import com.jalvedex.base.EngineConfig;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.svg.SVGParser;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.jalvedex.game.database.PPYGameDatabase;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.webkit.WebSettings;
import com.jalvedex.xml.plist.PDict;
import com.jalvedex.xml.plist.PListObject;
import com.jalvedex.xml.plist.PListXMLHandler;
import com.jalvedex.xml.plist.PListXMLParser;
import com.jalvedex.xml.plist.PString;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.Gravity;
import java.lang.reflect.InvocationTargetException;
import android.opengl.GLSurfaceView;
import android.view.inputmethod.InputMethodManager;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Script callbacks run through call or callfunc, and both take this object's monitor; the GL
 * renderer, GL input handlers, sensor handlers and sprite-sheet registration take the same
 * monitor, so the native interpreter is entered by one thread at a time.
 */
public class GameEngine extends AbsoluteLayout implements SensorEventListener, PPYGameLocationListener.LocationMonitor,
        PPYBilling15.BillingDelegate {

    //inner types
    /**
     * Pairs a script function with the param that is passed back to it as the third argument of
     * every call.
     */
    class ViewCallback {
        /**
         * Called through callfunc with (view, event code, param, ...) for view events; for
         * resource requests the first two arguments are the url as UTF-8 bytes and a 1/0 success
         * flag instead.
         */
        ObjNative func;
        Object param;
    }

    /**
     * A script timer held in the timers queue: run_timer polls each due timer, moves next on by
     * interval, counts repeat down and puts the timer back while repeat is not 0, and the callback
     * receives (timer, count, param).
     */
    class ViewTimer {
        ObjNative callback;
        int count = 0;
        int interval;
        Object param = null;
        /**
         * A positive repeat is decremented on each firing and the timer leaves the queue when it
         * reaches 0; case 175 turns a requested 0 into -1, while case 177 uses 1 for a single
         * shot.
         */
        int repeat = -1; //loop forever by default
        /**
         * Absolute time in milliseconds from System.currentTimeMillis; the queue orders on it, so
         * changing it means removing and re-adding the timer, as cases 112 and 113 do.
         */
        long next = 0;
    }

    /**
     * Same values as the platform's MotionEvent constants: action & 255 gives the action code, and
     * (action & 65280) >> 8 gives the pointer index, e.g. 0x0105 is a pointer-down for pointer 1.
     */
    public static final int ACTION_MASK = 255;
    public static final int ACTION_POINTER_DOWN = 5;
    public static final int ACTION_POINTER_INDEX_MASK = 65280;
    public static final int ACTION_POINTER_INDEX_SHIFT = 8;
    public static final int ACTION_POINTER_UP = 6;
    public static final boolean ANIMATION_CACHE = false;
    /**
     * Selectors for the file functions: the ATTR values pick what case 153 reports, BUNDLE and
     * LOCAL pick where case 151 resolves a path, READ to MKDIR pick the operation of case 154, and
     * FILE, DIR and NOT_FOUND are type results. C_FILE_ATTR_MODIFIED and C_FILE_ATTR_SIZE share
     * the value 1, and case 153 answers 1 with the size.
     */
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
    /**
     * Initial repeatDelay: checkKey swallows up to this many calls for a held key before it starts
     * reporting the key on every call.
     */
    static final int DEFAULT_REPEAT = 4;
    public static final boolean DRAWING_CACHE = false;
    private static final int ENGINE_VERSION = 9;
    /**
     * One bit per logical key so a whole key set fits in one int; GetKeyBit maps platform key
     * codes onto these, and the key state fields combine them with | and &.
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
    /**
     * Overflow modes for drawstr; modes 3 to 5 ellipsize at the start, end or middle, and only
     * when both a max width and a max height are given.
     */
    public static final int LINEBREAK_CHAR_WRAP = 1;
    public static final int LINEBREAK_CLIP = 2;
    public static final int LINEBREAK_HEAD_TRUNCATION = 3;
    public static final int LINEBREAK_MIDDLE_TRUNCATION = 5;
    public static final int LINEBREAK_TAIL_TRUNCATION = 4;
    public static final int LINEBREAK_WORD_WRAP = 0;
    /**
     * Used both as the SoundPool stream limit in initialize and as the initial capacity of the
     * timers queue.
     */
    private static final int MAX_STREAMS = 10;
    /**
     * Running states handed to the native toggleRunningStatus through toggleStatus.
     */
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_STEPINTO = 3;
    public static final int STATUS_STEPOVER = 2;
    public static final int STATUS_STOPPED = 0;
    /**
     * Four stages of per-key bits that checkKey clears one at a time to hold back a held key;
     * keyPressed sets all four, and setKeyRepeat clears the stages beyond repeatDelay so they are
     * never waited on.
     */
    private static int checkKey1;
    private static int checkKey2;
    private static int checkKey3;
    private static int checkKey4;
    /**
     * Counts presses of the same key in a row: keyPressed resets it to 0 on a different key,
     * getKeyState resets it when lastKey was not pressed during that poll, and checkDoubleKey
     * tests for 2.
     */
    private static int keyRepeatTimes;
    /**
     * Keys that are pressed in the current poll but were not in the previous one, computed by
     * getKeyState.
     */
    private static int keyState;
    /**
     * Key bit of the most recent press, compared by keyPressed to count presses in a row and by
     * checkDoubleKey.
     */
    private static int lastKey;
    private static int lastKeyCode;
    /**
     * pressedKeyState as it was at the previous getKeyState poll, used to tell new presses from
     * old ones.
     */
    private static int lastPressedKey;
    /**
     * Keys pressed since the last getKeyState poll, including trackball steps; getKeyState clears
     * it to 0 after use.
     */
    private static int pressedKeyState;
    /**
     * Keys currently held: set by keyPressed and keyRepeated, cleared per key by keyReleased and
     * all at once by showNotify.
     */
    private static int pressedKeyState1;
    /**
     * Eight independent generators; scripts pick one by index in cases 1 and 81, so seeding one
     * leaves the others' sequences alone.
     */
    private static final Random[] rand = new Random[8];
    // sine values for 0..90 degrees, scaled by 1000
    private static final short[] tri;
    /**
     * Number of checkKey stages a held key passes through before it repeats; changed by
     * setKeyRepeat.
     */
    private static int repeatDelay;
    static {
        // The generators and the sine table are static, so every engine instance shares them, as
        // it shares the key state fields.
        for (int i = 0; i < 8; ++i)
            GameEngine.rand[i] = new Random();
        tri = new short[] {0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309,
                326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616,
                629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848,
                857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978,
                982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000};
        // Starts with DEFAULT_REPEAT stages, so a held key stays silent for four checkKey calls
        // after its first report.
        GameEngine.repeatDelay = DEFAULT_REPEAT;
        // Loads the native interpreter library that backs every native method below; if the first
        // name fails for any reason the second is tried, and a failure there propagates out of
        // class initialization.
        try {
            System.loadLibrary("pge");
        } catch (Throwable e) {
            System.loadLibrary("pge1.5");
        }
    }

    //HTTP
    GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
    /**
     * Program counter where debugwait last stopped; toggleStatus puts it back to -1 so the next
     * stop, even at the same pc, is reported to the socket manager.
     */
    int stopPC = -1;
    /**
     * Plain counters kept on the engine; the code here does not read process or scores.
     */
    int process = 0;
    int scores = 0;
    /**
     * Identity hash of the script code array set by initialize.
     */
    public int hashCode;
    int orientation;
    /**
     * Drives tick: -1 means initialize must be called, -100 means a call to the script is in
     * flight on the UI thread, 0 means start must be called and 1 means running, where queued
     * commands are delivered.
     */
    public int state = -1;
    /**
     * Room number passed to the script through cases 92 and 217.
     */
    public int room;
    /**
     * Command vectors queued by handleGameScript and drained by tick while state is 1, each
     * delivered to the script's oncmd.
     */
    public Vector cmds = new Vector();
    //offscreen buffers
    public Vector<Canvas> canvass;
    /**
     * Kept parallel to canvass, so index i of one belongs to index i of the other; PView.onDraw
     * puts the live view canvas at index 0 with a null bitmap beside it.
     */
    public Vector<Bitmap> buffers;

    /**
     * True when the view's pixel size differs from the logical lw by lh; then touch coordinates
     * are divided by scaleX and scaleY and layout sizes are multiplied by them.
     */
    boolean shouldScale = false;
    //timer
    boolean shouldPause = false;
    /**
     * Pixels per logical unit, set by onSizeChanged; e.g. a 960 pixel wide view for a 480 unit
     * wide game gives scaleX 2, so a script x of 100 lands at pixel 200.
     */
    float scaleX = 1f;
    float scaleY = 1f;
    /**
     * Current drawing target for the g* primitives, drawstr and cases 73 and 80; setbuffer
     * switches it and cleanup sets it to null.
     */
    Canvas g;
    /**
     * Logical width and height the script works in, set by initialize and case 220.
     */
    int lw;
    int lh;
    /**
     * Private "game_data" directory created by initialize; case 151 resolves local paths under it.
     */
    File file_path;
    //Sensor
    //for supporting calling system sensors
    ObjNative[] sensors = new ObjNative[19];
    /**
     * Receives sensor slots 10 to 18: slot 10 is location and slot 10 + type a platform sensor,
     * and this listener hands values to the script as Doubles, while slots 0 to 8 go through the
     * engine itself as integer thousandths.
     */
    Sensorf sensorf = new Sensorf();
    /**
     *  Event handlers per view
     *  View => {event type => ViewCallback}
     * Per view, the callbacks are keyed by event code. Weak keys let a view (and its callback
     * table) be collected once nothing else holds it. The inner keys are the single-bit event
     * codes used below (1, 2, 4, 8, 16, 64, 128, 256, 512, 1024, 2048).
     */
    WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<View, HashMap<Integer, ViewCallback>>();
    /**
     * Last color set through case 173 mode 0, kept so that case 173 can read it back as [rgb,
     * alpha]; weak keys let a dropped view's entry go too.
     */
    WeakHashMap<View, Integer> bgcolors = new WeakHashMap<View, Integer>();
    /**
     * View to pending image load built by case 198; tick reads index 0 as the resource name, 1 as
     * the bitmap config option, 2 as a 0 new / 1 seen flag, 3 as a flag that, when 0, blanks the
     * view while loading, and 4 as the matrix.
     */
    WeakHashMap<View, Vector> image_requests = new WeakHashMap<View, Vector>();
    /**
     * View to pending animation built by case 198: [seen flag, frame entries with durations and
     * options, one-shot flag, matrix]; tick turns it into an AnimationDrawable once every named
     * frame is cached.
     */
    WeakHashMap<View, Vector> frame_requests = new WeakHashMap<View, Vector>();
    /**
     * Url or table name to the callback that requestResponsed fires once; guarded by its own
     * monitor because UI-thread runnables remove entries.
     */
    HashMap<String, ViewCallback> res_requests = new HashMap<String, ViewCallback>();
    /**
     * Drawables waiting to be applied on the UI thread by updates; a null value clears the view's
     * image or background. tick, case 198 and updates lock this map before touching it.
     */
    HashMap<View, Drawable> delay_updates = new HashMap<View, Drawable>();
    /**
     * MediaPlayers created by case 111, released by case 115 or cleanup and stopped or restarted
     * by pauseSound and resumeSound.
     */
    Vector<MediaPlayer> medias = new Vector<MediaPlayer>();
    /**
     * SoundPool created in initialize with MAX_STREAMS streams and released by cleanup; the sound
     * calls assume initialize has run.
     */
    private SoundPool sound;
    /**
     * Only players with loop -1 or above 1 are kept here (case 112), so pauseSound, resumeSound
     * and cleanup can reach the ones that would otherwise play on.
     */
    private Vector<PPYSoundPlayer> soundPlayers = new Vector<PPYSoundPlayer>();
    /**
     * Names of sprite-sheet tables already handled by addResTable, including failed ones, so a
     * second request only reports success.
     */
    private Vector<String> loadedTable = new Vector<String>();
    Context context;
    /**
     * Debug connection; debugwait reports stops to it and toggleStatus requires it to be set.
     */
    PPYSocketManager socketManager = null;
    /**
     * Cleared when updates is posted and set again when it runs, so at most one updates runnable
     * is waiting on the UI thread.
     */
    boolean shouldUpdate = true;
    Runnable updates = new Runnable() {
        @Override
        public void run() {
            // Holding the map's monitor while applying keeps tick and case 198 from changing
            // entries half-way; clearing afterwards means each drawable is applied once.
            synchronized (delay_updates) {
                for (Map.Entry<View, Drawable> e : delay_updates.entrySet()) {
                    View v = e.getKey();
                    // An ImageView shows the drawable as its content, any other view as its
                    // background; a null drawable clears either.
                    if (v instanceof ImageView) {
                        ((ImageView) v).setImageDrawable(e.getValue());
                    } else {
                        v.setBackgroundDrawable(e.getValue());
                    }
                    // An AnimationDrawable does not animate until started, so animations from
                    // frame requests are started as soon as they are attached.
                    if (e.getValue() instanceof AnimationDrawable) {
                        ((AnimationDrawable) e.getValue()).start();
                    }
                }
                delay_updates.clear();
            }
            // Lets tick post the next batch now that this one has been applied.
            shouldUpdate = true;
        }
    };
    /**
     * Transform applied to bitmaps loaded from now on, set by case 226; also the key into
     * bitmap_reverse, with null meaning no transform.
     */
    Matrix current_matrix = null;
    /**
     * Cache per transform of resource name to bitmap; weak references let the bitmaps be
     * collected, after which resname2Bitmap decodes them again.
     */
    HashMap<Matrix, HashMap<String, WeakReference<Bitmap>>> bitmap_reverse = new HashMap<Matrix, HashMap<String, WeakReference<Bitmap>>>();
    /**
     * Typefaces read from asset paths by text2tex, kept so each asset font is loaded once; cleanup
     * empties it.
     */
    HashMap<String, Typeface> customFonts = new HashMap<String, Typeface>();
    //timers
    // timers ordered by their next firing time
    public PriorityQueue<ViewTimer> timers = new PriorityQueue<ViewTimer>(MAX_STREAMS, new Comparator<ViewTimer>() {
        @Override
        public int compare(ViewTimer lhs, ViewTimer rhs) {
            // Earliest next is at the head. Distinct timers never compare as equal. A tie in next
            // orders as -1, so their relative order is not fixed.
            return lhs == rhs ? 0 : (lhs.next - rhs.next > 0 ? 1 : -1);
        }
    });

    //Android
    Paint canvasFont;
    /**
     * Either canvasFont, another Paint or a vFont; drawstr and case 60 branch on its type, and
     * setfont(Object) with null puts canvasFont back.
     */
    Object currentFont;
    /**
     * MediaPlayers stopped by pauseSound and waiting for resumeSound to prepare and restart them.
     */
    Vector<MediaPlayer> soundC = new Vector<MediaPlayer>();
    /**
     * While it is nonzero, next_timer returns its argument unchanged and run_timer does nothing,
     * so timer runs never overlap.
     */
    int thread_count = 0; //pending timer runs posted to the UI thread
    // multi-touch accessors looked up by reflection, null when unsupported
    /**
     * Filled by reflection. While it is null, the pointer count stays 0 and touch callbacks get a
     * null pointer list. When it is set, the other five methods must be set too; invoking a null
     * Method throws a NullPointerException that the catch blocks below do not handle.
     */
    Method MotionEvent_getPointerCount = null;
    Method MotionEvent_getPointerId;
    Method MotionEvent_getX;
    Method MotionEvent_getY;
    Method MotionEvent_getSize;
    Method MotionEvent_getPressure;
    /**
     * Filled once by PGLRenderer.onSurfaceCreated and reported by case 271 codes 16 to 20; they
     * stay null until a GL surface exists.
     */
    String GLVENDOR = null;
    String GLRENDERER = null;
    String GLVERSION = null;
    String GLEXTENSIONS = null;
    boolean OESsupport = false;
    /**
     * Weak, so a GL view that has left the hierarchy can be collected; checkglview makes a new one
     * when the reference is empty.
     */
    WeakReference<PGLView> glview = null;
    /**
     * Time the last inbackground call was posted; with BACKGROUND_INTERVAL at 5000 ms, tick sends
     * it at most once every five seconds while paused.
     */
    long lastbackground = 0L;
    int BACKGROUND_INTERVAL = 5000;
    /**
     * Trackball motion accumulated by onTrackballEvent; getKeyState turns each whole unit into one
     * direction key press and keeps the remainder.
     */
    float mx = 0.0F;
    float my = 0.0F;
    char lastChar = '\0';

    /**
     * Sets canvasFont to a bold, anti-aliased 14 px Paint before anything can draw, and looks up
     * the multi-touch MotionEvent accessors so touch handlers can run on platforms that lack them.
     */
    public GameEngine(Context context) {
        super(context);
        setFocusable(true);
        this.context = context;
        canvasFont = new Paint();
        canvasFont.setTextSize(DEFAULT_FONT_SIZE);
        canvasFont.setTypeface(Typeface.DEFAULT_BOLD);
        canvasFont.setAntiAlias(true);
        currentFont = canvasFont;
        // Keeps the screen on while this view is shown.
        setKeepScreenOn(true);
        try {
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

    /**
     * Notification settings live in requestManager; these three getters only pass them through.
     */
    public Notification getGameNotification() {
        return requestManager.getNotification();
    }

    public int getNotificationId() {
        return requestManager.getNotificationId();
    }

    public int getNotificationDelay() {
        return requestManager.getNotificationDelay();
    }

    /**
     * Uploads the bitmap into the currently bound GL texture at mip level 0; other param types are
     * ignored. GLUtils needs a current GL context, so this belongs on the GL thread.
     */
    void texbitmap(Object param) {
        if (param instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) param;
            GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    /**
     * Looks the name up among packaged drawables; an id of 0 means not found and yields null.
     */
    private Bitmap drawable2tex(String resname) {
        int id = RR.drawableID(resname, false);
        Bitmap bm = null;
        if (id != 0) {
            Resources res = context.getResources();
            bm = BitmapFactory.decodeResource(res, id);
        }
        return bm;
    }

    /**
     * type picks the pixel format: 1 ARGB_4444, 2 RGB_565, 3 ALPHA_8, anything else ARGB_8888.
     * When the resource is absent and mayRequest is set, a download is queued and null returned,
     * so the caller must ask again later; a decoding error is logged and also gives null.
     */
    private Bitmap resname2tex(String resname, int type, boolean mayRequest) {
        CacheFileDescriptor fd = EngineManager.getGameCache().cacheOrBundleFD(resname);
        if (fd == null) {
            if (mayRequest) {
                EngineManager.getGameCache().addRequest(resname);
            }
            return null;
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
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

    /**
     * Renders text in white on a transparent ARGB_4444 bitmap so it can be tinted afterwards;
     * empty text or a missing typeface gives null.
     */
    private Bitmap text2tex(String text, String font, int size, int style, int width, int height, int align) {
        if (text.length() <= 0)
            return null;
        Typeface tf;
        // A null font uses the default face in the given style; a font containing '/' is read from
        // the assets and cached in customFonts, and any other name goes to Typeface.create.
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
        // width 0 means as wide as the text on one line; e.g. text measuring 57.2 px gives a
        // layout 58 px wide.
        int cwidth = (int) Math.ceil(paint.measureText(text));
        if (width == 0)
            width = cwidth;
        Layout.Alignment align_type;
        // align 0 is normal (left), 1 centered, and any other value opposite (right).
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

        // After layout, a width or height still not positive takes the layout's size, and both are
        // then raised to at least 1 so createBitmap gets a legal size.
        if (width <= 0)
            width = layout.getWidth();
        if (height <= 0)
            height = layout.getHeight();
        if (width <= 1)
            width = 1;
        if (height <= 1)
            height = 1;
        Bitmap tex = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas cv = new Canvas(tex);
        // eraseColor(0) makes every pixel transparent before the white text is drawn.
        tex.eraseColor(0);
        layout.draw(cv);
        return tex;
    }

    /**
     * Draws the source at the top left of a new width x height bitmap, so it is cropped or padded,
     * not scaled. A ColorFilter param tints the copy (skipped for ALPHA_8), and a Matrix param is
     * applied afterwards with filtering, which can change the result's size.
     */
    Bitmap resizebitmap(Bitmap bitmap, int width, int height, Object param) {
        Bitmap.Config cfg = bitmap.getConfig();
        // Bitmaps of unknown format report a null config; ARGB_8888 keeps all channels in that
        // case.
        if (cfg == null)
            cfg = Bitmap.Config.ARGB_8888;
        Bitmap newmap = Bitmap.createBitmap(width, height, cfg);
        Canvas canvas = new Canvas(newmap);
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

    /**
     * Clears each [x, y, w, h] rectangle to transparent (all-zero pixels) in a mutable copy,
     * leaving the source as it was; a rectangle reaching outside the bitmap makes setPixels throw.
     */
    Bitmap maskBitmap(Bitmap bitmap, Vector<Vector<Integer>> maskVector) {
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

    /**
     * Builds a one-bit-per-pixel mask with rows padded to whole bytes, bit j % 8 set where alpha
     * is 0; e.g. width 10 gives rowstride 2, and pixel 9 of row 1 is bit 1 of byte 3.
     */
    private byte[] convertalpha(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowstride = (width - 1) / 8 + 1;
        byte[] bytes = new byte[height * rowstride];
        int[] row = new int[width];
        for (int i = 0; i < height; ++i) {
            bitmap.getPixels(row, 0, width, 0, i, width, 1);
            for (int j = 0; j < width; ++j) {
                // row[j] >> 24 is a signed shift, so it is 0 only for alpha 0; alpha 255 gives -1
                // and alpha 128 gives -128.
                if ((row[j] >> 24) == 0) {
                    bytes[i * rowstride + j / 8] |= (1 << (j % 8));
                }
            }
        }
        return bytes;
    }

    /**
     * Returns the live bitmap cached for this name under this matrix; otherwise decodes it,
     * transforms it with filtering when a matrix is given, and caches a weak reference. Returns
     * null when the resource is neither cached nor bundled.
     */
    Bitmap resname2Bitmap(String resname, Bitmap.Config cfg, Matrix matrix) {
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
        // The map for a matrix is created on first use, so each transform gets its own name table.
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
     * content holds raw pixels read by copyPixelsFromBuffer, four bytes per pixel, so it needs at
     * least width * height * 4 bytes; e.g. a 2x2 bitmap needs 16.
     */
    Bitmap newbitmap(int width, int height, byte[] content) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.wrap(content);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    /**
     * Truth rule for script results: null and Integer 0 are false, every other value, even an
     * empty vector or a Double 0, is true.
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
     * Playing MediaPlayers are stopped, not paused, and kept in soundC so resumeSound can prepare
     * and restart them from the start.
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
            // SoundPool.autoPause is called by reflection; only when that fails are the tracked
            // looping players paused one by one.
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
     * Invokes the no-argument SoundPool method with the given name on sound; returns false when
     * the method is missing, sound is null or the call throws.
     */
    private boolean handleSoundAPI8(String api) {
        try {
            Method method = SoundPool.class.getMethod(api);
            if (method != null && sound != null) {
                method.invoke(sound);
                return true;
            }
        } catch (NoSuchMethodException e) {
            LogUtils.w(e, "There is no soundPause or soundResume method for handleSoundAPI8");
        } catch (Exception e) {
            LogUtils.w(e, "soundPause implement error");

        }
        return false;
    }

    /**
     * Restarts stopped players in the order they were stopped, then resumes the sound pool the
     * same way pauseSound paused it.
     */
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
            // soundC is emptied even when a prepare throws, so players after the failing one are
            // not restarted later.
            soundC.removeAllElements();
        }
    }

    /**
     * Tears down everything the engine holds: views, sensor listeners, pending requests, timers,
     * media, the sound pool, the game database, callbacks and native state (done). After it,
     * context, canvasFont and g are null, so the engine cannot be used again.
     */
    public void cleanup() {
        removeAllViews();
        synchronized (this) {
            // register_sensor with a null callback unregisters the listener; it runs before
            // context is nulled because it fetches the SensorManager through context.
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
            // Timers are dropped without being fired.
            timers.clear();
            while (medias.size() > 0) {
                MediaPlayer mp = medias.remove(0);
                mp.release();
            }
            // Each tracked player is stopped before sound.release below; an error on one is logged
            // and the loop goes on with the next.
            while (soundPlayers.size() > 0) {
                try {
                    PPYSoundPlayer player = soundPlayers.remove(0);
                    sound.stop(player.getPlayID());
                    LogUtils.d("stop soundid: %d", player.getSoundID());
                } catch (Exception e) {
                    LogUtils.w("failed to stop: %s", e.toString());
                }
            }
            if (sound != null)
                sound.release();
            sound = null;
            try {
                PPYGameDatabaseManager.getInstance().clear();
            } catch (Exception e) {
                LogUtils.e("Failed to clear game database. %s", e.toString());
            }

            // Clearing the callback tables first means no view event reaches the script while
            // native state is being torn down by done.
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
            // Pending downloads in the shared game cache are dropped too, so their responses no
            // longer arrive.
            EngineManager.getGameCache().clearRequest();
        }
    }

    /**
     * Passes every callback function and param registered for the view to the native touchobj;
     * non-view objects and views without callbacks do nothing.
     */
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

    /**
     * Passes every script object the Java side holds to touchobj: sensor callbacks, resource
     * request callbacks and params, timer callbacks and params, and then those held by
     * requestManager and the running activity.
     */
    void touchCallbacks() {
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

    /**
     * Returns the earlier of t and the head timer's next time, so the caller can choose how long
     * to wait; e.g. t 1000 with the head due at 900 gives 900. t comes back unchanged while a run
     * is pending, while paused or when no timer is queued.
     */
    public long next_timer(long t) {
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
    /**
     * When the head timer is due at now, posts one UI-thread run that fires every timer due by now
     * in time order; thread_count is raised before posting and lowered at the end of the run, so
     * no second run is posted meanwhile.
     */
    public void run_timer(final long now) {
        if (shouldPause) return;
    	if (thread_count != 0) return;
		ViewTimer timer = timers.peek();
		if (!shouldPause && timer != null && timer.next <= now) {
			thread_count++;
			EngineManager.runOnUIThread(new Runnable() {
				public void run() {
					// A pause that arrives between posting and running cancels this run; the due
					// timers stay queued and fire after resuming.
					if (shouldPause) {
						thread_count--;
						return;
					}
					synchronized (GameEngine.this) {
						ViewTimer timer = timers.peek();
						//reinsert repeating timers
						while (timer != null && timer.next <= now) {
			                // The timer is put back before its callback runs, so a callback that
			                // stops, pauses or restarts it (cases 114, 113, 112) acts on it while
			                // it is in the queue.
			                timers.poll();
		            		// next moves one interval past the previous firing but never stays in
		            		// the past; e.g. interval 100, next 1000 and a run at 1350 gives 1350
		            		// rather than 1100, so missed ticks are not replayed.
		            		timer.next += timer.interval;
		            		if (timer.next < System.currentTimeMillis()) timer.next = System.currentTimeMillis();
		            		// repeat -1 is never decremented; e.g. repeat 2 fires twice: 2 becomes
		            		// 1 and the timer is re-added, then 1 becomes 0 and it is dropped
		            		// after its last call.
		            		if (timer.repeat > 0)
		            			timer.repeat--;
		            		if (timer.repeat != 0) timers.add(timer);
							// count is passed before it is incremented, so the first call receives
							// 0.
							callfunc(timer.callback, new Object[]{timer, timer.count++, timer.param});
							timer = timers.peek();
		            	}
					}
					thread_count--;
				}
			});
		}
    }
    /**
     * Forces full opacity: e.g. 0x336699 becomes 0xFF336699. It also sets currentFont when that is
     * a separate Paint, so text drawn with it follows the color.
     */
    void gsetColor(int rgb) {
    	canvasFont.setColor(rgb | 0xff000000);
    	if (currentFont instanceof Paint) {
    		((Paint)currentFont).setColor(rgb | 0xff000000);
    	}
    }
    /**
     * The drawing primitives all paint on g with canvasFont; width and height arguments become
     * right and bottom edges, e.g. (10, 10, 5, 5) fills 10..15 on both axes.
     */
    void gfillRect(int x, int y, int w, int h) {
    	canvasFont.setStyle(Style.FILL);
    	g.drawRect(x, y, x + w, y + h, canvasFont);
    }
    void gdrawLine(int x1, int y1, int x2, int y2) {
    	g.drawLine(x1, y1, x2, y2, canvasFont);
    }
    /**
     * Op.REPLACE discards the previous clip, unlike case 80, which intersects with it.
     */
    void gsetClip(int x, int y, int w, int h) {
    	g.clipRect(x, y, x + w, y + h, Op.REPLACE);
    }
    void gdrawImage(Bitmap img, int x, int y, int anchor) {
    	// keypad-style anchor: 7-9 top, 4-6 middle, 1-3 bottom; 0 means 7
    	if (anchor == 0) anchor = 7;
    	if (anchor >= 1 && anchor <= 3) y -= img.getHeight();
    	if (anchor >= 4 && anchor <= 6) y -= img.getHeight() / 2;
    	// e.g. anchor 5 with a 40x20 image at (100, 100) draws from (80, 90): the middle row
    	// subtracts half the height and the center column half the width.
    	if (anchor % 3 == 0) x -= img.getWidth(); // R
    	if (anchor % 3 == 2) x -= img.getWidth() / 2; // C1
    	g.drawBitmap(img, x, y, null);
    }
    /**
     * Same anchoring as above, but by the target size sx x sy, and the whole image is stretched to
     * fill it.
     */
    void gdrawImage(Bitmap img,int x, int y, int anchor, int sx, int sy) {
    	if (anchor == 0) anchor = 7;
    	if (anchor >= 1 && anchor <= 3) y -= sy;
    	if (anchor >= 4 && anchor <= 6) y -= sy / 2;
    	if (anchor % 3 == 0) x -= sx; // R
    	if (anchor % 3 == 2) x -= sx / 2; // C1
    	g.drawBitmap(img, null, new Rect(x, y, x + sx, y + sy), null);
    }
    /**
     * Closes the path back to the first point and fills it with canvasFont.
     */
    void gfillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    	canvasFont.setStyle(Style.FILL);
    	Path path = new Path();
    	path.moveTo(x1, y1);
    	path.lineTo(x2, y2);
    	path.lineTo(x3, y3);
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
    /**
     * The last argument is passed as the sweep angle, not an end angle; useCenter false makes the
     * filled shape a chord rather than a wedge.
     */
    void gfillArc(int x, int y, int w, int h, int from, int to) {
    	canvasFont.setStyle(Style.FILL);
    	g.drawArc(new RectF(x, y, x+w, y+h), from, to, false, canvasFont);
    }
    void gdrawArc(int x, int y, int w, int h, int from, int to) {
    	canvasFont.setStyle(Style.STROKE);
    	g.drawArc(new RectF(x, y, x+w, y+h), from, to, false, canvasFont);
    }
	/**
	 * Draws str at (x, y) with the anchor rule of gdrawImage. A vFont draws itself; otherwise text
	 * is drawn on one line, or, when maxwidth > 0, wrapped to maxwidth with optional ellipsizing
	 * and clipped to maxwidth x maxheight.
	 */
	private void drawstr(String str, int x, int y, int anchor, int maxwidth, int maxheight, int ovrflwmode) {
		//draw string
		if (this.currentFont instanceof vFont) {
			vFont vfont = (vFont)this.currentFont;
			vfont.drawString(str, x, y, anchor, g);
		} else {
			// A null currentFont falls back to canvasFont, so text still draws after
			// setfont(Object) has been given an odd value.
			Paint fontPaint = (this.currentFont == null ? this.canvasFont : (Paint)this.currentFont);
			//setup text paint
			TextPaint paint = new TextPaint(fontPaint);
			StaticLayout textLayout = null;
			if (maxwidth > 0) {
				//ellipsize
				String text = str;
				TruncateAt ellipsize_at = null;
				// Ellipsizing needs both limits and a mode from 3 to 5; e.g. mode 5 shortens the
				// middle of the text to fit maxwidth.
				if (maxheight > 0 && (ovrflwmode >= LINEBREAK_HEAD_TRUNCATION && ovrflwmode <= LINEBREAK_MIDDLE_TRUNCATION)) {
					if (ovrflwmode == LINEBREAK_CLIP) {
						ellipsize_at = TruncateAt.END;
					} else if (ovrflwmode == LINEBREAK_HEAD_TRUNCATION) {
						ellipsize_at = TruncateAt.START;
					} else if (ovrflwmode == LINEBREAK_TAIL_TRUNCATION) {
						ellipsize_at = TruncateAt.END;
					} else if (ovrflwmode == LINEBREAK_MIDDLE_TRUNCATION) {
						ellipsize_at = TruncateAt.MIDDLE;
					}
					// The text is shortened here as well as the layout being told to ellipsize, so
					// str below holds the shortened text when the bounds are measured.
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
			// Wrapped text uses the layout's height and a width no larger than the text's own
			// bounds, so short text anchors by its real width rather than by maxwidth.
			if (textLayout != null) {
				width = textLayout.getWidth();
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
	    		// Single-line text has its baseline at y + height, so after anchoring, y is
	    		// roughly the top of the text's bounds.
	    		g.drawText(str, x, y + height, paint);
	    	} else {
	    		// save and restore keep the translate and clip from leaking into later drawing on
	    		// g.
	    		g.save();
				//draw text in size of maxwidth * maxheight
				g.translate(x, y);
				if (maxwidth > 0 && maxheight > 0) g.clipRect(0, 0, maxwidth, maxheight);
				textLayout.draw(g);
	    		g.restore();
	    	}
		}
	}
	/**
	 * Makes buffer id the drawing target, growing buffers and canvass with lw x lh bitmaps up to
	 * index id; e.g. with one buffer and id 3, indices 1, 2 and 3 are added, index 1 as RGB_565
	 * and the rest as ARGB_4444. Returns the canvas.
	 */
	private Object setbuffer(int id) {
		if (id < 0 || id >= buffers.size()) {
			Canvas newCanvas = null;
			while (id >= buffers.size()) {
				Bitmap newBuffer = Bitmap.createBitmap(lw, lh, buffers.size() == 1 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_4444);
				buffers.addElement(newBuffer);
				newCanvas = new Canvas(newBuffer);
				canvass.addElement(newCanvas);
			}
			g = newCanvas;
		} else {
			g = canvass.elementAt(id);
		}
      	return g;
	}
	/**
	 * Adds a transparent-capable w x h buffer and returns its index, always the last one.
	 */
	private int addbuffer(int w, int h) {
		Bitmap buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(buffer);
		buffers.addElement(buffer);
		canvass.addElement(canvas);
		return buffers.size() - 1;
	}
	/**
	 * Fires the callback registered for url on the UI thread with (url bytes, success, param);
	 * urls with no registration are ignored.
	 */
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
            				// The entry is removed after the callback runs, so each registration
            				// fires once; one the callback made for the same url stays.
            				res_requests.remove(url, callback);
            			}
            		}
            	});
        	}
        }
	}
	/**
	 * True when the game cache holds or bundles the resource.
	 */
	private boolean existres(String url) {
		return EngineManager.getGameCache().existResource(url);
	}
	/**
	 * Reads the whole cached or bundled resource into a byte array, or returns null when it is
	 * absent.
	 */
	private byte[] loadres(String url) {
		CacheFileDescriptor fdesp = EngineManager.getGameCache().cacheOrBundleFD(url);
		if (fdesp != null) {
			return IOUtils.dataFromStream(fdesp.openInput());
		} else {
			return null;
		}
	}
	/**
	 * Queues a download unless the resource is cached and no_cache is false; in that case it
	 * returns false and registers nothing, so the callback only fires for downloads that were
	 * queued.
	 */
	private boolean request(final String url, final boolean no_cache, final Object callback, final Object userdata) {
		boolean success;
		if (no_cache || !EngineManager.getGameCache().existResource(url)) {
			success = EngineManager.getGameCache().addRequest(url);
		} else {
			success = false;
		}
		// instanceof is false for null, so this also covers a missing callback.
		if (success && callback != null && callback instanceof ObjNative) {
			ViewCallback vcb = new ViewCallback();
			vcb.func = (ObjNative) callback;
			vcb.param = userdata;
			synchronized(res_requests) {
				res_requests.put(url, vcb);
			}
		}
		return success;
	}
	/**
	 * True when a value of runtime class type2 can fill a parameter of type1, counting the boxed
	 * class of a primitive; e.g. int and Integer match, but long and Integer do not, since no
	 * widening is done.
	 */
	private boolean type_match(Class type1, Class type2) {
    	if (type1.isAssignableFrom(type2)) return true;
		if (type1.isPrimitive()) {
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
    /**
     * Picks the first public constructor whose arity and parameter types fit the arguments'
     * runtime classes; getConstructors has no fixed order, so with two fitting overloads either
     * may be used. A null argument throws while its class is read, and the result is null.
     */
    private Object newobj(Class clz, Object[] args) {
		try {
	    	Class[] argsC = new Class[args.length];
	    	for (int i = 0; i < args.length; i++) {
	    		argsC[i] = args[i].getClass();
	    	}
	    	Constructor ctor = null;
	    	Constructor[] ctors = clz.getConstructors();
	    	for (Constructor candidate : ctors) {
	    		Class[] paramTypes = candidate.getParameterTypes();
	    		if (paramTypes.length != args.length) continue;
	    		boolean matched = true;
	    		for (int i = 0; i < paramTypes.length && matched; i++) {
	    			matched = matched && type_match(paramTypes[i], argsC[i]);
	    		}
	    		if (matched) {
    				ctor = candidate;
    				break;
	    		}
	    	}
	    	if (ctor == null) {
	    		LogUtils.e("newobj failed with NoSuchMethodException");
	    	} else {
		    	return ctor.newInstance(args);
	    	}
		} catch (Exception e) {
			LogUtils.e(e, "newobj failed");
		}
		return null;
    }
    /**
     * Same matching for the public methods named callback.func; when callback.obj is a Class, its
     * methods are searched and the Class itself is passed as receiver, which invoke ignores for
     * static methods.
     */
    private Object callobj(ObjJavaCallback callback, Object[] args) {
		try {
			Class clz = (callback.obj instanceof Class ? (Class)(callback.obj) : callback.obj.getClass());
			String name = callback.func;
	    	Class[] argsC = new Class[args.length];
	    	for (int i = 0; i < args.length; i++) {
	    		argsC[i] = args[i].getClass();
	    	}
	    	Method method = null;
	    	Method[] methods = clz.getMethods();
	    	for (Method candidate : methods) {
				if (!candidate.getName().equals(name)) continue;
	    		Class[] paramTypes = candidate.getParameterTypes();
	    		if (paramTypes.length != args.length) continue;
	    		boolean matched = true;
	    		for (int i = 0; i < paramTypes.length && matched; i++) {
	    			matched = matched && type_match(paramTypes[i], argsC[i]);
	    		}
	    		if (matched) {
    				method = candidate;
    				break;
	    		}
	    	}
	    	if (method == null) {
	    		LogUtils.e("callobj failed with NoSuchMethodException");
	    	} else {
		    	return method.invoke(callback.obj, args);
	    	}
		} catch (Exception e) {
			LogUtils.e(e, "callobj failed");
		}
		return null;
    }
	/**
	 * Loads a sprite-sheet table once and reports through requestResponsed, always posted to run
	 * later, so the callback never fires inside the caller. A name already in loadedTable only
	 * gets the success report.
	 */
	public void addResTable(final String name) {
		if (loadedTable.contains(name)) {
			EngineManager.postDelayed(new Runnable() {
				public void run() {
					requestResponsed(name, 1);
				}
			}, 0);
			return;
		}
		// failed lets the finally block tell the success path from the catch, which has already
		// reported failure.
		boolean failed = false;
		try {
			loadSpriteSheet(name);
		} catch (Exception e) {
			if (LogUtils.DW) LogUtils.dw(e, "Failed to load restable");
			failed = true;
			loadedTable.add(name);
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
	/**
	 * The callback is registered first, so the report from either path finds it; a cached table is
	 * loaded at once, otherwise the cache is asked to fetch it.
	 */
	private void loadResTable(String table, boolean noCache, ObjNative callback, Object userdata) {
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
	/**
	 * mode 1 returns the cached data; any other mode returns key itself when data exists, as a
	 * presence test, or null.
	 */
	private Object fetch(byte[] key, int mode) {
		String k = LangUtils.utf8_decode(key);
		if (mode == 1) {
			return EngineManager.getGameCache().data(k);
		} else {
			return (EngineManager.getGameCache().data(k) != null ? key : null);
		}
    }
	/**
	 * Parses a description such as "Serif Bold Italic": case-insensitive words pick the style and
	 * family, so that example gives SERIF with BOLD_ITALIC. "sans-serif" is tested before "serif"
	 * because the latter is part of it, and a size of 0 or less keeps the current size.
	 */
	private void setfont(String font, int size) {
    	// Text drawn after this uses canvasFont, even if a vFont was current before.
    	this.currentFont = this.canvasFont;
    	if (size > 0) this.canvasFont.setTextSize(size);
    	Typeface base = Typeface.DEFAULT;
    	int style = Typeface.NORMAL;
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
    /**
     * null resets canvasFont to the bold 14 px default and makes it current; any other object
     * becomes the current font as given.
     */
    private void setfont(Object obj) {
    	if (obj == null) {
        	this.canvasFont.setTextSize(DEFAULT_FONT_SIZE);
        	this.canvasFont.setTypeface(Typeface.DEFAULT_BOLD);
        	this.currentFont = this.canvasFont;
    	} else {
    		this.currentFont = obj;
    	}
    }
    /**
     * Adds a full-size PGLView when none is alive; glview is weak, so once the old view has been
     * collected a new one is created.
     */
    private void checkglview() {
    	if (((glview == null) || (glview.get() == null))) {
    		final PGLView newglview = new PGLView(context);
    		glview = new WeakReference<PGLView>(newglview);
    		newglview.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
    		addView(newglview);
    	}
    }

	/**
	 * Second dispatch table for function numbers javafunc does not handle; unknown numbers are
	 * logged and yield null, as do branches that return nothing. Any exception is logged with the
	 * program counter and also yields null.
	 */
	private Object javafunc2(int func, int count, Object[] args, int pc) {
		try {
			if (func == 464) {
				PVideoView pVideoView = new PVideoView(this.getContext());
				// Placement is [x, y, w, h], as a vector or as four integers, in logical units
				// multiplied by scaleX and scaleY; LayoutParams takes width, height, x, y, hence
				// the reordering. E.g. [10, 20, 100, 50] at scale 2 gives a 200x100 view at (20,
				// 40).
				if (count == 3 && args[2] instanceof Vector) {
					Vector vector = (Vector) args[2];
					pVideoView.setLayoutParams(new AbsoluteLayout.LayoutParams(
							(int) (((Integer) vector.get(2)).intValue() * scaleX),
							(int) (((Integer) vector.get(3)).intValue() * scaleY),
							(int) (((Integer) vector.get(0)).intValue() * scaleX),
							(int) (((Integer) vector.get(1)).intValue() * scaleY)));
				} else if (count == 6 && (args[2] instanceof Integer)) {
					pVideoView.setLayoutParams(new AbsoluteLayout.LayoutParams(
							(int) (((Integer) args[4]).intValue() * scaleX),
							(int) (((Integer) args[5]).intValue() * scaleY),
							(int) (((Integer) args[2]).intValue() * scaleX),
							(int) (((Integer) args[3]).intValue() * scaleY)));
				} else {
					pVideoView.setLayoutParams(new AbsoluteLayout.LayoutParams(0,
							0, 0, 0));
				}
				((ViewGroup) args[0]).addView(pVideoView);
				// The video view is added to args[0] whether or not a source is found; without
				// one, null is returned.
				String name = LangUtils.utf8_decode(args[1]);
				if (name.length() > 0) {
					CacheFileDescriptor fd = EngineManager.getGameCache().cacheOrBundleFD(name);
					if (fd != null) {
						pVideoView.setVideoFD(fd);
						LogUtils.w("set video fd");
						// the view is only handed back once a video source is set
						return pVideoView;
					}
				}
			} else if (func == 465) {
				LogUtils.w("unsupported ppy_tracker_event");
			} else if (func == 441) {
				// Arguments after the first are optional; missing ones default to "", 0, 0, 10, no
				// callback, no user data and no final option. The returned Integer comes from
				// requestManager.
				return new Integer(requestManager.addNotification(
						LangUtils.utf8_decode(args[0]),
						count > 1 ? LangUtils.utf8_decode(args[1]) : "",
						count > 2 ? ((Integer) args[2]).intValue() : 0,
						count > 3 ? ((Integer) args[3]).intValue() : 0,
						count > 4 ? ((Integer) args[4]).intValue() : 10L,
						count > 5 ? (ObjNative) args[5] : null,
						count > 6 ? args[6] : null,
						count > 7 ? (Integer) args[7] : null));
			} else if (func == 458) {
				if (args[0] instanceof MediaPlayer) {
					// Volumes are percentages: 50 becomes 0.5 for that channel. The player is
					// returned so calls can be chained.
					float volume_l = ((Integer) args[1]).intValue();
					float volume_r = ((Integer) args[2]).intValue();
					((MediaPlayer) args[0]).setVolume(volume_l / 100,
							volume_r / 100);
					return args[0];
				}
			} else if (func == 361) {
				try {
					if (count < 1)
						return null;
					// A query takes its name, then optional parameter map, callback and user data;
					// with no arguments nothing is sent.
					String queryName = LangUtils.utf8_decode(args[0]);
					Map<String, Object> pmap = null;
					if (count > 1) {
						pmap = (Map<String, Object>) args[1];
					}
					ObjNative callback = null;
					if (count > 2) {
						callback = (ObjNative) args[2];
					}
					Object userData = null;
					if (count > 3) {
						userData = args[3];
					}
					return requestManager.addQuery(queryName, pmap,
							callback, userData);
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 475) {
				LangUtils.utf8_decode(args[0]).equalsIgnoreCase("sponsorpay");
				LogUtils
						.w("unsupported adsaction");
			} else if (func == 448) {
				try {
					// Opens a chooser for ACTION_SEND with a plain-text subject and body; the
					// first argument is the chooser title and the body defaults to empty.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String title = LangUtils.utf8_decode(args[0]);
					String subject = LangUtils.utf8_decode(args[1]), body = "";
					if (count > 2)
						body = LangUtils.utf8_decode(args[2]);
					emailIntent
							.putExtra(android.content.Intent.EXTRA_SUBJECT,
									subject);
					emailIntent
							.putExtra(android.content.Intent.EXTRA_TEXT, body);
					context.startActivity(Intent.createChooser(emailIntent,
							title));
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 470) {
				try {
					if (count >= 2) {
						// Reflective call: args[0] is the receiver or a Class, args[1] the method
						// name, and the rest the arguments, matched against public methods with
						// type_match as in callobj.
						Object obj = args[0];
						Class<?> clazz;
						if (obj instanceof Class) {
							clazz = (Class<?>) obj;
						} else {
							clazz = obj.getClass();
						}
						String name = LangUtils.utf8_decode(args[1]);
						Object callArgs[] = new Object[count - 2];
						System.arraycopy(args, 2, callArgs, 0, count - 2);
						Class params[] = new Class[count - 2];
						for (int i = 0; i < params.length; i++) {
							params[i] = callArgs[i].getClass();
						}
						Method method = null;
						for (Method m : clazz.getMethods()) {
							if (!m.getName().equals(name))
								continue;
							Class mparams[] = m.getParameterTypes();
							if (mparams.length != params.length)
								continue;
							boolean pass = true;
							for (int i = 0; i < mparams.length; i++) {
								if (!pass
										|| !type_match(mparams[i], params[i]))
									pass = false;
							}
							if (pass) {
								method = m;
								break;
							}
						}
						if (method == null) {
							LogUtils
									.e("callobj failed with NoSuchMethodException, PC: %d",
											pc);
						} else {
							return method.invoke(obj, callArgs);
						}
					}
				} catch (Exception ex) {
					LogUtils.e(ex, "callobj failed, PC: %d", pc);
				}
			} else if (func == 454) {
				// handle facebook request
				CanvasActivity activity = (CanvasActivity) context;
				// Requires context to be a CanvasActivity; forwards an Integer request and up to
				// four optional arguments (map, callback, user data, vector), missing ones as
				// null.
				activity.facebookHandle(
						(Integer) args[0],
						count > 1 ? (Map) args[1] : null,
						count > 2 ? (ObjNative) args[2] : null,
						count > 3 ? args[3] : null,
						count > 4 ? (Vector) args[4] : null);
			} else if (func == 455) {
			} else if (func == 456) {
				LogUtils.w("unsupported finishTJAction");
			} else if (func == 457) {
				if (count >= 1) {
					LogUtils.w("unsupported ppy_upload");
				}
			} else if (func == 471) {
				if (count == 2) {
					// Bundles a receiver and method name for callobj; any other argument count
					// returns null.
					ObjJavaCallback callback = new ObjJavaCallback();
					callback.obj = args[0];
					callback.func = LangUtils.utf8_decode(args[1]);
					return callback;
				}
			} else if (func == 472) {
				if (count == 1) {
					// The class name may come as a String or as UTF-8 bytes; an unknown name is
					// logged and yields null.
					Object obj = args[0];
					if (!(obj instanceof String)) {
						obj = LangUtils.utf8_decode(obj);
					}
					try {
						return Class.forName((String) obj);
					} catch (Exception ex) {
						LogUtils.e(ex, "getclass failed, PC: %d", pc);
					}
				}
			} else if (func == 473) {
				if (count == 1) {
					LogUtils.w("unsupported ppy_tracker_page");
				}
			} else if (func == 430) {
				// Integer input is read in hundredths and the result truncated to whole degrees:
				// 100 means 1.0, whose arctangent is 45. A Double is used as is and the result
				// stays fractional.
				Object o1 = args[0];
				return o1 instanceof Integer ? (Object) new Integer(
						(int) (180 * Math.atan(((Integer) o1).intValue() / 100.0) / Math.PI))
						: new Double(
								180 * Math.atan(((Double) o1).doubleValue())
										/ Math.PI);
			} else if (func == 431) {
				// atan2 takes its two integers as given, without the hundredths scaling of the
				// one-argument functions; e.g. (1, 1) gives 45.
				Object o1 = args[0], o2 = args[1];
				return o1 instanceof Integer ? (Object) new Integer(
						(int) (180 * Math.atan2(((Integer) o1).intValue(),
								(Integer) o2) / Math.PI)) : new Double(
						180 * Math.atan2(((Double) o1).doubleValue(),
								(Double) o2) / Math.PI);
			} else if (func == 432) {
				// Same hundredths rule as above; e.g. 100 means 1.0 and gives 90 degrees.
				Object o1 = args[0];
				return o1 instanceof Integer ? (Object) new Integer(
						(int) (180 * Math.asin(((Integer) o1).intValue() / 100.0) / Math.PI))
						: new Double(
								180 * Math.asin(((Double) o1).doubleValue())
										/ Math.PI);
			} else if (func == 433) {
				// Same hundredths rule; e.g. 0 gives 90 degrees.
				Object o1 = args[0];
				return o1 instanceof Integer ? (Object) new Integer(
						(int) (180 * Math.acos(((Integer) o1).intValue() / 100.0) / Math.PI))
						: new Double(
								180 * Math.acos(((Double) o1).doubleValue())
										/ Math.PI);
			} else if (func == 438) {
				// Achievement list and unlock requests go to requestManager, which returns a
				// request id; the callback and optional user data come after.
				return new Integer(requestManager.listAchievements(
						(ObjNative) args[0], count > 1 ? args[1] : null));
			} else if (func == 439) {
				return new Integer(requestManager.unlockAchievements(
						((Integer) args[0]).intValue(), (ObjNative) args[1],
						count > 2 ? args[2] : null));
			} else if (func == 479) {
				// The first two arguments are decoded to strings and passed in order to IOUtils;
				// the result is returned as UTF-8 bytes.
				if (count >= 2)
					return LangUtils.utf8_encode(IOUtils.decrypt(LangUtils
							.utf8_decode(args[0]), LangUtils
							.utf8_decode(args[1])));
			} else if (func == 478) {
				if (count >= 2)
					return LangUtils.utf8_encode(IOUtils.encrypt(LangUtils
							.utf8_decode(args[0]), LangUtils
							.utf8_decode(args[1])));
			} else if (func == 480) {
				// Network availability as 1 or 0.
				return GameUtils.isNetworkAvailable(CanvasActivity.instance) ? new Integer(1) : new Integer(0);
			} else if (func == 370) {
				try {
					// One argument gives a plain menu item, a second sets its action, a third its
					// icon, and from the fourth on arguments come in (label, action) pairs of
					// sub-menu entries; e.g. seven arguments give two sub-items.
					if (count == 1) {
						return new PPYMenu(
								LangUtils.utf8_decode(args[0]));
					} else if (count == 2) {
						PPYMenu menu = new PPYMenu(
								LangUtils.utf8_decode(args[0]));
						if (args[1] instanceof ObjNative) {
							menu.setAction((ObjNative) args[1]);
						}
						return menu;
					} else if (count >= 3) {
						PPYMenu menu = new PPYMenu(
								LangUtils.utf8_decode(args[0]));
						if (args[1] instanceof ObjNative) {
							menu.setAction((ObjNative) args[1]);
						}
						if (args[2] instanceof Bitmap) {
							menu.setIcon((Bitmap) args[2]);
						}
						for (int i = 3; i < count; i += 2) {
							menu.addSubMenu(LangUtils.utf8_decode(args[i]), (ObjNative) args[i + 1]);
						}
						return menu;
					}
				} catch (Exception ex) {
					LogUtils.e("Failed to create menu. ex: %s", ex.toString());
				}
			} else if (func == 371) {
				try {
					// Replaces the activity's menus with every menu object passed; other argument
					// types are skipped.
					if (CanvasActivity.instance != null) {
						CanvasActivity.instance.menuVector.clear();
						for (int i = 0; i < count; i++) {
							if (args[i] instanceof PPYMenu) {
								CanvasActivity.instance
										.addMenu((PPYMenu) args[i]);
							}
						}
					}
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 372) {
				try {
					if (CanvasActivity.instance != null) {
						// Opening and closing the options menu touches the activity's UI, so both
						// run on the UI thread.
						EngineManager.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								CanvasActivity.instance.closeOptionsMenu();
							}
						});
					}
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 374) {
				try {
					if (CanvasActivity.instance != null) {
						EngineManager.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								CanvasActivity.instance.openOptionsMenu();
							}
						});
					}
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 373) {
				try {
					LogUtils.w("unsupported loadscript");
					return null;
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 381) {
				try {
					LogUtils.w("unsupported avatar_url");
					return null;
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 380) {
			} else if (func == 378) {
				try {
					// Arguments: table name, optional no-cache flag (1 bypasses the cache),
					// callback and user data.
					loadResTable(LangUtils.utf8_decode(args[0]),
							count > 1 ? (Integer) args[1] == 1 : false,
							count > 2 ? (ObjNative) args[2] : null,
							count > 3 ? args[3] : null);
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 379) {
				try {
					// args[1] equal to 1 means the first argument names a cached file; otherwise
					// it is the XML text itself.
					return parseXML(LangUtils.utf8_decode(args[0]),
							count > 1 ? (Integer) args[1] == 1 : false);
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 359) {
				try {
					// Nickname and UID of the current session, the nickname as UTF-8 bytes.
					return LangUtils.utf8_encode(EngineManager.getGameSession().getNickname());
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 360) {
				try {
					return EngineManager.getGameSession().getUID();
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 375) {
				try {
					if (CanvasActivity.instance != null) {
						return CanvasActivity.instance.menuvisible ? new Integer(
								1)
								: new Integer(0);
					}
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 356) {
				try {
					Map<String, Object> puserdata = null;
					if (count > 0) {
						puserdata = (Map<String, Object>) args[0];
					}
					if (puserdata != null) {
						// A "secret" field holding the current Unix time in seconds is added to
						// the map before the query is queued.
						puserdata.put("secret", (int)(System.currentTimeMillis() / 1000.0));
					}
					return requestManager.addQuery("add_payment", puserdata,
							count > 1 ? (ObjNative) args[1] : null, count > 2 ? args[2]
									: null);
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 357) {
				// A purchase only starts for a logged-in session (UID above 0); the optional
				// second argument is passed as the payload.
				if (count >= 1 && EngineManager.getGameSession().getUID() > 0) {
					String purchaseId = LangUtils.utf8_decode(args[0]);
					PPYBillingManager.getBilling().purchase(CanvasActivity.instance, this, purchaseId,
							count > 1 ? LangUtils.utf8_decode(args[1]) : "");
				} else {
					LogUtils.w("can't find purchase id or not logined.");
				}
			} else if (func == 376) {
				try {
					// Loads a cached or bundled sound into the pool and wraps its id; a missing
					// file or a negative id gives null.
					String fileName = LangUtils.utf8_decode(args[0]);
					if (fileName.length() > 0) {
						CacheFileDescriptor fd = EngineManager.getGameCache().cacheOrBundleFD(fileName);
						if (fd != null) {
							try {
								int soundid = fd.loadSound(sound, 1);
								if (soundid >= 0) {
									return new PPYSound(soundid);
								}
							} catch (Exception ex) {
								LogUtils.w("Failded to create sound %s, ex:%s",
										fileName, ex.toString());
							}
						}
					}
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 377) {
				try {
					// Resumes a paused player by its play id; failures are only logged.
					if (args[0] instanceof PPYSoundPlayer) {
						try {
							sound.resume(((PPYSoundPlayer) args[0]).getPlayID());
						} catch (Exception ex) {
							LogUtils.w("Failded to resume playid  %d, ex:%s",
									((PPYSoundPlayer) args[0]).getPlayID(), ex.toString());
						}
					}
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 442) {
				// Compresses a byte array at level args[1], or 5 by default; other input types
				// give null.
				Object obj = args[0];
				if (obj instanceof byte[]) {
					return compress((byte[]) obj, count > 1 ? (Integer) args[1] : 5);
				}
			} else if (func == 443) {
				Object obj = args[0];
				if (obj instanceof byte[]) {
					return decompress((byte[]) obj);
				}
			} else if (func == 444) {
				if (count >= 1 && (args[0] instanceof byte[])) {
					// Parses SVG bytes into a bitmap; option 1, 2 or 3 picks ARGB_4444, RGB_565 or
					// ALPHA_8, otherwise ARGB_8888.
					Bitmap.Config config = Bitmap.Config.ARGB_8888;
					if (count >= 2) {
						int pformat = (Integer) args[1];
						if (pformat == 1)
							config = Bitmap.Config.ARGB_4444;
						else if (pformat == 2)
							config = Bitmap.Config.RGB_565;
						else if (pformat == 3)
							config = Bitmap.Config.ALPHA_8;
					}
					return SVGParser.parse((byte[]) args[0], config);
				}
			} else if (func == 445) {
				// getBytes uses the platform's default charset here, not the UTF-8 helpers used
				// elsewhere.
				return EngineConfig.BASE_URL.toString().getBytes();
			} else {
				LogUtils.w("unknown built-in func for %d %d %s PC:%d",
						func, count, args, pc);
			}
		} catch (Exception ex) {
			LogUtils.e(ex, "exception in func PC:%d", pc);
		}
		return null;
	}

   /**
    * Inflates a whole zlib stream held in data and returns the output, or null on corrupt or
    * truncated input; the needsInput check ends the loop when output stalls, since finished()
    * would otherwise never become true.
    */
   public static byte[] decompress(byte[] data) {
      Inflater decompresser = new Inflater();
      decompresser.setInput(data);
      ByteArrayOutputStream o = new ByteArrayOutputStream(1);

      try {
         byte[] buf = new byte[1024];

         while(!decompresser.finished()) {
            int i = decompresser.inflate(buf);
            if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
               throw new DataFormatException("truncated data"); // no more input would come
            o.write(buf, 0, i);
         }

         return o.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            o.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         // end() frees the Inflater's native memory in every case, success or failure.
         decompresser.end();
      }

      return null;
   }

   /**
    * Deflates data in one go at the given level; finish() before the loop marks the input
    * complete, so deflate eventually reports finished and the loop ends.
    */
   public static byte[] compress(byte[] data, int level) {
      Deflater compresser = new Deflater();
      compresser.setLevel(level);
      compresser.setInput(data);
      compresser.finish();
      ByteArrayOutputStream o = new ByteArrayOutputStream(1);

      try {
         byte[] buf = new byte[1024];

         while(!compresser.finished()) {
            int i = compresser.deflate(buf);
            o.write(buf, 0, i);
         }

         return o.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            o.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         // end() frees the Deflater's native memory whether or not compression succeeded.
         compresser.end();
      }

      return null;
   }

   /**
    * Main dispatch for built-in script functions: type selects the operation and argc counts the
    * meaningful args. Byte arrays stand for UTF-8 strings, Integer and Double for numbers, Vector
    * for lists and Integer 1/0 for booleans; cases return directly or set result and break,
    * exceptions are logged with pc and give null, and unknown types go to javafunc2.
    */
   private Object javafunc(int type, int argc, Object[] args, int pc) {
      try {
         Object o;
         View v;
         Vector vector;
         int i;
         int j;
         int n;
         int len;
         float[] matrix;
         Matrix m;
         AbsoluteLayout.LayoutParams lp;
         String str;
         Object result = null;
         switch(type) {
            // Busy-waits for args[0] milliseconds, yielding the thread on each check, instead of
            // sleeping.
            case 0: {
               long currentTime = ((Number)args[0]).intValue() + System.currentTimeMillis();
               Thread.yield();

               while(currentTime > System.currentTimeMillis()) {
                  Thread.yield();
               }

               return null;
            }
            // Random non-negative value from generator args[1] (generator 0 by default); a bound
            // of 2 or more reduces it modulo the bound, and a bound below 2 gives 0. E.g. bound 6
            // gives 0 to 5.
            case 1:
               i = Math.abs(argc <= 1?rand[0].nextInt():rand[((Number)args[1]).intValue()].nextInt());
               if(argc > 0) {
                  j = ((Number)args[0]).intValue();
                  if(j >= 2) {
                     i %= j;
                  } else {
                     i = 0;
                  }
               }

               result = new Integer(i);
               break;
            // One byte holding the low eight bits of the number; e.g. 300 gives 44.
            case 3:
               return new byte[]{(byte)((Number)args[0]).intValue()};
            // Lower-case hex digits as bytes; negative numbers show their two's complement, e.g.
            // -1 gives ffffffff.
            case 4:
               return Integer.toHexString(((Number)args[0]).intValue()).getBytes();
            // One argument n gives [0, 1, ..., n-1]. Otherwise start, end and an optional step
            // (default 1) give values up to but not including end, counting down when the step is
            // negative, and a step of 0 gives an empty list; e.g. (10, 0, -3) gives [10, 7, 4, 1].
            case 5:
               if(argc == 1) {
                  n = ((Number)args[0]).intValue();
                  vector = new Vector();

                  for(i = 0; i < n; ++i) {
                     vector.addElement(new Integer(i));
                  }

                  return vector;
               }

               if(argc >= 3) {
                  j = ((Number)args[2]).intValue();
               } else {
                  j = 1;
               }

               n = ((Number)args[0]).intValue();
               len = ((Number)args[1]).intValue();
               vector = new Vector();

               for(; j > 0 && n < len || j < 0 && n > len; n += j) {
                  vector.addElement(new Integer(n));
               }

               return vector;
            // The long millisecond count is cast to int, so the value wraps; an argument divides
            // it, e.g. 1000 gives seconds.
            case 6:
               i = (int)System.currentTimeMillis();
               if(argc != 0) {
                  result = new Integer(i / ((Number)args[0]).intValue());
               } else {
                  result = new Integer(i);
               }
               break;
            // Integer angles in degrees use the table through sin(), giving sine times 1000, e.g.
            // 30 gives 500; Doubles use Math.sin on degrees and give a fraction.
            case 8:
               if((result = args[0]) instanceof Integer) {
                  n = ((Number)result).intValue();
                  result = new Integer(sin(n));
               } else {
                  result = new Double(Math.sin(((Double)result).doubleValue() * Math.PI / 180.0D));
               }
               break;
            // cos(n) is computed as sin(90 - n); e.g. 60 gives sin(30) = 500.
            case 9:
               if((result = args[0]) instanceof Integer) {
                  n = ((Number)result).intValue();
                  result = new Integer(sin(90 - n));
               } else {
                  result = new Double(Math.cos(((Double)result).doubleValue() * Math.PI / 180.0D));
               }
               break;
            case 12:
               // Returns its argument unchanged.
               return args[0];
            // Deletes a key from a game database, returning 1 on success; other first arguments
            // give null.
            case 19:
               if(!(args[0] instanceof PPYGameDatabase)) {
                  return null;
               }

               if(((PPYGameDatabase)args[0]).deleteKv(LangUtils.utf8_decode(args[1]))) {
                  result = new Integer(1);
               } else {
                  result = new Integer(0);
               }
               break;
            // With only the source, splits on the bytes 32, 13, 10 and 9 and drops empty pieces,
            // so two separators in a row give no empty part. With a separator, empty pieces are
            // kept and a limit above 0 caps the number of parts, the last one holding the rest.
            case 26: {
               byte[] src = (byte[])args[0];
               byte[] sep;
               int limit;
               if(argc > 1) {
                  sep = (byte[])args[1];
                  if(argc > 2) {
                     limit = ((Number)args[2]).intValue();
                  } else {
                     limit = 0;
                  }
               } else {
                  // In whitespace mode the one-byte sep only fixes the loop bound and how many
                  // bytes are skipped after each match.
                  sep = new byte[1];
                  limit = 0;
               }

               Vector parts = new Vector();

               // parts.size() + 1 < limit leaves room for the remainder; e.g. limit 2 splits once,
               // giving the first part and everything after it.
               while(argc <= 1 || limit <= 0 || parts.size() + 1 < limit) {
                  int pos = -1;

                  for(i = 0; i <= src.length - sep.length; ++i) {
                     if(argc == 1) {
                        byte ch = src[i];
                        if(ch == 32 || ch == 13 || ch == 10 || ch == 9) {
                           pos = i;
                           break;
                        }
                     } else {
                        boolean ok = true;

                        for(n = 0; n < sep.length; ++n) {
                           if(ok && src[i + n] == sep[n]) {
                              ok = true;
                           } else {
                              ok = false;
                           }
                        }

                        if(ok) {
                           pos = i;
                           break;
                        }
                     }
                  }

                  if(pos == -1) {
                     break;
                  }

                  // Empty pieces are dropped only in whitespace mode; with an explicit separator,
                  // "a,,b" on "," gives a, an empty part, and b.
                  if(argc > 1 || pos > 0) {
                     byte[] part = new byte[pos];
                     System.arraycopy(src, 0, part, 0, pos);
                     parts.addElement(part);
                  }

                  // The matched separator is skipped, and the search starts again on the rest of
                  // the source.
                  byte[] rest = new byte[src.length - pos - sep.length];
                  System.arraycopy(src, pos + sep.length, rest, 0, src.length - pos - sep.length);
                  src = rest;
               }

               // The remainder is always added with an explicit separator, even when empty, e.g.
               // "a," on "," gives a and an empty part.
               if(argc > 1 || src.length > 0) {
                  parts.addElement(src);
               }

               return parts;
            }
            // Joins byte arrays with sep between them; an empty list gives an empty array.
            case 27: {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               byte[] sep = (byte[])args[0];
               Vector items = (Vector)args[1];

               for(j = 0; j < items.size(); ++j) {
                  if(j > 0) {
                     out.write(sep);
                  }

                  out.write((byte[])items.elementAt(j));
               }

               out.close();
               return out.toByteArray();
            }
            // j ends on the first byte not among 32, 10, 13 and 9, and i one past the last such
            // byte; an all-separator source gives an empty array because i stops at j.
            case 28: {
               byte[] src = (byte[])args[0];
               i = src.length;

               for(j = 0; j < src.length; ++j) {
                  byte ch = src[j];
                  if(ch != 32 && ch != 10 && ch != 13 && ch != 9) {
                     break;
                  }
               }

               while(i > j) {
                  byte ch = src[i - 1];
                  if(ch != 32 && ch != 10 && ch != 13 && ch != 9) {
                     break;
                  }

                  --i;
               }

               byte[] trimmed = new byte[i - j];
               System.arraycopy(src, j, trimmed, 0, i - j);
               return trimmed;
            }
            // Returns the index of the first (29) or last (30) occurrence of needle in hay from
            // start up to end, or -1; negative start and end count from the end. E.g. finding "b"
            // in "abcb" gives 1 for 29 and 3 for 30.
            case 29:
            case 30: {
               byte[] hay = (byte[])args[0];
               byte[] needle = (byte[])args[1];
               int start;
               if(argc > 2) {
                  start = ((Number)args[2]).intValue();
               } else {
                  start = 0;
               }

               if(start < 0) {
                  start += hay.length;
               }

               int end;
               if(argc > 3) {
                  end = ((Number)args[3]).intValue();
               } else {
                  end = hay.length;
               }

               if(end < 0) {
                  end += hay.length;
               }

               int last = -1;

               while(true) {
                  // When the scan runs out, start takes last, which is -1 when nothing matched or
                  // the last match for 30.
                  if(start >= end || start > hay.length - needle.length) {
                     start = last;
                     break;
                  }

                  boolean flag = true;

                  int k;
                  for(k = 0; k < needle.length; ++k) {
                     if(flag && hay[start + k] == needle[k]) {
                        flag = true;
                     } else {
                        flag = false;
                     }
                  }

                  if(flag) {
                     // 29 stops at the first occurrence; 30 goes on to the last one
                     if(type == 29) {
                        break;
                     }

                     last = start;
                  }

                  ++start;
               }

               return new Integer(start);
            }
            // Replaces every occurrence left to right, resuming after the inserted bytes, so the
            // replacement itself is never matched again; e.g. "aa" with "a" replaced by "ab" gives
            // "abab".
            case 31: {
               byte[] src = (byte[])args[0];
               byte[] from = (byte[])args[1];
               byte[] to = (byte[])args[2];

               for(i = 0; i <= src.length - from.length; ++i) {
                  boolean ok = true;

                  for(j = 0; j < from.length; ++j) {
                     if(ok && src[i + j] == from[j]) {
                        ok = true;
                     } else {
                        ok = false;
                     }
                  }

                  if(ok) {
                     byte[] replaced = new byte[src.length - from.length + to.length];
                     System.arraycopy(src, 0, replaced, 0, i);
                     System.arraycopy(to, 0, replaced, i, to.length);
                     System.arraycopy(src, i + from.length, replaced, i + to.length, src.length - i - from.length);
                     // The for loop's ++i adds one more, so scanning resumes right after the
                     // inserted bytes.
                     i += to.length - 1;
                     src = replaced;
                  }
               }

               return src;
            }
            // Writes the values in order as the format bytes say: 98 one byte, 104 two bytes
            // little-endian, 105 four bytes little-endian, 115 a two-byte little-endian length
            // followed by the bytes, and 111 a LangUtils.dumps encoding. Other format bytes are
            // skipped without using a value; e.g. 104 with 258 writes 2 then 1.
            case 32: {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               byte[] fmt = (byte[])args[0];
               Vector values = (Vector)args[1];
               int idx = 0;

               for(i = 0; i < fmt.length; ++i) {
                  byte opt = fmt[i];
                  int tmpInt;
                  if(opt == 98) {
                     out.write(((Number)values.elementAt(idx)).intValue());
                     ++idx;
                  } else if(opt == 104) {
                     tmpInt = ((Number)values.elementAt(idx)).intValue();
                     out.write(tmpInt & 255);
                     out.write(tmpInt >> 8 & 255);
                     ++idx;
                  } else if(opt == 105) {
                     tmpInt = ((Number)values.elementAt(idx)).intValue();
                     out.write(tmpInt & 255);
                     out.write(tmpInt >> 8 & 255);
                     out.write(tmpInt >> 16 & 255);
                     out.write(tmpInt >> 24 & 255);
                     ++idx;
                  } else if(opt == 115) {
                     byte[] bytes = (byte[])values.elementAt(idx);
                     int len1 = bytes.length;
                     out.write(len1 & 255);
                     out.write(len1 >> 8 & 255);
                     out.write(bytes);
                     ++idx;
                  } else if(opt == 111) {
                     out.write(LangUtils.dumps(values.elementAt(idx)));
                     ++idx;
                  }
               }

               out.close();
               return out.toByteArray();
            }
            // Reads values back with the same format bytes as case 32; read() gives -1 past the
            // end, so truncated input yields -1 fields instead of an error.
            case 33: {
               byte[] fmt = (byte[])args[0];
               ByteArrayInputStream in = new ByteArrayInputStream((byte[])args[1]);
               Vector values = new Vector();

               for(i = 0; i < fmt.length; ++i) {
                  byte opt = fmt[i];
                  if(opt == 98) {
                     values.addElement(new Integer(in.read()));
                  } else if(opt == 104) {
                     values.addElement(new Integer(in.read() | in.read() << 8));
                  } else if(opt == 105) {
                     values.addElement(new Integer(in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24));
                  } else if(opt == 115) {
                     // The two length bytes are read first, low byte first, and then that many
                     // bytes are read into the array.
                     byte[] bytes = new byte[in.read() | in.read() << 8];
                     in.read(bytes);
                     values.addElement(bytes);
                  } else if(opt == 111) {
                     values.addElement(LangUtils.loads(in));
                  }
               }

               return values;
            }
            // Object serialization and its reverse through LangUtils, matching the 111 format byte
            // of cases 32 and 33.
            case 34:
               return LangUtils.dumps(args[0]);
            case 35:
               return LangUtils.loads((byte[])args[0]);
            // Substring on decoded characters, not bytes; e.g. ("héllo", 1, 3) gives "él" even
            // though é takes two bytes.
            case 36:
               if(argc == 2) {
                  return LangUtils.utf8_encode(LangUtils.utf8_decode(args[0]).substring(((Number)args[1]).intValue()));
               }

               return LangUtils.utf8_encode(LangUtils.utf8_decode(args[0]).substring(((Number)args[1]).intValue(), ((Number)args[2]).intValue()));
            // Length in UTF-16 characters, not in bytes.
            case 37:
               result = new Integer(LangUtils.utf8_decode(args[0]).length());
               break;
            case 38:
               return LangUtils.utf8_encode(LangUtils.utf8_decode(args[0]).toLowerCase());
            case 39:
               return LangUtils.utf8_encode(LangUtils.utf8_decode(args[0]).toUpperCase());
            // A list of n zeros.
            case 40:
               vector = new Vector();
               result = vector;

               for(i = 0; i < ((Number)args[0]).intValue(); ++i) {
                  vector.addElement(new Integer(0));
               }
               break;
            case 43:
               LogUtils.w("Don't support send in this engine");
               break;
            // MD5 of a byte array through IOUtils, as bytes; other types give null.
            case 47:
               if((result = args[0]) instanceof byte[]) {
                  return IOUtils.md5((byte[])result).getBytes();
               }

               // Functions with no implementation here; they return null without reading their
               // arguments.
               return null;
            case 49:
            case 51:
            case 53:
            case 54:
            case 55:
            case 57:
            case 58:
               return null;
            // Line, rectangle outline and filled rectangle on the current buffer, taking x, y,
            // width, height like the g* helpers.
            case 50:
               this.gdrawLine(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
               break;
            case 52:
               this.gdrawRect(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
               break;
            case 56:
               this.gfillRect(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
               break;
            // Line height of the current font: a vFont's height, or for a Paint descent minus
            // ascent, ascent being negative; e.g. ascent -11 and descent 3 give 14.
            case 60:
               if(this.currentFont instanceof vFont) {
                  result = new Integer(((vFont)this.currentFont).height);
               } else {
                  n = (int)(((Paint)this.currentFont).descent() - ((Paint)this.currentFont).ascent());
                  result = new Integer(n);
               }
               break;
            case 61:
               return null;
            case 63:
            case 71:
               return null;
            case 64:
               this.gsetClip(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
               break;
            // A CNG4 object gets the integer arguments and the current canvas; a Bitmap is drawn
            // with gdrawImage, scaled when a target width and height follow the anchor.
            case 65:
               if((o = args[0]) instanceof CNG4) {
                  if(argc >= 8) {
                     ((CNG4)o).drawImage(LangUtils.intValue(args[1]), LangUtils.intValue(args[2]), LangUtils.intValue(args[3]), LangUtils.intValue(args[4]), LangUtils.intValue(args[5]), LangUtils.intValue(args[6]), LangUtils.intValue(args[7]), this.g);
                     break;
                  }

                  ((CNG4)o).drawImage(((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue(), ((Number)args[4]).intValue(), argc == 6?((Number)args[5]).intValue():0, this.g);
                  break;
               }

               if(o instanceof Bitmap) {
                  if(argc >= 6) {
                     this.gdrawImage((Bitmap)o, ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue(), ((Number)args[4]).intValue(), ((Number)args[5]).intValue());
                  } else {
                     this.gdrawImage((Bitmap)o, ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), argc >= 4?((Number)args[3]).intValue():0);
                  }
               }
               break;
            // Draws offscreen buffer args[0] onto g with the anchor rule, anchor 0 when absent.
            case 66:
               this.gdrawImage(this.buffers.get(((Number)args[0]).intValue()), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), argc == 3?0:((Number)args[3]).intValue());
               break;
            // Key queries for the script's frame loop, answered as 1 or 0; case 70 runs
            // getKeyState to start a new poll.
            case 67:
               result = new Integer(this.checkKey(((Number)args[0]).intValue())?1:0);
               break;
            case 68:
               result = new Integer(this.checkCtrlKey(((Number)args[0]).intValue())?1:0);
               break;
            case 69:
               result = new Integer(this.checkDoubleKey(((Number)args[0]).intValue())?1:0);
               break;
            case 70:
               this.getKeyState();
               break;
            // Builds a CNG4 from cached data, null when absent; unless args[1] is 0, buffer(-1,
            // -1) is called on it before it is returned.
            case 72: {
               byte[] data = EngineManager.getGameCache().data(LangUtils.utf8_decode(args[0]));
               if(data == null) {
                  return null;
               }

               CNG4 cng = new CNG4(data);
               if(argc != 1 && ((Number)args[1]).intValue() == 0) {
                  return cng;
               }

               cng.buffer(-1, -1);
               result = cng;
               break;
            }
            // The translation stays on g for all later drawing until changed again.
            case 73:
               this.g.translate(((Number)args[0]).intValue(), ((Number)args[1]).intValue());
               break;
            case 74:
               if((o = args[0]) instanceof CNG4) {
                  if(argc == 4) {
                     ((CNG4)o).buffer(((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
                  } else {
                     ((CNG4)o).buffer(((Number)args[1]).intValue(), argc == 3?((Number)args[2]).intValue():0);
                  }
               } else if(args[1] instanceof byte[]) {
                  ((vFont)o).buffer(LangUtils.utf8_decode(args[1]), argc == 3?((Number)args[2]).intValue():0);
               } else {
                  ((vFont)o).buffer(((Number)args[1]).intValue(), argc == 3?((Number)args[2]).intValue():0);
               }
               break;
            // No arguments returns canvasFont itself; one argument builds a vFont from cached
            // data, null when absent.
            case 76:
               if(argc == 0) {
                  return this.canvasFont;
               }

               if(argc == 1) {
                  byte[] data = EngineManager.getGameCache().data(LangUtils.utf8_decode(args[0]));
                  if(data != null) {
                     return new vFont(data);
                  }
               }

               return null;
            case 77:
            case 89:
            case 90:
            case 98:
            case 100:
            case 346:
            case 366:
               return null;
            case 78:
               // addColor takes the color from args[2] and a byte from args[1], and its int result
               // is returned.
               result = new Integer(((vFont)args[0]).addColor(((Number)args[2]).intValue(), (byte)((Number)args[1]).intValue()));
               break;
            case 79:
               ((vFont)args[0]).setColorIndex(((Number)args[1]).intValue());
               break;
            // The four arguments are edges (left, top, right, bottom), not width and height as in
            // case 64, and the clip is intersected with the current one.
            case 80:
               this.g.clipRect(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
               break;
            case 81:
               // Seeds generator args[1] with args[0], so that generator's later values repeat for
               // the same seed.
               rand[((Number)args[1]).intValue()].setSeed(((Number)args[0]).intValue());
               break;
            case 82:
               result = new Integer(6);
               break;
            case 83:
               result = new Integer(150);
               break;
            case 84:
               LogUtils.w("Don't support setscore in this engine");
               break;
            // From a resource name, loads through resname2Bitmap with current_matrix; from a
            // ViewToImage view, renders it into a bitmap of its current size. Option 0, 1 or 2
            // picks ARGB_8888, ARGB_4444 or RGB_565, default ARGB_4444.
            case 85: {
               Bitmap.Config format = Bitmap.Config.ARGB_4444;
               if(argc >= 2) {
                  if(args[1] instanceof Integer) {
                     if(((Integer)args[1]).intValue() == 0) {
                        format = Bitmap.Config.ARGB_8888;
                     } else if(((Integer)args[1]).intValue() == 1) {
                        format = Bitmap.Config.ARGB_4444;
                     } else if(((Integer)args[1]).intValue() == 2) {
                        format = Bitmap.Config.RGB_565;
                     }
                  }
               }

               if((o = args[0]) instanceof byte[]) {
                  return this.resname2Bitmap(LangUtils.utf8_decode(o), format, this.current_matrix);
               }

               // A view that does not implement ViewToImage fails the cast, and the outer catch
               // returns null.
               if(o instanceof View) {
                  View view = (View)o;
                  Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), format);
                  result = bitmap;
                  Canvas c = new Canvas(bitmap);
                  ((ViewToImage)view).drawCanvas(c);
                  break;
               }

               return null;
            }
            // The session UID as a string inside a one-element list.
            case 86:
               vector = new Vector();
               result = vector;
               vector.add(LangUtils.utf8_encode("" + EngineManager.getGameSession().getUID()));
               break;
            case 87:
               LogUtils.w("Don't support displayUserName in this engine");
               break;
            case 88:
               LogUtils.w("Don't support userScore in this engine");
               break;
            case 91:
               LogUtils.w("Don't support showUserInfo in this engine");
               break;
            // Builds [173, room, all args] and hands it to the engine manager for sending.
            case 92:
               vector = new Vector();
               vector.addElement(new Integer(173));
               vector.addElement(new Integer(this.room));

               for(i = 0; i < args.length; ++i) {
                  vector.addElement(args[i]);
               }

               EngineManager.papaya().send(vector);
               break;
            // Both finish the activity through a posted runnable, so the finish happens after the
            // current script call returns; case 94 waits at least 1 ms.
            case 93:
               if(CanvasActivity.instance != null && CanvasActivity.instance != null) {
                  EngineManager.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        if(CanvasActivity.instance != null) {
                           CanvasActivity.instance.finish();
                        }

                     }
                  }, 0);
               }
               break;
            case 94:
               EngineManager.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     if(CanvasActivity.instance != null) {
                        CanvasActivity.instance.finish();
                     }

                  }
               }, 1);
               break;
            case 95:
               LogUtils.w("Don't support hideusername in this engine");
               break;
            case 96:
               LogUtils.w("unsupported showalert");
               break;
            // Opens the url with ACTION_VIEW from the UI thread, letting another app handle it.
            case 97: {
               final String murl = LangUtils.utf8_decode(args[0]);
               EngineManager.runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                     GameEngine.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(murl)));
                  }
               });
               break;
            }
            case 99:
               LogUtils.w("Don't support username in this engine");
               break;
            case 101:
               LogUtils.w("Don't support isadvancedtable in this engine");
               break;
            // Both report billing support as 1 or 0.
            case 103:
               if(PPYBillingManager.getBilling().billingSupported()) {
                  result = new Integer(1);
               } else {
                  result = new Integer(0);
               }
               break;
            case 104:
               if(PPYBillingManager.getBilling().billingSupported()) {
                  result = new Integer(1);
               } else {
                  result = new Integer(0);
               }
               break;
            // Starts a purchase with the session UID as payload; without a login or a product id
            // only a warning is logged.
            case 105:
               if(argc >= 1 && EngineManager.getGameSession().getUID() > 0) {
                  PPYBillingManager.getBilling().purchase(CanvasActivity.instance, this, LangUtils.utf8_decode(args[0]), "" + EngineManager.getGameSession().getUID());
               } else {
                  LogUtils.w("can't find purchase id or not logined.");
               }
               break;
            case 106:
            case 107:
            case 108:
            case 110:
            case 121:
               break;
            case 109:
               LogUtils.w("unsupporte webDlgShow");
               break;
            // Creates a MediaPlayer on the music stream for a cached or bundled file, prepares it
            // and tracks it in medias so pauseSound and cleanup reach it; if preparing fails the
            // player is released and null returned.
            case 111: {
               String url = LangUtils.utf8_decode(args[0]);
               if(url.length() > 0) {
                  CacheFileDescriptor descriptor = EngineManager.getGameCache().cacheOrBundleFD(url);
                  if(descriptor != null) {
                     MediaPlayer player = new MediaPlayer();

                     try {
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        descriptor.setMediaDataSource(player);
                        player.prepare();
                     } catch (Exception e) {
                        LogUtils.w("after stop failded in creating audio %s, ex:%s", url, e.toString());
                        player.release();
                        return null;
                     }

                     try {
                        this.medias.add(player);
                     } catch (Exception e) {
                        LogUtils.w("after stop failded in creating audio %s, ex:%s", url, e.toString());
                     }

                     return player;
                  }
               }
               break;
            }
            // MediaPlayer: starts it, looping when args[1] is -1. PPYSound: plays it with optional
            // loop, left and right volume and rate in percent, and priority, each defaulting to
            // the sound's own setting. ViewTimer: restarts it.
            case 112:
               if((o = args[0]) instanceof MediaPlayer) {
                  ((MediaPlayer)o).start();
                  if(args.length > 1 && args[1] instanceof Number && ((Number)args[1]).intValue() == -1) {
                     ((MediaPlayer)args[0]).setLooping(true);
                  }
                  break;
               }

               if(o instanceof PPYSound) {
                  try {
                     PPYSound ppySound = (PPYSound)o;
                     int loop;
                     if(argc > 1 && args[1] instanceof Number) {
                        loop = LangUtils.intValue(args[1]);
                     } else {
                        loop = ppySound.getLoop();
                     }
                     float leftVolume;
                     if(argc > 2 && args[2] instanceof Number) {
                        // Percent values become fractions, e.g. 80 gives 0.8.
                        leftVolume = LangUtils.intValue(args[2]) / 100f;
                     } else {
                        leftVolume = ppySound.getLeftVolume();
                     }
                     float rightVolume;
                     if(argc > 3 && args[3] instanceof Number) {
                        rightVolume = LangUtils.intValue(args[3]) / 100f;
                     } else {
                        rightVolume = ppySound.getRightVolume();
                     }
                     int priority;
                     if(argc > 4 && args[4] instanceof Number) {
                        priority = LangUtils.intValue(args[4]);
                     } else {
                        priority = ppySound.getPriority();
                     }
                     float rate;
                     if(argc > 5 && args[5] instanceof Number) {
                        rate = LangUtils.intValue(args[5]) / 100f;
                     } else {
                        rate = ppySound.getRate();
                     }

                     PPYSoundPlayer player = new PPYSoundPlayer(this.sound, ppySound.getSoundID(),
                           leftVolume, rightVolume, priority, loop, rate);
                     // Players that end on their own are not tracked, so only looping ones can be
                     // paused, resumed and stopped in bulk.
                     if (loop == -1 || loop > 1) {
                        this.soundPlayers.add(player);
                     }
                     return player;
                  } catch (Exception e) {
                     LogUtils.w("Can't play nonexistent sound");
                  }
                  break;
               }

               if(!(o instanceof ViewTimer)) {
                  break;
               }

               {
                  ViewTimer timer = (ViewTimer)o;
                  // failures while rescheduling are ignored
                  try {
                     // A PriorityQueue does not reorder when next changes, so the timer is
                     // removed, updated and re-added; the new time is now plus args[1] ms, or one
                     // interval when absent.
                     this.timers.remove(timer);
                     timer.next = System.currentTimeMillis() + (argc == 1?timer.interval:((Integer)args[1]).intValue());
                     this.timers.add(timer);
                  } catch (Exception e) {
                  }
               }
               break;
            // MediaPlayer and sound pool players pause; a timer is paused by moving next
            // 2592000000 ms (thirty days) ahead, and case 112 brings it back.
            case 113:
               if((o = args[0]) instanceof MediaPlayer) {
                  ((MediaPlayer)o).pause();
                  break;
               }

               if(o instanceof PPYSoundPlayer) {
                  try {
                     this.sound.pause(((PPYSoundPlayer)o).getPlayID());
                  } catch (Exception e) {
                     LogUtils.w("Can't pause nonexistent sound");
                  }
                  break;
               }

               if(!(o instanceof ViewTimer)) {
                  break;
               }

               {
                  ViewTimer timer = (ViewTimer)o;
                  // failures while pausing are ignored
                  try {
                     this.timers.remove(timer);
                     timer.next = System.currentTimeMillis() + 2592000000L;
                     this.timers.add(timer);
                  } catch (Exception e) {
                  }
               }
               break;
            // Stops a MediaPlayer, a sound pool player or a timer; a stopped timer leaves the
            // queue and does not fire again unless case 112 re-adds it.
            case 114:
               if((o = args[0]) instanceof MediaPlayer) {
                  ((MediaPlayer)o).stop();
                  break;
               }

               if(o instanceof PPYSoundPlayer) {
                  try {
                     int id = ((PPYSoundPlayer)o).getPlayID();
                     // The player leaves soundPlayers before its stream is stopped, so a failing
                     // stop still drops it from bulk handling.
                     this.soundPlayers.remove(args[0]);
                     this.sound.stop(id);
                  } catch (Exception e) {
                     LogUtils.w("Can't stop an nonexistent sound.");
                  }
                  break;
               }

               if(!(o instanceof ViewTimer)) {
                  break;
               }

               {
                  ViewTimer timer = (ViewTimer)o;
                  // failures while stopping are ignored
                  try {
                     this.timers.remove(timer);
                  } catch (Exception e) {
                  }
               }
               break;
            // Releases a MediaPlayer, unloads a sound from the pool or drops a game database.
            case 115:
               if((o = args[0]) instanceof MediaPlayer) {
                  this.medias.remove(o);
                  ((MediaPlayer)args[0]).release();
                  break;
               }

               if(o instanceof PPYSound) {
                  try {
                     this.sound.unload(((PPYSound)o).getSoundID());
                  } catch (Exception e) {
                     LogUtils.w("Can't unload nonexistent sound");
                  }
                  break;
               }

               if(o instanceof PPYGameDatabase) {
                  PPYGameDatabaseManager.getInstance().dropDB((PPYGameDatabase)args[0]);
               }
               break;
            // Status, duration and position queries and prepare and seek commands for
            // MediaPlayers; other types are ignored.
            case 116:
               if((o = args[0]) instanceof MediaPlayer) {
                  if(((MediaPlayer)o).isPlaying()) {
                     result = new Integer(1);
                  } else {
                     result = new Integer(0);
                  }
               }
               break;
            case 117:
               if((o = args[0]) instanceof MediaPlayer) {
                  return new Integer(((MediaPlayer)o).getDuration());
               }
               break;
            case 118:
               if((o = args[0]) instanceof MediaPlayer) {
                  return new Integer(((MediaPlayer)o).getCurrentPosition());
               }
               break;
            case 119:
               if((o = args[0]) instanceof MediaPlayer) {
                  ((MediaPlayer)o).prepare();
               }
               break;
            case 120:
               if((o = args[0]) instanceof MediaPlayer) {
                  ((MediaPlayer)o).seekTo(((Number)args[1]).intValue());
               }
               break;
            // A negative index returns this view's drawing cache; a valid buffer index returns an
            // immutable ARGB_4444 copy, or null when that slot holds no bitmap (index 0 after
            // PView.onDraw).
            case 122:
               if(argc > 0) {
                  i = LangUtils.intValue(args[0]);
                  if(i < 0) {
                     return this.getDrawingCache();
                  }

                  if(i < this.buffers.size()) {
                     Bitmap bitmap = this.buffers.get(i);
                     if(bitmap != null) {
                        return bitmap.copy(Bitmap.Config.ARGB_4444, false);
                     }

                     return null;
                  }
               }
               break;
            // Encodes to PNG when the format is "png" and JPEG otherwise, with quality 40 by
            // default; the quality is ignored by PNG.
            case 123: {
               Bitmap bitmap = (Bitmap)args[0];
               String format = LangUtils.utf8_decode(args[1]);
               int q;
               if(argc > 2) {
                  q = LangUtils.intValue(args[2]);
               } else {
                  q = 40;
               }

               if (bitmap != null) {
                  if ("png".equals(format)) {
                     return IOUtils.compressBitmap(bitmap, Bitmap.CompressFormat.PNG, q);
                  }
                  return IOUtils.compressBitmap(bitmap, Bitmap.CompressFormat.JPEG, q);
               }
               break;
            }
            // Saves the bitmap into the device's shared image store; nothing is returned.
            case 124: {
               Bitmap bitmap = (Bitmap)args[0];
               if(bitmap != null) {
                  MediaStore.Images.Media.insertImage(this.getContext().getContentResolver(), bitmap, "Acme", "Acme Arcade");
               }
               break;
            }
            // A database with one key returns its value, and with several keys a list of values in
            // order; any other object with one name reads that public field by reflection, a Class
            // being used for static fields.
            case 128:
               if((o = args[0]) instanceof PPYGameDatabase) {
                  PPYGameDatabase db = (PPYGameDatabase)o;
                  if(argc == 2) {
                     return db.kvGet(LangUtils.utf8_decode(args[1]));
                  }

                  vector = new Vector();

                  for(j = 1; j < argc; ++j) {
                     vector.add(db.kvGet(LangUtils.utf8_decode(args[j])));
                  }

                  return vector;
               }

               if(argc == 2 && args[1] instanceof byte[]) {
                  String fieldName = LangUtils.utf8_decode(args[1]);
                  Class cls = args[0] instanceof Class ? (Class)args[0] : args[0].getClass();

                  try {
                     return cls.getField(fieldName).get(args[0]);
                  } catch (Exception e) {
                     LogUtils.e(e, "get failed : PC %d", Integer.valueOf(pc));
                  }
               }

               return null;
            // Mode C_FILE_BUNDLE (0) refers to a packaged file; the default, C_FILE_LOCAL,
            // resolves under file_path.
            case 151:
               str = LangUtils.utf8_decode(args[0]);
               if((argc > 1 ? ((Number)args[1]).intValue() : C_FILE_LOCAL) == C_FILE_BUNDLE) {
                  return new CacheFileDescriptor(str);
               }

               return new CacheFileDescriptor(this.file_path, str);
            case 152:
               if((o = args[0]) instanceof CacheFileDescriptor) {
                  if(((CacheFileDescriptor)o).exist(EngineManager.getGameCache())) {
                     result = new Integer(1);
                  } else {
                     result = new Integer(0);
                  }
               }
               break;
            // Reports the type for selector 0 and the size for selector 1 as Integers; other
            // selectors give null.
            case 153:
               if(args[1] instanceof CacheFileDescriptor) {
                  i = ((Number)args[0]).intValue();
                  CacheFileDescriptor cfd = (CacheFileDescriptor)args[1];
                  if(i == C_FILE_ATTR_TYPE) {
                     result = new Integer(cfd.isDirectory());
                  } else if(i == C_FILE_ATTR_SIZE) {
                     result = new Integer(cfd.length());
                  }
               }
               break;
            // args[0] is the operation and args[1] the target; WRITE takes the data in args[2],
            // MOVE and COPY the destination and MKDIR an optional flag. Results are 1 or 0, except
            // READ (bytes) and LIST (the sub files).
            case 154:
               if(args[1] instanceof CacheFileDescriptor) {
                  i = ((Number)args[0]).intValue();
                  CacheFileDescriptor cfd = (CacheFileDescriptor)args[1];
                  if(i == C_FILE_READ) {
                     return IOUtils.dataFromStream(cfd.openInput());
                  }

                  if(i == C_FILE_WRITE) {
                     if(cfd.writeData((byte[])args[2])) {
                        result = new Integer(1);
                     } else {
                        result = new Integer(0);
                     }
                  } else if(i == C_FILE_DELETE) {
                     if(cfd.remove()) {
                        result = new Integer(1);
                     } else {
                        result = new Integer(0);
                     }
                  } else if(i == C_FILE_LIST) {
                     return cfd.subFiles();
                  } else if(i == C_FILE_MOVE) {
                     if(CacheFileDescriptor.move(cfd, (CacheFileDescriptor)args[2])) {
                        result = new Integer(1);
                     } else {
                        result = new Integer(0);
                     }
                  } else if(i == C_FILE_COPY) {
                     if(CacheFileDescriptor.copy(cfd, (CacheFileDescriptor)args[2])) {
                        result = new Integer(1);
                     } else {
                        result = new Integer(0);
                     }
                  } else if(i == C_FILE_MKDIR) {
                     n = 0;
                     if(argc > 2) {
                        n = ((Number)args[2]).intValue();
                     }

                     if(cfd.mkdir(n)) {
                        result = new Integer(1);
                     } else {
                        result = new Integer(0);
                     }
                  }
               }
               break;
            // Checks presence in the game cache, 1 or 0.
            case 155:
               str = LangUtils.utf8_decode(args[0]);
               if(EngineManager.getGameCache().existResource(str)) {
                  result = new Integer(1);
               } else {
                  result = new Integer(0);
               }
               break;
            // Asks the game cache to fetch one resource; 157 does the same for every name in its
            // arguments, including names nested one level in vectors.
            case 156: {
               String path = LangUtils.utf8_decode(args[0]);
               if(EngineManager.getGameCache().requestResource(path)) {
                  result = new Integer(1);
               } else {
                  result = new Integer(0);
               }
               break;
            }
            case 157:
               for(i = 0; i < argc; ++i) {
                  Object chld = args[i];
                  if(chld instanceof byte[]) {
                     str = LangUtils.utf8_decode(chld);
                     EngineManager.getGameCache().requestResource(str);
                  } else if(chld instanceof Vector) {
                     for(Object item : (Vector)chld) {
                        if(item instanceof byte[]) {
                           EngineManager.getGameCache().requestResource(LangUtils.utf8_decode(item));
                        }
                     }
                  }
               }
               break;
            // Descriptor, bytes or image of a cached or bundled resource; 158 and 159 give null
            // when it is absent.
            case 158:
               str = LangUtils.utf8_decode(args[0]);
               result = EngineManager.getGameCache().cacheOrBundleFD(str);
               if(result != null) {
                  break;
               }

               return null;
            case 159: {
               str = LangUtils.utf8_decode(args[0]);
               CacheFileDescriptor descriptor = EngineManager.getGameCache().cacheOrBundleFD(str);
               if(descriptor != null) {
                  return IOUtils.dataFromStream(descriptor.openInput());
               }

               return null;
            }
            case 160:
               str = LangUtils.utf8_decode(args[0]);
               return EngineManager.getGameCache().resourceImage(str);
            // Creates a view of the given type, not yet attached; the frame is a vector [x, y, w,
            // h] or four integers in logical units, scaled to pixels, and any other form gives a
            // zero frame.
            case 162:
               v = this.v_create((Integer)args[0]);
               result = v;
               if(argc == 2 && (o = args[1]) instanceof Vector) {
                  vector = (Vector)o;
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(((Integer)vector.get(2)).intValue() * this.scaleX), (int)(((Integer)vector.get(3)).intValue() * this.scaleY), (int)(((Integer)vector.get(0)).intValue() * this.scaleX), (int)(((Integer)vector.get(1)).intValue() * this.scaleY)));
               } else if(argc == 5 && args[1] instanceof Integer) {
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(((Integer)args[3]).intValue() * this.scaleX), (int)(((Integer)args[4]).intValue() * this.scaleY), (int)(((Integer)args[1]).intValue() * this.scaleX), (int)(((Integer)args[2]).intValue() * this.scaleY)));
               } else {
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
               }
               break;
            // The engine itself, the root container for scripts.
            case 163:
               return this;
            case 164:
               ((ViewGroup)args[0]).addView((View)args[1]);
               return args[0];
            // Creates a view as in 162 and adds it to the parent in args[0]; the frame arguments
            // move one place right.
            case 165:
               v = this.v_create((Integer)args[1]);
               result = v;
               if(argc == 3 && (o = args[2]) instanceof Vector) {
                  vector = (Vector)o;
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(((Integer)vector.get(2)).intValue() * this.scaleX), (int)(((Integer)vector.get(3)).intValue() * this.scaleY), (int)(((Integer)vector.get(0)).intValue() * this.scaleX), (int)(((Integer)vector.get(1)).intValue() * this.scaleY)));
               } else if(argc == 6 && args[2] instanceof Integer) {
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(((Integer)args[4]).intValue() * this.scaleX), (int)(((Integer)args[5]).intValue() * this.scaleY), (int)(((Integer)args[2]).intValue() * this.scaleX), (int)(((Integer)args[3]).intValue() * this.scaleY)));
               } else {
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
               }

               ((ViewGroup)args[0]).addView(v);
               break;
            // Detaches a view from its parent.
            case 166:
               ((ViewGroup)((View)args[0]).getParent()).removeView((View)args[0]);
               break;
            // The parent's children in drawing order.
            case 167: {
               ViewGroup vg = (ViewGroup)args[0];
               vector = new Vector();
               result = vector;

               for(i = 0; i < vg.getChildCount(); ++i) {
                  vector.add(vg.getChildAt(i));
               }
               break;
            }
            case 168:
               return ((View)args[0]).getParent();
            // With only the view, returns [x, y, w, h] in logical units, the layout values divided
            // by the scale: e.g. x 200 at scaleX 2 gives 100; the engine itself reports 0, 0, lw,
            // lh. With a vector or four integers it sets the frame, and two integers move the view
            // keeping its size.
            case 169:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  vector = new Vector();
                  result = vector;
                  if(v == this) {
                     vector.add(new Integer(0));
                     vector.add(new Integer(0));
                     vector.add(new Integer(this.lw));
                     vector.add(new Integer(this.lh));
                  } else {
                     // Only views whose layout params are AbsoluteLayout ones can be read; others
                     // fail the cast and give null.
                     lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                     vector.add(new Integer((int)(lp.x / this.scaleX)));
                     vector.add(new Integer((int)(lp.y / this.scaleY)));
                     vector.add(new Integer((int)(lp.width / this.scaleX)));
                     vector.add(new Integer((int)(lp.height / this.scaleY)));
                  }
                  break;
               }

               if(argc == 2 && (o = args[1]) instanceof Vector) {
                  vector = (Vector)o;
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(((Integer)vector.get(2)).intValue() * this.scaleX), (int)(((Integer)vector.get(3)).intValue() * this.scaleY), (int)(((Integer)vector.get(0)).intValue() * this.scaleX), (int)(((Integer)vector.get(1)).intValue() * this.scaleY)));
               } else if(argc == 3 && args[1] instanceof Integer) {
                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, lp.height, (int)(((Integer)args[1]).intValue() * this.scaleX), (int)(((Integer)args[2]).intValue() * this.scaleY)));
               } else {
                  if(argc != 5 || !(args[1] instanceof Integer)) {
                     return null;
                  }

                  v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(((Integer)args[3]).intValue() * this.scaleX), (int)(((Integer)args[4]).intValue() * this.scaleY), (int)(((Integer)args[1]).intValue() * this.scaleX), (int)(((Integer)args[2]).intValue() * this.scaleY)));
               }
               break;
            // Bitmaps report their pixel size; views report or set their logical size, setting
            // always keeping the current position.
            case 170:
               if(!((o = args[0]) instanceof View)) {
                  if(o instanceof Bitmap) {
                     vector = new Vector();
                     result = vector;
                     vector.add(new Integer(((Bitmap)args[0]).getWidth()));
                     vector.add(new Integer(((Bitmap)args[0]).getHeight()));
                     break;
                  }

                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  vector = new Vector();
                  result = vector;
                  if(v == this) {
                     vector.add(new Integer(this.lw));
                     vector.add(new Integer(this.lh));
                  } else {
                     lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                     vector.add(new Integer((int)(lp.width / this.scaleX)));
                     vector.add(new Integer((int)(lp.height / this.scaleY)));
                  }
                  break;
               }

               if(argc == 2 && (o = args[1]) instanceof Vector) {
                  vector = (Vector)o;
                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(((Integer)vector.get(0)).intValue() * this.scaleX), (int)(((Integer)vector.get(1)).intValue() * this.scaleY), lp.x, lp.y));
               } else {
                  if(argc != 3 || !(args[1] instanceof Integer)) {
                     return null;
                  }

                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(((Integer)args[1]).intValue() * this.scaleX), (int)(((Integer)args[2]).intValue() * this.scaleY), lp.x, lp.y));
               }
               break;
            // Centers in logical units; setting a center moves the origin back by half the pixel
            // size, e.g. center 100 at scale 1 with width 40 places x at 80.
            case 171:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  vector = new Vector();
                  result = vector;
                  if(v == this) {
                     vector.add(new Integer(this.lw / 2));
                     vector.add(new Integer(this.lh / 2));
                  } else {
                     lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                     vector.add(new Integer((int)((lp.x + lp.width / 2) / this.scaleX)));
                     vector.add(new Integer((int)((lp.y + lp.height / 2) / this.scaleY)));
                  }
                  break;
               }

               if(argc == 2 && (o = args[1]) instanceof Vector) {
                  vector = (Vector)o;
                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, lp.height, (int)(((Integer)vector.get(0)).intValue() * this.scaleX - lp.width / 2), (int)(((Integer)vector.get(1)).intValue() * this.scaleY - lp.height / 2)));
               } else {
                  if(argc != 3 || !(args[1] instanceof Integer)) {
                     return null;
                  }

                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, lp.height, (int)(((Integer)args[1]).intValue() * this.scaleX - lp.width / 2), (int)(((Integer)args[2]).intValue() * this.scaleY - lp.height / 2)));
               }
               break;
            // Gets or sets the text of a TextView; any other view fails the cast and gives null.
            case 172:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  return LangUtils.utf8_encode(((TextView)v).getText().toString());
               }

               if(argc == 2 && (o = args[1]) instanceof byte[]) {
                  ((TextView)v).setText(LangUtils.utf8_decode(o));
                  break;
               }

               return null;
            // args[1] selects the property: 0 background color, 1 font, 2 text color, 3 horizontal
            // alignment, 4 image scale type, 5 max length, 6 input type, 7 single line, 8 color
            // filter. Two args read (where supported), more write.
            case 173:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               n = ((Integer)args[1]).intValue();
               if(n == 0) {
                  if(argc == 2) {
                     // Colors are returned as [rgb, alpha]; e.g. 0x80FF0000 gives [0xFF0000, 128].
                     // A view with no recorded color reports [0, 0].
                     if(this.bgcolors.containsKey(v)) {
                        len = this.bgcolors.get(v).intValue();
                        vector = new Vector();
                        vector.add(new Integer(16777215 & len));
                        vector.add(new Integer(len >> 24 & 255));
                        return vector;
                     }

                     vector = new Vector();
                     vector.add(new Integer(0));
                     vector.add(new Integer(0));
                     return vector;
                  }

                  if(argc >= 3) {
                     // Several color arguments are gathered into one vector for translate_color,
                     // e.g. r, g, b as three values.
                     if(argc > 3) {
                        vector = new Vector();

                        for(i = 2; i < argc; ++i) {
                           vector.add(args[i]);
                        }

                        len = this.translate_color(vector);
                     } else {
                        len = this.translate_color(args[2]);
                     }

                     this.bgcolors.put(v, Integer.valueOf(len));
                     if(args[0] instanceof PWebView) {
                        ((PWebView)v).setBackgroundColor(len);
                     } else {
                        v.setBackgroundColor(len);
                     }

                     v.setBackgroundColor(len);
                  }
                  break;
               }

               if(n == 1) {
                  if(argc == 2) {
                     ViewFont font = new ViewFont();
                     // The size comes back in logical units, the pixel size divided by scaleX;
                     // setting multiplies by scaleX again.
                     font.size = (int)(((TextView)v).getTextSize() / this.scaleX);
                     return font;
                  }

                  if(argc == 3) {
                     ViewFont vf = (ViewFont)args[2];
                     ((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, vf.size * this.scaleX);
                     if(vf.name == null) {
                        ((TextView)v).setTypeface(Typeface.defaultFromStyle(vf.style));
                     } else {
                        ((TextView)v).setTypeface(Typeface.create(vf.name, vf.style));
                     }
                  }
                  break;
               }

               if(n == 2) {
                  if(argc == 2) {
                     // The default text color in the same [rgb, alpha] form.
                     n = ((TextView)v).getTextColors().getDefaultColor();
                     vector = new Vector();
                     vector.add(new Integer(16777215 & n));
                     vector.add(new Integer(n >> 24 & 255));
                     return vector;
                  }

                  if(argc >= 3) {
                     if(argc > 3) {
                        vector = new Vector();

                        for(i = 2; i < argc; ++i) {
                           vector.add(args[i]);
                        }

                        len = this.translate_color(vector);
                     } else {
                        len = this.translate_color(args[2]);
                     }

                     ((TextView)v).setTextColor(len);
                  }
                  break;
               }

               if(n == 3) {
                  if(argc == 2) {
                     // the horizontal part only: TextView adds a vertical gravity to what was set
                     n = ((TextView)v).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
                     if(n == Gravity.LEFT) {
                        j = 0;
                     } else if(n == Gravity.CENTER_HORIZONTAL) {
                        j = 1;
                     } else if(n == Gravity.RIGHT) {
                        j = 2;
                     } else {
                        j = 0;
                     }

                     return new Integer(j);
                  }

                  if(argc == 3) {
                     // 0 aligns left, 1 centers, 2 aligns right; other values leave the gravity
                     // alone.
                     if((i = ((Integer)args[2]).intValue()) == 0) {
                        ((TextView)v).setGravity(Gravity.LEFT);
                     } else if(i == 1) {
                        ((TextView)v).setGravity(Gravity.CENTER_HORIZONTAL);
                     } else if(i == 2) {
                        ((TextView)v).setGravity(Gravity.RIGHT);
                     }
                  }
                  break;
               }

               if(n == 4) {
                  if(argc == 3) {
                     i = ((Integer)args[2]).intValue();
                     if(i == 0) {
                        ((ImageView)v).setScaleType(ImageView.ScaleType.CENTER);
                     } else if(i == 1) {
                        ((ImageView)v).setScaleType(ImageView.ScaleType.CENTER_CROP);
                     } else if(i == 2) {
                        ((ImageView)v).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                     } else if(i == 3) {
                        ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_CENTER);
                     } else if(i == 4) {
                        ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_END);
                     } else if(i == 5) {
                        ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_START);
                     } else if(i == 6) {
                        ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_XY);
                     }
                  }
                  break;
               }

               if(n == 5) {
                  if(argc == 3) {
                     EditText et = (EditText)v;
                     // The length filter replaces any filters set before and caps the number of
                     // characters that can be typed.
                     InputFilter[] fs = new InputFilter[]{new InputFilter.LengthFilter((Integer)args[2])};
                     et.setFilters(fs);
                  }
                  break;
               }

               if(n == 6) {
                  if(argc == 2) {
                     return ((EditText)v).getInputType();
                  }

                  if(argc == 3) {
                     ((EditText)v).setInputType((Integer)args[2]);
                  }
                  break;
               }

               if(n == 7) {
                  // 0 turns single-line on and any other value turns it off.
                  if(argc == 3) {
                     ((EditText)v).setSingleLine(((Integer)args[2]).intValue() == 0);
                  }
                  break;
               }

               if(n == 8) {
                  // null removes the filter; a vector of percentages becomes a color matrix, e.g.
                  // 100 gives 1.0, and a full 4x5 matrix needs 20 entries.
                  if(argc == 3) {
                     Object fs = args[2];
                     if(fs == null) {
                        ((ImageView)v).setColorFilter(null);
                     } else if(fs instanceof Vector) {
                        Vector a = (Vector)fs;
                        matrix = new float[a.size()];

                        for(j = 0; j < a.size(); ++j) {
                           matrix[j] = ((Integer)a.get(j)).intValue() * 0.01F;
                        }

                        ((ImageView)v).setColorFilter(new ColorMatrixColorFilter(matrix));
                     }
                  }
               }
               break;
            // Registers args[2] for every event bit set in args[1], or removes those bits when
            // args[2] is null; e.g. mask 5 sets slots 1 and 4 to the same callback and param.
            case 174:
            case 309: {
               HashMap<Integer, GameEngine.ViewCallback> cb;
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               n = ((Integer)args[1]).intValue();
               // The view's table is created on first use; it lives as long as the view, since
               // callbacks has weak keys.
               if(this.callbacks.containsKey(v)) {
                  cb = this.callbacks.get(v);
               } else {
                  cb = new HashMap<Integer, GameEngine.ViewCallback>();
                  this.callbacks.put(v, cb);
               }

               // each set bit of the mask is one callback slot
               for(i = 1; i <= n; i += i) {
                  // i doubles each step, 1, 2, 4 and so on, up to the mask value, testing one bit
                  // at a time.
                  if((n & i) > 0) {
                     if(args[2] == null) {
                        cb.remove(Integer.valueOf(i));
                     } else {
                        GameEngine.ViewCallback vc = new GameEngine.ViewCallback();
                        vc.func = (ObjNative)args[2];
                        if(argc >= 4) {
                           vc.param = args[3];
                        } else {
                           vc.param = null;
                        }

                        cb.put(Integer.valueOf(i), vc);
                     }
                  }
               }
               break;
            }
            // Arguments: interval in ms, callback, optional param, first delay in ms (default 0,
            // due at once) and repeat count, where 0 or absent means forever. The timer is
            // returned so the script can later restart, pause or stop it with cases 112 to 114.
            case 175: {
               ViewTimer timer = new ViewTimer();
               result = timer;
               timer.interval = (Integer)args[0];
               timer.callback = (ObjNative)args[1];
               if(argc >= 3) {
                  timer.param = args[2];
               }

               n = argc >= 4 ? ((Integer)args[3]).intValue() : 0;
               timer.next = System.currentTimeMillis() + n;
               if(argc >= 5) {
                  timer.repeat = (Integer)args[4];
               }

               if(timer.repeat == 0) {
                  timer.repeat = -1;
               }

               this.timers.add(timer);
               break;
            }
            // 1 while a counted timer still has firings left; forever timers (repeat -1) give 0.
            case 176:
               result = new Integer(((GameEngine.ViewTimer)args[0]).repeat > 0 ? 1 : 0);
               break;
            // A one-shot timer after an optional delay; interval 0 and repeat 1, so it leaves the
            // queue after its only firing.
            case 177: {
               ViewTimer timer = new ViewTimer();
               timer.interval = 0;
               timer.callback = (ObjNative)args[0];
               n = argc >= 2 ? ((Integer)args[1]).intValue() : 0;
               if(argc >= 3) {
                  timer.param = args[2];
               }

               timer.next = System.currentTimeMillis() + n;
               timer.repeat = 1;
               this.timers.add(timer);
               break;
            }
            case 179:
               if((o = args[0]) instanceof View) {
                  ((View)o).invalidate();
               }
               break;
            // Marks a cached resource as expired, 1 when that succeeded.
            case 180:
               str = LangUtils.utf8_decode(args[0]);
               if(EngineManager.getGameCache().expireResource(str)) {
                  result = new Integer(1);
               } else {
                  result = new Integer(0);
               }
               break;
            // Reads visibility as 1 or 0; setting anything but 1 uses GONE, so a hidden view also
            // gives up its space.
            case 193:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  return new Integer(v.getVisibility() == View.VISIBLE?1:0);
               }

               if(argc == 2) {
                  v.setVisibility(((Integer)args[1]).intValue() == 1?View.VISIBLE:View.GONE);
                  break;
               }

               return null;
            // Builds a ViewFont from a size, then either a style or a family name with an optional
            // style.
            case 194: {
               ViewFont vf = new ViewFont();
               result = vf;
               if(argc >= 1) {
                  vf.size = (Integer)args[0];
               }

               if(argc >= 2) {
                  if((o = args[1]) instanceof Integer) {
                     vf.style = (Integer)o;
                  } else if(o instanceof byte[]) {
                     vf.name = LangUtils.utf8_decode(o);
                     if(argc >= 3) {
                        vf.style = (Integer)args[2];
                     }
                  }
               }
               break;
            }
            // Measures the view and sets its size to the result, keeping its position; one
            // argument measures with no constraint.
            case 195:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  // A measure spec of 0 is UNSPECIFIED with size 0, so the view takes its natural
                  // size; ImageViews are then multiplied by the scale, other views keep their
                  // measured pixel size.
                  v.measure(0, 0);
                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  if(v instanceof ImageView) {
                     v.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(v.getMeasuredWidth() * this.scaleX), (int)(v.getMeasuredHeight() * this.scaleY), lp.x, lp.y));
                  } else {
                     v.setLayoutParams(new AbsoluteLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight(), lp.x, lp.y));
                  }
                  break;
               }

               if(argc == 2) {
                  i = (int)(((Integer)args[1]).intValue() * this.scaleX);
                  // A width in logical units becomes an EXACTLY spec after scaling, and a scaled
                  // value of -1 leaves it unspecified.
                  v.measure(i == -1?0:View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.EXACTLY), 0);
                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight(), lp.x, lp.y));
                  break;
               }

               if(argc == 3) {
                  i = (int)(((Integer)args[1]).intValue() * this.scaleX);
                  j = i == -1?0:View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.EXACTLY);
                  int height = (int)(((Integer)args[2]).intValue() * this.scaleY);
                  int heightSpec = height == -1?0:View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                  v.measure(j, heightSpec);
                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight(), lp.x, lp.y));
               }
               break;
            // 196 brings a view to the front of its parent; 197 sends it to the back, since index
            // 0 draws first.
            case 196:
               if((o = args[0]) instanceof View) {
                  ((View)o).bringToFront();
               }
               break;
            case 197:
               if((o = args[0]) instanceof View) {
                  View curv = (View)o;
                  ViewGroup vg = (ViewGroup)curv.getParent();
                  vg.removeView(curv);
                  vg.addView(curv, 0);
               }
               break;
            // With only the view, returns an ImageView's bitmap. Setting first drops pending image
            // and frame requests so a late load cannot override the new image; null clears, a
            // Bitmap or Drawable applies at once, a name applies at once when cached under
            // current_matrix, and five or more args describe an animation.
            case 198: {
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  Drawable drawable = ((ImageView)v).getDrawable();
                  if(drawable != null) {
                     return ((BitmapDrawable)drawable).getBitmap();
                  }

                  return null;
               }

               // An ImageView shows the image as content, other views as background; the same
               // split is used by updates.
               if(argc == 2 && args[1] == null) {
                  synchronized(this.image_requests) {
                     this.image_requests.remove(args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove(args[0]);
                  }

                  synchronized(this.delay_updates) {
                     this.delay_updates.remove(args[0]);
                  }

                  if(args[0] instanceof ImageView) {
                     ImageView iv = (ImageView)args[0];
                     iv.setImageDrawable(null);
                  } else {
                     v.setBackgroundDrawable(null);
                  }
               } else if(argc == 2 && args[1] instanceof Bitmap) {
                  synchronized(this.image_requests) {
                     this.image_requests.remove(args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove(args[0]);
                  }

                  synchronized(this.delay_updates) {
                     this.delay_updates.remove(args[0]);
                  }

                  if(args[0] instanceof ImageView) {
                     ((ImageView)args[0]).setImageBitmap((Bitmap)args[1]);
                  } else {
                     v.setBackgroundDrawable(new BitmapDrawable((Bitmap)args[1]));
                  }
               } else if(argc == 2 && args[1] instanceof Drawable) {
                  synchronized(this.image_requests) {
                     this.image_requests.remove(args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove(args[0]);
                  }

                  synchronized(this.delay_updates) {
                     this.delay_updates.remove(args[0]);
                  }

                  if(args[0] instanceof ImageView) {
                     ((ImageView)args[0]).setImageDrawable((Drawable)args[1]);
                  } else {
                     v.setBackgroundDrawable((Drawable)args[1]);
                  }
               } else if(argc >= 2 && argc <= 4 && args[1] instanceof byte[]) {
                  synchronized(this.image_requests) {
                     this.image_requests.remove(args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove(args[0]);
                  }

                  String fn = LangUtils.utf8_decode(args[1]);
                  Bitmap bitmapResult = null;
                  // A live bitmap under the current matrix is used at once; otherwise tick loads
                  // it later.
                  HashMap<String, WeakReference<Bitmap>> rev = this.bitmap_reverse.get(this.current_matrix);
                  if(rev != null && rev.containsKey(fn)) {
                     bitmapResult = rev.get(fn).get();
                  }

                  if(bitmapResult != null) {
                     synchronized(this.delay_updates) {
                        this.delay_updates.remove(args[0]);
                     }

                     if(args[0] instanceof ImageView) {
                        ((ImageView)args[0]).setImageBitmap(bitmapResult);
                     } else {
                        v.setBackgroundDrawable(new BitmapDrawable(bitmapResult));
                     }
                  } else {
                     // Options after the name: 0 to 2 select the bitmap config tick uses (default
                     // 1), and 4 sets the flag stored at index 3, which keeps the view from being
                     // blanked while loading.
                     int scaleMode = 1;
                     int fullScaleDown = 0;

                     for(i = 2; i < argc; ++i) {
                        int opt = (Integer)args[i];
                        if(opt >= 0 && opt <= 2) {
                           scaleMode = opt;
                        } else if(opt == 4) {
                           fullScaleDown = 1;
                        }
                     }

                     synchronized(this.image_requests) {
                        Vector request = new Vector();
                        request.add(fn);
                        request.add(Integer.valueOf(scaleMode));
                        request.add(Integer.valueOf(0));
                        request.add(Integer.valueOf(fullScaleDown));
                        request.add(this.current_matrix);
                        this.image_requests.put((View)args[0], request);
                     }
                  }
               } else if(argc >= 5) {
                  synchronized(this.image_requests) {
                     this.image_requests.remove(args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove(args[0]);
                  }

                  // frames[0] is the seen flag; then each null, name or Bitmap is followed by its
                  // duration, bare Integers are options read by tick, the one-shot flag (1 when
                  // absent) follows, and the matrix comes last.
                  Vector frames = new Vector();
                  frames.add(Integer.valueOf(0));

                  int k;
                  // The loop stops before the last argument, so that argument is left for the
                  // one-shot flag unless a frame's duration used it.
                  for(k = 1; k < argc - 1; ++k) {
                     Object chld = args[k];
                     if(chld == null) {
                        frames.add(null);
                        ++k;
                        frames.add(args[k]);
                     } else if(chld instanceof byte[]) {
                        frames.add(LangUtils.utf8_decode(chld));
                        ++k;
                        frames.add(args[k]);
                     } else if(chld instanceof Bitmap) {
                        frames.add(chld);
                        ++k;
                        frames.add(args[k]);
                     } else if(chld instanceof Integer) {
                        frames.add(chld);
                     } else {
                        frames.add(chld);
                     }
                  }

                  // k reaches argc only when a frame pair consumed the last argument; then the
                  // animation plays once by default.
                  if(k >= argc) {
                     frames.add(Integer.valueOf(1));
                  } else {
                     frames.add(args[k]);
                  }

                  frames.add(this.current_matrix);
                  synchronized(this.frame_requests) {
                     this.frame_requests.put((View)args[0], frames);
                  }
               }
               break;
            }
            // One argument stops the view's animation. Otherwise animations and an interpolator
            // are combined into one set; an Integer sets the repeat count, and -1 restarts the set
            // from its end listener forever.
            case 199: {
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  v.clearAnimation();
                  break;
               }

               // true makes every child animation share the set's interpolator.
               final AnimationSet animSet = new AnimationSet(true);

               for(i = 1; i < argc; ++i) {
                  Object chld = args[i];
                  if(chld instanceof Animation) {
                     animSet.addAnimation((Animation)chld);
                  } else if(chld instanceof Interpolator) {
                     animSet.setInterpolator((Interpolator)chld);
                  } else if(chld instanceof Integer) {
                     n = (Integer)chld;
                     if(n == -1) {
                        // -1 restarts the set forever
                        final View av = v;
                        animSet.setAnimationListener(new Animation.AnimationListener() {
                           @Override
                           public void onAnimationEnd(Animation animation) {
                              av.startAnimation(animSet);
                           }

                           @Override
                           public void onAnimationRepeat(Animation animation) {
                           }

                           @Override
                           public void onAnimationStart(Animation animation) {
                           }
                        });
                     } else {
                        animSet.setRepeatCount(n);
                     }
                  }
               }

               v.startAnimation(animSet);
               break;
            }
            // Degrees from and to, pivot in logical units scaled to pixels, then start offset and
            // duration in ms.
            case 200: {
               RotateAnimation rta = new RotateAnimation(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue() * this.scaleX, ((Integer)args[3]).intValue() * this.scaleY);
               result = rta;
               rta.setStartOffset(((Integer)args[4]).intValue());
               rta.setDuration(((Integer)args[5]).intValue());
               break;
            }
            // Scale factors in percent, 100 being unchanged, then a pivot in logical units, start
            // offset and duration.
            case 201: {
               ScaleAnimation sca = new ScaleAnimation((float)(((Integer)args[0]).intValue() * 0.01), (float)(((Integer)args[1]).intValue() * 0.01), (float)(((Integer)args[2]).intValue() * 0.01), (float)(((Integer)args[3]).intValue() * 0.01), ((Integer)args[4]).intValue() * this.scaleX, ((Integer)args[5]).intValue() * this.scaleY);
               result = sca;
               sca.setStartOffset(((Integer)args[6]).intValue());
               sca.setDuration(((Integer)args[7]).intValue());
               break;
            }
            // Alpha in percent, 0 transparent and 100 opaque, then start offset and duration.
            case 202: {
               AlphaAnimation ala = new AlphaAnimation((float)(((Integer)args[0]).intValue() * 0.01), (float)(((Integer)args[1]).intValue() * 0.01));
               result = ala;
               ala.setStartOffset(((Integer)args[2]).intValue());
               ala.setDuration(((Integer)args[3]).intValue());
               break;
            }
            // Distances in logical units scaled to pixels, then start offset and duration.
            case 203: {
               TranslateAnimation tra = new TranslateAnimation(((Integer)args[0]).intValue() * this.scaleX, ((Integer)args[1]).intValue() * this.scaleY, ((Integer)args[2]).intValue() * this.scaleX, ((Integer)args[3]).intValue() * this.scaleY);
               result = tra;
               tra.setStartOffset(((Integer)args[4]).intValue());
               tra.setDuration(((Integer)args[5]).intValue());
               break;
            }
            case 204:
               result = new LinearInterpolator();
               break;
            // Interpolator factors are percentages, e.g. 200 gives 2.0; no argument gives 1.0.
            case 205:
               result = new AccelerateInterpolator(argc == 0?1.0F:((Integer)args[0]).intValue() * 0.01F);
               break;
            case 206:
               result = new CycleInterpolator(argc == 0?1.0F:((Integer)args[0]).intValue() * 0.01F);
               break;
            case 207:
               result = new DecelerateInterpolator(argc == 0?1.0F:((Integer)args[0]).intValue() * 0.01F);
               break;
            case 208:
               result = new AccelerateDecelerateInterpolator();
               break;
            case 209: {
               LogUtils.w("unsupported getchatview");
               break;
            }
            case 210:
               LogUtils.w("Don't support getmytableid in this engine");
               break;
            // One argument unregisters the sensor slot; a second argument that is a callback
            // registers it.
            case 211: {
               int sensorID = (Integer)args[0];
               if(argc == 1) {
                  this.register_sensor(sensorID, null);
               } else if(argc == 2 && (o = args[1]) instanceof ObjNative) {
                  this.register_sensor(sensorID, (ObjNative)o);
               }
               break;
            }
            case 212:
               LogUtils.w("Don't support gettablenames in this engine");
               break;
            // Reads focus as 1 or 0 or requests and clears it; 214 does the same for focusability,
            // in touch mode too.
            case 213:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  return new Integer(v.isFocused()?1:0);
               }

               if(argc == 2) {
                  if(((Integer)args[1]).intValue() == 1) {
                     v.requestFocus();
                  } else {
                     v.clearFocus();
                  }
                  break;
               }

               return null;
            case 214:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  return new Integer(v.isFocusable()?1:0);
               }

               if(argc == 2) {
                  if(((Integer)args[1]).intValue() == 1) {
                     v.setFocusable(true);
                     v.setFocusableInTouchMode(true);
                  } else {
                     v.setFocusable(false);
                     v.setFocusableInTouchMode(false);
                  }
                  break;
               }

               return null;
            // Arguments: tag, message, icon resource, then up to three (label, callback) pairs;
            // each button calls its callback with (tag, button index, label).
            case 215: {
               final Vector alerts = new Vector();

               for(i = 0; i < args.length; ++i) {
                  alerts.add(args[i]);
               }

               AlertDialog dialog = new AlertDialog.Builder(this.context).setTitle("Note").setIcon(LangUtils.intValue(alerts.get(2))).setMessage(LangUtils.utf8_decode(alerts.get(1))).create();
               j = 0;

               // buttons are (label, callback) pairs starting at index 3, at most three
               for(i = 3; i < alerts.size() && j < 3; i += 2, ++j) {
                  final int labelIndex = i;
                  final int buttonIndex = j;
                  if(j == 0) {
                     dialog.setButton(LangUtils.utf8_decode(alerts.get(i)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                           ObjNative r = (ObjNative)alerts.get(labelIndex + 1);
                           GameEngine.this.callfunc(r, new Object[]{alerts.get(0), buttonIndex, alerts.get(labelIndex)});
                        }
                     });
                  } else if(j == 1) {
                     dialog.setButton2(LangUtils.utf8_decode(alerts.get(i)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                           ObjNative r = (ObjNative)alerts.get(labelIndex + 1);
                           GameEngine.this.callfunc(r, new Object[]{alerts.get(0), buttonIndex, alerts.get(labelIndex)});
                        }
                     });
                  } else if(j == 2) {
                     dialog.setButton3(LangUtils.utf8_decode(alerts.get(i)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                           ObjNative r = (ObjNative)alerts.get(labelIndex + 1);
                           GameEngine.this.callfunc(r, new Object[]{alerts.get(0), buttonIndex, alerts.get(labelIndex)});
                        }
                     });
                  }
               }

               dialog.show();
               break;
            }
            // Loads a url into a WebView; PWebView has no loader and only logs.
            case 216:
               if((o = args[0]) instanceof PWebView) {
                  LogUtils.w("unsupported openurl for PWebView");
               } else if(o instanceof WebView) {
                  ((WebView)o).loadUrl(LangUtils.utf8_decode(args[1]));
               }
               break;
            case 217:
               return this.room;
            case 218:
               LogUtils.w("Don't support gettableids in this engine");
               break;
            case 219:
               if((o = args[0]) instanceof PWebView) {
                  LogUtils.w("unsupporte callJS");
                  return o;
               }
               break;
            // Sets the logical size to the display size or to args, then recomputes the scale as
            // if the view were as large as the display; e.g. a 960x540 display for a 480x270 game
            // gives scale 2.
            case 220: {
               WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
               int w = wm.getDefaultDisplay().getWidth();
               int h = wm.getDefaultDisplay().getHeight();
               if(argc == 0) {
                  this.lw = w;
                  this.lh = h;
               } else {
                  this.lw = (Integer)args[0];
                  this.lh = (Integer)args[1];
               }

               this.onSizeChanged(w, h, this.getWidth(), this.getHeight());
               break;
            }
            // A tiled bitmap drawable; tile modes index Shader.TileMode.values(), default 2
            // (MIRROR) on both axes.
            case 221: {
               BitmapDrawable drawable = new BitmapDrawable((Bitmap)args[0]);
               result = drawable;
               drawable.setTileModeX(Shader.TileMode.values()[argc <= 1?2:((Integer)args[1]).intValue()]);
               drawable.setTileModeY(Shader.TileMode.values()[argc > 2?((Integer)args[2]).intValue():2]);
               break;
            }
            // Gradient with an orientation index into GradientDrawable.Orientation.values() and
            // colors converted through translate_color.
            case 222: {
               GradientDrawable.Orientation gradientOrientation = GradientDrawable.Orientation.values()[((Integer)args[0]).intValue()];
               len = argc - 1;
               int[] colors = new int[len];

               for(i = 0; i < len; ++i) {
                  colors[i] = this.translate_color(args[i + 1]);
               }

               result = new GradientDrawable(gradientOrientation, colors);
               break;
            }
            // A solid color drawable; several arguments are gathered as in translate_color.
            case 223:
               if(argc > 1) {
                  vector = new Vector();

                  for(i = 0; i < argc; ++i) {
                     vector.add(args[i]);
                  }

                  len = this.translate_color(vector);
               } else {
                  len = this.translate_color(args[0]);
               }

               result = new ColorDrawable(len);
               break;
            // Integer square roots are truncated, e.g. 10 gives 3; Doubles keep the fraction.
            case 224:
               if((o = args[0]) instanceof Integer) {
                  return Integer.valueOf((int)Math.sqrt(((Integer)o).intValue()));
               }

               return Double.valueOf(Math.sqrt(((Double)o).doubleValue()));
            // Bitmaps loaded after this use the given matrix, as does the bitmap cache lookup.
            case 226:
               m = (Matrix)args[0];
               result = m;
               this.current_matrix = m;
               break;
            // Nine entries in hundredths, row by row, passed to Matrix.setValues; e.g. 100 at
            // indices 0, 4 and 8 with the rest 0 gives the identity.
            case 227:
               if(argc == 1 && (o = args[0]) instanceof Vector) {
                  vector = (Vector)o;
                  m = new Matrix();
                  result = m;
                  matrix = new float[9];

                  for(j = 0; j < 9; ++j) {
                     matrix[j] = ((Integer)vector.get(j)).intValue() * 0.01F;
                  }

                  m.setValues(matrix);
               } else {
                  if(argc != 9) {
                     return null;
                  }

                  m = new Matrix();
                  result = m;
                  matrix = new float[9];

                  for(j = 0; j < 9; ++j) {
                     matrix[j] = ((Integer)args[j]).intValue() * 0.01F;
                  }

                  m.setValues(matrix);
               }
               break;
            // Inverts the matrix in place; a matrix that cannot be inverted gives null and is left
            // unchanged.
            case 228:
               if(argc != 1 || !((o = args[0]) instanceof Matrix)) {
                  return null;
               }

               m = (Matrix)o;
               result = m;
               if(!m.invert(m)) {
                  return null;
               }
               break;
            // Appends args[1] after the matrix's current transform.
            case 229:
               if(argc < 2 || !((o = args[0]) instanceof Matrix)) {
                  return null;
               }

               m = (Matrix)o;
               result = m;
               m.postConcat((Matrix)args[1]);
               break;
            // Degrees in hundredths, e.g. 9000 is 90 degrees; the optional pivot is in plain
            // pixels, unlike animation pivots.
            case 230:
               if(argc >= 4 && (o = args[0]) instanceof Matrix) {
                  m = (Matrix)o;
                  result = m;
                  m.postRotate(((Integer)args[1]).intValue() * 0.01F, ((Integer)args[2]).intValue(), ((Integer)args[3]).intValue());
                  break;
               }

               if(argc >= 2 && (o = args[0]) instanceof Matrix) {
                  m = (Matrix)o;
                  result = m;
                  m.postRotate(((Integer)args[1]).intValue() * 0.01F);
                  break;
               }

               return null;
            // Scale factors in hundredths, e.g. 50 halves; an optional pivot in pixels.
            case 231:
               if(argc >= 5 && (o = args[0]) instanceof Matrix) {
                  m = (Matrix)o;
                  result = m;
                  m.postScale(((Integer)args[1]).intValue() * 0.01F, ((Integer)args[2]).intValue() * 0.01F, ((Integer)args[3]).intValue(), ((Integer)args[4]).intValue());
                  break;
               }

               if(argc >= 3 && (o = args[0]) instanceof Matrix) {
                  m = (Matrix)o;
                  result = m;
                  m.postScale(((Integer)args[1]).intValue() * 0.01F, ((Integer)args[2]).intValue() * 0.01F);
                  break;
               }

               return null;
            // Skew factors in hundredths with an optional pivot in pixels; case 233 translates by
            // whole pixels.
            case 232:
               if(argc >= 5 && (o = args[0]) instanceof Matrix) {
                  m = (Matrix)o;
                  result = m;
                  m.postSkew(((Integer)args[1]).intValue() * 0.01F, ((Integer)args[2]).intValue() * 0.01F, ((Integer)args[3]).intValue(), ((Integer)args[4]).intValue());
                  break;
               }

               if(argc >= 3 && (o = args[0]) instanceof Matrix) {
                  m = (Matrix)o;
                  result = m;
                  m.postSkew(((Integer)args[1]).intValue() * 0.01F, ((Integer)args[2]).intValue() * 0.01F);
                  break;
               }

               return null;
            case 233:
               if(argc >= 3 && (o = args[0]) instanceof Matrix) {
                  m = (Matrix)o;
                  result = m;
                  m.postTranslate(((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
                  break;
               }

               return null;
            // Returns a system or engine property by index, strings as UTF-8 bytes and numbers as
            // Integers; unlisted indexes give null.
            case 271:
               i = (Integer)args[0];
               if(i == 0) {
                  result = Build.VERSION.INCREMENTAL;
               } else if(i == 1) {
                  result = Build.VERSION.RELEASE;
               } else if(i == 2) {
                  result = Build.VERSION.SDK;
               } else if(i == 3) {
                  result = Build.BOARD;
               } else if(i == 4) {
                  result = Build.BRAND;
               } else if(i == 5) {
                  result = Build.DEVICE;
               } else if(i == 6) {
                  result = Build.DISPLAY;
               } else if(i == 7) {
                  result = Build.FINGERPRINT;
               } else if(i == 8) {
                  result = Build.HOST;
               } else if(i == 9) {
                  result = Build.ID;
               } else if(i == 10) {
                  result = Build.MODEL;
               } else if(i == 11) {
                  result = Build.PRODUCT;
               } else if(i == 12) {
                  result = Build.TAGS;
               } else if(i == 13) {
                  result = "" + Build.TIME;
               } else if(i == 14) {
                  result = Build.TYPE;
               } else if(i == 15) {
                  result = Build.USER;
               } else if(i == 16) {
                  result = this.GLVENDOR;
               } else if(i == 17) {
                  result = this.GLRENDERER;
               } else if(i == 18) {
                  result = this.GLVERSION;
               } else if(i == 19) {
                  result = this.GLEXTENSIONS;
               } else if(i == 20) {
                  result = this.OESsupport?1:0;
               } else if(i == 21) {
                  result = EngineConfig.VERSION_CODE;
               } else if(i == 22) {
                  result = this.timers.size();
               } else if(i == 23) {
                  result = this.getActionLength();
               } else if(i == 24) {
                  result = this.getNodeLength();
               } else if(i == 25) {
                  result = null;
               } else if(i == 26) {
                  result = EngineConfig.SOURCE;
               } else if(i == 27) {
                  result = null;
               } else if(i == 28) {
                  result = null;
               } else if(i == 29) {
                  result = null;
               } else if(i == 30) {
                  result = EngineConfig.LANG;
               } else if(i == 32) {
                  result = RR.PACKAGE_NAME;
               } else {
                  result = null;
               }

               if(result instanceof String) {
                  return LangUtils.utf8_encode((String)result);
               }
               break;
            // A color matrix filter from a vector or 20 arguments in hundredths, e.g. 100 is 1.0;
            // fewer than 20 loose arguments give null.
            case 272:
               if(argc >= 1 && (o = args[0]) instanceof Vector) {
                  vector = (Vector)o;
                  matrix = new float[vector.size()];

                  for(j = 0; j < vector.size(); ++j) {
                     matrix[j] = ((Integer)vector.get(j)).intValue() * 0.01F;
                  }

                  result = new ColorMatrixColorFilter(matrix);
               } else {
                  if(argc < 20) {
                     return null;
                  }

                  matrix = new float[20];

                  for(j = 0; j < 20; ++j) {
                     matrix[j] = ((Integer)args[j]).intValue() * 0.01F;
                  }

                  result = new ColorMatrixColorFilter(matrix);
               }
               break;
            // Url encoding and decoding through the request manager's helpers, as UTF-8 bytes.
            case 349:
               if(argc >= 1) {
                  return LangUtils.utf8_encode(GameHttpRequestManager.uri_encode(args[0]));
               }

               return null;
            case 350:
               if(argc >= 1) {
                  return LangUtils.utf8_encode(GameHttpRequestManager.uri_decode(args[0]));
               }

               return null;
            // With a body in args[2], the request is a post; otherwise a plain request. The
            // arguments are url, callback, body, an int option and user data, and the request id
            // comes back.
            case 351:
               if(argc >= 1) {
                  return !(argc <= 2 || args[2] == null)?Integer.valueOf(this.requestManager.addPost(LangUtils.utf8_decode(args[0]), false, (ObjNative)args[1], args[2], argc > 3?((Integer)args[3]).intValue():0, argc > 4?args[4]:null)):Integer.valueOf(this.requestManager.add(LangUtils.utf8_decode(args[0]), false, argc > 1?(ObjNative)args[1]:null, argc > 3?((Integer)args[3]).intValue():0, argc > 4?args[4]:null));
               }

               return null;
            // Same kind of request with true as the second flag, a callback and user data.
            case 352:
               if(argc >= 1) {
                  return this.requestManager.add(LangUtils.utf8_decode(args[0]), true, argc > 1?(ObjNative)args[1]:null, argc > 2?args[2]:null);
               }

               return null;
            // Cancels each request id passed.
            case 353:
               for(i = 0; i < argc; ++i) {
                  this.requestManager.cancel((Integer)args[i]);
               }
               break;
            // JSON text from script values, and script values from JSON text.
            case 354:
               if(argc >= 1) {
                  return LangUtils.utf8_encode(GameHttpRequestManager.jsonDumps(args[0]));
               }

               return null;
            case 355:
               if(argc >= 1) {
                  return GameHttpRequestManager.jsonString2java(LangUtils.utf8_decode(args[0]));
               }

               return null;
            // Returns 9, the same value as ENGINE_VERSION.
            case 365:
               return 9;
            case 367:
               LogUtils.w("Don't support robotquit in this engine");
               break;
            // Opens a game database by number (0 when absent), or by name with a number first.
            case 368:
               if(argc == 0) {
                  return PPYGameDatabaseManager.getInstance().openDatabase(0);
               }
               if (argc == 1 && args[0] instanceof Integer) {
                  return PPYGameDatabaseManager.getInstance().openDatabase(((Integer)args[0]).intValue());
               }
               if (argc == 2) {
                  return PPYGameDatabaseManager.getInstance().openDatabase(LangUtils.utf8_decode(args[1]), ((Integer) args[0]).intValue());
               }

               return null;
            // Saves (key, value) pairs into a database, one pair or several; an even argument
            // count is logged and saves nothing.
            case 369:
               if ((o = args[0]) instanceof PPYGameDatabase) {
                  PPYGameDatabase db = (PPYGameDatabase) o;
                  if (argc == 3) {
                     db.kvSaveObject(LangUtils.utf8_decode(args[1]), args[2]);
                  } else if (argc % 2 == 1) {
                     for (i = 1; i < argc; i += 2) {
                        db.kvSaveObject(LangUtils.utf8_decode(args[i]), args[i + 1]);
                     }
                  } else {
                     LogUtils.e("Error length can not be divided by 2 in c_dbsave");
                  }

                  return null;
               }

               // On any other object, sets a public field by reflection, a Class standing for
               // static fields.
               if(argc == 3 && args[1] instanceof byte[]) {
                  String fieldName = LangUtils.utf8_decode(args[1]);
                  Class cls = args[0] instanceof Class ? (Class)args[0] : args[0].getClass();

                  try {
                     cls.getField(fieldName).set(args[0], args[2]);
                  } catch (Exception e) {
                     LogUtils.e(e, "put failed : PC %d", Integer.valueOf(pc));
                  }
               }

               return null;
            // Billing set-up touches the activity, so it runs on the UI thread, and the engine
            // registers for billing results there.
            case 481:
               EngineManager.runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                     PPYBillingManager.initPurchase(CanvasActivity.instance);
                     PPYBillingManager.getBilling().register(GameEngine.this);
                  }
               });
               break;
            default:
               return this.javafunc2(type, argc, args, pc);
         }

         return result;
      } catch (Exception e) {
         LogUtils.e(e, "exception in func PC:%d", Integer.valueOf(pc));
         return null;
      }
   }

   /**
    * Lets case 85 render a view into a bitmap.
    */
   interface ViewToImage {
      void drawCanvas(Canvas canvas);
   }

   /**
    * Script font description: size in logical units, scaled by scaleX when case 173 applies it,
    * and a null name meaning the default family.
    */
   class ViewFont {
      int size = DEFAULT_FONT_SIZE;
      int style = Typeface.NORMAL;
      String name = null;
   }

   /**
    * Placeholder web view container; it loads nothing and only logs.
    */
   class PWebView extends FrameLayout implements GameEngine.ViewToImage {
      public PWebView(Context context) {
         super(context);
         this.setDrawingCacheEnabled(false);
         this.setAnimationCacheEnabled(false);
         this.setFocusable(true);
         this.setFocusableInTouchMode(true);
         LogUtils.w("unsupporte pwebview");
      }

      @Override
      public void drawCanvas(Canvas c) {
         this.dispatchDraw(c);
      }
   }

    /**
     * Registers every frame of a plist sprite sheet in the native resource table,
     * under both "<sheet>/<frame>" and "sheets/<frame>".
     */
    public void loadSpriteSheet(String filename) {
        try {
            PListXMLHandler handler = new PListXMLHandler();
            PListXMLParser parser = new PListXMLParser();
            parser.setHandler(handler);
            // Any failure, including a missing file or key, is caught below and logged, so
            // addResTable reports success; frames registered before the failure stay registered.
            parser.parse(EngineManager.getGameCache().cacheOrBundleFD(filename).openInput());
            Map<String, PListObject> root = ((PDict) parser.getHandler().getPlist()
                    .getRootElement()).getConfigMap();
            PListObject textureName = ((PDict) root.get("metadata")).getConfigMap().get("textureFileName");
            byte[] texture;
            if( textureName != null)
                texture = LangUtils.utf8_encode(((PString) textureName).getValue());
            else
                texture = null;
            Map<String, PListObject> frames = ((PDict) root.get("frames")).getConfigMap();
            if( frames != null && texture != null){
                for (String frameName : frames.keySet()) {
                    PListObject frameInfo = frames.get(frameName);
                    // A string like "{{2,3},{40,50}}" loses its braces and splits into x 2, y 3,
                    // width 40, height 50.
                    String[] frame = ((PString) ((PDict) frameInfo).getConfigMap().get("frame")).getValue()
                            .replace("{", "").replace("}", "").split(",");
                    // Entries: texture name bytes, x, y, width, height, source width, source
                    // height, then the first two numbers of sourceColorRect.
                    Vector vector = new Vector(5);
                    vector.add(texture);
                    vector.add(Integer.parseInt(frame[0].trim()));
                    vector.add(Integer.parseInt(frame[1].trim()));
                    vector.add(Integer.parseInt(frame[2].trim()));
                    vector.add(Integer.parseInt(frame[3].trim()));
                    String[] sourceSize = ((PString) ((PDict) frameInfo).getConfigMap().get("sourceSize")).getValue()
                            .replace("{", "").replace("}", "").split(",");
                    vector.add(Integer.parseInt(sourceSize[0].trim()));
                    vector.add(Integer.parseInt(sourceSize[1].trim()));
                    String[] colorRect = ((PString) ((PDict) frameInfo).getConfigMap().get("sourceColorRect")).getValue()
                            .replace("{", "").replace("}", "").split(",");
                    vector.add(Integer.parseInt(colorRect[0].trim()));
                    vector.add(Integer.parseInt(colorRect[1].trim()));
                    // putrestable enters native state, so it takes the engine lock like other
                    // native calls.
                    synchronized(this) {
                        putrestable(LangUtils.utf8_encode(filename + "/" + frameName), vector);
                        putrestable(LangUtils.utf8_encode("sheets/" + frameName), vector);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.w("Failed to load sprite sheet %s, error: %s", filename, e.toString());
        }
    }
    
    /**
     * Parses a cached file (isFile) or the given XML text into a map from the root's name to its
     * node map, keys as UTF-8 bytes; a missing file or a parse error gives null.
     */
    private HashMap parseXML(String filename, boolean isFile) {
        HashMap xmlData = null;
        
        if( isFile && !EngineManager.getGameCache().existResource(filename)) {
            LogUtils.w("Cannot parse non-existance xml:%s", filename);
            return null;
        }
        
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc;
            if( isFile){
                InputStream in = EngineManager.getGameCache().cacheOrBundleFD(filename).openInput();
                try {
                    doc = builder.parse(in);
                } finally {
                    IOUtils.close(in);
                }
            }else{
                doc = builder.parse(new InputSource(new StringReader(filename)));
            }
            
            xmlData = new HashMap();
            
            //+++Place the object into xml tree+++//
            Element docEle = doc.getDocumentElement();
            
            xmlData.put(LangUtils.utf8_encode(docEle.getNodeName()), getSubNode(docEle));
            
            //---Place the object into xml tree---//
        } catch (Exception e) {
            LogUtils.w("Failed to parse xml:%s  error: %s", filename, e.toString());
            return null;
        }
        return xmlData;
    }
    
    /**
     * Node map: "#attributes" maps names to values, "#text" holds non-blank text, and "#children"
     * lists one-entry maps {child name: node map} in document order, keeping duplicate names. E.g.
     * <a x="1"><b/>hi</a> gives #attributes {x: 1}, #text hi and #children [{b: {}}].
     */
    private HashMap getSubNode(Node node) {
        HashMap elem = new HashMap();
        
        if (node.hasAttributes()) {
            NamedNodeMap attributeNode = node.getAttributes();
            HashMap attrs = new HashMap();
            
            for (int j = 0; j < attributeNode.getLength(); j++) {
                attrs.put(LangUtils.utf8_encode(attributeNode.item(j).getNodeName()),  LangUtils.utf8_encode(attributeNode.item(j).getNodeValue()));
            }
            
            elem.put(LangUtils.utf8_encode("#attributes"), attrs);
        }
        
        NodeList nodeListItems = node.getChildNodes();
        Vector<HashMap> childNodes = new Vector<HashMap>();
        for (int i = 0; i < nodeListItems.getLength(); i++) {
            Node e = nodeListItems.item(i);
            switch (e.getNodeType()) {
                case Node.TEXT_NODE:
                    if (e.getNodeValue() != null && e.getNodeValue().trim().length() > 0) {
                        // Only the last non-blank text child is kept; earlier text in a mixed
                        // element is overwritten.
                        elem.put(LangUtils.utf8_encode("#text"), LangUtils.utf8_encode(e.getNodeValue()));
                    }
                    break;
                case Node.ELEMENT_NODE:
                    HashMap sub_node = new HashMap();
                    sub_node.put(LangUtils.utf8_encode(e.getNodeName()), getSubNode(e));
                    childNodes.add(sub_node);
                    
                    break;
            }
        }
        
        if (childNodes.size() > 0)
            elem.put(LangUtils.utf8_encode("#children"), childNodes);
        return elem;
    }

    @Override
    public void onBestLocation(Location location) {
        synchronized(this) {
            synchronized(sensors) {
                ObjNative callback = sensors[0];
                if( callback != null){
                    Object p[] = new Object[5];
                    p[0] = 0;
                    p[1] = (int)Math.floor(location.getLatitude());
                    p[2] = (int)Math.floor(location.getLongitude());
                    p[3] = (int)(10000 * (location.getLatitude() - Math.floor(location.getLatitude())));
                    p[4] = (int)(10000 * (location.getLongitude() - Math.floor(location.getLongitude())));
                    callfunc(callback, p);
                }
            }
        }
    }
    
    /**
     * Registers the platform listener when a slot gets its first callback and unregisters it when
     * the slot is cleared; replacing one callback with another only swaps the slot. Slot 0 is
     * location, 1 to 8 a platform sensor type, and 10 and 11 to 18 the same through sensorf.
     */
    private void register_sensor(int type, ObjNative callback){
        synchronized(sensors){
            ObjNative registered = sensors[type];
            if( registered == null &&  callback != null){
                if( type == 0)
                    PPYGameLocationListener.getInstance().register(this);
                else if( (type >= 1) && (type <= 8) ){
                    SensorManager sm = (SensorManager)  context.getSystemService(Context.SENSOR_SERVICE);
                    sm.registerListener(this, sm.getDefaultSensor(type), SensorManager.SENSOR_DELAY_GAME);
                }
                if( type == 10)
                    PPYGameLocationListener.getInstance().register(sensorf);
                else if( (type >= 11) && (type <= 18) ){
                    SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    sm.registerListener(sensorf, sm.getDefaultSensor(type - 10), SensorManager.SENSOR_DELAY_GAME);
                }
                
            }
            if( registered != null &&  callback == null){
                if( type == 0)
                    PPYGameLocationListener.getInstance().unregister(this);
                else if( (type >= 1) && (type <= 8) ){
                    SensorManager sm = (SensorManager)  context.getSystemService(Context.SENSOR_SERVICE);
                    sm.unregisterListener(this, sm.getDefaultSensor(type));
                }
                if( type == 10)
                    PPYGameLocationListener.getInstance().unregister(sensorf);
                else if( (type >= 11) && (type <= 18) ){
                    SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    sm.unregisterListener(sensorf, sm.getDefaultSensor(type - 10));
                }
            }
            
            // The slot is written last, so a listener unregistered above can no longer find a
            // callback.
            sensors[type] = callback;
        }
    }
    
    /**
     * Sends (0, x, y) to the slot 0 callback, the same slot as location updates.
     */
    public void onPositionChanged(int x, int y) {
        synchronized(this) {
            synchronized(sensors) {
                ObjNative callback = sensors[0];
                if( callback != null){
                    Object p[] = new Object[3];
                    p[0] = 0;
                    p[1] = x;
                    p[2] = y;
                    callfunc(callback, p);
                }
            }
        }
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        synchronized(GameEngine.this) {
            synchronized(sensors) {
                ObjNative callback = sensors[type];
                if( callback != null){
                    Object p[] = new Object[event.values.length+1];
                    p[0] = type;
                    for(int i = 0 ; i < event.values.length ; i++)
                        p[i+1] = (int)(1000 * event.values[i]);
                    callfunc(callback, p);
                }
            }
        }
    }
    
    /**
     * Integer or one-element vector: RGB made opaque. Two elements: RGB and alpha. Three: r, g, b,
     * opaque. Four or more: a, r, g, b, e.g. [128, 255, 0, 0] gives 0x80FF0000. Anything else
     * gives 0, transparent black.
     */
    private int translate_color(Object v) {
        int color = 0;
        if( v instanceof Integer){
            //1 int
            color |= (Integer)v;
            return color | 0xFF000000;
        }else if( v instanceof Vector){
            Vector vec = (Vector)v;
            if( vec.size() == 1){
                color |= (Integer)vec.get(0);
                return color | 0xFF000000;
            }else if( vec.size() == 2){
                color |= (Integer)vec.get(0);
                color |= ((Integer)vec.get(1)) << 24;
                return color;
            }else if( vec.size() == 3){
                color |= ((Integer)vec.get(2)) ;
                color |= ((Integer)vec.get(1)) << 8;
                color |= ((Integer)vec.get(0)) << 16;
                return color | 0xFF000000;
            }else if( vec.size() >= 4){
                color |= ((Integer)vec.get(3)) ;
                color |= ((Integer)vec.get(2)) << 8;
                color |= ((Integer)vec.get(1)) << 16;
                color |= ((Integer)vec.get(0)) << 24;
                return color;
            }
        }
        return 0;
    }
    
    
    /**
     * Opens the default camera, or returns null when it cannot be opened.
     */
    private Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

    /**
     * Type codes: 0 plain view, 1 container, 2 image, 3 text, 4 edit text, 5 PWebView, 6 and 12 GL
     * views (12 drawn on top with a transparent surface), 8 WebView, 11 camera preview; other
     * codes give null. GL views also become the glview.
     */
    private View v_create(int type){
        View v = null;
        if( type == 0)
            v =  new PView(getContext());
        else if( type == 1)
            v = new PAbsoluteLayout(getContext());
        else if( type == 2)
            v = new PImageView(getContext());
        else if( type == 3)
            v = new PTextView(getContext());
        else if( type == 4)
            v = new PEditText(getContext());
        else if( type == 5)
            v = new PWebView(getContext());
        else if( type == 6){
            v = new PGLView(getContext());
            glview = new WeakReference<PGLView>((PGLView) v);
        } else if (type == 8){
            WebView webView = new WebView(getContext());
            v = webView;
            
            WebSettings webSettings = webView.getSettings();
            // JavaScript is on, saving form data and passwords is off, and zoom is off.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            webSettings.setSupportZoom(false);
        }else if( type == 11){
            Camera c =  getCameraInstance();
            v = new CameraView( getContext() , c);
        }
        else if( type == 12){
            PGLView glview_obj = new PGLView(getContext());
            v = glview_obj;
            glview = new WeakReference<PGLView>(glview_obj);
            glview_obj.setZOrderOnTop(true);
            SurfaceHolder sh = glview_obj.getHolder ();
            sh.setFormat(PixelFormat.TRANSPARENT);
        }
        else if( type == 13) //appflood
            LogUtils.w("unsupporte appflood banner view");
        return v;
    }
    
    /**
     * Written from the UI-thread runnables posted by tick as well as from tick itself.
     */
    public void setstate(int newstate){
        this.state = newstate;
    }

    /**
     * The pixel format is not used; the script's reinitialize runs on the UI thread.
     */
    public void reinitialize(int pixel_format){
        EngineManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                call("reinitialize", null);
            }
        });
    }
    
    /**
     * Must run before tick, drawing or sound calls: it sets the logical size, creates buffers,
     * canvass, file_path and the SoundPool, and hands the script code to the native init.
     */
    public void initialize(int orientation, byte[] code, int w, int h, int room) {
        currentFont = canvasFont;
        
        this.orientation  = orientation;
        this.lw = w;
        this.lh = h;
        LogUtils.d("game engine initialize orientation: %d, w: %d, h:%d", orientation, this.lw, this.lh);
        this.room = room;
        buffers = new Vector<Bitmap>();
        canvass = new Vector<Canvas>();
        
        file_path = EngineManager.getApplicationContext().getDir("game_data", Context.MODE_PRIVATE);
        if( !file_path.exists())
            file_path.mkdirs();
        
        sound = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC , 0);
        
        // An array's hashCode is its identity hash, so two equal code arrays give different
        // values.
        hashCode = code.hashCode();
        init(code, this.lw, this.lh);
        
        PPYBilling15 bb = PPYBillingManager.getBilling();
        if( bb != null)
            bb.register(this);
    }

	protected native void touchobj(Object obj);

	/**
	 * Back, Clear and Del all map to KeyBit_Clear, never to KeyBit_Back; Enter and DPAD center map
	 * to Select, and unmapped codes to KeyBit_UnKnown.
	 */
	static private final int GetKeyBit(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CLEAR:
		case KeyEvent.KEYCODE_DEL:
			return KeyBit_Clear;

		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return KeyBit_Select;

		case KeyEvent.KEYCODE_0:
			return KeyBit_0;

		case KeyEvent.KEYCODE_1:
			return KeyBit_1;

		case KeyEvent.KEYCODE_2:
			return KeyBit_2;

		case KeyEvent.KEYCODE_3:
			return KeyBit_3;

		case KeyEvent.KEYCODE_4:
			return KeyBit_4;

		case KeyEvent.KEYCODE_5:
			return KeyBit_5;

		case KeyEvent.KEYCODE_6:
			return KeyBit_6;

		case KeyEvent.KEYCODE_7:
			return KeyBit_7;

		case KeyEvent.KEYCODE_8:
			return KeyBit_8;

		case KeyEvent.KEYCODE_9:
			return KeyBit_9;

		case KeyEvent.KEYCODE_STAR:
			return KeyBit_Star;

		case KeyEvent.KEYCODE_POUND:
			return KeyBit_Pound;

		case KeyEvent.KEYCODE_DPAD_UP:
			return KeyBit_Up;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			return KeyBit_Down;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			return KeyBit_Left;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return KeyBit_Right;
		}
		return KeyBit_UnKnown;
	}

	/**
	 * Reduces the angle to 0..359 and mirrors it into the quarter table: e.g. -30 becomes 330 and
	 * gives -tri[30] = -500, and 120 gives tri[60] = 866.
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
	 * Script-style text: null is "None", vectors print as [a,b] recursively, byte arrays are
	 * decoded as UTF-8 and everything else uses toString.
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
			return LangUtils.utf8_decode(obj);
		}
		return obj.toString();
	}

	/**
	 * Movement on one axis zeroes the other, so a diagonal roll counts only on the axis that moved
	 * last.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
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

	/**
	 * The menu key goes on to the system; repeats (count above 0) are ignored, so a held key
	 * counts as one press.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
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
	 * Starts a new poll (case 70): trackball motion becomes direction presses, then keyState keeps
	 * keys pressed since the last poll that were not pressed in the one before. A held key does
	 * not set pressedKeyState again, so it shows in keyState only once; held state lives in
	 * pressedKeyState1.
	 */
	public void getKeyState() {
		if (my >= 1.0) {
			my -= 1.0;
			pressedKeyState |= KeyBit_Down;
			// Clearing the bit in lastPressedKey lets steady trackball motion count as a new press
			// on every poll.
			lastPressedKey &= ~KeyBit_Down;
		}
		if (my <= -1.0) {
			my += 1.0;
			pressedKeyState |= KeyBit_Up;
			lastPressedKey &= ~KeyBit_Up;
		}

		if (mx >= 1.0) {
			mx -= 1.0;
			pressedKeyState |= KeyBit_Right;
			lastPressedKey &= ~KeyBit_Right;
		}

		if (mx <= -1.0) {
			mx += 1.0;
			pressedKeyState |= KeyBit_Left;
			lastPressedKey &= ~KeyBit_Left;
		}

		keyState = pressedKeyState & ~lastPressedKey;
		lastPressedKey = pressedKeyState;

		// A poll without the last key pressed ends a run of repeated presses.
		if ((lastKey & pressedKeyState) == 0) {
			keyRepeatTimes = 0;
		}
		pressedKeyState = 0;
	}

	int getLastKeyCode() {
		return lastKeyCode;
	}

	/**
	 * The first press of a new key leaves keyRepeatTimes at 0 and each further press of it adds 1,
	 * so checkDoubleKey's 2 is reached on the third press in a row without a reset from
	 * getKeyState.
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

	/**
	 * Keeps the key marked as held; it does not count as a new press.
	 */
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
	 * Stages beyond the new delay are cleared, so checkKey never waits on them; e.g. interval 1
	 * leaves only checkKey1.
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
	 * True for a fresh press; for a held key the next repeatDelay calls return false, clearing one
	 * stage each, and later calls true. E.g. with repeatDelay 4 the calls give true, then four
	 * times false, then true for as long as the key is held.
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
	 * True when the last key is in keyBit and keyRepeatTimes is exactly 2.
	 */
	public boolean checkDoubleKey(int keyBit) {
		return keyRepeatTimes == 2 && (keyBit & lastKey) != 0;
	}

	public NotificationCallback popNotification(int noteID) {
		return requestManager.popNotification(noteID);
	}

	public void clearNotification() {
		requestManager.clearNotifications();
	}

	/**
	 * True when the key is in keyState, i.e. newly pressed in the current poll.
	 */
	public boolean checkCtrlKey(int keyBit) {
		return (keyBit & keyState) != 0;
	}

	/**
	 * Drops the first two entries of params and queues the rest as one command for tick.
	 */
	public void handleGameScript(Vector params) {
		Vector cmd = new Vector();
		for (int i = 2; i < params.size(); i++) {
			cmd.add(params.get(i));
		}
		cmds.add(cmd);
	}

	/**
	 * Reports a new stop position to the socket manager once, then sleeps 50 ms.
	 */
	private void debugwait(int pc) {
		try {
			if (stopPC != pc) {
				stopPC = pc;
				if (socketManager != null) socketManager.hit(pc);
			}
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private native Object call2(String method, Object[] params);

	/**
	 * call and callfunc lock the engine, so a script call never overlaps another one, a GL frame
	 * or a sensor callback.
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

	/**
	 * Sets or clears a native breakpoint at pc.
	 */
	protected boolean toggleDebugPC(int pc, boolean enable) {
		LogUtils.w("set wait pc: %d", pc);
		return toggleBreakPoint(pc, enable);
	}

	private native boolean toggleBreakPoint(int pc, boolean enable);

	/**
	 * Tells the socket manager a run starts, clears stopPC so the next stop is reported, then sets
	 * the native running status; socketManager must be set.
	 */
	public int toggleStatus(int key, int value) {
		socketManager.beginRun(key);
		stopPC = -1;
		return toggleRunningStatus(key, value);
	}

	private native int toggleRunningStatus(int status, int pc);

	/**
	 * Native stack and data as strings decoded from UTF-8 bytes.
	 */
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

	/**
	 * Appends script code under the engine lock, so it cannot interleave with a running call.
	 */
	public void extraScript(byte[] script, int len) {
		synchronized (this) {
			appendScript(script, len);
		}
	}

	/**
	 * Reports on the handler thread: transactionFinished with flag 1 or transactionFailed with 0,
	 * passing transaction id, product id, flag and payload as UTF-8 bytes.
	 */
	@Override
	public void onBillingFinished(final boolean success, final String pid, final String tid, final String payload) {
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

	/**
	 * Advances startup through state, resolves image and frame requests whose resources have
	 * arrived into drawables, posts them to the UI thread, and while paused sends inbackground
	 * periodically; script calls are posted to the UI thread rather than made here.
	 */
	public void tick() {

		switch (state) {
		case -1:
			// -100 marks a call in flight, so later ticks do not post it again; initialize
			// returning nothing or -1 moves on to start, and any other value retries initialize on
			// a later tick.
			setstate(-100);
			EngineManager.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					Object rtn = call("initialize", null);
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
			// Each queued command gets its own UI-thread call to oncmd, in queue order.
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
			// Works on a copy so case 198 can change image_requests meanwhile; only entries still
			// holding the same vector are removed afterwards, so a newer request for the view
			// survives.
			HashMap<View, Vector> loads = new HashMap<View, Vector>();
			HashMap<View, Vector> ready_list = new HashMap<View, Vector>();
			synchronized (image_requests) {
				loads.putAll(image_requests);
			}
			try {
				for (View v : loads.keySet()) {
					Vector params = loads.get(v);
					String resource = (String) params.get(0);
					// The cache is asked to fetch a resource the first time a request is seen;
					// later passes only check whether it has arrived.
					boolean load = (((Integer) params.get(2)).intValue() == 0); // new
					int delay = ((Integer) params.get(3)).intValue(); // delay update
					Matrix matrix = (Matrix)params.get(4);
					// A new request issues requestResource once. Its false result also means a
					// download already under way, so the cache decides readiness, as on later passes.
					boolean ready = load ? !EngineManager.getGameCache().requestResource(resource) && EngineManager.getGameCache().existResource(resource) : EngineManager.getGameCache().existResource(resource);
					if (load) {
						params.set(2, 1);
						// A new image that is not yet available and whose flag is 0 blanks the
						// view while it loads.
						if (!ready && delay == 0) {
							synchronized (delay_updates) {
								delay_updates.put(v, null);
							}
						}
					}
					if (ready) {
						ready_list.put(v, params);
						Object opt = params.get(1);
						Bitmap.Config config = Bitmap.Config.ARGB_4444;
						// Options 0, 1 and 2 give ARGB_8888, ARGB_4444 and RGB_565; anything else
						// keeps ARGB_4444.
						if (opt instanceof Integer && ((Integer)opt).intValue() == 0) {
							config = Bitmap.Config.ARGB_8888;
						} else if (opt instanceof Integer && ((Integer)opt).intValue() == 1) {
							config = Bitmap.Config.ARGB_4444;
						} else if (opt instanceof Integer && ((Integer)opt).intValue() == 2) {
							config = Bitmap.Config.RGB_565;
						}
						// A missing bitmap gives a BitmapDrawable with no bitmap, which draws
						// nothing.
						Bitmap bmp = resname2Bitmap(resource, config, matrix);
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
					// An animation waits until every named frame is cached; bitmaps and empty
					// frames are always ready.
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
								// checked before the running result, so every frame's resource is requested
								ready = (load ? !EngineManager.getGameCache().requestResource(resource) && EngineManager.getGameCache().existResource(resource) : EngineManager.getGameCache().existResource(resource)) && ready;
							}
						} else if (!(param instanceof Bitmap) && param != null) {
							if (param instanceof Integer && ((Integer)param).intValue() == 4) {
								reverse = true;
							}
							continue;
						}
						// A string, bitmap or empty frame is followed by its duration, hence the
						// extra step; option values are single entries, and option 4 marks
						// reverse, which keeps the view from being blanked.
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
						// Options while building: 0 to 2 set the config for later named frames,
						// and 3 makes the next frame tiled, with two TileMode indexes read before
						// its duration.
						AnimationDrawable anim = new AnimationDrawable();
						for (int i = 1; i < ((params.size() - 2)); i++) {
							Object param = params.get(i);
							if (param == null) {
								Drawable drawable = new ColorDrawable(0);
								// An empty frame is a transparent color for its duration.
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
						// A one-shot flag of 1 plays the animation once; a single one-shot frame
						// is applied as a plain drawable.
						int once = ((Integer)params.get(params.size() - 2)).intValue();
						anim.setOneShot(once == 1);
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

		// Posting only when updates has run keeps at most one batch waiting on the UI thread.
		if (!delay_updates.isEmpty() && shouldUpdate) {
			shouldUpdate = false;
			EngineManager.runOnUIThread(updates);
		}
		// While paused, inbackground is sent at most once per BACKGROUND_INTERVAL ms.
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

	/**
	 * Custom-drawn view: when the script registered event 32, onDraw hands the view's canvas to
	 * the script as buffer 0, scaled to logical units, instead of drawing normally.
	 */
	class PView extends View implements ViewToImage {
		public PView(Context context) {
			super(context);
			setDrawingCacheEnabled(false);

			GameEngine.this.setAnimationCacheEnabled(false);
		}

		@Override
		public void onDraw(Canvas canvas) {
			if (callbacks.containsKey(this)) {
				if (callbacks.get(this).containsKey(32)) {
					// Slot 0 is replaced on every draw, since the canvas handed to onDraw can
					// change between frames.
					if (canvass.size() == 0) {
						canvass.add(canvas);
						buffers.addElement(null);
					} else {
						canvass.set(0, canvas);
					}
					ViewCallback cb = callbacks.get(this).get(32);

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

		/**
		 * Maps the action to an event code, lets event 16 veto a touch-down, fires event 8 for a
		 * release within 500 ms of the down, then calls the event's own callback with local and
		 * raw coordinates in logical units. Returns true only when that callback exists.
		 */
		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			int eventAction;
			if (callbacks.containsKey(this)) {
				// map the motion action to the script's view command code
				int eventType = 0;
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
					return false;
				}

				eventAction = eventType;

				HashMap<Integer, GameEngine.ViewCallback> viewEvent = callbacks
						.get(this);

				if (eventAction == 1
						&& viewEvent.containsKey(16)
						&& viewEvent.containsKey(eventAction)) {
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
					ViewCallback cb = viewEvent
							.get(16);
					boolean isok = checktrue(callfunc(cb.func, new Object[] {
							this, 16, cb.param,
							(int) localx, (int) localy, (int) rawx, (int) rawy }));
					if (!isok) {
						return false;
					}

				}
				if (eventAction == 4
						&& viewEvent
								.containsKey(8)
						&& event.getEventTime() - event.getDownTime() < 500) {
					ViewCallback cb = viewEvent
							.get(8);
					callfunc(cb.func, new Object[] { this,
							8, cb.param });
				}
				if (viewEvent.containsKey(eventAction)) {
					Vector<Vector<Integer>> points = null;
					int pointcount = 0;
					try {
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

					ViewCallback cb = viewEvent.get(eventAction);
					// With multi-touch, each pointer adds [id, x, y, size in percent, pressure in
					// percent]; pointer x and y stay in pixels, unlike the main coordinates.
					if (pointcount > 0) {
						points = new Vector<Vector<Integer>>();
						for (int i = 0; i < pointcount; i++) {
							int id = 0;
							float x = 0;
							float y = 0;
							float size = 0;
							float pressure = 0;
							try {
								Integer idObj = (Integer) MotionEvent_getPointerId
										.invoke(event, i);
								id = idObj.intValue();
								Float floatObj = (Float) MotionEvent_getX
										.invoke(event, i);
								x = floatObj.floatValue();
								floatObj = (Float) MotionEvent_getY.invoke(
										event, i);

								y = floatObj.floatValue();
								floatObj = (Float) MotionEvent_getSize.invoke(
										event, i);
								size = floatObj.floatValue();
								floatObj = (Float) MotionEvent_getPressure
										.invoke(event, i);
								pressure = floatObj.floatValue();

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

		/**
		 * Event 64 gets the key code, and its truth value decides whether the key is consumed;
		 * event 128 does the same on release.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, GameEngine.ViewCallback> viewEvent = callbacks
						.get(this);
				if (viewEvent.containsKey(64)) {
					ViewCallback cb = viewEvent
							.get(64);
					return checktrue(callfunc(cb.func, new Object[] {
							this, 64, cb.param, keyCode }));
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
					ViewCallback cb = viewEvent
							.get(128);
					return checktrue(callfunc(cb.func, new Object[] {
							this, 128, cb.param, keyCode }));
				}
			}
			return false;
		}

		/**
		 * Non-move trackball actions go to event 256 with x and y multiplied by 1000.
		 */
		@Override
		public boolean onTrackballEvent(MotionEvent event) {
			if (callbacks.containsKey(this))
				if (event.getAction() != MotionEvent.ACTION_MOVE) {
					HashMap<Integer, GameEngine.ViewCallback> viewEvent = callbacks
							.get(this);
					if (viewEvent.containsKey(256)) {
						ViewCallback cb = viewEvent
								.get(256);
						return checktrue(callfunc(cb.func,
								new Object[] { this,
										256, cb.param,
										(int) (event.getX() * 1000.0f),
										(int) (event.getY() * 1000.0f) }));
					}
				}
			return false;
		}

		/**
		 * A container view draws its children, so dispatchDraw captures them for case 85.
		 */
		@Override
		public void drawCanvas(Canvas c) {
			dispatchDraw(c);
		}
	}

	/**
	 * Second listener for slots 10 to 18: values are passed as Doubles instead of integer
	 * thousandths.
	 */
	public class Sensorf implements SensorEventListener,
			PPYGameLocationListener.LocationMonitor {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent evt) {
			// The slot is 10 plus the platform sensor type, matching register_sensor.
			int senType = evt.sensor.getType();
			synchronized (this) {
				synchronized (sensors) {
					if (sensors[10 + senType] != null) {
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
			// Location for slot 10: latitude and longitude as Doubles, then their fractional parts
			// above the floor, e.g. -33.5 gives 0.5.
			synchronized (this) {
				synchronized (sensors) {
					if (sensors[10] != null) {
						Object[] obs = new Object[5];
						obs[0] = Integer.valueOf(10);
						double lat = location.getLatitude();
						double lon = location.getLongitude();
						obs[1] = Double.valueOf(lat);
						obs[2] = Double.valueOf(lon);
						obs[3] = Double.valueOf(lat - Math.floor(lat));
						obs[4] = Double.valueOf(lon - Math.floor(lon));
						callfunc(sensors[10], obs);
					}
				}
			}
		}
	}

    /**
     * Text view with the same touch, key and trackball routing as PView; its default text size
     * follows the scale at creation time.
     */
    class PTextView extends TextView implements ViewToImage {
        public PTextView(Context context) {
            super(context);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleX * DEFAULT_FONT_SIZE);
			setDrawingCacheEnabled(false);
			GameEngine.this.setAnimationCacheEnabled(false);
        }
        /**
         * Same event handling as PView.onTouchEvent, with events 16 and 8 handled before the
         * event's own callback.
         */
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
			} else if (eventType == MotionEvent.ACTION_OUTSIDE) {
				eventType = 512;
			} else if (eventType == MotionEvent.ACTION_POINTER_DOWN) {
				eventType = 1024;
			} else if (eventType == MotionEvent.ACTION_POINTER_UP) {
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
        public boolean onKeyDown(int keyCode,  KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
				if (targetCallbacks.containsKey(64)) {
					ViewCallback callback = targetCallbacks.get(64);
					return checktrue(callfunc(callback.func, new Object[]{this, 64, callback.param, keyCode}));
				}
			}
			return false;
        }
        
        @Override
        public boolean onKeyUp(int keyCode,  KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
				if (targetCallbacks.containsKey(128)) {
					ViewCallback callback = targetCallbacks.get(128);
					return checktrue(callfunc(callback.func, new Object[]{this, 128, callback.param, keyCode}));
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
			draw(canvas); // a leaf view: dispatchDraw would draw no children
		}
    }
    
    /**
     * Image view with the same event routing as PTextView; FIT_XY stretches the image to the
     * view's frame by default.
     */
    class PImageView extends ImageView implements ViewToImage {
        public PImageView(Context context) {
            super(context);
            setDrawingCacheEnabled(false);
			GameEngine.this.setAnimationCacheEnabled(false);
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
			} else if (eventType == MotionEvent.ACTION_OUTSIDE) {
				eventType = 512;
			} else if (eventType == MotionEvent.ACTION_POINTER_DOWN) {
				eventType = 1024;
			} else if (eventType == MotionEvent.ACTION_POINTER_UP) {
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
        public boolean onKeyDown(int keyCode,  KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
				if (targetCallbacks.containsKey(64)) {
					ViewCallback callback = targetCallbacks.get(64);
					return checktrue(callfunc(callback.func, new Object[]{this, 64, callback.param, keyCode}));
				}
			}
			return false;
        }
        
        @Override
        public boolean onKeyUp(int keyCode,  KeyEvent event) {
			if (callbacks.containsKey(this)) {
				HashMap<Integer, ViewCallback> targetCallbacks = callbacks.get(this);
				if (targetCallbacks.containsKey(128)) {
					ViewCallback callback = targetCallbacks.get(128);
					return checktrue(callfunc(callback.func, new Object[]{this, 128, callback.param, keyCode}));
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
			draw(canvas); // a leaf view: dispatchDraw would draw no children
		}
    }

    /**
     * Single-line edit text whose default size follows the scale; key callbacks run after the
     * EditText has handled the key, and either one can consume it.
     */
    class PEditText extends EditText implements ViewToImage {
        public PEditText(Context c) {
            super(c);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, DEFAULT_FONT_SIZE * scaleX);
            setDrawingCacheEnabled(false);
            GameEngine.this.setAnimationCacheEnabled(false);
            setSingleLine();            
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean ret = super.onKeyDown(keyCode, event);
            // Enter hides the soft keyboard after the text field has handled it.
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
            draw(canvas); // a leaf view: dispatchDraw would draw no children
        }
    }

    /**
     * Container view with the same touch, key and trackball routing as PView.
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
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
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
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchEvent = 1024;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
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
                            Vector v = new Vector();
                            v.add(id);
                            v.add((int) x.floatValue());
                            v.add((int) y.floatValue());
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

    
    /**
     * GL view whose input goes straight to the native GL handlers under the engine lock: key down
     * and up use action codes 6 and 7, and the trackball 8 with coordinates multiplied by 1000.
     */
    class PGLView extends GLSurfaceView implements ViewToImage {
        PGLRenderer renderer;

        public PGLView(Context c) {
            super(c);
            try {
            // Asks for 8-bit RGBA with a 16-bit depth buffer; if that throws, the default chooser
            // without depth is used instead.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            getHolder().setFormat(PixelFormat.RGBA_8888);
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
            synchronized (GameEngine.this) {
                return glTouchEvent(event);
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            synchronized (GameEngine.this) {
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
            // translucent. The constructor already chose the RGBA 8888 config, which can only be
            // chosen before the renderer is set.
            setZOrderMediaOverlay(true);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            super.surfaceDestroyed(holder);
        }
    }

    
    /**
     * Each renderer callback enters native code under the engine lock, so GL frames never run
     * during a script call.
     */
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

        /**
         * GL strings are read on the first surface only; later surfaces skip the query but still
         * run glInit.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (GLVENDOR == null) {
                GLVENDOR = gl.glGetString(GL10.GL_VENDOR);
                GLRENDERER = gl.glGetString(GL10.GL_RENDERER);
                GLVERSION = gl.glGetString(GL10.GL_VERSION);
                GLEXTENSIONS = gl.glGetString(GL10.GL_EXTENSIONS);
                OESsupport = GLEXTENSIONS.indexOf("GL_OES_framebuffer_object") != -1;
            }
            synchronized (GameEngine.this) {
                glInit();
            }
        }
    }    
}
