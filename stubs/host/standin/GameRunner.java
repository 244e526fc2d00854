/*
 * The start command (not part of `mvn test`'s suite): starts the game server stand-in with a
 * script, tells Robolectric's MediaPlayer about the game files it can play (hostMedia), launches
 * SplashActivity under Robolectric as Android would, follows it into CanvasActivity, lets the game
 * run, then leaves it as a player would.
 *   mvn test -Dtest=GameRunner [-Dgame.script=FILE] [-Dgame.seconds=N] [-Dgame.png=FILE]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.external.SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    /** Runs the main looper for millis of real time, as the device's would. */
    public static void runLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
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
