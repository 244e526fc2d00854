package com.jalvedex.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvedex.game.ScriptedGame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RemoteDebuggerTest {

    @Test
    public void clientSetsBreakLinesStepsReadsStackAndValueAndEndsTheGame() throws Exception {
        System.setProperty("game.debug", "true");
        try (ScriptedGame g = ScriptedGame.start("function start\n $x = 12 7\nend\nfunction busy\n print 'busy'\n 470 $1 \"await\"\nend\n");
                Socket events = new Socket("127.0.0.1", 1241);
                Socket commands = new Socket("127.0.0.1", 1240)) {
            BufferedReader ev = reader(events), in = reader(commands);
            PrintWriter out = new PrintWriter(commands.getOutputStream(), true);
            assertEquals("connected", ev.readLine());
            assertTrue(g.await("pge: call start() -> null"));
            Field f = Shadow.extract(g.engine).getClass().getDeclaredField("breakLines");
            f.setAccessible(true);
            Set<?> breakLines = (Set<?>) f.get(Shadow.extract(g.engine));

            assertEquals("1", send(out, in, "1 2 5"));
            assertEquals(Set.of(2, 5), breakLines);
            assertEquals("1", send(out, in, "3 5"));
            assertEquals(Set.of(2), breakLines);
            assertEquals("1", send(out, in, "2"));
            assertEquals("-3", ev.readLine());
            assertEquals("1", send(out, in, "6 1"));
            assertEquals("-4", ev.readLine());
            assertEquals("1", send(out, in, "7 1"));
            assertEquals("-5", ev.readLine());
            assertEquals("7", send(out, in, "5 2"));
            assertEquals("1", send(out, in, "9")); // unknown command: answered, nothing else
            // the stack is read while the script waits in a Java call
            CountDownLatch latch = new CountDownLatch(1);
            FutureTask<String> stack = new FutureTask<>(() -> {
                try {
                    while (!g.output().contains("pge: print busy"))
                        Thread.sleep(10);
                    return send(out, in, "4");
                } finally {
                    latch.countDown();
                }
            });
            new Thread(stack).start();
            g.engine.call("busy", new Object[] {latch});
            assertEquals("busy", stack.get(5, TimeUnit.SECONDS));

            assertEquals("1", send(out, in, "0"));
            g.run(200);
            assertTrue(g.activity.isFinishing());
            assertNull(ev.readLine()); // the game's end closed the sockets
        } finally {
            System.clearProperty("game.debug");
        }
    }

    private static BufferedReader reader(Socket s) throws Exception {
        s.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(s.getInputStream()));
    }

    private static String send(PrintWriter out, BufferedReader in, String command) throws Exception {
        out.println(command);
        return in.readLine();
    }
}
