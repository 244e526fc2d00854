/*
 * Started service that reacts to a tap on a game notification: it clears every notification from
 * this app, stops itself and brings the game to the foreground. When the game activity already
 * exists, that activity is relaunched and the engine is told to clear its notification state.
 * Otherwise the package's launch activity is started.
 */
package com.jalvedex.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.LogUtils;

public class PushMessageService extends Service {
    /**
     * Extra key under which the starting intent may carry a notification id; reading it gives 0
     * when it is absent.
     */
    public static final String EXTRA_NAME = "notification_id";
    private Intent messageintent = null;
    private PendingIntent messagependingintent = null;
    private int messagenotificationid = 1000;
    private Notification messagenotification = null;
    private NotificationManager messagenotificationmanager = null;

    public PushMessageService() {
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base implementation calls onStart below, which does the work.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Bundle extra = intent.getExtras();
        int notificationId = extra.getInt(EXTRA_NAME, 0);
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels all of this app's notifications, not only the one that was tapped.
            notificationManager.cancelAll();
        } catch (Exception e) {
            LogUtils.w("Failed in clearNotification:" + e);
        }
        // Disable the service, so that onCreate () gets called the next time it is used
        stopSelf();

        if (CanvasActivity.instance != null) {
            if (LogUtils.D) {
                LogUtils.d("notify: found entryactivity, start child link directly");
            }

            Intent mainIntent = new Intent(this, CanvasActivity.class);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because the activity is started from a service rather than from
            // an activity context.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);

            // The activity and its engine are checked again, so the clear step is skipped when
            // either one is gone.
            if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null) {
                CanvasActivity.instance.engine.clearNotification();
            }
        } else {
            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
            startActivity(launchIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start intents.
        return null;
    }
}
