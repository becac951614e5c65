/*
 * Exercises the world map's island select (state 7) and the island screen behind it (state 9).
 * Islands are browsed left and right within and across groups, and up and down between groups. A
 * locked island opens for diamonds only once the island before it is open and enough diamonds are
 * held. A partly explored island can be restarted for one diamond after a confirmation. The island
 * on MAP_4_1 is loaded from its text data. Most tests dig one plain cell first so the current
 * island counts as partly explored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.cyridor.isle.Main;

import org.junit.Test;

public class IslandSelectTest extends IslandGame {
    /** Digs clear a cell that hides no treasure, so the island is partly explored. */
    static void digAPlainCell() throws Exception {
        // Distance 0 means any plain buried cell will do, whatever its distance to a treasure.
        int[] at = plainCell(0);
        dig(at[0], at[1]);
    }

    static void playSelectedIsland() throws Exception {
        press(FIRE); // Play
        // After Play, the map is ready only when the state is 0 and the shown level is the
        // selected stage; both are checked between ticks so neither is read mid-update.
        waitBetweenTicks(() -> screen().state == 0 && screen().level == player().getCurrentStage(), 5000);
        Thread.sleep(1600); // the keys are locked for 1.5 s after a map is shown
    }

    @Test
    public void islandsAreBrowsedByGroupAndALockedOneOpensForDiamondsOnceThePreviousIsOpen() throws Exception {
        newGame();
        digAPlainCell();
        openWorldMap();
        Level first = player().getCurrentStage();
        assertEquals(Main.ISLE_1_1, first.gridX);
        // One cleared cell out of 35 land cells gives kind = 1000 / 35 = 28, by integer division.
        assertEquals("exploration per mille", 1000 / 35, first.kind);
        assertFalse(player().isStageLocked(first));

        press(RIGHT);
        assertEquals(Main.ISLE_1_2, player().getCurrentStage().gridX);
        assertTrue(player().isStageLocked(player().getCurrentStage()));
        // UP from ISLE_4_1 goes back to the first group, landing on ISLE_1_1 itself.
        press(RIGHT); // past the group's last island into the next group
        assertEquals(Main.ISLE_GROUP_4, player().getCurrentArea().id);
        assertEquals(Main.ISLE_4_1, player().getCurrentStage().gridX);
        press(UP);
        assertSame(first, player().getCurrentStage());
        press(DOWN);
        press(RIGHT);
        assertEquals(Main.ISLE_4_2, player().getCurrentStage().gridX);
        // From ISLE_4_2 the first LEFT reaches ISLE_4_1 and the second crosses back to ISLE_1_2.
        press(LEFT, 2);
        Level second = player().getCurrentStage();
        assertEquals(Main.ISLE_1_2, second.gridX);

        // FIRE on a locked island opens the unlock offer. Unlocking costs 2 diamonds here because
        // ISLE_1_1 is open, and then leads to the island screen (state 9).
        press(FIRE);
        assertEquals("unlock offer", 8, screen().state);
        int diamonds = player().diamonds;
        press(FIRE); // Unlock: ISLE_1_1 before it is open
        assertEquals(diamonds - 2, player().diamonds);
        assertFalse(player().isStageLocked(second));
        assertEquals(9, screen().state);
        playSelectedIsland();
        assertEquals(Main.MAP_1_2, screen().map.mapId);
    }

    @Test
    public void diamondsAreNotSpentWhileThePreviousIslandIsClosedOrWhenTooFew() throws Exception {
        newGame();
        digAPlainCell();
        openWorldMap();
        int diamonds = player().diamonds;
        // The two FIREs open the offer and press Unlock. The offer stays up with nothing spent,
        // since ISLE_1_2 is still locked.
        press(DOWN); // ISLE_4_1: ISLE_1_2 before it is still closed
        press(FIRE);
        press(FIRE);
        assertEquals(8, screen().state);
        assertEquals(diamonds, player().diamonds);
        assertTrue(player().isStageLocked(player().getCurrentStage()));

        press(LEFT_SOFT);
        press(LEFT); // ISLE_1_2, 2 diamonds
        press(FIRE);
        // One diamond is short of the 2 ISLE_1_2 costs, so the offer stays and nothing changes.
        player().diamonds = 1;
        press(FIRE);
        assertEquals(8, screen().state);
        assertEquals(1, player().diamonds);
        assertTrue(player().isStageLocked(player().getCurrentStage()));

        press(LEFT_SOFT);
        press(LEFT); // ISLE_1_1, partly explored: it can be restarted for 1 diamond
        press(FIRE);
        // With no diamonds, the confirmed restart changes neither the diamond count nor the
        // exploration kind.
        player().diamonds = 0;
        int explored = player().getCurrentStage().kind;
        choose(1); // Restart
        press(FIRE); // confirm
        assertEquals(0, player().diamonds);
        assertEquals(explored, player().getCurrentStage().kind);
        press(LEFT_SOFT);
        assertEquals(9, screen().state);
        choose(2);
        waitBetweenTicks(() -> screen().state == 0, 5000);
    }

    @Test
    public void restartingAnIslandAsksFirstThenCostsADiamondAndBuriesItAnew() throws Exception {
        newGame();
        digAPlainCell();
        openWorldMap();
        press(FIRE);
        assertEquals(9, screen().state);
        int diamonds = player().diamonds;
        choose(1); // Restart
        assertEquals("confirm", 24, screen().state);
        press(LEFT_SOFT); // no
        assertEquals(9, screen().state);
        assertEquals(diamonds, player().diamonds);

        choose(1);
        press(FIRE); // yes
        assertEquals(diamonds - 1, player().diamonds);
        Level island = player().getCurrentStage();
        // A restart resets both kind and index to 0 and buries all 35 land cells again, the same
        // 35 behind the 1000 / 35 figure.
        assertEquals(0, island.kind);
        assertEquals(0, island.index);
        int diggable = 0;
        for (DataPacket[] row : screen().map.cells) {
            for (DataPacket cell : row) {
                if (cell.minor > 0) {
                    diggable++;
                }
            }
        }
        assertEquals("every land cell buried again", 35, diggable);
        assertEquals(9, screen().state);
        choose(2);
        waitBetweenTicks(() -> screen().state == 0, 5000);
    }

    @Test
    public void theIslandOnMap41IsReadFromMap13Text() throws Exception {
        newGame();
        // Opening ISLE_1_2 directly lets ISLE_4_1 be unlocked without first exploring anything.
        player().areas[0].stages[1].unlocked = true; // ISLE_1_2 open
        openWorldMap();
        press(DOWN);
        assertEquals(Main.ISLE_4_1, player().getCurrentStage().gridX);
        press(FIRE);
        press(FIRE); // Unlock
        playSelectedIsland();
        assertEquals(Main.MAP_4_1, screen().map.mapId);
        // fontLarge's first text line holds MAP_4_1's id, which the test takes as proof the map
        // came from map13.txt.
        assertEquals("map13.txt's lines", String.valueOf(Main.MAP_4_1), Game.fontLarge.getText(0));
        assertEquals(8, screen().map.cells.length);
        assertEquals(2, screen().map.objects.length);
        // Map object 0 sits on cell (5,5), and cell (0,0) has minor -1, so it is not diggable.
        assertEquals("object 0 needs SPECIAL_3", 8, screen().map.objects[0].seventh);
        assertEquals(0, cell(5, 5).major);
        assertEquals(-1, cell(0, 0).minor);

        // Digging on this island raises its kind above 0, just as on the first map.
        digAPlainCell();
        assertTrue(player().getCurrentStage().kind > 0);
    }
}
