package com.jalvedex.game;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.game.svg.SVGParser;
import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

public class GameEngine extends AbsoluteLayout implements SensorEventListener, PPYGameLocationListener.LocationMonitor,
		PPYBilling15.BillingDelegate {
	GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
	Context context;

	private SoundPool sound;

	float scaleX = 1, scaleY = 1;

	private Object javafunc2(int func, int count, Object[] args, int pc) {
		try {
			if (func == 464) {
				PVideoView pVideoView = new PVideoView(this.getContext());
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
					ObjJavaCallback callback = new ObjJavaCallback();
					callback.obj = args[0];
					callback.func = LangUtils.utf8_decode(args[1]);
					return callback;
				}
			} else if (func == 472) {
				if (count == 1) {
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
				Object o1 = args[0];
				return o1 instanceof Integer ? (Object) new Integer(
						(int) (180 * Math.atan(((Integer) o1).intValue() / 100.0) / Math.PI))
						: new Double(
								180 * Math.atan(((Double) o1).doubleValue())
										/ Math.PI);
			} else if (func == 431) {
				Object o1 = args[0], o2 = args[1];
				return o1 instanceof Integer ? (Object) new Integer(
						(int) (180 * Math.atan2(((Integer) o1).intValue(),
								(Integer) o2) / Math.PI)) : new Double(
						180 * Math.atan2(((Double) o1).doubleValue(),
								(Double) o2) / Math.PI);
			} else if (func == 432) {
				Object o1 = args[0];
				return o1 instanceof Integer ? (Object) new Integer(
						(int) (180 * Math.asin(((Integer) o1).intValue() / 100.0) / Math.PI))
						: new Double(
								180 * Math.asin(((Double) o1).doubleValue())
										/ Math.PI);
			} else if (func == 433) {
				Object o1 = args[0];
				return o1 instanceof Integer ? (Object) new Integer(
						(int) (180 * Math.acos(((Integer) o1).intValue() / 100.0) / Math.PI))
						: new Double(
								180 * Math.acos(((Double) o1).doubleValue())
										/ Math.PI);
			} else if (func == 438) {
				return new Integer(requestManager.listAchievements(
						(ObjNative) args[0], count > 1 ? args[1] : null));
			} else if (func == 439) {
				return new Integer(requestManager.unlockAchievements(
						((Integer) args[0]).intValue(), (ObjNative) args[1],
						count > 2 ? args[2] : null));
			} else if (func == 479) {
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
				return GameUtils.isNetworkAvailable(CanvasActivity.instance) ? new Integer(1) : new Integer(0);
			} else if (func == 370) {
				try {
					if (count == 1) {
						return new PPYMenu(
								LangUtils.utf8_decode((Object) args[0]));
					} else if (count == 2) {
						PPYMenu menu = new PPYMenu(
								LangUtils.utf8_decode((Object) args[0]));
						if (args[1] instanceof ObjNative) {
							menu.setAction((ObjNative) args[1]);
						}
						return menu;
					} else if (count >= 3) {
						PPYMenu menu = new PPYMenu(
								LangUtils.utf8_decode((Object) args[0]));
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
					loadResTable(LangUtils.utf8_decode(args[0]),
							count > 1 ? (Integer) args[1] == 1 : false,
							count > 2 ? (ObjNative) args[2] : null,
							count > 3 ? args[3] : null);
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 379) {
				try {
					return parseXML(LangUtils.utf8_decode((Object) args[0]),
							count > 1 ? (Integer) args[1] == 1 : false);
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 359) {
				try {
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
						puserdata.put("secret", (int)(System.currentTimeMillis() / 1000.0));
					}
					return requestManager.addQuery("add_payment", puserdata,
							count > 1 ? (ObjNative) args[1] : null, count > 2 ? args[2]
									: null);
				} catch (Exception ex) {
					LogUtils.e(ex, "exception in func PC:%d", pc);
				}
			} else if (func == 357) {
				if (count >= 1 && EngineManager.getGameSession().getUID() > 0) {
					String purchaseId = LangUtils.utf8_decode(args[0]);
					PPYBillingManager.getBilling().purchase(CanvasActivity.instance, this, purchaseId,
							count > 1 ? LangUtils.utf8_decode(args[1]) : "");
				} else {
					LogUtils.w("can't find purchase id or not logined.");
				}
			} else if (func == 376) {
				try {
					String fileName = LangUtils.utf8_decode(args[0]);
					if (fileName.length() > 0) {
						CacheFileDescriptor fd = EngineManager.getGameCache().cacheOrBundleFD(fileName);
						if (fd != null) {
							try {
								int soundid = fd.loadSound(sound, 1);
								if (soundid >= 0) {
									PPYSound s = new PPYSound(soundid);
									return s;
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

}
