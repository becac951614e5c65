/*
 * Checks that peekNext, with index two past the end of a two-entry sequence, returns the last
 * entry, 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest {
    @Test
    public void pastTheEndOfItsSequenceALevelKeepsGivingTheLastEntry() {
        Level level = new Level();
        level.sequence = new short[] {4, 5};
        level.total = 2;
        level.index = 4; // two past the last entry
        assertEquals(5, level.peekNext());
    }
}
