package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvedex.base.EngineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {

    @Test
    public void startsThroughSplashIntoTheScript() throws Exception {
        try (ScriptedGame game = ScriptedGame.start("function initialize\n $w = 163\nend\nfunction start\n print 'up'\nend\n")) {
            assertTrue(game.await("pge: call start() -> null"));
            assertTrue(game.output().contains("pge: call initialize() -> null"));
            assertEquals(game.engine, game.var("w"));
            assertEquals(1, EngineManager.getGameSession().getUID());
        }
    }
}
