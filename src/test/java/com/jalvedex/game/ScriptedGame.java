package com.jalvedex.game;

import com.jalvedex.base.EngineManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadow.api.Shadow;

import standin.GameRunner;
import standin.GameServer;
import standin.ShadowGameEngine;

/**
 * Test helper: starts the game as a player would (server stand-in, SplashActivity, CanvasActivity)
 * with a script for the engine stand-in, and records what the stand-ins print. Must be closed.
 */
public class ScriptedGame implements AutoCloseable {
    public final GameServer server;
    public CanvasActivity activity;
    public GameEngine engine;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    public ScriptedGame(String script) throws Exception {
        File file = File.createTempFile("script", ".pge");
        file.deleteOnExit();
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        System.setOut(new PrintStream(new TeeStream(), true, "UTF-8"));
        server = new GameServer(file, new File("stubs/host/files"));
        server.start();
    }

    /**
     * Starts the game and returns once the game screen is up. The screen starts once the login has
     * ended (the session is filled before the POTP login 600 goes out, or the key was refused), so
     * that scripts meet one order.
     */
    public ScriptedGame launch() {
        activity = GameRunner.launch(10000, () -> output().contains("server: potp [600, ")
                || output().contains("json_login -> 403"));
        if (activity == null)
            throw new AssertionError("the game screen did not start:\n" + output());
        engine = activity.engine;
        return this;
    }

    public static ScriptedGame start(String script) throws Exception {
        return new ScriptedGame(script).launch();
    }

    /** Runs the main looper (and so the game) for millis of real time. */
    public void run(long millis) {
        GameRunner.runLooper(millis);
    }

    /** Runs the looper until the output holds text, for at most 10 s. */
    public boolean await(String text) {
        long end = System.currentTimeMillis() + 10000;
        while (!output().contains(text) && System.currentTimeMillis() < end)
            run(20);
        return output().contains(text);
    }

    public Object var(String name) {
        return ((ShadowGameEngine) Shadow.extract(engine)).var(name);
    }

    public String output() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        if (activity != null && CanvasActivity.instance != null)
            activity.finish();
        run(100);
        server.stop();
        if (EngineManager.isInitialized())
            EngineManager.destroy();
        System.setOut(stdout);
    }

    private class TeeStream extends java.io.OutputStream {
        @Override
        public void write(int b) {
            stdout.write(b);
            synchronized (printed) {
                printed.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) {
            stdout.write(b, off, len);
            synchronized (printed) {
                printed.write(b, off, len);
            }
        }
    }
}
