/*
 * Drives the daily reward by moving player().dayStart back in time and waiting for the game to
 * react. A shift of just over a day opens state 6 with a 25-coin reward that is paid only on FIRE.
 * A shift of two days sets dayIndex to -1 and restarts the clock with no reward.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DailyBonusTest extends IslandGame {
    /**
     * One day in milliseconds, 86,400,000; the extra 60000 subtracted with it pushes the start one
     * minute past a full day.
     */
    static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void aNewDaysRewardIsPaidOnOkOnce() throws Exception {
        newGame();
        assertTrue("the clock started on the map", player().dayStart > 0);
        player().dayStart -= DAY + 60000; // a day later

        waitFor(() -> screen().state == 6, 2000);
        assertEquals("day 1 of 7", 0, player().dayIndex);
        assertArrayEquals(new int[] {25, 0, -1, 0}, screen().levelReward);
        int coins = player().coins;
        press(LEFT_SOFT);
        assertEquals("only OK takes it", 6, screen().state);
        press(FIRE);
        assertEquals(0, screen().state);
        Thread.sleep(300);
        assertEquals(0, screen().state);
        assertEquals(coins + 25, player().coins);
    }

    @Test
    public void theWeekStartsOverAfterDaySevenAndAfterAMissedDay() throws Exception {
        newGame();
        player().dayIndex = 6; // day 7 was yesterday
        player().dayStart -= DAY + 60000;
        waitFor(() -> screen().state == 6, 2000);
        assertEquals("day 1", 0, player().dayIndex);
        press(FIRE);

        player().dayIndex = 3;
        player().dayStart -= 2 * DAY; // a day missed
        Thread.sleep(300);
        assertEquals("no reward", 0, screen().state);
        assertEquals(-1, player().dayIndex);
        assertTrue(System.currentTimeMillis() - player().dayStart < 1000);
    }
}
