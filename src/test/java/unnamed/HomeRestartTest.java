/*
 * Checks that home island progress survives an exit and restart. With gameOver set and ample
 * funds, the test buys the Medium expansion, then buys a palm tree and places it at (2,3). It
 * quits through the main menu and, after restarting, expects phase 1, that single deployment at
 * (2,3) with fame 5, and an 8-row home map when the home island is opened again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HomeRestartTest extends ShopGame {
    @Test
    public void placedItemsAndTheExpansionReachedAreKeptAcrossRestart() throws Exception {
        enterFirstIsland();
        player().gameOver = true;
        player().coins = 10000;
        player().diamonds = 100;
        openShop(5);
        buy(); // Medium island
        press(LEFT_SOFT);
        press(LEFT, 2);
        press(FIRE);
        buy(); // Palm tree
        moveCursorTo(2, 3);
        press(FIRE);
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        press(DOWN);
        press(RIGHT, 2);
        press(FIRE);
        assertEquals("main menu", 26, screen().state);
        choose(17);

        // Everything asserted from here on is read back from what the exit left stored.
        restart();
        assertEquals(1, player().phase);
        assertEquals(1, player().deployments.size());
        ScoreState placed = (ScoreState) player().deployments.elementAt(0);
        assertEquals(2, placed.second);
        assertEquals(3, placed.third);
        assertEquals(0, placed.seventh);
        assertEquals(5, player().unitPoints);

        choose(13);
        choose(18);
        press(FIRE);
        choose(2);
        waitForMap(0);
        press(RIGHT_SOFT);
        waitForMap(18);
        assertEquals("the Medium island's home", 8, screen().map.cells.length);
    }
}
