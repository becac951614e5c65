/*
 * One dig at 19 points reaches level 2's threshold of 20. The level-up then shows the notice
 * (state 5), raises the energy cap to 35, refills energy from 10 to 35, and sets the next
 * threshold to 50. FIRE closes the notice and returns to the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelUpTest extends IslandGame {
    @Test
    public void reachingTheNextThresholdRaisesTheLevelAndRefillsEnergyToTheNewCap() throws Exception {
        newGame();
        assertEquals(1, player().level);
        player().points = 19; // level 2 at 20
        int[] at = buriedCell(-1, -1, -1);
        moveTo(at[0], at[1]);
        player().energy = 10;
        press(FIRE);
        waitFor(() -> screen().state == 5, 5000);

        assertEquals(2, player().level);
        assertEquals(35, player().levelLimit);
        assertEquals("refilled", 35, player().energy);
        assertEquals(50, player().nextLimit);
        press(FIRE);
        assertEquals(0, screen().state);
    }
}
