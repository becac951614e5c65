package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator headless, in this JVM on the system class loader, and drives it
 * through GameCanvas key and pointer events as a player would. The record store lives in memory,
 * so every test class (a forked JVM) starts as a first run.
 */
public abstract class EmulatorGame {
    /** Key codes as the game maps them: soft keys, arrows (e/x/s/f) and fire (d). */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 'e', DOWN = 'x', LEFT = 's', RIGHT = 'f', FIRE = 'd';

    private static boolean started;

    /** Starts the MIDlet once per JVM and waits until its first screen is up. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "biz.cyridor.isle.Main"}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor(() -> GameCanvas.instance != null && Game.getInstance().gameState != null, 20000);
        started = true;
    }

    /**
     * Starts the MIDlet again as the next run on the handset would: the old game thread ends, the
     * game's statics start over and the record stores (in memory) are kept.
     */
    public static void restart() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(Game.class.getName()) && frame.getMethodName().equals("run")) {
                    thread.interrupt();
                }
            }
        }
        Field instance = Game.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Game.unicodeFilePath = "/unicode_en.txt";
        Game.localeKey = 0;
        Game.offsetX = 0;
        Game.offsetY = 0;
        GameCanvas old = GameCanvas.instance;
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        waitFor(() -> GameCanvas.instance != old && Game.getInstance().gameState != null, 20000);
    }

    public static Game game() {
        return Game.getInstance();
    }

    public static GameState screen() {
        return game().gameState;
    }

    public static Player2 player() {
        return game().player;
    }

    /** Presses and releases a key, as the handset does. */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** On a map: opens the grid menu (left soft key) and picks its tile at row, col of GameState.GRID_ORDER. */
    public static void openGridTile(int row, int col) {
        press(LEFT_SOFT);
        press(UP);
        press(LEFT, 2);
        press(DOWN, row);
        press(RIGHT, col);
        press(FIRE);
    }

    /** Moves the menu selection to the row whose option id is given, then confirms it. */
    public static void choose(int optionId) {
        press(UP, 10);
        for (int i = 0; i < 10 && screen().currentOptions[screen().menuIndex] != optionId; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // Not there yet.
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
