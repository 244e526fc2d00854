/*
 * Checks how notifications requested by the game script reach the player, using Robolectric. In
 * the first test, a notification comes due after the game screen has finished, and it is posted
 * with the script's title and text. Tapping it starts ResumeGameService, which clears the
 * notification and opens SplashActivity. In the second test the game stays live: nothing is
 * posted, and the service calls the script back only for an id that was scheduled. In the third, a
 * boot broadcast posts a notification the script saved in the game database. Each test polls the
 * looper because posting happens asynchronously.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalvedex.game.database.PPYGameDatabaseManager;
import com.jalvedex.game.external.SplashActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Each test instance reads the Robolectric application; it serves both for system services and
     * for shadow queries of started services and activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lists what the shadow NotificationManager currently shows, so a notification that has been
     * cancelled no longer counts.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Runs the game's looper until done holds, for at most 5 s. */
    private void await(ScriptedGame game, BooleanSupplier done) {
        // The deadline is 5000 ms of wall-clock time. On timeout the loop returns without failing,
        // so callers must assert the condition afterwards.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            game.run(20);
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and startId 1, passing the id as the
     * "notification_id" extra, as a tap would.
     */
    private void startService(Class<? extends Service> service, int id) {
        Robolectric.buildService(service, new Intent(app, service).putExtra("notification_id", id)).create().startCommand(0, 1);
    }

    @Test
    public void dueAfterTheGameScreenHasGoneShowsANotificationThatOpensTheGame() throws Exception {
        // The value stored in $id is the 7 given as the line's last argument, so the script knows
        // the id before the screen closes.
        try (ScriptedGame game = ScriptedGame.start("function start\n $id = 441 \"Bonus\" \"Spins are ready\" 0 0 1 @later \"p\" 7\nend\n")) {
            assertTrue(game.await("pge: call start() -> null"));
            assertEquals(7, game.var("id"));
            // The notification only shows once the game screen is gone; the next test checks that
            // nothing shows while it is live.
            game.activity.finish();
            await(game, () -> !posted().isEmpty());
            assertEquals(1, posted().size());
            Notification n = posted().get(0);
            assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Spins are ready", n.extras.getString(Notification.EXTRA_TEXT));
            // The small icon must be the application's own icon resource.
            assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());

            // Sending the content intent only records a service start. The test reads that intent
            // back and runs the service itself.
            n.contentIntent.send();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(ResumeGameService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(ResumeGameService.class, started).create().startCommand(0, 1);
            // Running the service removes the posted notification before SplashActivity is
            // started.
            assertTrue(posted().isEmpty());
            assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withTheGameLiveNothingShowsAndTheServiceRunsTheCallbackOfAScheduledIdOnly() throws Exception {
        // The two requests differ in title, in the number before @later and in id. The wait below
        // ends when the log reports that id 8 ran.
        try (ScriptedGame game = ScriptedGame.start("function start\n 441 \"Now\" \"\" 0 0 0 @later \"q\" 8\n"
                + " 441 \"Later\" \"\" 0 0 30 @later \"p\" 7\nend\nfunction later\n print 'called'\nend\n")) {
            assertTrue(game.await("pge: call start() -> null"));
            await(game, () -> ShadowLog.getLogs().toString().contains("run notification :id: 8"));
            // Runs 200 ms more, so that a late post would be seen before asserting that none
            // happened.
            game.run(200);
            assertTrue(posted().isEmpty());

            // Id 7 was scheduled, so the script's later function is called with 7 and "p", and
            // CanvasActivity is started again.
            startService(ResumeGameService.class, 7);
            assertTrue(game.output().contains("pge: call later(7, \"p\") -> null"));
            assertEquals(CanvasActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            startService(ResumeGameService.class, 99);
            // The split length minus one counts occurrences. Exactly one "print called" means that
            // id 99, never scheduled, made no call.
            assertEquals(1, game.output().split("pge: print called").length - 1);
        }
    }

    @Test
    public void bootSchedulesASavedNotificationAndABootWithNothingSavedDoesNothing() throws Exception {
        // A boot with nothing saved makes the receiver log its name without adding any
        // notification.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogs().toString().contains("BootCompletedReceiver"));
        assertFalse(ShadowLog.getLogs().toString().contains("addNotification"));
        // Start leaves a record under the key boot_notification that names n1, and n1's entry
        // holds the title and text later found on the posted notification.
        try (ScriptedGame game = ScriptedGame.start("function start\n $db = 368 1 \"boot_notification\"\n"
                + " 369 $db \"boot_notification\" [\"n1\"]\n 369 $db \"n1\" [\"Come back\" \"Your spins wait\" 0 0 1]\nend\n")) {
            assertTrue(game.await("pge: call start() -> null"));
            // While the game is live, saving the record posts nothing.
            assertTrue(posted().isEmpty());
            game.activity.finish();

            // After the screen has finished, a second boot broadcast reads the saved record and
            // posts it.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            await(game, () -> !posted().isEmpty());
            assertEquals(1, posted().size());
            assertEquals("Come back", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Your spins wait", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            // The database manager is a shared instance, so the saved record is cleared even on
            // failure; otherwise it would reach other tests.
            PPYGameDatabaseManager.getInstance().clear();
        }
    }
}
