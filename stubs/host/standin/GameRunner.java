/*
 * The start command (not part of `mvn test`'s suite): starts the game server stand-in with a
 * script, tells Robolectric's MediaPlayer about the game files it can play (hostMedia), launches
 * SplashActivity under Robolectric as Android would, follows it into CanvasActivity, lets the game
 * run, then leaves it as a player would.
 *   mvn test -Dtest=GameRunner [-Dgame.script=FILE] [-Dgame.seconds=N] [-Dgame.png=FILE] [-Dgame.debug=true]
 * game.debug=true makes it a debug build (BaseConfig.DEV_BUILD): its game screen opens the debugger's
 * sockets, ports 1240 and 1241.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.jalvedex.base.BaseConfig;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.external.SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameRunner {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = new GameServer(new File(System.getProperty("game.script", "stubs/host/example.pge")),
                new File("stubs/host/files"));
        server.start();
        try {
            hostMedia(new File("stubs/host/files"));
            Activity game = launch(10000);
            runLooper(Integer.getInteger("game.seconds", 5) * 1000L);
            String png = System.getProperty("game.png");
            if (game != null && png != null)
                writePng(game.getWindow().getDecorView(), new File(png));
            if (game != null)
                game.finish();
            runLooper(2000);
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications())
                System.out.println("pge: notification " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                        + n.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            server.stop();
        }
    }

    public static CanvasActivity launch(long timeoutMillis) {
        return launch(timeoutMillis, () -> true);
    }

    /**
     * Launches SplashActivity and follows it into the game screen, which it returns once that is
     * set up; null when none was started within timeoutMillis. The host starts the game screen
     * only once ready holds.
     */
    public static CanvasActivity launch(long timeoutMillis, BooleanSupplier ready) {
        LocalFacebook.redirect();
        // Granted at install on a device; the Facebook SDK's WebView dialogs ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Frames come as runLooper moves the clock on, so that a view animation repeating for ever
        // does not keep Robolectric's idle() running frame after frame.
        ShadowChoreographer.setPaused(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        BaseConfig.DEV_BUILD |= Boolean.getBoolean("game.debug");
        long end = System.currentTimeMillis() + timeoutMillis;
        Intent game = null;
        while (System.currentTimeMillis() < end) {
            runLooper(10);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(CanvasActivity.class.getName()))
                game = next;
            if (game != null && ready.getAsBoolean())
                return Robolectric.buildActivity(CanvasActivity.class, game).setup().get();
        }
        return null;
    }

    /**
     * Runs the main looper for millis of real time, as the device's would. Its clock, which the
     * shadowed GameEngine reads as System.currentTimeMillis, is kept at the real time that the
     * rest of the app reads.
     */
    public static void runLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * This machine's network reaches no Facebook service: the SDK's addresses lead to a closed
     * local port. The SDK puts "graph." before its domain, giving https://graph.x@127.0.0.1:9.
     */
    static class LocalFacebook extends com.facebook.android.Facebook {
        LocalFacebook() {
            super("0");
        }

        static void redirect() {
            GRAPH_BASE_URL = RESTSERVER_URL = "http://127.0.0.1:9/";
            com.facebook.Settings.setFacebookDomain("x@127.0.0.1:9");
        }
    }

    /**
     * Plays the host's part for media: Robolectric's MediaPlayer plays a source only once it is told
     * about it. The game hands over its files by descriptor, so a descriptor is named by the bytes
     * it reads, and each WAV file of dir is made known by its bytes, with its length.
     */
    public static void hostMedia(File dir) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileChannel in = new FileInputStream(fd).getChannel();
                ByteBuffer bytes = ByteBuffer.allocate((int) (in.size() - offset));
                in.read(bytes, offset);
                return "bytes " + Arrays.hashCode(bytes.array());
            } catch (Exception e) {
                return fd + " at " + offset;
            }
        });
        for (File f : dir.listFiles((d, name) -> name.endsWith(".wav"))) {
            AudioInputStream wav = AudioSystem.getAudioInputStream(f);
            int millis = (int) (wav.getFrameLength() * 1000 / (long) wav.getFormat().getFrameRate());
            wav.close();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("bytes " + Arrays.hashCode(Files.readAllBytes(f.toPath()))),
                    new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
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
