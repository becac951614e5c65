/*
 * Plays whole exploring cases on the first island through its screen states. A dropped card that
 * lies uncollected applies itself, and digs near treasure show hint texts. A map object needs a
 * bought tool, and zero energy offers the shop or the backpack. Clearing every cell or finding
 * every treasure ends the island. Each test starts from newGame and reads the map's cells directly
 * to pick where to dig.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.cyridor.isle.Main;

import java.util.Enumeration;

import org.junit.Test;

public class ExploreTest extends IslandGame {
    /**
     * Reports whether any entry in TimedEffect.active has a payload equal to text, holding the
     * vector's lock for the whole enumeration.
     */
    static boolean floatingText(String text) {
        synchronized (TimedEffect.active) {
            for (Enumeration e = TimedEffect.active.elements(); e.hasMoreElements();) {
                if (text.equals(((TimedEffect) e.nextElement()).payload)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void back(int times) {
        press(LEFT_SOFT, times);
    }

    @Test
    public void aDropLeftLyingAppliesByItselfAfterFiveSeconds() throws Exception {
        newGame();
        int[] money = null;
        for (int y = 0; y < 8 && money == null; y++) {
            for (int x = 0; x < 8 && money == null; x++) {
                // The first cell in row order with digs left, major below zero and a first card of
                // type 1 is used.
                if (cell(x, y).minor > 0 && cell(x, y).major < 0 && cell(x, y).indices.length > 0
                        && player().cards[cell(x, y).indices[0]].type == 1) {
                    money = new int[] {x, y};
                }
            }
        }
        FrameInfo card = player().cards[cell(money[0], money[1]).indices[0]];
        int coins = player().coins, diamonds = player().diamonds;
        dig(money[0], money[1]);
        waitBetweenTicks(() -> !screen().pendingPoints.isEmpty(), 3000);
        // Waiting 3.5 s and then up to 3 s more brackets the five-second auto-apply: the drop must
        // still lie at 3.5 s and be gone soon after.
        Thread.sleep(3500);
        assertFalse("still lying after 3.5 s", screen().pendingPoints.isEmpty());
        waitBetweenTicks(() -> screen().pendingPoints.isEmpty(), 3000);
        assertEquals(coins + card.coinsGiven, player().coins);
        assertEquals(diamonds + card.diamondsGiven, player().diamonds);
    }

    @Test
    public void diggingNextToATreasureTellsItIsVeryCloseAndTwoCellsAwayThatItIsNearby() throws Exception {
        newGame();
        int[] close = plainCell(1);
        dig(close[0], close[1]);
        assertTrue(floatingText(Game.textTable.getText(215)));
        int[] near = plainCell(2);
        dig(near[0], near[1]);
        assertTrue(floatingText(Game.textTable.getText(217)));
    }

    @Test
    public void aMapObjectNeedsItsToolWhichTheShopOffersAndTheDigUsesUp() throws Exception {
        newGame();
        ScoreState rock = screen().map.objects[0]; // at (5, 5), needs SPECIAL_1 (card 6)
        moveTo(rock.second, rock.third);
        press(FIRE);
        assertEquals("item needed", 11, screen().state);
        press(FIRE); // Shop
        assertEquals(17, screen().state);
        assertEquals(6, screen().selectionIds[screen().selectedItem]);
        int coins = player().coins;
        press(FIRE); // buy
        assertEquals(coins - 300, player().coins);
        assertEquals(1, player().cardCounts[6]);
        back(3); // shop, grid menu, map
        assertEquals(0, screen().state);

        DataPacket cell = cell(rock.second, rock.third);
        int digs = cell.minor, energy = player().energy;
        // With the tool held, the same FIRE now digs: it spends energy, uses up card 6, removes
        // the object and sets cell.major to -1.
        press(FIRE);
        assertEquals("digging", 2, screen().state);
        assertEquals(energy - cell.kind, player().energy);
        assertEquals("the tool is used up", 0, player().cardCounts[6]);
        assertEquals(-1, screen().map.findObjectIndex(rock.second, rock.third));
        assertEquals(-1, cell.major);
        waitBetweenTicks(() -> screen().state == 0, 5000);
        assertEquals(digs - 1, cell.minor);
    }

    @Test
    public void withoutEnergyADigOffersTheEnergyShopOrTheBackpackWhenItHoldsAnEnergyItem() throws Exception {
        newGame(); // its menu choice was the second row, New game
        int[] at = plainCell(0);
        moveTo(at[0], at[1]);
        // Energy is zeroed after moving, so the dig itself is what fails.
        player().energy = 0;
        press(FIRE);
        assertEquals("not enough energy", 1, screen().state);
        press(FIRE); // Shop
        assertEquals("energy items", 17, screen().state);
        assertEquals(Main.FRUIT_1, player().cards[screen().selectionIds[screen().selectedItem]].nameKey);
        press(FIRE); // buy FRUIT_1
        assertEquals(1, player().cardCounts[3]);
        back(3);

        // Now that a FRUIT_1 is held, the same dig with no energy opens the backpack instead of
        // the shop, with that item selected.
        press(FIRE);
        assertEquals("backpack", 4, screen().state);
        assertEquals(player().cards[3], player().getAvailableCard(screen().listIndex));
        press(FIRE); // use it
        // One FRUIT_1 used on zero energy gives 5, enough for the dig that follows.
        assertEquals(5, player().energy);
        back(2);
        press(FIRE);
        assertEquals("digging", 2, screen().state);
        waitBetweenTicks(() -> screen().state == 0, 5000);
    }

    @Test
    public void exploringEveryCellCompletesTheIslandAndNextIslandOpensTheFollowingOne() throws Exception {
        newGame();
        int[] last = plainCell(0);
        for (DataPacket[] row : screen().map.cells) {
            for (DataPacket cell : row) {
                // Every other cell with digs left is set to zero, so digging the one kept cell
                // explores the whole map.
                if (cell != cell(last[0], last[1]) && cell.minor > 0) {
                    cell.minor = 0; // dug already
                }
            }
        }
        dig(last[0], last[1]);
        assertEquals("island complete", 10, screen().state);
        // A completed stage is marked by kind 1000, and the next stage of area 0 must be unlocked.
        assertEquals(1000, player().getCurrentStage().kind);
        Level next = player().areas[0].stages[1];
        assertFalse("ISLE_1_2 opens", player().isStageLocked(next));
        press(FIRE); // Next island
        waitBetweenTicks(() -> screen().state == 0 && screen().level == next, 5000);
        assertEquals(Main.MAP_1_2, screen().map.mapId);
        // Lets the key lock after the new map pass before the test ends.
        Thread.sleep(1600);
    }

    @Test
    public void findingEveryTreasureEndsTheIsland() throws Exception {
        newGame();
        // There are two treasures: each is dug, its drop picked up, and its collection screen
        // shown with a level index equal to the count found so far.
        for (int found = 1; found <= 2; found++) {
            int[] chest = null;
            for (int y = 0; y < 8 && chest == null; y++) {
                for (int x = 0; x < 8 && chest == null; x++) {
                    if (cell(x, y).minor > 0 && hidesTreasure(x, y)) {
                        chest = new int[] {x, y};
                    }
                }
            }
            dig(chest[0], chest[1]); // with the tool, should a map object lie on it
            pickUpDrop();
            waitBetweenTicks(() -> screen().state == 15, 3000); // the item's collection
            assertEquals(found, screen().level.index);
            press(FIRE); // Continue
        }
        assertEquals("all treasures found", 25, screen().state);
        // Kind stays below 1000 here, unlike the 1000 set when every cell is explored.
        assertTrue(screen().level.kind < 1000);
        press(FIRE); // Continue
        assertEquals(0, screen().state);
    }
}
