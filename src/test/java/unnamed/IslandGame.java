package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Plays an island map as a player would: moves the cursor, digs, picks up drops, reads messages. */
public abstract class IslandGame extends EmulatorGame {
    /** A new game in English, on ISLE_1_1, with the tutorial marked done so nothing pins the digs. */
    static void newGameWithoutTutorial() throws Exception {
        start();
        if (screen().state == 23) {
            press(FIRE);
        } else {
            press(LEFT_SOFT); // grid menu, then its main menu tile
            press(UP);
            press(LEFT, 2);
            press(DOWN);
            press(RIGHT, 2);
            press(FIRE);
        }
        choose(13);
        choose(19);
        for (TileState step : player().objectives) {
            step.locked = true;
        }
        waitFor(() -> screen().state == 0, 10000);
        Thread.sleep(1600); // the keys are locked for 1.5 s after a map is shown
    }

    static void showing(int step) throws Exception {
        // textLines is set once the message is painted, as the player sees it
        waitFor(() -> screen().selectedTileIndex == step && screen().textLines != null, 10000);
    }

    static void endMessage() throws Exception {
        int step = screen().selectedTileIndex;
        for (int i = 0; i < 5 && screen().selectedTileIndex == step; i++) {
            press(FIRE);
        }
        assertFalse(screen().selectedTileIndex == step);
    }

    static DataPacket cell(int x, int y) {
        return screen().map.cells[y][x];
    }

    /** A cell still to dig: holding the given card, or (card < 0) any with no map object on it. */
    static int[] buriedCell(int card, int skipX, int skipY) {
        for (int y = 0; y < screen().map.cells.length; y++) {
            for (int x = 0; x < screen().map.cells[y].length; x++) {
                DataPacket cell = cell(x, y);
                if (cell.minor > 0 && (card < 0 ? cell.major < 0 : cell.indices.length > 0 && cell.indices[0] == card)
                        && (x != skipX || y != skipY)) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no such cell");
    }

    /** UP and DOWN move the cursor along x, LEFT and RIGHT along y. */
    static void moveTo(int x, int y) {
        press(UP, 8);
        press(LEFT, 8);
        press(DOWN, x);
        press(RIGHT, y);
    }

    /** Digs the cell clear (with the tool its map object needs, if any) and closes level-up notices. */
    static void digOut(int x, int y) throws Exception {
        moveTo(x, y);
        player().energy = player().levelLimit; // enough energy
        if (cell(x, y).major >= 0) {
            player().cardCounts[screen().map.objects[cell(x, y).major].seventh]++;
        }
        for (int i = 0; i < 6 && cell(x, y).minor > 0; i++) {
            press(FIRE);
            assertEquals("digging", 2, screen().state);
            waitFor(() -> screen().state != 2, 5000);
            Thread.sleep(150);
            if (screen().state == 5) {
                press(FIRE);
            }
        }
        assertEquals(0, cell(x, y).minor);
    }

    static void pickUpDrop() throws Exception {
        waitFor(() -> !screen().pendingPoints.isEmpty(), 5000);
        Point drop = (Point) screen().pendingPoints.elementAt(0);
        moveTo(drop.x, drop.y);
        press(FIRE);
        assertTrue(screen().pendingPoints.isEmpty());
    }
}
