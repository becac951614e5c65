package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Plays an island map as a player would: moves the cursor, digs, picks up drops, reads messages. Checks
 * that read the game wait between two ticks of its loop, never halfway through one.
 */
public abstract class IslandGame extends EmulatorGame {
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

    /** The grid menu's world map tile (second row, middle). */
    static void openWorldMap() {
        openGridTile(1, 1);
        assertEquals("island select", 7, screen().state);
    }

    static void pickUpDrop() throws Exception {
        waitFor(() -> !screen().pendingPoints.isEmpty(), 5000);
        Point drop = (Point) screen().pendingPoints.elementAt(0);
        moveTo(drop.x, drop.y);
        press(FIRE);
        assertTrue(screen().pendingPoints.isEmpty());
    }

    /**
     * Like waitFor, but the condition is checked between two ticks of the game loop (which runs each
     * tick holding Game.lock, as key events do), never halfway through one.
     */
    static void waitBetweenTicks(Condition condition, long millis) throws Exception {
        waitFor(() -> {
            synchronized (Game.lock) {
                return condition.holds();
            }
        }, millis);
    }

    /** A new game on ISLE_1_1 with the tutorial done; the loop cannot show step 0 before it is marked. */
    static void newGame() throws Exception {
        start();
        if (screen().state == 23) {
            press(FIRE);
        } else {
            openGridTile(1, 2); // the main menu tile
        }
        choose(13);
        synchronized (Game.lock) {
            choose(19); // New game
            for (TileState step : player().objectives) {
                step.done = true;
            }
        }
        waitBetweenTicks(() -> screen().state == 0, 10000);
        Thread.sleep(1600); // the keys are locked for 1.5 s after a map is shown
    }

    /**
     * Digs the cell clear (with the tool its map object needs) and closes any level-up notice. A card
     * an earlier dig dropped on the cell is picked up first, as FIRE takes it before it digs.
     */
    static void dig(int x, int y) throws Exception {
        waitBetweenTicks(() -> {
            synchronized (TimedEffect.active) { // a dropped card flies to its cell for 300 ms
                return TimedEffect.active.stream().noneMatch(e -> ((TimedEffect) e).payload instanceof Point);
            }
        }, 2000);
        moveTo(x, y);
        if (screen().pendingPoints.stream().anyMatch(drop -> ((Point) drop).isAt(x, y))) {
            press(FIRE);
        }
        player().energy = player().levelLimit; // enough energy
        if (cell(x, y).major >= 0) {
            player().cardCounts[screen().map.objects[cell(x, y).major].seventh]++;
        }
        for (int i = 0; i < 6 && cell(x, y).minor > 0; i++) {
            press(FIRE);
            assertEquals("digging", 2, screen().state);
            waitBetweenTicks(() -> screen().state != 2, 5000);
            // a level reached shows its notice on the next tick
            waitBetweenTicks(() -> screen().state != 0 || player().points < player().nextLimit, 5000);
            if (screen().state == 5) {
                press(FIRE);
            }
        }
        assertEquals(0, cell(x, y).minor);
    }

    static boolean hidesTreasure(int x, int y) {
        int[] cards = cell(x, y).indices;
        return cards != null && cards.length > 0 && player().cards[cards[0]].type == 3;
    }

    /** Chebyshev distance from a buried cell to the nearest treasure still buried. */
    static int treasureDistance(int x, int y) {
        int nearest = 99;
        for (int ty = 0; ty < screen().map.cells.length; ty++) {
            for (int tx = 0; tx < screen().map.cells[ty].length; tx++) {
                if (cell(tx, ty).minor > 0 && hidesTreasure(tx, ty)) {
                    nearest = Math.min(nearest, Math.max(Math.abs(tx - x), Math.abs(ty - y)));
                }
            }
        }
        return nearest;
    }

    /** A buried cell without map object or treasure whose nearest treasure is this far (any if 0). */
    static int[] plainCell(int distance) {
        for (int y = 0; y < screen().map.cells.length; y++) {
            for (int x = 0; x < screen().map.cells[y].length; x++) {
                if (cell(x, y).minor > 0 && cell(x, y).major < 0 && !hidesTreasure(x, y)
                        && (distance == 0 || treasureDistance(x, y) == distance)) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no such cell");
    }
}
