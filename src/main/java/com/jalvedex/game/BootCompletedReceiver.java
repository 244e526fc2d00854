/*
 * On device boot, picks one stored notification at random from a local key-value database and
 * schedules it to show after its stored delay. Under one fixed key the database holds a Vector of
 * keys as byte arrays. Each key maps to a Vector holding a title, content and optional numeric
 * fields. When the timer fires, the notification is shown through ResumeGameService, but only if
 * no CanvasActivity instance exists by then.
 */
package com.jalvedex.game;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvedex.base.GameConstants;
import com.jalvedex.game.database.PPYGameDatabase;
import com.jalvedex.game.database.PPYGameDatabaseManager;
import com.jalvedex.utils.LogUtils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	final static String DB_NAME = "boot_notification";
	final static String KEY = "boot_notification";
	final int NOTIFICATION_ID = 19870311;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			LogUtils.w("BootCompletedReceiver");
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
				Object obj = getDBInfo(context);
				// Nothing is scheduled when the database, the key list or the chosen entry is
				// missing.
				if(obj == null) return;
				Vector params = (Vector)obj;
				String title,content;
				title = content = null;
				int delaytime = 0;
				// Entry layout: [0] title bytes, [1] content bytes, [2] title key, [3] content
				// key, [4] delay in seconds. Title and content need at least 2 elements and the
				// integers at least 5; a short entry or a wrong type leaves null or 0.
				if(params.size() > 1){
					if(params.get(0) instanceof byte[]){
						title = new String((byte[])params.get(0));
					}
					if(params.get(1) instanceof byte[]){
						content = new String((byte[])params.get(1));
					}
				}
				
				int titleKey = 0;
				int contentKey = 0;
				if(params.size() > 4){
					if(params.get(2) instanceof Integer){
						titleKey = ((Integer)params.get(2)).intValue();
					}
					if(params.get(3) instanceof Integer){
						contentKey = ((Integer)params.get(3)).intValue();
					}
					if(params.get(4) instanceof Integer){
						delaytime = ((Integer)params.get(4)).intValue();
					}
				}
				addNotification(context, title, content, titleKey, contentKey, delaytime, null, null, NOTIFICATION_ID);
				LogUtils.w("addNotification :title: %s, content: %s, delaytime: %d", title, content, delaytime);
			}
		} catch(Exception e) {
			LogUtils.w(e, "failed in addNotification");
		}
	}
	
	private Object getDBInfo(Context context) {
		Object result = null;
		// The static database context is set only for this lookup and set back to null before
		// returning.
		PPYGameDatabase.setContext(context);
		PPYGameDatabase db = PPYGameDatabaseManager.getInstance().openDatabase(DB_NAME, 1);
		if(db != null){
			Object obj = db.kvGet(KEY);
			if(obj != null && obj instanceof Vector){
				Vector values = (Vector)obj;
				if(values.size() > 0){
					Random rand = new Random();
					// E.g. with three stored keys, index 0, 1 or 2 is equally likely. The bytes at
					// that index become a string in the platform charset and are looked up as a
					// second key.
					int index = rand.nextInt(values.size());
					obj = values.get(index);
					if(obj instanceof byte[]){
						String key = new String((byte[])obj);
						result = db.kvGet(key);
					}
				}
			}
		}
		PPYGameDatabase.setContext(null);
		return result;
	}
	
	private int addNotification(final Context context, final String title, final String content, int titleKey, int contentKey, final int delaytime, final ObjNative func, final Object param, Integer id) {
		try {
			final NotificationCallback fcb = new NotificationCallback();
			final int notificationId = fcb.id = id.intValue();
			fcb.func = func;
			fcb.param = param;
			
			// A daemon timer, so its thread does not keep the process alive.
			final Timer timer = new Timer(true);
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					timer.cancel(); // its only task: the timer's thread ends after it
					LogUtils.w("run notification :id: %d, fcb: %s, canvas: %s", notificationId, fcb, CanvasActivity.instance);
					if(CanvasActivity.instance != null){
						// the game is already running, no notification needed
						return;
					}
					Intent it = new Intent(context, ResumeGameService.class);
					// A fresh data URI makes each intent distinct, so PendingIntent does not match
					// it to an earlier one with the same request code 0.
					it.setData(Uri.parse("test://" + System.currentTimeMillis()));
					it.putExtra("notification_id", fcb.id);
					PendingIntent pt = PendingIntent.getService(context, 0, it, PendingIntent.FLAG_IMMUTABLE);
					GameConstants.showStatusBarNotification(context, title, content, 0, pt, fcb.id);
				}
			}, delaytime * 1000);
			// The id is returned at once, before the notification fires; 0 means scheduling
			// failed.
			return fcb.id;
		} catch(Exception e) {
			LogUtils.w(e, "failed in showNotification");
		}
		return 0;
	}
}
