package com.jalvedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jalvedex.game.ScriptedGame;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPYAchievementTest {
    /** Hands each answer on: the list, the achievement loaded, the unlock result, the icon or "failed". */
    static class Answers extends LinkedBlockingQueue<Object> implements PPYAchievementDelegate {
        public void onDownloadIconSuccess(Bitmap icon) { add(icon); }
        public void onListFailed() { add("failed"); }
        public void onListSuccess(ArrayList<PPYAchievement> list) { add(list); }
        public void onLoadSuccess(PPYAchievement achievement) { add(achievement); }
        public void onUnlockSuccess(boolean unlocked) { add(unlocked); }

        /**
         * Waits at most 10 s; poll then gives null, so a missing callback fails the cast or assert
         * instead of hanging.
         */
        Object next() throws InterruptedException {
            return poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void callerDelegateGetsListLoadUnlockAndIcon() throws Exception {
        try (ScriptedGame g = ScriptedGame.start("function start\nend\n")) {
            assertTrue(g.await("pge: call start() -> null"));
            Answers answers = new Answers();
            new PPYUrlAchievementRequest(answers).getAchievementList();
            ArrayList<?> list = (ArrayList<?>) answers.next();
            assertEquals(4, list.size());
            // GameServer keeps its achievements in insertion order, so index 1 is aid 2, "Big
            // Win".
            PPYAchievement bigWin = (PPYAchievement) list.get(1);
            assertEquals("Big Win", bigWin.getTitle());

            bigWin.unlock(answers);
            assertEquals(true, answers.next());
            new PPYUrlAchievementRequest(answers).loadAchievement(2);
            assertTrue(((PPYAchievement) answers.next()).isUnlocked());
            new PPYUrlAchievementRequest(answers).loadAchievement(99);
            // aid 99 is not among the server's four, and the answer is the "failed" that Answers
            // adds from onListFailed.
            assertEquals("failed", answers.next());

            bigWin.downloadIcon(true, answers);
            assertEquals(16, ((Bitmap) answers.next()).getWidth());
            bigWin.downloadIcon(true, answers);
            assertEquals(16, ((Bitmap) answers.next()).getWidth());
            // Both icons arrive, but the server logged only one icon GET, so the second came
            // without a request.
            assertEquals(1, g.output().split("server: GET /social/achievementicon").length - 1);
        }
    }
}
