/*
 * Drives the game's remote debugger end to end over two local sockets: commands and their one-line
 * answers use port 1240, while the debugger's own messages arrive on port 1241, the first being
 * "connected". Private fields are read by reflection, both to see where the debugger's sockets
 * listen and to watch the engine shadow's breakLines set as commands change it. A call that
 * reaches a breakpoint blocks the thread that made it. For that reason, the client's side of each
 * stop runs on its own thread through client(), and the main thread then calls into the script.
 */
package com.jalvedex.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvedex.game.GameEngine;
import com.jalvedex.game.ScriptedGame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RemoteDebuggerTest {

    @Test
    public void clientSetsBreakLinesStopsStepsReadsStackAndValueAndEndsTheGame() throws Exception {
        // Set before the game starts and cleared in the finally, so later tests in the same JVM
        // start without it.
        System.setProperty("game.debug", "true");
        try (ScriptedGame g = ScriptedGame.start("function start\n $x = 12 7\nend\nfunction busy\n print 'busy'\n $y = 12 8\nend\n");
                Socket events = new Socket("127.0.0.1", 1241);
                Socket commands = new Socket("127.0.0.1", 1240)) {
            BufferedReader ev = reader(events), in = reader(commands);
            PrintWriter out = new PrintWriter(commands.getOutputStream(), true);
            assertEquals("connected", ev.readLine());
            Field sm = GameEngine.class.getDeclaredField("socketManager");
            sm.setAccessible(true);
            PPYSocketManager m = (PPYSocketManager) sm.get(g.engine);
            // only this device's own clients (adb forward) may reach the debugger
            assertTrue(m.serverSocket.serverSocket.getInetAddress().isLoopbackAddress());
            assertTrue(m.outSocket.serverSocket.getInetAddress().isLoopbackAddress());
            assertTrue(g.await("pge: call start() -> null"));
            Field f = Shadow.extract(g.engine).getClass().getDeclaredField("breakLines");
            f.setAccessible(true);
            // The asserts below re-read this same Set object, so they hold only while the shadow
            // keeps changing one set rather than replacing it.
            Set<?> breakLines = (Set<?>) f.get(Shadow.extract(g.engine));

            assertEquals("1", send(out, in, "1 2 6"));
            assertEquals(Set.of(2, 6), breakLines);
            assertEquals("1", send(out, in, "3 2"));
            assertEquals(Set.of(6), breakLines);
            assertEquals("7", send(out, in, "5 2"));
            assertEquals("1", send(out, in, "9")); // unknown command: answered, nothing else
            // at a breakpoint the script stops; the client hears of it, reads the stack, lets it run on
            FutureTask<String> atBreak = client(out, () -> ev.readLine() + "," + send(out, in, "4") + ","
                    + send(out, in, "2") + "," + ev.readLine());
            g.engine.call("busy", null);
            assertEquals("-1 6,busy,1,-3", atBreak.get(5, TimeUnit.SECONDS));
            // stepping stops at the next statement
            assertEquals("1", send(out, in, "3 6"));
            assertEquals("1", send(out, in, "7 1"));
            assertEquals("-5", ev.readLine());
            FutureTask<String> atStep = client(out, () -> ev.readLine() + "," + send(out, in, "2") + "," + ev.readLine());
            g.engine.call("busy", null);
            assertEquals("-2 5,1,-3", atStep.get(5, TimeUnit.SECONDS));

            // Command "0" is answered "1" and ends the game, which isFinishing confirms once the
            // game has run.
            assertEquals("1", send(out, in, "0"));
            g.run(200);
            assertTrue(g.activity.isFinishing());
            assertNull(ev.readLine()); // the game's end closed the sockets
        } finally {
            System.clearProperty("game.debug");
        }
    }

    /** The client's part while the script stops this thread; on a failure it lets the script run on. */
    private static FutureTask<String> client(PrintWriter out, Callable<String> talk) {
        FutureTask<String> task = new FutureTask<>(() -> {
            try {
                return talk.call();
            } catch (Exception e) {
                // Sending "2" releases the stopped script, so the blocked engine call returns and
                // the failure reaches get() instead of leaving the test hung.
                out.println("2");
                throw e;
            }
        });
        new Thread(task).start();
        return task;
    }

    private static BufferedReader reader(Socket s) throws Exception {
        // Ten seconds bounds every readLine on this socket; a missing reply throws
        // SocketTimeoutException rather than hanging.
        s.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(s.getInputStream()));
    }

    private static String send(PrintWriter out, BufferedReader in, String command) throws Exception {
        out.println(command);
        return in.readLine();
    }
}
