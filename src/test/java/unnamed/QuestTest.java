/*
 * Checks the first three quests. A quest counts its tasks only while open, and each opens on its
 * own condition: the first on a cleared cell, the second once the first is done, the third at
 * level 2. Completing a quest shows the reward screen (state 13) once, and FIRE there pays its
 * coins and diamonds. Cells are filled with chosen cards before digging so that the drops the
 * tasks count appear when needed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest extends IslandGame {
    @Test
    public void theFirstQuestCountsDigsAndPickedUpCoinsThenPaysItsRewardOnce() throws Exception {
        newGame();
        Zone quest = player().quests[0]; // dig 5 cells clear, pick up 2 x MONEY_1
        assertFalse(quest.isOpen());
        for (int i = 0; i < 5; i++) {
            // The first two cells hold card 0, which is picked up after the dig; the other three
            // hold nothing.
            digCellHolding(i < 2 ? new int[] {0} : new int[0]);
            // The first cleared cell both opens the quest and counts toward it, so five digs give
            // a count of 5.
            assertTrue("opened by the first cleared cell", i > 0 || quest.isOpen());
            if (i < 2) {
                pickUpDrop();
            }
        }
        assertEquals(5, quest.tasks[0].count);
        assertEquals(2, quest.tasks[1].count);

        waitFor(() -> screen().state == 13, 2000);
        assertSame(quest, screen().reward);
        int coins = player().coins, diamonds = player().diamonds;
        press(FIRE);
        assertEquals(0, screen().state);
        // The reward screen does not come back 300 ms later, so the reward is paid once: +100
        // coins and +1 diamond.
        Thread.sleep(300);
        assertEquals(0, screen().state);
        assertEquals(coins + 100, player().coins);
        assertEquals(diamonds + 1, player().diamonds);
    }

    @Test
    public void theSecondQuestOpensOnlyOnceTheFirstIsDone() throws Exception {
        newGame();
        Zone quest = player().quests[1]; // use FRUIT_1, clear map object 0 with its tool
        // While quest 0 is not done, eating fruit leaves quest 1 closed and its count at 0, since
        // closed quests count nothing.
        useFruit();
        assertFalse(quest.isOpen());
        assertEquals(0, quest.tasks[0].count);

        player().quests[0].done = true;
        useFruit();
        assertTrue(quest.isOpen());
        assertEquals(1, quest.tasks[0].count);
        // With card 6 held, FIRE on (5,5) digs map object 0 with the tool. That completes the
        // second task and brings the reward: +250 coins and +2 diamonds.
        player().addCard(player().cards[6]); // SPECIAL_1, the tool object 0 needs
        moveTo(5, 5);
        press(FIRE);
        assertEquals("digging with the tool", 2, screen().state);
        waitFor(() -> screen().state == 13, 5000);
        int coins = player().coins, diamonds = player().diamonds;
        press(FIRE);
        assertEquals(coins + 250, player().coins);
        assertEquals(diamonds + 2, player().diamonds);
    }

    @Test
    public void theThirdQuestOpensAtLevelTwoAndItsDigCountRestartsAfterItsPeriod() throws Exception {
        newGame();
        Zone quest = player().quests[2]; // reach level 3, dig 1 cell clear within 60 minutes
        digCellHolding(new int[0]);
        assertFalse("level 1", quest.isOpen());
        // One point short of the threshold, the next dig reaches level 2. That opens the quest,
        // whose level task then reads 2.
        player().points = player().nextLimit - 1;
        digCellHolding(new int[0]);
        assertEquals(2, player().level);
        assertTrue(quest.isOpen());
        assertEquals(2, quest.tasks[0].count);

        digCellHolding(new int[0]);
        assertEquals(1, quest.tasks[1].count);
        // Moving lastTimeMillis back 61 minutes passes the 60-minute period. Within 200 ms the dig
        // count is back to 0 and lastTimeMillis is reset to about now.
        quest.lastTimeMillis -= 61 * 60000L; // an hour goes by
        Thread.sleep(200);
        assertEquals("the dig counts again", 0, quest.tasks[1].count);
        assertTrue("from now", System.currentTimeMillis() - quest.lastTimeMillis < 1000);

        player().points = player().nextLimit - 1;
        // A level-up to 3 plus a dig inside the new period completes both tasks: +300 coins and +3
        // diamonds.
        digCellHolding(new int[0]); // level 3 and the dig again
        waitFor(() -> screen().state == 13, 2000);
        int coins = player().coins, diamonds = player().diamonds;
        press(FIRE);
        assertEquals(coins + 300, player().coins);
        assertEquals(diamonds + 3, player().diamonds);
    }

    /** Digs out the next cell, first filled with the given cards. */
    static void digCellHolding(int[] cards) throws Exception {
        int[] at = buriedCell(-1, -1, -1);
        // The cell's cards are replaced before digging, so the dig drops exactly the given cards.
        cell(at[0], at[1]).indices = cards;
        dig(at[0], at[1]);
    }

    /** Eats a FRUIT_1 from the backpack (grid menu, backpack tile) and goes back to the map. */
    static void useFruit() {
        // Energy is set to 10 so that eating the fruit shows up as exactly 15.
        player().addCard(player().cards[3]);
        player().energy = 10;
        openGridTile(1, 0);
        assertEquals("backpack", 4, screen().state);
        press(FIRE);
        assertEquals("eaten", 15, player().energy);
        // The first LEFT_SOFT leaves the backpack and the second leaves the grid menu, ending on
        // the map (state 0).
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        assertEquals(0, screen().state);
    }
}
