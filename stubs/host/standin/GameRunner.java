/*
 * The start command (not part of `mvn test`'s suite): starts the game server stand-in with a
 * script, launches SplashActivity under Robolectric as Android would, follows it into
 * CanvasActivity, lets the game run, then leaves it as a player would.
 *   mvn test -Dtest=GameRunner [-Dgame.script=FILE] [-Dgame.seconds=N] [-Dgame.png=FILE]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.external.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameRunner {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = new GameServer(new File(System.getProperty("game.script", "stubs/host/example.pge")),
                new File("stubs/host/files"));
        server.start();
        try {
            Activity game = launch(10000);
            runLooper(Integer.getInteger("game.seconds", 5) * 1000L);
            String png = System.getProperty("game.png");
            if (game != null && png != null)
                writePng(game.getWindow().getDecorView(), new File(png));
            if (game != null)
                game.finish();
            runLooper(500);
        } finally {
            server.stop();
        }
    }

    /**
     * Launches SplashActivity and follows it into the game screen, which it returns once that is
     * set up; null when none was started within timeoutMillis.
     */
    public static CanvasActivity launch(long timeoutMillis) {
        // Frames come as runLooper moves the clock on, so that a view animation repeating for ever
        // does not keep Robolectric's idle() running frame after frame.
        ShadowChoreographer.setPaused(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            runLooper(10);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(CanvasActivity.class.getName()))
                return Robolectric.buildActivity(CanvasActivity.class, next).setup().get();
        }
        return null;
    }

    /**
     * Runs the main looper for millis of real time, as the device's would. Robolectric's clock is
     * kept at the wall clock: GameEngine, being shadowed, reads Robolectric's clock where it calls
     * System.currentTimeMillis (its timers), while CanvasActivity's tick thread reads the wall clock.
     */
    public static void runLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("pge: screen written to " + file);
    }
}
