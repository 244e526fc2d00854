/*
 * Service started from a notification. It cancels all of the app's notifications, stops itself and
 * brings the game forward. If a CanvasActivity instance exists, it relaunches that activity with a
 * launcher intent and passes the callback stored under the notification ID to the engine.
 * Otherwise it starts the package's launch activity.
 */
package com.jalvedex.game;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalvedex.utils.LogUtils;

public class ResumeGameService extends Service {
	public static final String EXTRA_NAME = "notification_id";
	
	/**
	 * onStart is the older start entry point; the default onStartCommand still calls it.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The ID comes from the EXTRA_NAME extra, with 0 when the key is absent.
		int notifyID=intent.getExtras().getInt(EXTRA_NAME, 0);
		try {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Exception e) {
            LogUtils.w("Failed in clearNotification:" + e);
        }
		// stopSelf only asks the system to stop the service; the rest of this call still runs.
		stopSelf();
		if(CanvasActivity.instance!=null){
		    if (LogUtils.D) LogUtils.d("notify: found entryactivity, start child link directly");
		    Intent newIntent = new Intent(this, CanvasActivity.class); 
		    newIntent.setAction(Intent.ACTION_MAIN);
		    newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(newIntent);
		    if(CanvasActivity.instance !=null && CanvasActivity.instance.engine!=null){
		    	// Removes the callback registered for this ID and calls its func with id and
		    	// param. The engine's remaining notifications are cleared whether or not a
		    	// callback was found.
		    	NotificationCallback notify=CanvasActivity.instance.engine.popNotification(notifyID);
		    	if(notify!=null && notify.func!=null){
		    		CanvasActivity.instance.engine.callfunc(notify.func, new Object[]{notify.id,notify.param});
		    	}
		    	CanvasActivity.instance.engine.clearNotification();
		    }
		}
		else {
		    startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
