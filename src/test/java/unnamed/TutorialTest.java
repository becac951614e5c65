package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest extends IslandGame {
    @Test
    public void aNewGameLeadsThePlayerThroughEveryStepOfTheTutorial() throws Exception {
        start();
        press(DOWN, 3);
        press(FIRE); // Russian: on this 176x220 screen its welcome text takes two pages
        choose(13);
        choose(19);

        showing(0); // entering ISLE_1_1
        Thread.sleep(1600); // the keys are locked for 1.5 s after a map is shown
        assertTrue("two pages", screen().textLines.length > screen().linesPerPage);
        press(FIRE);
        assertEquals("a key turns the page", 1, screen().textPage);
        assertEquals(0, screen().selectedTileIndex);
        press(FIRE);

        showing(1); // the last page ended step 0: dig here, pinned to a money cell
        TileState pin = player().objectives[1];
        assertEquals("money", 1, player().cards[cell(pin.savedX, pin.savedY).indices[0]].type);
        int[] other = buriedCell(-1, pin.savedX, pin.savedY);
        moveTo(other[0], other[1]);
        press(FIRE);
        assertEquals("only the pinned cell can be dug", 0, screen().state);
        dig(pin.savedX, pin.savedY);

        showing(2); // a money card dropped: pick it up
        pickUpDrop();
        showing(3); // coins collected
        endMessage();

        showing(4); // pinned to a chest
        pin = player().objectives[4];
        assertEquals("chest", 29, cell(pin.savedX, pin.savedY).indices[0]);
        dig(pin.savedX, pin.savedY);
        pickUpDrop();
        showing(5); // a collection item collected
        endMessage();

        showing(6); // open the menu
        press(LEFT_SOFT);
        assertEquals(3, screen().state);
        showing(7); // a gift
        int coins = player().coins, diamonds = player().diamonds;
        endMessage();
        assertEquals(coins + 200, player().coins);
        assertEquals(diamonds + 5, player().diamonds);

        showing(8); // decorations bring fame, then the home island for good
        endMessage();
        assertTrue(player().gameOver);
        showing(9); // the home island is shown
        assertEquals(18, screen().state);
        Thread.sleep(1600);
        endMessage();
        assertEquals("placing decoration 0", 19, screen().state);
        assertSame(player().unitDefs[0], screen().pendingItem);
        moveTo(2, 2);
        press(FIRE);
        assertEquals(1, player().deployments.size());
        press(RIGHT_SOFT);
        press(RIGHT_SOFT); // back to ISLE_1_1
        waitFor(() -> screen().state == 0, 5000);
        Thread.sleep(1600);

        for (int card = 9; card <= 12; card++) {
            player().cardCounts[card] = 1; // COLLECTION_1 but its last item, which the last chest gives
        }
        player().cardCounts[13] = 0;
        int[] chest = buriedCell(29, -1, -1);
        dig(chest[0], chest[1]);
        pickUpDrop();
        showing(10); // COLLECTION_1 complete
        endMessage();
        waitFor(() -> screen().state == 15, 3000);
        press(FIRE); // Continue
        assertEquals("all treasures found", 25, screen().state);
        press(FIRE); // Continue

        int[] last = buriedCell(-1, -1, -1);
        for (DataPacket[] row : screen().map.cells) {
            for (DataPacket cell : row) {
                if (cell != cell(last[0], last[1]) && cell.minor > 0) {
                    cell.minor = 0; // dug already
                }
            }
        }
        dig(last[0], last[1]);
        showing(11); // ISLE_1_1 explored
        endMessage();
        assertEquals("island select", 7, screen().state);
        assertEquals(-1, screen().selectedTileIndex);
        for (TileState step : player().objectives) {
            assertTrue("every step shown and closed", step.done && !step.active);
        }
    }
}
