/*
 * Robolectric tests for the service that handles a tapped notification. With a game running, it
 * clears the app's notifications and starts CanvasActivity. With no game screen, it starts
 * SplashActivity. A second test checks that starting ResumeGameService with an id does not call
 * the script function that id was registered with.
 */
package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.ResumeGameService;
import com.jalvedex.game.ScriptedGame;
import com.jalvedex.game.external.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds the service with an intent whose "notification_id" extra holds id, then runs onCreate
     * and onStartCommand with flags 0 and start id 1.
     */
    private void startService(Class<? extends Service> service, int id) {
        Robolectric.buildService(service, new Intent(app, service).putExtra("notification_id", id)).create().startCommand(0, 1);
    }

    @Test
    public void clearsTheNotificationsAndOpensTheGameScreen() throws Exception {
        // The last argument of the script's call, 7, is the id that ResumeGameService gets later
        // on.
        try (ScriptedGame game = ScriptedGame.start("function start\n 441 \"Later\" \"\" 0 0 30 @later \"p\" 7\nend\n")) {
            assertTrue(game.await("pge: call start() -> null"));
            // The notification is posted under id 1000, the same id the service is given just
            // below.
            GameConstants.showStatusBarNotification(app, "News", "A message", 0, null, 1000);
            startService(PushMessageService.class, 1000);
            assertEquals(0, shadowOf(nm).size());
            assertEquals(CanvasActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            startService(ResumeGameService.class, 7);
            // Only the output trace is checked: no "call later(" line appears after
            // ResumeGameService has started with id 7.
            assertFalse(game.output().contains("call later("));
        }
    }

    @Test
    public void opensTheLauncherWhenThereIsNoGameScreen() {
        startService(PushMessageService.class, 5);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
