/*
 * Drives the home island through the emulator. Each test starts on the first island map with the
 * shop closed and any home-island visit undone. The tests then check four things: the right soft
 * key switches to the home map and back only once gameOver is set; a bought decoration is placed
 * only on free land and charges its price and adds its fame; expansions can be bought only in
 * order and each enlarges the home map; and a complete collection trades in for its coin and
 * experience rewards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.cyridor.isle.Main;

import org.junit.Before;
import org.junit.Test;

public class HomeIslandTest extends ShopGame {
    @Before
    public void onTheIsland() throws Exception {
        enterFirstIsland();
        closeShop();
        // Closing the shop can leave the home island (state 18) showing, so the right soft key
        // leaves it. The wait also accepts state 5, because a level-up notice can come up on
        // arrival.
        if (screen().state == 18) {
            press(RIGHT_SOFT);
            waitFor(() -> screen().state == 0 || screen().state == 5, 5000);
            // Waits past the 1.5 s key lock that follows a newly shown map, so that FIRE is not
            // dropped.
            Thread.sleep(1600);
            if (screen().state == 5) {
                press(FIRE); // experience gained at home shows its level-up on the island
            }
        }
    }

    @Test
    public void rightSoftKeyOpensTheHomeIslandOnceAllowedAndReturns() throws Exception {
        // Kept so the return trip can be checked against this very Level instance, not just an
        // equal one.
        Level island = screen().level;
        player().gameOver = false;
        press(RIGHT_SOFT);
        // With gameOver false the key does nothing and the island map (state 0) stays.
        assertEquals("not before the game allows it", 0, screen().state);

        player().gameOver = true;
        press(RIGHT_SOFT);
        waitForMap(18);
        assertEquals("home island mode", 3, game().mode);
        // The home map carries no Level, and its grid is 6 rows tall before any expansion.
        assertNull(screen().level);
        assertEquals("the starting home", 6, screen().map.cells.length);
        moveCursorTo(2, 3);
        assertEquals(2, screen().cursorX);
        assertEquals(3, screen().cursorY);

        press(RIGHT_SOFT);
        waitForMap(0);
        assertSame("back on the last island", island, screen().level);
    }

    @Test
    public void aBoughtDecorationIsPlacedOnFreeLandAndAddsItsFame() throws Exception {
        // 500 coins and 3 diamonds cover the bed's 400 and 2, leaving 100 and 1 as asserted below.
        player().coins = 500;
        player().diamonds = 3;
        openShop(3);
        press(RIGHT);
        buy(); // Flower bed: 2x2, 400 coins and 2 diamonds, fame 15
        // State 19 is placement: FIRE tries to put the bought item at the cursor.
        assertEquals(19, screen().state);
        String taken = Main.getString(Main.STR_THIS_PLACE_IS_OCCUPED, Game.localeKey);

        moveCursorTo(0, 1);
        assertTrue("on the water rim", pressShows(FIRE, taken));
        moveCursorTo(1, 1);
        // (1,1) is free land, so exactly one deployment is recorded, with second and third equal
        // to the cursor's 1,1 and seventh equal to 1.
        press(FIRE);
        assertEquals(1, player().deployments.size());
        ScoreState placed = (ScoreState) player().deployments.elementAt(0);
        assertEquals(1, placed.second);
        assertEquals(1, placed.third);
        assertEquals(1, placed.seventh);
        assertEquals(100, player().coins);
        assertEquals(1, player().diamonds);
        // Fame goes from 0 to 15, which is enough to raise unitTier to 1.
        assertEquals(15, player().unitPoints);
        assertEquals("past the first FAME_BY_LEVEL step", 1, player().unitTier);

        // (2,2) lies inside the 2x2 bed covering (1,1) to (2,2), so it counts as occupied.
        moveCursorTo(2, 2);
        assertTrue("over the flower bed", pressShows(FIRE, taken));
        // (3,1) is free, yet the press is refused: text 223 with 100 coins and 1 diamond, then
        // text 370 once diamonds are 2. Neither refusal places or charges anything.
        moveCursorTo(3, 1);
        assertTrue(pressShows(FIRE, Game.textTable.getText(223)));
        player().diamonds = 2;
        assertTrue(pressShows(FIRE, Game.textTable.getText(370)));
        assertEquals(1, player().deployments.size());
        assertEquals(100, player().coins);
        assertEquals(2, player().diamonds);

        // The right soft key leaves placement for the home island itself.
        press(RIGHT_SOFT);
        assertEquals("the home island", 18, screen().state);
    }

    @Test
    public void onlyTheNextExpansionCanBeBoughtAndItEnlargesTheHome() throws Exception {
        player().gameOver = true;
        press(RIGHT_SOFT);
        waitForMap(18);
        assertEquals("the starting home", 6, screen().map.cells.length);
        player().coins = 10000;
        player().diamonds = 100;

        // RIGHT selects the Large island. FIRE on it leaves phase at 0 and coins untouched while
        // the Medium one is unbought.
        openShop(5);
        press(RIGHT);
        press(FIRE);
        assertEquals("not the Large island before the Medium one", 0, player().phase);
        assertEquals(10000, player().coins);

        // Back on Medium: 10000 - 2000 = 8000 coins, 100 - 5 = 95 diamonds, and phase becomes 1.
        press(LEFT);
        buy(); // Medium island: 2000 coins and 5 diamonds
        assertEquals(1, player().phase);
        assertEquals(8000, player().coins);
        assertEquals(95, player().diamonds);
        // The purchase reloads the home map, which grows from 6 to 8 rows.
        waitForMap(18);
        assertEquals("the Medium island's home", 8, screen().map.cells.length);
    }

    @Test
    public void aCompleteCollectionTradesInOnTheHomeIsland() throws Exception {
        player().gameOver = true;
        press(RIGHT_SOFT);
        waitForMap(18);
        // FIRE goes from the collections list (14) to state 15. Its single Back row returns to 14
        // with the same selection.
        openGridTile(0, 1); // the collections tile
        assertEquals("collections", 14, screen().state);
        press(FIRE);
        assertEquals(15, screen().state);
        press(FIRE); // its only row, Back
        assertEquals(14, screen().state);

        // Adding one of each card in the selected collection completes it.
        Bucket collection = player().currentStage.groups[screen().selectedLevel];
        for (int card : collection.indices) {
            player().addCard(player().cards[card]);
        }
        int coins = player().coins, points = player().points;
        // Trading in adds the collection's coinReward and expReward to coins and points, and every
        // card count it used ends at 0.
        press(FIRE);
        choose(6); // Trade in
        assertEquals(coins + collection.coinReward, player().coins);
        assertEquals(points + collection.expReward, player().points);
        for (int card : collection.indices) {
            assertEquals(0, player().cardCounts[card]);
        }
        assertEquals("back on the home island", 18, screen().state);
    }
}
