package unnamed;

import biz.cyridor.isle.Main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Game loop thread. Scene updates and key handling both run under lock, so they never overlap.
 */
public final class GameController
        extends Thread {
    public static StringTable fontSmall;
    public static StringTable fontLarge;
    public static DataTable dataTable;
    public static int pendingCount = 0;
    public static int idleTicks = 0;
    public static String unicodeFilePath = "/unicode_en.txt";
    private static GameController instance = null;
    public static Object lock = new Object();
    public int state;
    public int savedState;
    public static int exitCode = 0;
    public Scene scene;
    private long lastTickTime = System.currentTimeMillis();
    public SaveData saveData;

    /**
     * The constructor registers itself as instance, so later calls return that same object.
     */
    public static GameController getInstance() {
        if (instance == null) {
            return new GameController();
        }
        return instance;
    }

    /**
     * Creates a new GameController
     */
    public GameController() {
        instance = this;

        // -2 until the loop runs. 3 is set by setRunning and 4 by requestStop.
        state = -2;
    }

    public final void requestStop() {
        state = 4;
    }

    public final void setRunning() {
        state = 3;
    }

    /**
     * Method keyToAction
     *
     * @param input int
     *
     * @return int
     */
    public final static int keyToAction(int input) {
        // Soft keys are checked first so they win over the letter and keypad mappings.
        if (input == GameScreen.firstSoftKey) {
            return 5;
        }
        if (input == GameScreen.secondSoftKey) {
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
            int gameAction = GameScreen.instance.getGameAction(input);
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
            GameScreen.instance.loadProgress = 0;
            GameScreen.instance.initLoading();
            GameScreen.instance.loadProgress = 3;
            GameScreen.instance.loadAssets();

            // Setup SaveData
            saveData = new SaveData();
            // Defaults are read before the stored record is loaded.
            saveData.readDefaults(Main.getStream(82781042));

            saveData.recordData = Main.loadGameData(null, (byte) 1, saveData);


            GameScreen.instance.loadProgress = 100;

            // Start the main game loop
            while (true) {
                // Sleep before each tick
                Thread.sleep(50L);

                // Elapsed time is measured, not assumed, so scene.update gets the real delta: the
                // 50 ms sleep plus processing. The first delta also includes loading, since
                // lastTickTime is set at construction.
                long currentTime = System.currentTimeMillis();

                // Polling and update share the lock with onKeyEvent, so a key cannot be handled
                // mid-tick.
                synchronized (lock) {
                    // Collect the pending events
                    Vector events = ActiveObjects.pollEvents();

                    // Process all game logic
                    if (scene != null) {
                        scene.handleEvents(events);
                        scene.update(currentTime - lastTickTime);
                    }
                }

                lastTickTime = currentTime;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Method saveGame    
     */
    public final void saveGame() {
        if (scene != null) {
            // The scene writes its state into saveData before the record is stored.
            scene.prepareSave();
        }

        // Save the player data
        Main.saveGameData(saveData.recordData, (byte) 1, saveData);
    }

    /**
     * Method toString    
     * 
     * @return String
     */
    public final String toString() {
        return new StringBuffer().append("Controller state- ").append(state).toString();
    }

    public final void onKeyEvent(int keycode, int type) throws IOException {
        synchronized (lock) {
            switch (state) {
            case 3:
            case 4:
                // scene must be non-null in states 3 and 4.
                scene.handleKey(keycode, type);
                break;
            // In state 1234 only the soft keys act. Action 6 with type 1 restores savedState.
            case 1234:
                // Handle the soft keys
                switch (keycode) {
                case 6:
                    if (type == 1) {
                        state = savedState;
                    }
                    break;

                case 5:
                    GameScreen.instance.handleSoftKey();
                    break;

                default:
                }
                break;
                
            default:
            }
        }
    }
}
