package unnamed;

import biz.cyridor.isle.Main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Game loop thread. Scene updates and key handling both run under lock, so they never overlap.
 */
public final class Game
        extends Thread {
    public static StringTable textTable;
    public static StringTable fontLarge;
    public static RecordStorage dataTable;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static String unicodeFilePath = "/unicode_en.txt";
    private static Game instance = null;
    public static Object lock = new Object();
    public int mode;
    public int savedState;
    public static int localeKey = 0;
    public GameState gameState;
    private long lastTickTime = System.currentTimeMillis();
    public Player2 player;

    /**
     * The constructor registers itself as instance, so later calls return that same object.
     */
    public static Game getInstance() {
        if (instance == null) {
            return new Game();
        }
        return instance;
    }

    /**
     * Creates a new Game
     */
    public Game() {
        instance = this;

        // -2 until the loop runs. 3 is set by setRunning and 4 by requestStop.
        mode = -2;
    }

    public final void requestStop() {
        mode = 4;
    }

    public final void setRunning() {
        mode = 3;
    }

    /**
     * Method mapKey
     *
     * @param input int
     *
     * @return int
     */
    public final static int mapKey(int input) {
        // Soft keys are checked first so they win over the letter and keypad mappings.
        if (input == GameCanvas.leftSoftKey) {
            return 5;
        }
        if (input == GameCanvas.rightSoftKey) {
            return 6;
        }

        // Letter keys map by their character codes.
        if (input == 112) // p
        {
            return 6;
        } else if (input == 113) // q
        {
            return 5;
        } else if (input == 100) // d
        {
            return 4;
        } else if (input == 101) // e
        {
            return 0;
        }
        else if (input == 120) // x
        {
            return 1;
        } else if (input == 115) // s
        {
            return 2;
        } else if (input == 102) // f
        {
            return 3;
        }

        // getGameAction throws for codes that are not valid keys. Those codes fall through to the
        // keypad switch.
        try {
            int gameAction = GameCanvas.instance.getGameAction(input);
            switch (gameAction) {
            case Canvas.RIGHT:
                return 3;

            case Canvas.LEFT:
                return 2;

            case Canvas.DOWN:
                return 1;

            case Canvas.UP:
                return 0;

            case Canvas.FIRE:
                return 4;

            default:
            }
        } catch (Exception e) {
        }

        // Map the number keys to actions
        switch (input) {
        // Keypad keys the device already maps to game actions returned above, so only the rest
        // reach here.
        case Canvas.KEY_NUM3:
            return 9;
        case Canvas.KEY_NUM1:
            return 8;
        case Canvas.KEY_STAR:
            return 5;
        case Canvas.KEY_POUND:
            return 6;
        case Canvas.KEY_NUM2:
            return 0;
        case Canvas.KEY_NUM4:
            return 2;
        case Canvas.KEY_NUM6:
            return 3;
        case Canvas.KEY_NUM5:
            return 4;
        case Canvas.KEY_NUM0:
            return 7;
        case Canvas.KEY_NUM9:
            return 11;
        case Canvas.KEY_NUM7:
            return 10;
        case Canvas.KEY_NUM8:
            return 1;
        }
        // 13 means no action.
        return 13;
    }

    public final void run() {
        try {
            // Setup loading bar
            GameCanvas.instance.loadProgress = 0;
            GameCanvas.instance.loadIntroImage();
            GameCanvas.instance.loadProgress = 3;
            GameCanvas.instance.loadAssets();

            // Setup SaveData
            player = new Player2();
            // Defaults are read before the stored record is loaded.
            player.readArrays(Main.getStream(Main.WORLD));

            player.cachedIndex = Main.loadGameData(null, Main.RECORD_TYPE_WORLD, player);


            GameCanvas.instance.loadProgress = 100;

            // Start the main game loop
            while (true) {
                // Sleep before each tick
                Thread.sleep(50L);

                // Elapsed time is measured, not assumed, so gameState.update gets the real delta: the
                // 50 ms sleep plus processing. The first delta also includes loading, since
                // lastTickTime is set at construction.
                long currentTime = System.currentTimeMillis();

                // Polling and update share the lock with handleKey, so a key cannot be handled
                // mid-tick.
                synchronized (lock) {
                    // Collect the pending events
                    Vector events = TimedEffect.collectExpired();

                    // Process all game logic
                    if (gameState != null) {
                        gameState.applyPending(events);
                        gameState.update(currentTime - lastTickTime);
                    }
                }

                lastTickTime = currentTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method shutdown    
     */
    public final void shutdown() {
        if (gameState != null) {
            // The gameState writes its mode into player before the record is stored.
            gameState.saveProgress();
        }

        // Save the player data
        player.cachedIndex = Main.saveGameData(player.cachedIndex, Main.RECORD_TYPE_WORLD, player);
    }

    /**
     * Method toString    
     * 
     * @return String
     */
    public final String toString() {
        return "Controller state- " + mode;
    }

    public final void handleKey(int keycode, int type) throws IOException {
        synchronized (lock) {
            switch (mode) {
            case 3:
            case 4:
                // gameState must be non-null in states 3 and 4.
                gameState.handleKey(keycode, type);
                break;
            // In mode 1234 only the soft keys act. Action 6 with type 1 restores savedState.
            case 1234:
                // Handle the soft keys
                switch (keycode) {
                case 6:
                    if (type == 1) {
                        mode = savedState;
                    }
                    break;

                case 5:
                    gameState.handleKey(keycode, type);
                    break;

                default:
                }
                break;
                
            default:
            }
        }
    }
}
