/*
 * Checks energy from two sources. Using a FRUIT_1 from the backpack raises energy by five and uses
 * up one card, unless energy is already at levelLimit; then a hint appears and the card stays.
 * After a dig, each lapse of recoveryTimer adds one point until energy is back at the cap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.cyridor.isle.Main;

import org.junit.Test;

public class EnergyTest extends IslandGame {
    @Test
    public void anEnergyItemFromTheBackpackAddsItsEnergyAndIsKeptWhenEnergyIsFull() throws Exception {
        newGame();
        player().addCard(player().cards[3]); // FRUIT_1, +5
        player().addCard(player().cards[3]);
        player().energy = 10;
        openGridTile(1, 0); // the backpack tile
        assertEquals("backpack", 4, screen().state);
        assertEquals(player().cards[3], player().getAvailableCard(screen().listIndex));

        press(FIRE);
        assertEquals(15, player().energy);
        assertEquals(1, player().cardCounts[3]);
        assertNull(screen().hint);

        // At the cap the second use must be refused, so the count stays at 1 and a hint is shown.
        player().energy = player().levelLimit;
        press(FIRE);
        assertEquals(Main.getString(Main.STR_ENERGY_AT_MAXIMUM, Game.localeKey), screen().hint);
        assertEquals(player().levelLimit, player().energy);
        assertEquals(1, player().cardCounts[3]);
        press(LEFT_SOFT, 2);
        assertEquals(0, screen().state);
    }

    @Test
    public void energyComesBackOnePointAMinuteUpToTheLevelsCap() throws Exception {
        newGame();
        int cap = player().levelLimit;
        assertEquals(cap, player().energy);
        int[] at = plainCell(0);
        moveTo(at[0], at[1]);
        press(FIRE); // a dig spends energy and starts the minute
        int spent = cap - player().energy;
        assertTrue(spent > 0);
        assertEquals(60000, player().recoveryTimer);

        for (int point = 1; point <= spent; point++) {
            // Setting the timer to 50 ms skips most of the minute, so each point arrives within
            // the 2 s wait; with 3 spent, energy climbs to cap-2, cap-1 and then cap.
            player().recoveryTimer = 50; // the minute is nearly over
            int expected = cap - spent + point;
            waitBetweenTicks(() -> player().energy == expected, 2000);
        }
        assertTrue("stopped at the cap", player().recoveryTimer > 60000);
        player().recoveryTimer = 50;
        Thread.sleep(500);
        assertEquals(cap, player().energy);
        waitBetweenTicks(() -> screen().state == 0, 5000);
    }
}
