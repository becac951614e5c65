package unnamed;

import static org.junit.Assert.assertEquals;

/** IslandGame's play, with no race against the game loop's ticks however slow the machine. */
public abstract class WorldGame extends IslandGame {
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
            press(LEFT_SOFT); // grid menu, then its main menu tile
            press(UP);
            press(LEFT, 2);
            press(DOWN);
            press(RIGHT, 2);
            press(FIRE);
        }
        choose(13);
        synchronized (Game.lock) {
            choose(19); // New game
            for (TileState step : player().objectives) {
                step.locked = true;
            }
        }
        waitBetweenTicks(() -> screen().state == 0, 10000);
        Thread.sleep(1600); // the keys are locked for 1.5 s after a map is shown
    }

    /** Digs the cell clear (with the tool its map object needs) and closes any level-up notice. */
    static void dig(int x, int y) throws Exception {
        moveTo(x, y);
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
}
