package com.jalvedex.potp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.ScriptedGame;
import com.jalvedex.game.external.URLLoginRequest;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PotpTest {
    private static final String SCRIPT = "function onPotpLogin\n 92 \"hi\" 7\nend\n"
            + "function oncmd\n print \"cmd\" $1\nend\n"
            + "function onPotpLost\nend\n";

    @Test
    public void scriptSendsAndReceivesOverPotpAndHearsOfTheLostServer() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(SCRIPT)) {
            assertTrue(g.await("pge: call oncmd([\"hi\" 7]) -> null"));
            assertTrue(CanvasActivity.potpLogined);
            // GameServer logs each frame as "server: potp [..] -> [..]" and puts 22 first only
            // when it echoes command 173, so this text shows that the script's "hi" 7 went out as
            // a 173 frame and was answered.
            assertTrue(g.output().contains(", \"hi\", 7] -> [22, "));

            // the idle line gets a heartbeat after 600 empty reads; shorten each read here
            Field connector = PapayaThreadManager.class.getDeclaredField("connector");
            // The connector in the engine's PapayaThreadManager and the socket in its
            // vSocketConnector are private, hence setAccessible; a 1 ms SO_TIMEOUT makes each
            // empty read end almost at once.
            connector.setAccessible(true);
            Field socket = vSocketConnector.class.getDeclaredField("socket");
            socket.setAccessible(true);
            ((Socket) socket.get(connector.get(EngineManager.papaya()))).setSoTimeout(1);
            assertTrue(g.await("server: potp [9999] -> nothing"));

            // stop also closes every accepted POTP client socket, so the game's open connection
            // drops and onPotpLost is due.
            g.server.stop();
            assertTrue(g.await("pge: call onPotpLost() -> null"));
            for (int i = 0; i < 250 && CanvasActivity.potpLogined; i++)
                g.run(20);
            assertFalse(CanvasActivity.potpLogined);
        }
    }

    @Test
    public void aWriteThatFailsClosesTheConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            vSocketConnector c = new vSocketConnector(null);
            c.connect("127.0.0.1", server.getLocalPort());
            Socket peer = server.accept();
            c.send(new byte[32 << 20]); // more than the socket buffers take: the write blocks
            Thread.sleep(500);
            peer.setSoLinger(true, 0);
            peer.close(); // a reset: the blocked write fails
            // send has already returned, so the failing write runs on another thread; state is
            // polled every 50 ms for up to 5 s.
            for (int i = 0; i < 100 && c.state() != vConnector.CLOSED; i++)
                Thread.sleep(50);
            assertEquals(vConnector.CLOSED, c.state());
        }
    }

    @Test
    public void aGameAlreadyLeftGetsNoPotpLoginAnswerAndItsSendsAreDropped() throws Exception {
        try (ScriptedGame g = ScriptedGame.start("function onPotpLogin\nend\n")) {
            assertTrue(g.await("pge: call onPotpLogin() -> null"));
            // n calls give n+1 pieces, since text follows each call; an equal count after finish
            // means no new call was made.
            int calls = g.output().split("call onPotpLogin").length;
            Field login = URLLoginRequest.class.getDeclaredField("instance");
            login.setAccessible(true);
            ((URLLoginRequest) login.get(null)).handleServerResponse(new Vector<Object>(Arrays.asList(600, 1)));
            g.activity.finish();
            g.run(100); // runs the posted onPotpLogin, which must find no game
            assertEquals(calls, g.output().split("call onPotpLogin").length);
        }
        EngineManager.papaya().send(173, 0, "late"); // the ended game's connection is gone: nothing is queued on it
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("potp is not started")));
    }
}
