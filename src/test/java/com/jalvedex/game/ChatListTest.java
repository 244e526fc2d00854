/*
 * Builds a GameChatAdapter from a script, gives it one colour per user, adds a system row and a
 * player row, and then checks the two TextViews that getView returns.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @Test
    public void scriptBuildsTheChatListAndItsRowsTakeTheirUsersColours() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(String.join("\n",
                "function start",
                " $root = 163",
                " $act = 470 $root \"getContext\"",
                " $cls = 472 \"com.jalvedex.game.GameChatAdapter\"",
                " $chat = newobj $cls [$act]",
                " 369 $chat \"colors\" [16711680 255]",
                " 470 $chat \"addSystemMessage\" 'welcome'",
                " 470 $chat \"addMessage\" 1 'hi'",
                " $count = 470 $chat \"getCount\"",
                " $row0 = 470 $chat \"getView\" 0 $root $root",
                " $row1 = 470 $chat \"getView\" 1 $root $root",
                "end", ""))) {
            assertTrue(g.await("pge: call start() -> null"));
            assertEquals(2, g.var("count"));
            TextView system = (TextView) g.var("row0"), player = (TextView) g.var("row1");
            assertEquals("welcome", system.getText().toString());
            // System messages do not use the colour list; they are drawn in opaque white.
            assertEquals(0xffffffff, system.getCurrentTextColor());
            assertEquals("hi", player.getText().toString());
            // The list [16711680 255] is 0xff0000 and 0x0000ff; user 1 takes index 1, 0x0000ff,
            // with full alpha added.
            assertEquals(0xff0000ff, player.getCurrentTextColor()); // user 1's colour, alpha 100%
            assertEquals(14f, player.getTextSize(), 0.01f);
            // A call that failed shows up in the output with " failed: ", which the asserts above
            // would not catch.
            assertFalse(g.output().contains(" failed: "));
        }
    }
}
