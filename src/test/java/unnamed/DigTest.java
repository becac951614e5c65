/*
 * Follows one tutorial dig from a fresh start. It reaches the objective cell and digs until the
 * cell's minor counter reaches zero. Each dig must cost cell.kind energy, add cell.mode points and
 * pass through state 2 before state 0. Then the card dropped on a neighbouring cell is picked up
 * for its coins and diamonds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DigTest extends IslandGame {
    @Test
    public void eachDigSpendsTheCellsEnergyAndScoreUntilItIsClearThenItsCardDropsNextToItForThePlayer() throws Exception {
        start();
        press(FIRE);
        choose(13);
        choose(19); // New game: the tutorial as shipped runs on ISLE_1_1
        showing(0);
        Thread.sleep(1600); // the keys are locked for 1.5 s after a map is shown
        endMessage();
        showing(1); // digging is pinned to a cell hiding money
        TileState pin = player().objectives[1];
        DataPacket cell = cell(pin.savedX, pin.savedY);
        FrameInfo card = player().cards[cell.indices[0]];

        moveTo(pin.savedX, pin.savedY);
        assertEquals(pin.savedX, screen().cursorX);
        assertEquals(pin.savedY, screen().cursorY);
        // cell.minor counts the digs left; with minor 3 the loop expects 2, 1 and then 0 after
        // each wait.
        for (int digsLeft = cell.minor - 1; digsLeft >= 0; digsLeft--) {
            int energy = player().energy, points = player().points;
            press(FIRE);
            assertEquals("digging", 2, screen().state);
            assertEquals("the cell's energy cost", energy - cell.kind, player().energy);
            waitBetweenTicks(() -> screen().state == 0, 5000);
            assertEquals(digsLeft, cell.minor);
            assertEquals("the cell's score", points + cell.mode, player().points);
        }

        waitBetweenTicks(() -> !screen().pendingPoints.isEmpty(), 3000);
        Point drop = (Point) screen().pendingPoints.elementAt(0);
        assertEquals(player().findCardIndex(card), drop.tag);
        // The drop must be among the eight surrounding cells: each coordinate within one of the
        // pin's, but not the pin itself.
        assertTrue("on a neighbour", Math.abs(drop.x - pin.savedX) <= 1 && Math.abs(drop.y - pin.savedY) <= 1
                && (drop.x != pin.savedX || drop.y != pin.savedY));
        int coins = player().coins, diamonds = player().diamonds;
        moveTo(drop.x, drop.y);
        press(FIRE);
        assertTrue(screen().pendingPoints.isEmpty());
        assertEquals(coins + card.coinsGiven, player().coins);
        assertEquals(diamonds + card.diamondsGiven, player().diamonds);
    }
}
