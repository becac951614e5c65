/*
 * Drives the shop through its six categories by keys. In order these are tools, energy, diamond
 * packs, decorations, animals and expansions. One test buys in each category with plenty of money
 * and checks the prices and where each bought item ends up. The other test starts short of coins
 * and diamonds, checks that every purchase is refused with its floating text, and checks that
 * nothing changes. Before each test the shared first-island game is entered once and any open shop
 * is closed, so both tests run on one game in either order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ShopTest extends ShopGame {
    @Before
    public void onAMap() throws Exception {
        enterFirstIsland();
        closeShop();
    }

    @Test
    public void buysInEveryCategory() throws Exception {
        // The later balances follow from these amounts: 10000 − 300 = 9700, then − 200 = 9500, −
        // 500 = 9000, − 2000 = 7000.
        player().coins = 10000;
        player().diamonds = 100;

        openShop(0);
        assertArrayEquals("tools", new int[] {6, 7, 8}, screen().selectionIds);
        buy(); // Axe: 300 coins
        assertEquals(9700, player().coins);
        assertTrue("the axe is in the backpack", player().availableCards.contains(Integer.valueOf(6)));

        // LEFT_SOFT returns from the item list to the categories, RIGHT steps to the next category
        // and FIRE opens it.
        press(LEFT_SOFT);
        press(RIGHT);
        press(FIRE);
        assertArrayEquals("energy items", new int[] {3, 4, 5}, screen().selectionIds);
        // Selects the list's second entry, id 4.
        press(RIGHT);
        buy(); // Banana: 200 coins and 1 diamond
        assertEquals(9500, player().coins);
        assertEquals(99, player().diamonds);
        assertTrue("the banana is in the backpack", player().availableCards.contains(Integer.valueOf(4)));

        press(LEFT_SOFT);
        press(RIGHT);
        press(FIRE);
        assertArrayEquals("diamond packs", new int[] {0, 1, 2}, screen().selectionIds);
        buy(); // 5 diamonds for 500 coins
        assertEquals(9000, player().coins);
        // 99 + 5 from the pack gives 104.
        assertEquals(104, player().diamonds);

        press(LEFT_SOFT);
        press(RIGHT, 3);
        press(FIRE);
        // The first entry, id 1, is bought, which raises phase from 0 to 1.
        assertArrayEquals("expansions after the starting home", new int[] {1, 2}, screen().selectionIds);
        buy(); // Medium island: 2000 coins and 5 diamonds
        assertEquals(1, player().phase);
        assertEquals(7000, player().coins);
        // 104 − 5 = 99.
        assertEquals(99, player().diamonds);

        press(LEFT_SOFT);
        press(LEFT, 2);
        press(FIRE);
        assertArrayEquals("decorations", new int[] {0, 1}, screen().selectionIds);
        buy(); // Palm tree
        // A decoration goes to placing on the home island instead of being paid for at once.
        assertEquals("placing it on the home island", 19, screen().state);
        assertSame(player().unitDefs[0], screen().pendingItem);
        assertEquals("the bought expansion's home", 8, screen().map.cells.length);
        assertEquals("paid when placed", 7000, player().coins);

        press(LEFT_SOFT);
        assertEquals("back in the shop", 17, screen().state);
        press(LEFT_SOFT);
        press(RIGHT);
        press(FIRE);
        assertArrayEquals("animals", new int[] {2, 3}, screen().selectionIds);
        buy(); // Parrot
        assertEquals(19, screen().state);
        assertSame(player().unitDefs[2], screen().pendingItem);
    }

    @Test
    public void refusesWhenShortOfMoneyAndSpendsNothing() throws Exception {
        // Texts are taken from the text table by index, so the checks match the strings of any
        // language.
        String noCoins = Game.textTable.getText(370);
        String noDiamonds = Game.textTable.getText(223);
        player().coins = 50;
        player().diamonds = 0;
        // A copy is kept because the array may be changed in place.
        int[] counts = player().cardCounts.clone();
        int phase = player().phase;

        openShop(0);
        // pressShows counts only text started by this press, not one left over from an earlier
        // refusal.
        assertTrue("Axe: 300 coins", pressShows(FIRE, noCoins));
        press(LEFT_SOFT);
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        assertTrue("Banana: 1 diamond", pressShows(FIRE, noDiamonds));
        press(LEFT_SOFT);
        press(RIGHT);
        press(FIRE);
        assertTrue("diamond pack: 500 coins", pressShows(FIRE, noCoins));
        press(LEFT_SOFT);
        press(RIGHT);
        press(FIRE);
        assertTrue("Palm tree: 100 coins", pressShows(FIRE, noCoins));
        assertEquals("not sent to place it", 17, screen().state);
        press(LEFT_SOFT);
        press(RIGHT, 2);
        press(FIRE);
        // If the list starts at id 1, phase presses of RIGHT land on id phase + 1. For example,
        // with phase 1 after the other test, this is id 2.
        press(RIGHT, phase); // the next expansion
        assertTrue("expansion: diamonds", pressShows(FIRE, noDiamonds));

        assertEquals(50, player().coins);
        assertEquals(0, player().diamonds);
        assertEquals(phase, player().phase);
        // Compares contents, so no card count moved.
        assertTrue(Arrays.equals(counts, player().cardCounts));
    }
}
