package com.jalvedex.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.database.PPYGameDatabase;
import com.jalvedex.game.database.PPYGameDatabaseManager;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class GameEngine extends AbsoluteLayout implements SensorEventListener, PPYGameLocationListener.LocationMonitor, PPYBilling15.BillingDelegate {
   private static final Random[] rand = new Random[8];
   public Vector<Bitmap> buffers;
   File file_path;
   Canvas g;
   int lh;
   int lw;
   int orientation;
   public int room;
   private SoundPool sound;
   GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
   float scaleX = 1f;
   float scaleY = 1f;
   WeakHashMap<View, HashMap<Integer, GameEngine.ViewCallback>> callbacks = new WeakHashMap();
   WeakHashMap<View, Integer> bgcolors = new WeakHashMap();
   WeakHashMap<View, Vector> image_requests = new WeakHashMap();
   WeakHashMap<View, Vector> frame_requests = new WeakHashMap();
   HashMap<View, Drawable> delay_updates = new HashMap();
   Vector<MediaPlayer> medias = new Vector();
   private Vector<PPYSoundPlayer> soundPlayers = new Vector<PPYSoundPlayer>();
   Matrix current_matrix = null;
   HashMap<Matrix, HashMap<String, WeakReference<Bitmap>>> bitmap_reverse = new HashMap();
   // timers ordered by their next firing time
   public PriorityQueue<GameEngine.ViewTimer> timers = new PriorityQueue<GameEngine.ViewTimer>(10, new Comparator<GameEngine.ViewTimer>() {
      @Override
      public int compare(GameEngine.ViewTimer timer, GameEngine.ViewTimer other) {
         return timer == other ? 0 : (timer.next - other.next > 0L ? 1 : -1);
      }
   });
   String GLVENDOR;
   String GLRENDERER;
   String GLVERSION;
   String GLEXTENSIONS;
   boolean OESsupport;
   Context context;
   Paint canvasFont;
   Object currentFont;

   public static byte[] decompress(byte[] data) {
      Inflater decompresser = new Inflater();
      decompresser.setInput(data);
      ByteArrayOutputStream o = new ByteArrayOutputStream(1);

      try {
         byte[] buf = new byte[1024];

         while(!decompresser.finished()) {
            int i = decompresser.inflate(buf);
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

         decompresser.end();
      }

      return null;
   }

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

         compresser.end();
      }

      return null;
   }

   private Object javafunc(int type, int argc, Object[] args, int PC) {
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
            case 0: {
               long currentTime = ((Number)args[0]).intValue() + System.currentTimeMillis();
               Thread.yield();

               while(currentTime > System.currentTimeMillis()) {
                  Thread.yield();
               }

               return null;
            }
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
            case 3:
               return new byte[]{(byte)((Number)args[0]).intValue()};
            case 4:
               return Integer.toHexString(((Number)args[0]).intValue()).getBytes();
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
            case 6:
               i = (int)System.currentTimeMillis();
               if(argc != 0) {
                  result = new Integer(i / ((Number)args[0]).intValue());
               } else {
                  result = new Integer(i);
               }
               break;
            case 8:
               if((result = args[0]) instanceof Integer) {
                  n = ((Number)result).intValue();
                  result = new Integer(sin(n));
               } else {
                  result = new Double(Math.sin(((Double)result).doubleValue() * 3.141592653589793D / 180.0D));
               }
               break;
            case 9:
               if((result = args[0]) instanceof Integer) {
                  n = ((Number)result).intValue();
                  result = new Integer(sin(90 - n));
               } else {
                  result = new Double(Math.cos(((Double)result).doubleValue() * 3.141592653589793D / 180.0D));
               }
               break;
            case 12:
               return args[0];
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
                  sep = new byte[1];
                  limit = 0;
               }

               Vector parts = new Vector();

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

                  if(argc > 1 || pos > 0) {
                     byte[] part = new byte[pos];
                     System.arraycopy(src, 0, part, 0, pos);
                     parts.addElement(part);
                  }

                  byte[] rest = new byte[src.length - pos - sep.length];
                  System.arraycopy(src, pos + sep.length, rest, 0, src.length - pos - sep.length);
                  src = rest;
               }

               if(argc > 1 || src.length > 0) {
                  parts.addElement(src);
               }

               return parts;
            }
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
                     // only a 34-byte needle stops at its first occurrence; otherwise the last one wins
                     if(k == 34) {
                        break;
                     }

                     last = start;
                  }

                  ++start;
               }

               return new Integer(start);
            }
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
                     i += to.length - 1;
                     src = replaced;
                  }
               }

               return src;
            }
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
                     byte[] bytes = new byte[in.read() | in.read() << 8];
                     in.read(bytes);
                     values.addElement(bytes);
                  } else if(opt == 111) {
                     values.addElement(LangUtils.loads(in));
                  }
               }

               return values;
            }
            case 34:
               return LangUtils.dumps(args[0]);
            case 35:
               return LangUtils.loads((byte[])args[0]);
            case 36:
               if(argc == 2) {
                  return LangUtils.utf8_encode(LangUtils.utf8_decode(args[0]).substring(((Number)args[1]).intValue()));
               }

               return LangUtils.utf8_encode(LangUtils.utf8_decode(args[0]).substring(((Number)args[1]).intValue(), ((Number)args[2]).intValue()));
            case 37:
               result = new Integer(LangUtils.utf8_decode(args[0]).length());
               break;
            case 38:
               return LangUtils.utf8_encode(LangUtils.utf8_decode(args[0]).toLowerCase());
            case 39:
               return LangUtils.utf8_encode(LangUtils.utf8_decode(args[0]).toUpperCase());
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
            case 47:
               if((result = args[0]) instanceof byte[]) {
                  return IOUtils.md5((byte[])result).getBytes();
               }

               return null;
            case 49:
            case 51:
            case 53:
            case 54:
            case 55:
            case 57:
            case 58:
               return null;
            case 50:
               this.gdrawLine(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
               break;
            case 52:
               this.gdrawRect(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
               break;
            case 56:
               this.gfillRect(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
               break;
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
            case 66:
               this.gdrawImage(this.buffers.get(((Number)args[0]).intValue()), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), argc == 3?0:((Number)args[3]).intValue());
               break;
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
               result = new Integer(((vFont)args[0]).addColor(((Number)args[2]).intValue(), (byte)((Number)args[1]).intValue()));
               break;
            case 79:
               ((vFont)args[0]).setColorIndex(((Number)args[1]).intValue());
               break;
            case 80:
               this.g.clipRect(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue(), ((Number)args[3]).intValue());
               break;
            case 81:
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

               if(o instanceof View) {
                  View view1 = (View)o;
                  Bitmap b2 = Bitmap.createBitmap(view1.getWidth(), view1.getHeight(), format);
                  result = b2;
                  Canvas c = new Canvas(b2);
                  ((ViewToImage)view1).drawCanvas(c);
                  break;
               }

               return null;
            }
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
            case 92:
               vector = new Vector();
               vector.addElement(new Integer(173));
               vector.addElement(new Integer(this.room));

               for(i = 0; i < args.length; ++i) {
                  vector.addElement(args[i]);
               }

               EngineManager.papaya().send(vector);
               break;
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
            case 97: {
               final String murl = LangUtils.utf8_decode(args[0]);
               EngineManager.runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                     GameEngine.this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(murl)));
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
            case 111: {
               String url = LangUtils.utf8_decode(args[0]);
               if(url.length() > 0) {
                  CacheFileDescriptor descriptor = EngineManager.getGameCache().cacheOrBundleFD(url);
                  if(descriptor != null) {
                     MediaPlayer player = new MediaPlayer();

                     try {
                        player.setAudioStreamType(3);
                        descriptor.setMediaDataSource(player);
                        player.prepare();
                     } catch (Exception e) {
                        LogUtils.w("after stop failded in creating audio %s, ex:%s", url, e.toString());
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
                  ViewTimer timer1 = (ViewTimer)o;
                  // failures while rescheduling are ignored
                  try {
                     this.timers.remove(timer1);
                     timer1.next = System.currentTimeMillis() + (argc == 1?timer1.interval:((Integer)args[1]).intValue());
                     this.timers.add(timer1);
                  } catch (Exception e) {
                  }
               }
               break;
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
                  ViewTimer timer2 = (ViewTimer)o;
                  // failures while pausing are ignored
                  try {
                     this.timers.remove(timer2);
                     timer2.next = System.currentTimeMillis() + 2592000000L;
                     this.timers.add(timer2);
                  } catch (Exception e) {
                  }
               }
               break;
            case 114:
               if((o = args[0]) instanceof MediaPlayer) {
                  ((MediaPlayer)o).stop();
                  break;
               }

               if(o instanceof PPYSoundPlayer) {
                  try {
                     int id = ((PPYSoundPlayer)o).getPlayID();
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
                  ViewTimer timer3 = (ViewTimer)o;
                  // failures while stopping are ignored
                  try {
                     this.timers.remove(timer3);
                  } catch (Exception e) {
                  }
               }
               break;
            case 115:
               if((o = args[0]) instanceof MediaPlayer) {
                  this.medias.remove(o);
                  ((MediaPlayer)args[0]).release();
                  break;
               }

               if(o instanceof PPYSound) {
                  try {
                     PPYSound s = (PPYSound)o;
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
            case 123: {
               Bitmap bitmap = (Bitmap)args[0];
               String format = LangUtils.utf8_decode(args[1]);
               int q;
               if(argc > 2) {
                  q = LangUtils.intValue(Integer.valueOf(2));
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
            case 124: {
               Bitmap bitmap = (Bitmap)args[0];
               if(bitmap != null) {
                  MediaStore.Images.Media.insertImage(this.getContext().getContentResolver(), bitmap, "Acme", "Acme Arcade");
               }
               break;
            }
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
                     LogUtils.e(e, "get failed : PC %d", Integer.valueOf(PC));
                  }
               }

               return null;
            case 151:
               str = LangUtils.utf8_decode(args[0]);
               if((argc > 1 ? ((Number)args[1]).intValue() : 1) == 0) {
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
            case 153:
               if(args[1] instanceof CacheFileDescriptor) {
                  i = ((Number)args[0]).intValue();
                  CacheFileDescriptor cfd = (CacheFileDescriptor)args[1];
                  if(i == 0) {
                     result = new Integer(cfd.isDirectory());
                  } else if(i == 1) {
                     result = new Integer(cfd.length());
                  }
               }
               break;
            case 154:
               if(args[1] instanceof CacheFileDescriptor) {
                  i = ((Number)args[0]).intValue();
                  CacheFileDescriptor cfd = (CacheFileDescriptor)args[1];
                  if(i == 0) {
                     return IOUtils.dataFromStream(cfd.openInput());
                  }

                  if(i == 1) {
                     if(cfd.writeData((byte[])args[2])) {
                        result = new Integer(1);
                     } else {
                        result = new Integer(0);
                     }
                  } else if(i == 2) {
                     if(cfd.remove()) {
                        result = new Integer(1);
                     } else {
                        result = new Integer(0);
                     }
                  } else if(i == 3) {
                     return cfd.subFiles();
                  } else if(i == 4) {
                     if(CacheFileDescriptor.move(cfd, (CacheFileDescriptor)args[2])) {
                        result = new Integer(1);
                     } else {
                        result = new Integer(0);
                     }
                  } else if(i == 5) {
                     if(CacheFileDescriptor.copy(cfd, (CacheFileDescriptor)args[2])) {
                        result = new Integer(1);
                     } else {
                        result = new Integer(0);
                     }
                  } else if(i == 6) {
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
            case 155:
               str = LangUtils.utf8_decode(args[0]);
               if(EngineManager.getGameCache().existResource(str)) {
                  result = new Integer(1);
               } else {
                  result = new Integer(0);
               }
               break;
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
            case 163:
               return this;
            case 164:
               ((ViewGroup)args[0]).addView((View)args[1]);
               return args[0];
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
            case 166:
               ((ViewGroup)((View)args[0]).getParent()).removeView((View)args[0]);
               break;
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
            case 173:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               n = ((Integer)args[1]).intValue();
               if(n == 0) {
                  if(argc == 2) {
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
                     n = ((TextView)v).getGravity();
                     if(n == 3) {
                        j = 0;
                     } else if(n == 1) {
                        j = 1;
                     } else if(n == 5) {
                        j = 2;
                     } else {
                        j = 0;
                     }

                     return new Integer(j);
                  }

                  if(argc == 3) {
                     if((i = ((Integer)args[2]).intValue()) == 0) {
                        ((TextView)v).setGravity(3);
                     } else if(i == 1) {
                        ((TextView)v).setGravity(1);
                     } else if(i == 2) {
                        ((TextView)v).setGravity(5);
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
                  if(argc == 3) {
                     ((EditText)v).setSingleLine(((Integer)args[2]).intValue() == 0);
                  }
                  break;
               }

               if(n == 8) {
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
            case 174:
            case 309: {
               HashMap<Integer, GameEngine.ViewCallback> cb;
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               n = ((Integer)args[1]).intValue();
               if(this.callbacks.containsKey(v)) {
                  cb = this.callbacks.get(v);
               } else {
                  cb = new HashMap<Integer, GameEngine.ViewCallback>();
                  this.callbacks.put(v, cb);
               }

               // each set bit of the mask is one callback slot
               for(i = 1; i <= n; i += i) {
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
            case 176:
               result = new Integer(((GameEngine.ViewTimer)args[0]).repeat > 0 ? 1 : 0);
               break;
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
            case 180:
               str = LangUtils.utf8_decode(args[0]);
               if(EngineManager.getGameCache().expireResource(str)) {
                  result = new Integer(1);
               } else {
                  result = new Integer(0);
               }
               break;
            case 193:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
                  return new Integer(v.getVisibility() == 0?1:0);
               }

               if(argc == 2) {
                  v.setVisibility(((Integer)args[1]).intValue() == 1?0:8);
                  break;
               }

               return null;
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
            case 195:
               if(!((o = args[0]) instanceof View)) {
                  return null;
               }

               v = (View)o;
               result = v;
               if(argc == 1) {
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
                  v.measure(i == -1?0:View.MeasureSpec.makeMeasureSpec(i, 1073741824), 0);
                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight(), lp.x, lp.y));
                  break;
               }

               if(argc == 3) {
                  i = (int)(((Integer)args[1]).intValue() * this.scaleX);
                  j = i == -1?0:View.MeasureSpec.makeMeasureSpec(i, 1073741824);
                  int height = (int)(((Integer)args[2]).intValue() * this.scaleY);
                  int heightSpec = height == -1?0:View.MeasureSpec.makeMeasureSpec(height, 1073741824);
                  v.measure(j, heightSpec);
                  lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                  v.setLayoutParams(new AbsoluteLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight(), lp.x, lp.y));
               }
               break;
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

               if(argc == 2 && args[1] == null) {
                  synchronized(this.image_requests) {
                     this.image_requests.remove((View)args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove((View)args[0]);
                  }

                  synchronized(this.delay_updates) {
                     this.delay_updates.remove((View)args[0]);
                  }

                  if(args[0] instanceof ImageView) {
                     ImageView iv = (ImageView)args[0];
                     iv.setImageDrawable(null);
                  } else {
                     v.setBackgroundDrawable(null);
                  }
               } else if(argc == 2 && args[1] instanceof Bitmap) {
                  synchronized(this.image_requests) {
                     this.image_requests.remove((View)args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove((View)args[0]);
                  }

                  synchronized(this.delay_updates) {
                     this.delay_updates.remove((View)args[0]);
                  }

                  if(args[0] instanceof ImageView) {
                     ((ImageView)args[0]).setImageBitmap((Bitmap)args[1]);
                  } else {
                     v.setBackgroundDrawable(new BitmapDrawable((Bitmap)args[1]));
                  }
               } else if(argc == 2 && args[1] instanceof Drawable) {
                  synchronized(this.image_requests) {
                     this.image_requests.remove((View)args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove((View)args[0]);
                  }

                  synchronized(this.delay_updates) {
                     this.delay_updates.remove((View)args[0]);
                  }

                  if(args[0] instanceof ImageView) {
                     ((ImageView)args[0]).setImageDrawable((Drawable)args[1]);
                  } else {
                     v.setBackgroundDrawable((Drawable)args[1]);
                  }
               } else if(argc >= 2 && argc <= 4 && args[1] instanceof byte[]) {
                  synchronized(this.image_requests) {
                     this.image_requests.remove((View)args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove((View)args[0]);
                  }

                  String fn = LangUtils.utf8_decode(args[1]);
                  Bitmap bitmapResult = null;
                  HashMap<String, WeakReference<Bitmap>> rev = this.bitmap_reverse.get(this.current_matrix);
                  if(rev != null && rev.containsKey(fn)) {
                     bitmapResult = rev.get(fn).get();
                  }

                  if(bitmapResult != null) {
                     synchronized(this.delay_updates) {
                        this.delay_updates.remove((View)args[0]);
                     }

                     if(args[0] instanceof ImageView) {
                        ((ImageView)args[0]).setImageBitmap(bitmapResult);
                     } else {
                        v.setBackgroundDrawable(new BitmapDrawable(bitmapResult));
                     }
                  } else {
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
                     this.image_requests.remove((View)args[0]);
                  }

                  synchronized(this.frame_requests) {
                     this.frame_requests.remove((View)args[0]);
                  }

                  Vector frames = new Vector();
                  frames.add(Integer.valueOf(0));

                  int k;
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
            case 200: {
               RotateAnimation rta = new RotateAnimation(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue() * this.scaleX, ((Integer)args[3]).intValue() * this.scaleY);
               result = rta;
               rta.setStartOffset(((Integer)args[4]).intValue());
               rta.setDuration(((Integer)args[5]).intValue());
               break;
            }
            case 201: {
               ScaleAnimation sca = new ScaleAnimation((float)(((Integer)args[0]).intValue() * 0.01), (float)(((Integer)args[1]).intValue() * 0.01), (float)(((Integer)args[2]).intValue() * 0.01), (float)(((Integer)args[3]).intValue() * 0.01), ((Integer)args[4]).intValue() * this.scaleX, ((Integer)args[5]).intValue() * this.scaleY);
               result = sca;
               sca.setStartOffset(((Integer)args[6]).intValue());
               sca.setDuration(((Integer)args[7]).intValue());
               break;
            }
            case 202: {
               AlphaAnimation ala = new AlphaAnimation((float)(((Integer)args[0]).intValue() * 0.01), (float)(((Integer)args[1]).intValue() * 0.01));
               result = ala;
               ala.setStartOffset(((Integer)args[2]).intValue());
               ala.setDuration(((Integer)args[3]).intValue());
               break;
            }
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
               CanvasActivity inst = CanvasActivity.instance;
               LogUtils.w("unsupported getchatview");
               break;
            }
            case 210:
               LogUtils.w("Don't support getmytableid in this engine");
               break;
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
            case 216:
               if((o = args[0]) instanceof PWebView || o instanceof WebView) {
                  ((WebView)o).loadUrl(LangUtils.utf8_decode(args[1]));
                  LogUtils.w("unsupported openurl for PWebView");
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
            case 220: {
               WindowManager wm = (WindowManager)this.getContext().getSystemService("window");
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
            case 221: {
               BitmapDrawable drawable1 = new BitmapDrawable((Bitmap)args[0]);
               result = drawable1;
               drawable1.setTileModeX(Shader.TileMode.values()[argc <= 1?2:((Integer)args[1]).intValue()]);
               drawable1.setTileModeY(Shader.TileMode.values()[argc > 2?((Integer)args[2]).intValue():2]);
               break;
            }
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
            case 224:
               if((o = args[0]) instanceof Integer) {
                  return Integer.valueOf((int)Math.sqrt(((Integer)o).intValue()));
               }

               return Double.valueOf(Math.sqrt(((Double)o).doubleValue()));
            case 226:
               m = (Matrix)args[0];
               result = m;
               this.current_matrix = m;
               break;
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
            case 229:
               if(argc < 2 || !((o = args[0]) instanceof Matrix)) {
                  return null;
               }

               m = (Matrix)o;
               result = m;
               m.postConcat((Matrix)args[1]);
               break;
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
            case 351:
               if(argc >= 1) {
                  return !(argc <= 2 || args[2] == null)?(Object)Integer.valueOf(this.requestManager.addPost(LangUtils.utf8_decode(args[0]), false, (ObjNative)args[1], args[2], argc > 3?((Integer)args[3]).intValue():0, argc > 4?args[4]:null)):(Object)Integer.valueOf(this.requestManager.add(LangUtils.utf8_decode(args[0]), false, argc > 1?(ObjNative)args[1]:null, argc > 3?((Integer)args[3]).intValue():0, argc > 4?args[4]:null));
               }

               return null;
            case 352:
               if(argc >= 1) {
                  return this.requestManager.add(LangUtils.utf8_decode(args[0]), true, argc > 1?(ObjNative)args[1]:null, argc > 2?args[2]:null);
               }

               return null;
            case 353:
               for(i = 0; i < argc; ++i) {
                  this.requestManager.cancel((Integer)args[i]);
               }
               break;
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
            case 365:
               return 9;
            case 367:
               LogUtils.w("Don't support robotquit in this engine");
               break;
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

               if(argc == 3 && args[1] instanceof byte[]) {
                  String fieldName = LangUtils.utf8_decode(args[1]);
                  Class cls = args[0] instanceof Class ? (Class)args[0] : args[0].getClass();

                  try {
                     cls.getField(fieldName).set(args[0], args[2]);
                  } catch (Exception e) {
                     LogUtils.e(e, "put failed : PC %d", Integer.valueOf(PC));
                  }
               }

               return null;
            case 481:
               EngineManager.runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                     PPYBillingManager.initPurchase(CanvasActivity.instance);
                  }
               });
               break;
            default:
               return this.javafunc2(type, argc, args, PC);
         }

         return result;
      } catch (Exception e) {
         LogUtils.e(e, "exception in func PC:%d", Integer.valueOf(PC));
         return null;
      }
   }

   interface ViewToImage {
      void drawCanvas(Canvas canvas);
   }

   class ViewTimer {
      ObjNative callback;
      int interval;
      long next = 0L;
      int count = 0;
      int repeat = -1;
      Object param = null;
   }

   class ViewFont {
      int size = 14;
      int style = 0;
      String name = null;
   }

   class ViewCallback {
      ObjNative func;
      Object param;
   }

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
}
