/*
 * Checks that Command.Effect maps each constant to its position in a list and back, with STOP at 0
 * and SNOOZE at 1, and gives a localized label. Also checks that a phrase from getPattern matches
 * its brackets as written and accepts a '*' in place of a letter, anywhere in a longer text.
 */
package com.zalvavo.ringstop.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest {

    @Test
    public void effectMapsToItsListIndexAndBack() {
        for (Command.Effect effect : Command.Effect.values())
            assertEquals(effect, Command.Effect.fromInt(effect.toInt()));
        assertEquals(0, Command.Effect.STOP.toInt());
        assertEquals(1, Command.Effect.SNOOZE.toInt());
        assertEquals("Snooze", Command.Effect.SNOOZE.toString(RuntimeEnvironment.getApplication()));
        // A position past the last effect gives null, not an exception.
        assertNull(Command.Effect.fromInt(2));
    }

    @Test
    public void aPhraseWithBracketsMatchesWithStarredLetters() {
        assertTrue(new Command().getPattern("stop (now)").matcher("please stop (n*w)").find());
    }
}
