package unnamed;

/** Steps shared by the shop and home-island tests: they all start on the first island. */
public abstract class ShopGame extends EmulatorGame {
    private static boolean entered;

    /** Starts a new game on the first island with the tutorial's steps marked done (once per JVM). */
    public static void enterFirstIsland() throws Exception {
        if (entered) {
            return;
        }
        entered = true;
        start();
        if (screen().state == 23) {
            press(FIRE);
        }
        choose(13);
        choose(19);
        waitFor(() -> screen().state == 0 && screen().selectedTileIndex == 0 && screen().textLines != null, 5000);
        for (TileState step : player().objectives) {
            step.done = true;
            step.active = false;
        }
        // The welcome takes the keys until its last page; keys are ignored for 1.5 s after a map shows.
        waitFor(() -> {
            press(FIRE);
            return screen().selectedTileIndex < 0;
        }, 5000);
    }

    /** Waits for a map screen that has just loaded, and for its 1.5 s key lock-out to pass. */
    public static void waitForMap(int state) throws Exception {
        waitFor(() -> screen().state == state, 5000);
        Thread.sleep(1600);
    }

    /** From a map (island or home): grid menu, shop, then the category's item list. */
    public static void openShop(int category) {
        press(LEFT_SOFT);
        press(UP);
        press(RIGHT, 2);
        press(FIRE);
        press(RIGHT, category);
        press(FIRE);
    }

    /** Leaves the shop, or the placing of a bought item, for the map screen (island or home). */
    public static void closeShop() {
        if (screen().state == 19) {
            press(RIGHT_SOFT);
        }
        while (screen().state == 17 || screen().state == 16 || screen().state == 3) {
            press(LEFT_SOFT);
        }
    }

    /** Presses FIRE on the shop item once the 1 s pause after the last purchase is over. */
    public static void buy() throws Exception {
        waitFor(() -> screen().checkTimer <= 0, 3000);
        press(FIRE);
    }

    /** Moves the home-island cursor to (x, y) from the top corner. */
    public static void moveCursorTo(int x, int y) {
        press(UP, 12);
        press(LEFT, 12);
        press(DOWN, x);
        press(RIGHT, y);
    }

    /** Presses the key and tells whether that press brought up this floating text. */
    public static boolean pressShows(int key, String text) {
        long before = System.currentTimeMillis();
        press(key);
        synchronized (TimedEffect.active) {
            for (Object item : TimedEffect.active) {
                TimedEffect effect = (TimedEffect) item;
                if (text.equals(effect.payload) && effect.startTime >= before) {
                    return true;
                }
            }
        }
        return false;
    }
}
