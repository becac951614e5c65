/*
 * Checks a collection's trade-in from the player's side. Cards 9 to 12 are added first, and the
 * collections screen opened from the grid menu then shows the selected group with five indices.
 * Its details offer only option 0 until the fifth card is added. After that, option 6 trades the
 * set for 200 coins and 50 points, empties all five card counts, and the return to the map shows
 * level 2.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import biz.cyridor.isle.Main;

import org.junit.Test;

public class CollectionTest extends IslandGame {
    @Test
    public void aCollectionOfFiveItemsTradesInForCoinsAndExperienceOnceComplete() throws Exception {
        newGame();
        // The loop stops at 12, so only four of the group's five cards are held.
        for (int card = 9; card <= 12; card++) {
            player().addCard(player().cards[card]); // COLLECTION_1_1..1_4
        }
        openGridTile(0, 1); // the collections tile
        assertEquals("collections", 14, screen().state);
        Bucket collection = screen().level.groups[screen().selectedLevel];
        assertEquals(Main.COLLECTION_1, collection.nameKey);
        assertEquals(5, collection.indices.length);
        press(FIRE);
        assertEquals(15, screen().state);
        assertArrayEquals("four of five: no trade-in", new int[] {0}, screen().currentOptions);
        press(LEFT_SOFT);
        assertEquals(14, screen().state);

        player().addCard(player().cards[13]);
        press(FIRE);
        assertArrayEquals(new int[] {0, 6}, screen().currentOptions);
        int coins = player().coins, points = player().points;
        choose(6); // Trade in
        assertEquals(coins + 200, player().coins);
        assertEquals(points + 50, player().points);
        for (int card = 9; card <= 13; card++) {
            assertEquals(0, player().cardCounts[card]);
        }
        waitBetweenTicks(() -> screen().state == 5, 3000); // back on the map, the experience makes level 2
        assertEquals(2, player().level);
    }
}
