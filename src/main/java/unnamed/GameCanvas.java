/*
 * Draws the game on an MIDP Canvas and turns touch input into the key events the rest of the game
 * handles. The constructor loads the splash and the text table, makes the canvas current, starts
 * the Game thread and queues run(). run() paces frames, moves through the startup modes -2 and -1,
 * and requeues itself with callSerially after each repaint. paint() chooses the screen from Game's
 * mode and the current GameState's state, drawing the isometric map, the HUD and one overlay panel
 * per state while holding Game.lock. The draw methods and pointer handlers share the public layout
 * fields; each tap handler rebuilds the geometry of the panel drawn for that state, hit-tests it,
 * then sends KEY_NUM5, KEY_NUM4/6 or a soft-key code through keyPressed and keyReleased. loadCity
 * must run before any map screen is drawn, because it loads the tile sprites and tile size that
 * every projection here uses.
 */
package unnamed;

import biz.cyridor.isle.Main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static instance field is set first thing in the constructor. Many public int fields are
 * layout scratch: each draw or tap method overwrites them before use, so between calls they hold
 * whatever the panel that ran last left there.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Resource name of the record store the constructor opens as Game.dataTable.
     */
    private static final String TEXTS_LANGUAGE_RESOURCE = "IsleTreasureLanguage";

    /**
     * Time the previous frame finished, set at the end of run(); the next run() sleeps until
     * frameDelay has passed since then.
     */
    private long lastTime;
    /**
     * Last pointer position. beginDrag sets it, and pointerDragged moves it forward after each
     * event, so every pan step is the change since the previous event.
     */
    public int pointerX = 0;
    public int pointerY = 0;
    /**
     * Only drawTiles and beginDrag read this flag. Both must centre the map the same way, or a tap
     * would be tested against a layout that differs from the one on screen.
     */
    public boolean viewFixed = false;
    /**
     * The focus tile saved by drawLoadingScreen, used while viewFixed is set.
     */
    private int lastCol = 0;
    private int lastRow = 0;
    /**
     * Left x of the HUD boxes drawn by drawLabeledIcon: slot 1 coins, slot 2 diamonds, slots 3 and
     * 4 energy and level progress (city view only), slot 5 the level star.
     */
    public int hudSlot1X = 13;
    public int hudSlot2X = 68;
    public int hudSlot3X = 118;
    public int hudSlot4X = 168;
    public int hudSlot5X = 212;
    /**
     * Top of the HUD boxes; drawLabeledIcon puts any progress bar directly above this y.
     */
    public int hudY = 8;
    public Display display;
    public static GameCanvas instance;
    /**
     * Key codes sent for taps on the side soft-key icons. They stay Integer.MIN_VALUE if reading
     * or parsing the values from Main fails in the constructor.
     */
    public static int leftSoftKey = Integer.MIN_VALUE;
    public static int rightSoftKey = Integer.MIN_VALUE;
    /**
     * Set once in the constructor to the full-screen size. Canvas and view sizes start equal, so
     * the centring translate in paint() is zero unless one pair is changed later.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Both fonts are created in loadAssets and stay null until it runs; every panel and HUD draw
     * uses them.
     */
    public Font largeFont = null;
    public Font font = null;
    private Sprite splashSprite = null;
    private Image introImage = null;
    /**
     * Loading percent. loadAssets leaves it at 98 and only loadCity brings it to 100, which run()
     * waits for before it leaves mode -1. drawLoadingScreen multiplies it by 10 for the per-mille
     * progress bar.
     */
    public int loadProgress = 0;
    /**
     * Minimum time in milliseconds that mode -2 (splash) and mode -1 last before run() moves on.
     * Each is counted from stateStartTime.
     */
    private int introDelay = 1000;
    private int idleDelay = 1000;
    /**
     * introReady is set once the splash sprite exists; it starts the splash clock in run() and
     * lets drawSplash draw. introLoaded is set by loadIntroImage even when the image failed to
     * load.
     */
    private boolean introReady = false;
    private boolean introLoaded = false;
    public Main midlet;
    private Sprite ufoSprite;
    private Sprite ufoShadowSprite;
    private Sprite[] panelFrameSprites;
    private Sprite[] buttonSprites;
    private Sprite[] buttonSelectedSprites;
    /**
     * The values in GameState.softKeys index this array; a negative entry there means no icon in
     * that corner.
     */
    private Image[] softKeyIcons = new Image[6];
    private Sprite[] mapTileSprites;
    private Sprite[] panelBorderSprites;
    /**
     * [0] is drawn at the left edges of panels and is hit-tested as KEY_NUM4; [1] is drawn at the
     * right edges and sends KEY_NUM6.
     */
    private Image[] arrowIcons = new Image[2];
    private Sprite[] rankSprites;
    private Sprite[] levelStarSprites;
    private Sprite[] listItemSprites;
    private Sprite backgroundSprite;
    private Sprite soundSprite;
    private Sprite[] highlightSprites;
    private Sprite[] selectedHighlightSprites;
    private Sprite[] itemIconSprites;
    private Sprite cursorMarkerSprite;
    /**
     * Target milliseconds between frames, worked out again at the start of each run().
     */
    private long frameDelay;
    /**
     * Start time of the current startup mode. It is 0 until the splash is ready and is set to
     * Long.MAX_VALUE once startup ends, so now minus it stays negative and the elapsed-time tests
     * in run() never pass again.
     */
    private long stateStartTime;
    public static String noneLabel = "none";
    /**
     * Copied from Game on every paint(). The pointer handlers read this copy, so taps that arrive
     * before the first painted frame are ignored.
     */
    private GameState gameState;
    private GameMap city;
    private Level region;
    private DataPacket[][] tiles;
    private Player2 player;
    /**
     * Raised once per home or city frame. Bit 3 (frameCounter & 8) flips every 8 frames and drives
     * all the blinking here: the grid tile, the pending ingredient and the layering of dropped
     * items.
     */
    public int frameCounter = 0;
    /**
     * Sum of the heights of three panelBorderSprites, set whenever a home or city frame is drawn.
     * Label boxes and titleHeight are all derived from it as hudHeight + 8.
     */
    private int hudHeight;
    /**
     * Layout scratch shared by the draw methods and their tap handlers. Each writes
     * panelWidth/Height first, then places panelX/Y around the centre, contentX/Y at the label
     * box, and midY halfway between the panel top and the label box.
     */
    public int titleHeight;
    public int boxWidth;
    public int padding;
    public int gap;
    public int panelWidth;
    public int panelHeight;
    public int panelX;
    public int panelY;
    public int contentX;
    public int contentY;
    public int midY;
    /**
     * Counts frames of the state-2 tool animation; each image is held for two counts.
     */
    private int animFrame = 0;
    /**
     * For each palette layer, the sprites a tile's payload byte selects; loaded by loadCity.
     */
    private Sprite[][] tileLayerSprites;
    /**
     * Three animation sets for state 2; a tile's flags value chooses the set.
     */
    private Sprite[][] unitSpriteSets;
    /**
     * Tile metrics set by loadCity. The isometric projection steps x by tileHeight per unit of row
     * minus column and y by tileHalfHeight per unit of row plus column.
     */
    private int tileHeight;
    private int tileHalfHeight;
    private int tileWidth;
    private int tileHalfWidth;
    private Image[] starIcons = new Image[2];
    private Image[] resourceIcons = new Image[5];
    private Sprite[] messageIcons;
    private Sprite[] barSprites;
    private Sprite[] npcSprites;
    private Sprite[] buildingSprites;
    private Sprite[] itemSprites;
    /**
     * Half the height difference between the selected and plain button sprites, so a raised
     * selected button stays centred on its row. Example: 30 px and 24 px give 3.
     */
    private int buttonOffset;

    /**
     * Reads the soft-key codes, then builds the screen. The splash sprite must exist before the
     * first run() is queued, and the canvas size is read only after full-screen mode is set,
     * because that mode changes what getWidth and getHeight report.
     */
    public GameCanvas(Main midlet) {
        try {
            instance = this;
            this.midlet = midlet;
            // Every parse can throw. One catch covers all of them, so a bad left-key value also
            // leaves the right-key code at its default.
            leftSoftKey = Integer.parseInt(Main.getString(Main.PHONE_LEFT_SOFTKEY));
            Integer.parseInt(Main.getString(Main.PHONE_LEFT_SOFTKEY_LG));
            rightSoftKey = Integer.parseInt(Main.getString(Main.PHONE_RIGHT_SOFTKEY));
            Integer.parseInt(Main.getString(Main.PHONE_RIGHT_SOFTKEY_LG));
            Integer.parseInt(Main.getString(Main.PHONE_BACK_KEY));
        } catch (Exception ex) {
        }
        // If any step throws, construction ends quietly and the later steps never run, so neither
        // the game thread nor the frame loop may have started.
        try {
            this.loadIntroSprite();
            this.setFullScreenMode(true);
            viewWidth = this.getWidth();
            canvasWidth = viewWidth;
            viewHeight = this.getHeight();
            canvasHeight = viewHeight;
            // The text table is filled before the Game thread starts, so that thread can look up
            // texts right away.
            this.loadGameData();
            Game.dataTable = new RecordStorage(TEXTS_LANGUAGE_RESOURCE);
            this.display = Display.getDisplay(midlet);
            this.display.setCurrent(this);
            // The Game thread and the callSerially frame loop run side by side and coordinate
            // through Game.lock.
            Thread gameThread = new Thread(Game.getInstance());
            gameThread.start();
            // Queues the first run() on the UI thread; each run() queues the next, and that chain
            // is the frame loop.
            this.display.callSerially(this);
        } catch (Exception e) {
            return;
        }
    }

    private void loadGameData() {
        try {
            // Fills Game.textTable from the bundled resource; the two numbers go to its load
            // method unchanged. If an IOException occurs, the stream is left unclosed and the
            // method returns.
            InputStream dataStream = this.getClass().getResourceAsStream(Game.unicodeFilePath);
            Game.textTable.load(null, dataStream, 6653, 450);
            dataStream.close();
        } catch (IOException e) {
            return;
        }
    }

    private void loadIntroSprite() {
        // Setting introReady after the sprite exists lets run() start the splash timer and
        // drawSplash draw the logo.
        this.splashSprite = Main.getImageSprite(Main.PNG_LOGO);
        this.introReady = true;
    }

    /**
     * Both branches scale the intro picture to the screen size with scaleImage. introLoaded is set
     * even if the load throws, so the splash stage in run() can still end.
     */
    public final void loadIntroImage() {
        try {
            this.introImage = Image.createImage(Main.class.getResourceAsStream("/images/intro.png"));
            if (canvasWidth == 320 && canvasHeight == 240) {
                this.introImage = scaleImage(this.introImage, this.getWidth(), this.getHeight());
            } else {
                this.introImage = scaleImage(this.introImage, canvasWidth, canvasHeight);
            }
        } catch (IOException e) {
        }
        this.introLoaded = true;
    }

    /**
     * Loads the fonts and interface sprites every screen uses. buttonOffset is computed from both
     * button sets, so those two must be loaded before that line. loadProgress stops at 98 here;
     * only loadCity brings it to 100.
     */
    public final void loadAssets() throws IOException {
        this.logVersion();
        this.largeFont = new Font(Main.FONT_LARGE_YELLOW_STR, Main.FONT_LARGE_YELLOW_PNG);
        this.font = new Font(Main.FONT_SMALL_WHITE_STR, Main.FONT_SMALL_WHITE_PNG);
        this.ufoSprite = Main.getImageSprite(Main.CURSOR_TILE);
        this.ufoShadowSprite = Main.getImageSprite(Main.DARK_TILE);
        this.soundSprite = Main.getImageSprite(Main.BLACK_TILE);
        this.backgroundSprite = Main.getImageSprite(Main.IMG_SHADOW);
        this.panelFrameSprites = Main.getImageSpriteArray(Main.WINDOW);
        this.buttonSprites = Main.getImageSpriteArray(Main.GREEN_BUTTON);
        this.buttonSelectedSprites = Main.getImageSpriteArray(Main.GREEN_BUTTON_SELECTED);
        this.highlightSprites = Main.getImageSpriteArray(Main.GRAY_BUTTON);
        this.selectedHighlightSprites = Main.getImageSpriteArray(Main.GRAY_BUTTON_SELECTED);

        // One try covers the whole block, so a failing image leaves its own slot and every later
        // slot in this block null.
        try {
            this.softKeyIcons[0] = Image.createImage("/images/backButton.png");
            this.softKeyIcons[1] = Image.createImage("/images/cancelAction.png");
            this.softKeyIcons[2] = Image.createImage("/images/activeMenu.png");
            this.softKeyIcons[3] = Image.createImage("/images/visto.png");
            this.softKeyIcons[4] = Image.createImage("/images/homeButton.png");
            this.softKeyIcons[5] = Image.createImage("/images/icon_isle.png");
            this.resourceIcons[0] = Image.createImage("/images/hub1.png");
            this.resourceIcons[1] = Image.createImage("/images/hub2.png");
            this.resourceIcons[2] = Image.createImage("/images/hub3.png");
            this.resourceIcons[3] = Image.createImage("/images/hub4.png");
            this.resourceIcons[4] = Image.createImage("/images/hub5.png");
            this.starIcons[0] = Image.createImage("/images/starlevel.png");
            this.starIcons[1] = Image.createImage("/images/starlevel2.png");
            this.arrowIcons[0] = Image.createImage("/images/arrowRigth.png");
            this.arrowIcons[1] = Image.createImage("/images/arrowLeft.png");
        } catch (IOException e) {
        }

        this.mapTileSprites = Main.getImageSpriteArray(Main.MENU_ICONS);
        this.listItemSprites = Main.getImageSpriteArray(Main.MAIN_MENU_BUTTONS);
        this.panelBorderSprites = Main.getImageSpriteArray(Main.TEXT_BOX);
        this.rankSprites = Main.getImageSpriteArray(Main.ISLE_ICONS);
        this.levelStarSprites = Main.getImageSpriteArray(Main.SHOP_ICONS);
        this.messageIcons = Main.getImageSpriteArray(Main.HUD_ICONS);
        this.barSprites = Main.getImageSpriteArray(Main.SMALL_PROGRESS);
        // Uses sprite 1 of each button set, the middle strip drawButton repeats, as the row
        // height.
        this.buttonOffset = (this.buttonSelectedSprites[1].getHeight() - this.buttonSprites[1].getHeight()) / 2;
        this.itemIconSprites = Main.getImageSpriteArray(Main.TUTORIAL_PICTURES);
        Main.cleanTemporaryResourceCache();
        this.cursorMarkerSprite = Main.getImageSprite(Main.TUTORIAL_POINTER);
        this.loadProgress = 98;
    }

    private void logVersion() {
        String versionText = Main.getString(Main.STR_VERSION) + " " + Main.CURRENT_VERSION;
    }

    /**
     * One frame per call: pace, move through the startup modes, repaint, then requeue.
     */
    @Override
    public final void run() {
        try {
            // Frames are 1000 ms apart on the splash, on the idle startup stage and on the
            // state-21 loading screen, and 40 ms apart (about 25 per second) everywhere else.
            this.frameDelay = (Game.getInstance().mode == -1 || Game.getInstance().mode == -2 || this.gameState != null && this.gameState.state == 21) ? 1000L : 40L;
            long now = System.currentTimeMillis();
            // Sleeps for whatever is left of the frame budget; if the previous frame already ran
            // over, it only yields.
            if (now - this.lastTime < this.frameDelay) {
                try {
                    Thread.sleep(this.frameDelay - (now - this.lastTime));
                } catch (Exception exception) {
                    // Ignore interruption.
                }
            } else {
                Thread.yield();
            }
            // The first frame after the splash sprite exists only starts the clock; no mode change
            // happens on that frame.
            if (this.stateStartTime == 0L && this.introReady) {
                this.stateStartTime = now;
            } else {
                synchronized (Game.lock) {
                    switch (Game.getInstance().mode) {
                        case -2: {
                            // Leaves the splash once introDelay has passed and loadIntroImage has
                            // finished. The splash sprite is released and nulled under Game.lock,
                            // the same lock paint() holds while it chooses drawSplash by mode.
                            if (now - this.stateStartTime <= this.introDelay || !this.introLoaded) break;
                            this.stateStartTime = now;
                            Game.getInstance().mode = -1;
                            this.splashSprite.release();
                            this.splashSprite = null;
                            break;
                        }
                        case -1: {
                            // Leaves the idle stage only when idleDelay has passed and
                            // loadProgress has reached 100. The inner synchronized block re-enters
                            // Game.lock, which this thread already holds.
                            if (now - this.stateStartTime <= this.idleDelay || this.loadProgress < 100) break;
                            this.stateStartTime = Long.MAX_VALUE;
                            synchronized (Game.lock) {
                                // The new GameState is picked up by paint() on the next frame;
                                // from then on the pointer handlers become active.
                                Game.getInstance().gameState = new GameState(Game.getInstance().player);
                                Game.getInstance().requestStop();
                                break;
                            }
                        }
                    }
                }
            }
            // The timestamp is taken after the work, so the next sleep covers only what is left of
            // the next frame.
            this.lastTime = System.currentTimeMillis();
            this.repaint();
            // Requeues the loop. Any exception above returns before this line, and then no further
            // frames are scheduled.
            this.display.callSerially(this);
        } catch (Exception exception) {
            return;
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        // Taps become key events, so the keypad handling in Game stays the one place that acts on
        // input. Each handler rebuilds the layout of the panel drawn for the same state, so a
        // geometry change must be made in both places. Until a frame with a game state is
        // painted, taps are ignored.
        if (this.gameState == null) return;
        // A state with a case here returns after its own handler. Any other state drops through to
        // the mode switch below.
        switch (this.gameState.state) {
            case 3: {
                this.handleGridMenuTap(x, y);
                return;
            }
            case 4: {
                this.handleRegionArrowTap(x, y);
                return;
            }
            case 7: {
                this.handleRegionArrowTap(x, y);
                if (this.gameState.selectedTileIndex < 0) return;
                // After the arrow test, state 7 sends a select only while a message is open
                // (selectedTileIndex of 0 or more), so the tap also moves the message on.
                this.keyPressed(KEY_NUM5);
                this.keyReleased(KEY_NUM5);
                return;
            }
            case 8:
            case 9:
            case 10:
            case 25: {
                this.handleIslandDialogTap(x, y);
                return;
            }
            case 12: {
                this.handleSoftKeys(x, y, this.gameState.softKeys);
                return;
            }
            case 14: {
                this.handleRegionArrowTap(x, y);
                return;
            }
            case 15: {
                this.handleCollectionTap(x, y);
                return;
            }
            case 16: {
                this.handleRegionArrowTap(x, y);
                return;
            }
            case 17: {
                this.handleRegionArrowTap(x, y);
                return;
            }
            case 22: {
                this.handleSettingsTap(x, y);
                this.handleSoftKeys(x, y, this.gameState.softKeys);
                return;
            }
            case 23: {
                this.handleLanguageTap(x, y);
                this.handleSoftKeys(x, y, this.gameState.softKeys);
                return;
            }
            case 24: {
                this.handleSoftKeys(x, y, this.gameState.softKeys);
                return;
            }
            case 26:
            case 27: {
                this.handleMainMenuTap(x, y);
                this.handleSoftKeys(x, y, this.gameState.softKeys);
                return;
            }
            case 28:
            case 29: {
                this.handleSoftKeys(x, y, this.gameState.softKeys);
                return;
            }
        }
        // Modes -2 and -1 have no game screen to tap. In the map modes a soft-key hit wins;
        // otherwise the tap selects a map tile and starts a drag.
        switch (Game.getInstance().mode) {
            case -2: {
                return;
            }
            case -1: {
                return;
            }
            case 3:
            case 4: {
                if (this.handleSoftKeys(x, y, this.gameState.softKeys)) {
                    return;
                }
                this.beginDrag(x, y);
                return;
            }
        }
    }

    /**
     * Mirrors drawLanguagePanel: the same 180×140 panel, with the four language rows starting at
     * panelY + 28.
     */
    private void handleLanguageTap(int x, int y) {
        int centerX = viewWidth / 2;
        // Example: viewHeight 320 gives centerY 137 (137.6 truncated), panelY 137 − 70 = 67 and
        // listTop 95.
        int centerY = (int)(viewHeight * 0.43);
        this.panelWidth = 180;
        this.panelHeight = 140;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 160;
        this.padding = 10;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = this.panelY + this.panelHeight - this.titleHeight - this.padding;
        this.gap = 3;
        int listLeft = centerX - 64;
        int listTop = this.panelY + 28;
        String[] labels = getLanguageNames();
        for (int index = 0; index < labels.length; ++index) {
            int itemY = listTop + (this.buttonSprites[1].getHeight() + this.gap) * index;
            // Bounds are inclusive, so each box spans 129 px across from listLeft; rows step by
            // the plain button height plus the 3 px gap.
            if (x < listLeft || x > listLeft + 128 || y < itemY || y > itemY + this.buttonSprites[2].getHeight()) continue;
            this.gameState.menuIndex = index;
            this.keyPressed(KEY_NUM5);
            this.keyReleased(KEY_NUM5);
            // Only the first matching row is chosen. Soft keys are not tested here; pointerPressed
            // tests them next for state 23.
            break;
        }
    }

    /**
     * Geometry of drawOptionsPanel (state 22): a 180×140 panel centred at 43% of the view height,
     * with the option rows starting at panelY + 28 and hit-tested by handleSelectableList.
     */
    private void handleSettingsTap(int x, int y) {
        int centerX = viewWidth / 2;
        int centerY = (int)(viewHeight * 0.43);
        String[] labels = getMainMenuItems();
        this.panelWidth = 180;
        this.panelHeight = 140;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 160;
        this.padding = 10;
        this.gap = 3;
        int listLeft = centerX - 64;
        int listTop = this.panelY + 28;
        this.handleSelectableList(x, y, labels, this.gap, 128, listLeft, listTop);
    }

    /**
     * Geometry of drawCollectionPanel (state 15): a 180×160 panel whose option list starts below
     * the panel and its level counter. Example: panelY 57 and a 12 px large font give listTop 57 +
     * 160 + 9 + 12 = 238.
     */
    private void handleCollectionTap(int x, int y) {
        int centerX = viewWidth / 2;
        int centerY = (int)(viewHeight * 0.43);
        String[] labels = getMainMenuItems();
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 150;
        this.padding = 10;
        this.panelWidth = 180;
        this.panelHeight = 160;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = centerY + this.panelHeight / 2 - this.titleHeight - this.padding;
        this.midY = (this.panelY + this.contentY) / 2;
        int listLeft = centerX - 64;
        int listTop = this.panelY + this.panelHeight + 9 + this.largeFont.lineHeight;
        // The level arrows work only while no ingredient is pending, the same test that hides them
        // when drawing.
        if (this.gameState.pendingCardIndex < 0) {
            if (this.gameState.selectedLevel > 0 && GameCanvas.isInsideImage(x, y, this.arrowIcons[0], this.panelX - 3 - this.arrowIcons[0].getWidth(), this.midY - this.arrowIcons[0].getHeight() / 2)) {
                this.keyPressed(KEY_NUM4);
                this.keyReleased(KEY_NUM4);
                return;
            }
            if (this.gameState.selectedLevel < this.region.groups.length - 1 && GameCanvas.isInsideImage(x, y, this.arrowIcons[1], this.panelX + this.panelWidth + 3, this.midY - this.arrowIcons[1].getHeight() / 2)) {
                this.keyPressed(KEY_NUM6);
                this.keyReleased(KEY_NUM6);
                return;
            }
        }
        // While a message is open, any tap that misses the arrows just moves the message on, and
        // the list is not tested.
        if (this.gameState.selectedTileIndex >= 0) {
            this.keyPressed(KEY_NUM5);
            this.keyReleased(KEY_NUM5);
            return;
        }
        // A fixed 3 px row gap, the same gap drawCollectionPanel passes to drawSelectableList.
        this.handleSelectableList(x, y, labels, 3, 128, listLeft, listTop);
    }

    /**
     * Rebuilds drawGridMenu's board: tiles sized like mapTileSprites[0] with 25 px gaps, centred
     * at viewHeight / 2.5 as in drawOverlay. Example: three 40 px columns give 2×25 + 3×40 = 170
     * px of width.
     */
    private void handleGridMenuTap(int x, int y) {
        int centerX = viewWidth / 2;
        int centerY = (int)(viewHeight / 2.5);
        int[][] layout = GameState.GRID_ORDER;
        int titleBaseline = this.hudHeight + 8;
        // Height example: two 40 px rows with hudHeight 20 give 25 + 80 + 15 + 28 = 148 px.
        int boardWidth = (layout[0].length - 1) * 25 + layout[0].length * this.mapTileSprites[0].getWidth();
        int boardHeight = (layout.length - 1) * 25 + layout.length * this.mapTileSprites[0].getHeight() + 15 + titleBaseline;
        int boardLeft = centerX - boardWidth / 2;
        int boardTop = centerY - boardHeight / 2;
        for (int row = 0; row < layout.length; ++row) {
            for (int col = 0; col < layout[row].length; ++col) {
                // The selected tile blinks; it can only be tapped while it is visible.
                if ((row != this.gameState.gridRow || col != this.gameState.gridCol || (this.frameCounter & 8) != 0)
                        && GameCanvas.isInsideSprite(x, y, this.mapTileSprites[layout[row][col]], boardLeft + col * (this.mapTileSprites[0].getWidth() + 25), boardTop + row * (this.mapTileSprites[0].getHeight() + 25))) {
                    // Moves the grid selection to the tapped tile before sending select, so Game
                    // acts on that tile. The loops keep running afterwards, and the soft keys are
                    // tested last.
                    this.gameState.gridRow = row;
                    this.gameState.gridCol = col;
                    this.keyPressed(KEY_NUM5);
                    this.keyReleased(KEY_NUM5);
                }
            }
        }
        this.handleSoftKeys(x, y, this.gameState.softKeys);
    }

    /**
     * Geometry of drawInfoPanel for states 8, 9, 10 and 25. Like that method it also writes
     * contentX/Y, although only the list rows are hit-tested here.
     */
    private void handleIslandDialogTap(int x, int y) {
        int centerX = viewWidth / 2;
        int centerY = (int)(viewHeight * 0.43);
        String[] labels = getMainMenuItems();
        this.panelWidth = 180;
        this.panelHeight = 140;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 160;
        this.padding = 10;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = this.panelY + this.panelHeight - this.titleHeight - this.padding;
        this.gap = 3;
        int listLeft = centerX - 64;
        int listTop = this.panelY + 28;
        this.handleSelectableList(x, y, labels, this.gap, 128, listLeft, listTop);
    }

    /**
     * A row's position is its index in currentOptions, not its label index. An entry whose label
     * index is out of range draws nothing but still takes up its row, matching drawSelectableList.
     * The soft keys are tested after the list even when a row was hit.
     */
    private void handleSelectableList(int x, int y, String[] labels, int rowGap, int itemWidth, int listLeft, int listTop) {
        int index = 0;
        while (index < this.gameState.currentOptions.length) {
            if (this.gameState.currentOptions[index] < labels.length) {
                int itemY = listTop + (this.buttonSprites[1].getHeight() + rowGap) * index;
                // Bounds are inclusive on every side. The first row hit becomes menuIndex and the
                // loop stops.
                if (x >= listLeft && x <= listLeft + itemWidth && y >= itemY && y <= itemY + this.buttonSprites[2].getHeight()) {
                    this.gameState.menuIndex = index;
                    this.keyPressed(KEY_NUM5);
                    this.keyReleased(KEY_NUM5);
                    break;
                }
                ++index;
                continue;
            }
            ++index;
        }
        this.handleSoftKeys(x, y, this.gameState.softKeys);
    }

    /**
     * Copies drawWorldMapPanel's geometry: a 180 px panel from centerX - 90, with the arrows 15 px
     * inside its edges, halfway between the panel top and the label bar. The left arrow works
     * unless on the first area of the first island, the right one unless on the last area of the
     * last island. These are the same tests that decide whether the arrows are drawn.
     */
    private void handleRegionArrowTap(int x, int y) {
        int centerX = viewWidth / 2;
        int centerY = (int)(viewHeight * 0.43);
        // This local is the current island (a Sector), not the region field, which holds a Level.
        Sector region = this.player.getCurrentArea();
        int titleBaseline = this.hudHeight + 8;
        int labelLeft = centerX - 90;
        int panelTop = centerY - 65;
        int labelBottom = centerY + 65 - titleBaseline - 10;
        // panelTop + labelBottom equals 2·centerY − titleBaseline − 10, the same sum the 110 px
        // panels give with their ±55 bounds, so the arrow height also matches the other panels
        // routed here. Example: centerY 137 and hudHeight 20 give (72 + 164) / 2 = 118.
        int arrowBaseline = (panelTop + labelBottom) / 2;
        // Both arrow tests use the player's island and area indices. The arrows sit at opposite
        // ends, and the soft keys are still tested after either one fires.
        if ((this.player.areaIndex > 0 || this.player.stageIndex > 0) && GameCanvas.isInsideImage(x, y, this.arrowIcons[0], labelLeft + 15, arrowBaseline - this.arrowIcons[0].getHeight() / 2)) {
            this.keyPressed(KEY_NUM4);
            this.keyReleased(KEY_NUM4);
        }
        if ((this.player.areaIndex < this.player.areas.length - 1 || this.player.stageIndex < region.stages.length - 1) && GameCanvas.isInsideImage(x, y, this.arrowIcons[1], labelLeft + 180 - 15 - this.arrowIcons[1].getWidth(), arrowBaseline - this.arrowIcons[1].getHeight() / 2)) {
            this.keyPressed(KEY_NUM6);
            this.keyReleased(KEY_NUM6);
        }
        this.handleSoftKeys(x, y, this.gameState.softKeys);
    }

    /**
     * Hit boxes match drawSoftKeys: the left icon 5 px in from the bottom-left corner, the right
     * icon 5 px in from the bottom-right, each bottom edge 5 px above the view's bottom. Tests
     * left, centre, right in that order and returns true at the first hit; -1 in indices means no
     * icon.
     */
    private boolean handleSoftKeys(int x, int y, int[] indices) {
        if (indices[0] >= 0 && GameCanvas.isInsideImage(x, y, this.softKeyIcons[indices[0]], 5, viewHeight - 5 - this.softKeyIcons[indices[0]].getHeight())) {
            this.keyPressed(leftSoftKey);
            this.keyReleased(leftSoftKey);
            return true;
        }
        // The centre icon is drawn bottom-centred, so its hit box is offset the same way.
        if (indices[1] >= 0 && indices[1] != indices[2] && GameCanvas.isInsideImage(x, y, this.softKeyIcons[indices[1]], viewWidth / 2 - this.softKeyIcons[indices[1]].getWidth() / 2, viewHeight - 5 - this.softKeyIcons[indices[1]].getHeight())) {
            this.keyPressed(KEY_NUM5);
            this.keyReleased(KEY_NUM5);
            return true;
        }
        if (indices[2] >= 0 && GameCanvas.isInsideImage(x, y, this.softKeyIcons[indices[2]], viewWidth - 5 - this.softKeyIcons[indices[2]].getWidth(), viewHeight - 5 - this.softKeyIcons[indices[2]].getHeight())) {
            this.keyPressed(rightSoftKey);
            this.keyReleased(rightSoftKey);
            return true;
        }
        return false;
    }

    /**
     * Records the tap as the drag start, then looks for the map tile under it. The origin is
     * computed as in drawTiles, plus any pan since. Example: view 240 wide, 64×32 tiles, cursor at
     * column 0 row 0, no pan: mapOriginX = 120 − 32 = 88, so that tile spans x 88..151 around the
     * view centre.
     */
    private void beginDrag(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        if (!this.viewFixed) {
            this.gameState.mapOriginX = viewWidth / 2 - this.tileHalfWidth - (this.gameState.cursorY - this.gameState.cursorX) * this.tileHeight;
            this.gameState.mapOriginY = viewHeight / 2 - this.tileHalfHeight - (this.gameState.cursorY + this.gameState.cursorX) * this.tileHalfHeight;
        } else {
            this.gameState.mapOriginX = viewWidth / 2 - this.tileHalfWidth - (this.lastRow - this.lastCol) * this.tileHeight;
            this.gameState.mapOriginY = viewHeight / 2 - this.tileHalfHeight - (this.lastRow + this.lastCol) * this.tileHalfHeight;
        }
        this.gameState.mapOriginX += Game.offsetX;
        this.gameState.mapOriginY += Game.offsetY;
        for (int row = 0; row < this.tiles.length; ++row) {
            int col = 0;
            while (col < this.tiles[row].length) {
                // cursorX is the column and cursorY the row. Example with 32 px tall tiles: row 2,
                // column 1 lies at origin + 32 across and origin + 48 down.
                int tileX = (row - col) * this.tileHeight + this.gameState.mapOriginX;
                int tileY = (row + col) * this.tileHalfHeight + this.gameState.mapOriginY;
                // A tile is taken only if the tap lies in its tileWidth x tileHeight box and not in
                // one of its corner triangles. The right and bottom edges belong to the neighbours,
                // whose boxes overlap there (a tile's centre lies on such an edge).
                if (x < tileX || x >= tileX + this.tileWidth || y < tileY || y >= tileY + this.tileHeight || this.isInTileCorner(tileX, tileY, x, y)) {
                    ++col;
                    continue;
                }
                // The tapped tile becomes the cursor before select is sent, so Game acts on that
                // tile.
                this.gameState.cursorX = col;
                this.gameState.cursorY = row;
                this.keyPressed(KEY_NUM5);
                this.keyReleased(KEY_NUM5);
                break;
            }
        }
    }

    /**
     * Inclusive on both ends, so the box is one pixel wider and taller than the image, and a tap
     * on an edge shared by two touching boxes hits both.
     */
    private static boolean isInsideImage(int x, int y, Image image, int left, int top) {
        return x >= left && x <= left + image.getWidth() && y >= top && y <= top + image.getHeight();
    }

    /**
     * The same inclusive test for a Sprite, with the box placed at the given top-left corner.
     */
    private static boolean isInsideSprite(int x, int y, Sprite sprite, int left, int top) {
        return x >= left && x <= left + sprite.getWidth() && y >= top && y <= top + sprite.getHeight();
    }

    /**
     * Uses the same column of items as drawMainMenu.
     */
    private void handleMainMenuTap(int x, int y) {
        int centerX = viewWidth / 2;
        int centerY = viewHeight / 2;
        int itemLeft = centerX - this.listItemSprites[0].getWidth() / 2;
        int[] choices = this.gameState.currentOptions;
        // Example: three items 40 px tall give a 3 × 45 = 135 px column, halved to 67, so itemTop
        // = centerY − 67.
        int itemTop = centerY - choices.length * (this.listItemSprites[0].getHeight() + 5) / 2;
        int index = 0;
        while (index < choices.length) {
            int itemY = itemTop + index * (this.listItemSprites[0].getHeight() + 5);
            // The loop does not stop on a hit, but rows 5 px apart do not overlap, so at most one
            // row sends select.
            if (GameCanvas.isInsideSprite(x, y, this.listItemSprites[0], itemLeft, itemY)) {
                this.gameState.menuIndex = index;
                this.keyPressed(KEY_NUM5);
                this.keyReleased(KEY_NUM5);
            }
            ++index;
        }
    }

    /**
     * Panels that take over the screen ignore drags. In any other state, 28 and 29 included, the
     * drag pans the map through Game.offsetX/Y, which drawTiles and beginDrag add to the map
     * origin.
     */
    @Override
    public final void pointerDragged(int x, int y) {
        if (this.gameState == null) return;
        switch (this.gameState.state) {
            case 3: {
                return;
            }
            case 4: {
                return;
            }
            case 7: {
                return;
            }
            case 8:
            case 9:
            case 10:
            case 25: {
                return;
            }
            case 12: {
                return;
            }
            case 14: {
                return;
            }
            case 15: {
                return;
            }
            case 16: {
                return;
            }
            case 17: {
                return;
            }
            case 22: {
                return;
            }
            case 23: {
                return;
            }
            case 24: {
                return;
            }
            case 26:
            case 27: {
                return;
            }
        }
        // Each branch adds the signed change on both axes. The branches are chosen by the
        // direction of x, so one runs only when x moved.
        if (x > this.pointerX && y > this.pointerY) {
            Game.offsetX += x - this.pointerX;
            Game.offsetY += y - this.pointerY;
        } else if (x > this.pointerX && y <= this.pointerY) {
            Game.offsetX += x - this.pointerX;
            Game.offsetY -= this.pointerY - y;
        } else if (x < this.pointerX && y > this.pointerY) {
            Game.offsetX -= this.pointerX - x;
            Game.offsetY += y - this.pointerY;
        } else if (x < this.pointerX && y <= this.pointerY) {
            Game.offsetX -= this.pointerX - x;
            Game.offsetY -= this.pointerY - y;
        }
        this.pointerX = x;
        this.pointerY = y;
    }

    /**
     * Nothing happens on release; pointerPressed already sent the tap's select.
     */
    @Override
    public final void pointerReleased(int x, int y) {
    }

    // Tests whether the point lies in one of the four corner triangles outside the tile's diamond.
    private boolean isInTileCorner(int originX, int originY, int targetX, int targetY) {
        // Example with a 64×32 tile: the top-left triangle covers rows 0..14 below the origin,
        // with runs of 32, 31, … 18 pixels from the left edge. Rows 15 and 16 belong to no corner.
        int step = this.tileHalfWidth;
        for (int row = originY; row < originY + this.tileHalfHeight - 1; ++row) {
            for (int col = originX; col < originX + step; ++col) {
                // Each inner loop amounts to testing targetX against one row's range; going pixel
                // by pixel gives the same answer.
                if (targetX == col && targetY == row) return true;
            }
            --step;
        }
        // Bottom-left corner: rows halfHeight + 1 up to tileHeight − 1, with runs growing from 1
        // pixel. Example 64×32: rows 17..31 with 1..15 pixels.
        step = 1;
        for (int row = originY + this.tileHalfHeight + 1; row < originY + this.tileHeight; ++row) {
            for (int col = originX; col < originX + step; ++col) {
                if (targetX == col && targetY == row) return true;
            }
            ++step;
        }
        // Top-right corner: from one past the horizontal centre to the right edge, with the run
        // start moving right one pixel per row. Example 64×32: row 0 covers x 33..63 and row 14
        // covers 47..63.
        int col = originX + this.tileHalfWidth + 1;
        for (int row = originY; row < originY + this.tileHalfHeight - 1; ++row) {
            for (int col2 = col; col2 < originX + this.tileWidth; ++col2) {
                if (targetX == col2 && targetY == row) return true;
            }
            ++col;
        }
        col = originX + this.tileHalfWidth + 1;
        // The bottom-right corner is scanned upward from the bottom edge row, where the run is
        // widest.
        for (int row = originY + this.tileHeight; row >= originY + this.tileHalfHeight + 1; --row) {
            for (int col2 = col; col2 < originX + this.tileWidth; ++col2) {
                if (targetX == col2 && targetY == row) return true;
            }
            ++col;
        }
        return false;
    }

    /**
     * Both key callbacks pass the code through Game.mapKey to handleKey, with 0 for press and 1
     * for release. The tap handlers call them as a pair, so Game always sees a full keystroke. An
     * IOException from Game is printed and dropped.
     */
    @Override
    public final void keyPressed(int keyCode) {
        try {
            Game.getInstance().handleKey(Game.mapKey(keyCode), 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        try {
            Game.getInstance().handleKey(Game.mapKey(keyCode), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread for each repaint() that run() requests.
     */
    @Override
    public final void paint(Graphics g) {
        Sprite.drawCount = 0;
        // The whole canvas is cleared to black, then the origin moves by half the size difference
        // so a smaller view is centred; the subtraction binds before >> 1.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.translate(canvasWidth - viewWidth >> 1, canvasHeight - viewHeight >> 1);
        // The gameState field is refreshed here on every frame (drawCityView reads it again), and
        // the input handlers use this copy.
        this.gameState = Game.getInstance().gameState;
        // Drawing holds Game.lock, the same monitor run() uses and loadCity briefly gives up with
        // wait while it loads.
        synchronized (Game.lock) {
            switch (Game.getInstance().mode) {
                case -2: {
                    this.drawSplash(g);
                    break;
                }
                case -1: {
                    this.drawBackdrop(g, false);
                    break;
                }
                case 3: {
                    // State 21 is the loading screen in both map modes; run() also drops to one
                    // frame per second while it shows.
                    if (this.gameState.state == 21) {
                        this.drawLoadingScreen(g);
                        break;
                    }
                    this.drawHomeIsland(g);
                    this.drawNote(g);
                    break;
                }
                case 4: {
                    if (this.gameState.state == 21) {
                        this.drawLoadingScreen(g);
                        break;
                    }
                    this.drawCityView(g);
                    this.drawNote(g);
                    break;
                }
            }
        }
    }

    /**
     * Draws the note set by showNote over everything else while noteTimer is positive; nothing in
     * this class lowers that timer.
     */
    private void drawNote(Graphics g) {
        if (this.gameState.noteTimer <= 0L) {
            return;
        }
        int centerX = viewWidth / 2;
        int centerY = (int)(viewHeight * 0.43);
        this.panelWidth = 180;
        this.panelHeight = 80;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.drawButtonBar(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, null, this.panelFrameSprites);
        this.font.drawString(g, this.gameState.noteText, centerX, centerY, 3);
    }

    /**
     * State 24: shows the text keyed by gameState.returnArg in the centre of an 80 px tall frame.
     */
    private void drawTitledPanel(Graphics g, int centerX, int centerY) {
        this.panelWidth = 180;
        this.panelHeight = 80;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.drawButtonBar(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, null, this.panelFrameSprites);
        this.font.drawString(g, Main.getString(this.gameState.returnArg, Game.localeKey), centerX, centerY, 3);
    }

    private void drawLoadingScreen(Graphics g) {
        int centerX = viewWidth / 2;
        int centerY = viewHeight / 2;
        // showTab selects text 220. Otherwise the text is 197 followed by the level's region name,
        // or by text 372 when no level is set.
        String string = this.gameState.showTab ? Game.textTable.getText(220) : Game.textTable.getText(197) + " " + (this.gameState.level == null ? Game.textTable.getText(372) : GameCanvas.getRegionName(this.gameState.level.gridX) + ".");
        // Clearing the pan here means every load centres the map on the cursor again.
        Game.offsetX = 0;
        Game.offsetY = 0;
        this.font.drawString(g, string, centerX, centerY, 3);
        // loadProgress is a percent and drawProgressBar takes per-mille, hence the × 10. The bar
        // is centred using the width of its second sprite.
        GameCanvas.drawProgressBar(g, centerX - this.barSprites[1].getWidth() / 2, centerY + 10, this.loadProgress * 10, this.barSprites, true);
        // Records the focus tile on each loading frame; viewFixed later centres the map on it.
        this.lastCol = this.gameState.cursorX;
        this.lastRow = this.gameState.cursorY;
    }

    /**
     * Mode 3 frame: map tiles, placed items, HUD boxes for coins and diamonds, the level star, an
     * item preview in state 19, the state's panel, floating texts, then either the soft keys or
     * the open message. It draws with the tile sprites loadCity loaded.
     */
    private void drawHomeIsland(Graphics g) {
        this.player = Game.getInstance().player;
        this.city = this.gameState.map;
        // hudHeight is set only here and in drawCityView, so the tap handlers use the value from
        // the last map frame.
        this.hudHeight = this.panelBorderSprites[0].getHeight() + this.panelBorderSprites[3].getHeight() + this.panelBorderSprites[6].getHeight();
        ++this.frameCounter;
        this.tiles = this.city.cells;
        this.drawTiles(g);
        this.drawPlacedItems(g);
        this.drawLabeledIcon(g, String.valueOf(this.player.coins), this.resourceIcons[1], this.hudSlot1X, this.hudY, -1);
        this.drawLabeledIcon(g, String.valueOf(this.player.diamonds), this.resourceIcons[2], this.hudSlot2X, this.hudY, -1);
        g.drawImage(this.starIcons[0], this.hudSlot5X, 2, 20);
        this.font.drawString(g, String.valueOf(this.player.level), this.hudSlot5X + this.starIcons[0].getWidth() / 2, 7, 17);
        switch (this.gameState.state) {
            case 19:
                // State 19 previews the pending item on the cursor tile before it is placed.
                this.drawSpriteAt(g, this.gameState.cursorX, this.gameState.cursorY, this.itemSprites[this.gameState.pendingItem.spriteIndex]);
                break;
        }
        this.drawOverlay(g);
        this.drawFloatingText(g);
        if (this.gameState.selectedTileIndex < 0) {
            this.drawSoftKeys(g, this.gameState.softKeys);
            return;
        }
        this.drawMessage(g);
    }

    /**
     * Stops sound and shuts down the Game thread before telling the platform the MIDlet is
     * finished; notifyDestroyed comes last because the application may be torn down once it is
     * called.
     */
    public final void exitGame() {
        Main.stopSound();
        Game.getInstance().shutdown();
        this.midlet.notifyDestroyed();
    }

    /**
     * Nine-slice frame. Sprites 0–8 form a 3×3 grid: corners 0, 2, 6, 8, edges 1 top, 3 left, 5
     * right, 7 bottom, and 4 the centre. The body is filled with fillColor or tiled with sprite 4,
     * the edges are repeated along it, and the corners are drawn last over the seams. Example:
     * 40×23 with 8×8 corners gives a 24×7 body at (left + 8, top + 8).
     */
    private final void drawButtonBar(Graphics g, int left, int top, int barWidth, int barHeight, Integer fillColor, Sprite[] sprites) {
        int bodyWidth = barWidth - sprites[0].getWidth() - sprites[2].getWidth();
        int bodyHeight = barHeight - sprites[0].getHeight() - sprites[6].getHeight();
        int bodyLeft = left + sprites[0].getWidth();
        int bodyTop = top + sprites[0].getHeight();
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fillRect(bodyLeft, bodyTop, bodyWidth, bodyHeight);
        } else {
            GameCanvas.tileSprite(g, sprites[4], bodyLeft, bodyTop, bodyWidth, bodyHeight);
        }
        GameCanvas.drawHorizontalStrip(g, bodyLeft, top, bodyLeft + bodyWidth, sprites[1]);
        GameCanvas.drawHorizontalStrip(g, bodyLeft, bodyTop + bodyHeight, bodyLeft + bodyWidth, sprites[7]);
        GameCanvas.drawVerticalStrip(g, left, bodyTop, bodyTop + bodyHeight, sprites[3]);
        GameCanvas.drawVerticalStrip(g, bodyLeft + bodyWidth, bodyTop, bodyTop + bodyHeight, sprites[5]);
        // Anchors 20, 24, 36 and 40 pin each corner by its outer corner (top-left, top-right,
        // bottom-left, bottom-right), so corner sprites of any size meet the frame's edges.
        sprites[0].draw(g, left, top, 20);
        sprites[2].draw(g, left + barWidth, top, 24);
        sprites[6].draw(g, left, top + barHeight, 36);
        sprites[8].draw(g, left + barWidth, top + barHeight, 40);
    }

    /**
     * Fills the view with a fixed colour and centres the logo on the canvas. Runs only in mode -2,
     * while splashSprite is still loaded.
     */
    private final void drawSplash(Graphics g) {
        g.setColor(16678955);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (this.introReady) {
            this.splashSprite.draw(g, canvasWidth / 2, canvasHeight / 2, 3);
        }
    }

    /**
     * Draws the intro picture once loadIntroImage has finished, then, when asked, tiles the
     * background sprite over the whole view on top of it.
     */
    private void drawBackdrop(Graphics g, boolean drawTiledBackground) {
        if (this.introLoaded) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
            g.drawImage(this.introImage, viewWidth / 2, viewHeight / 2, 3);
        }
        if (drawTiledBackground) {
            GameCanvas.tileSprite(g, this.backgroundSprite, 0, 0, viewWidth, viewHeight);
        }
    }

    /**
     * Repeats the sprite in rows and columns from the area's top-left corner, clipped so the last
     * copies are cut at the edge. setClip replaces the clip instead of narrowing it, so the
     * caller's clip is saved first and restored at the end. Example: a 240 px area and a 64 px
     * sprite draw columns at 0, 64, 128 and 192, the last cut to 48 px.
     */
    private static void tileSprite(Graphics g, Sprite sprite, int left, int top, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(left, top, width, height);
        int rowY = 0;
        while (rowY < height) {
            int colX = 0;
            while (colX < width) {
                sprite.draw(g, colX + left, rowY + top, 20);
                colX += sprite.getWidth();
            }
            rowY += sprite.getHeight();
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Three-piece button from left to right: cap 0 at the left, strip 1 between the caps, cap 2
     * ending at right. List callers pass right = left + 128.
     */
    private final void drawButton(Graphics g, int left, int top, int right, Sprite[] sprites) {
        sprites[0].draw(g, left, top, 20);
        GameCanvas.drawHorizontalStrip(g, left + sprites[0].getWidth(), top, right - sprites[2].getWidth(), sprites[1]);
        sprites[2].draw(g, right - sprites[2].getWidth(), top, 20);
    }

    /**
     * Tiles the sprite from startX toward endX under a clip of that width; the loop can draw one
     * copy past endX, which the clip hides. The caller's clip is restored afterwards.
     */
    private static void drawHorizontalStrip(Graphics g, int startX, int top, int endX, Sprite sprite) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(startX, top, endX - startX, sprite.getHeight());
        int col = startX;
        while (col <= endX) {
            sprite.draw(g, col, top, 20);
            col += sprite.getWidth();
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Vertical counterpart of drawHorizontalStrip, tiling down from startY to endY under a clip as
     * wide as the sprite.
     */
    private static void drawVerticalStrip(Graphics g, int left, int startY, int endY, Sprite sprite) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(left, startY, sprite.getWidth(), endY - startY);
        int row = startY;
        while (row <= endY) {
            sprite.draw(g, left, row, 20);
            row += sprite.getHeight();
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws images[0], then images[1] over the part not yet filled, so a per-mille progress of
     * images[0] shows: from the left when horizontal, from the bottom otherwise. Example: a 20 px
     * tall star at 250 gives a split of 5, so the top 15 px show images[1].
     */
    private static void drawSplitImage(Graphics g, int left, int top, int progress, Image[] images, boolean horizontal) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.drawImage(images[0], left, top, 20);
        if (horizontal) {
            int split = progress * images[0].getWidth() / 1000;
            g.setClip(left + split, top, images[0].getWidth() - split, images[0].getHeight());
        } else {
            int split = progress * images[0].getHeight() / 1000;
            g.setClip(left, top, images[0].getWidth(), images[0].getHeight() - split);
        }
        g.drawImage(images[1], left, top, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The same split as drawSplitImage, using sprites. Example: a 100 px bar at 400 per-mille
     * shows sprites[0] over x 0..39 and sprites[1] from 40 on.
     */
    private static void drawProgressBar(Graphics g, int left, int top, int progress, Sprite[] sprites, boolean horizontal) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        sprites[0].draw(g, left, top, 20);
        if (horizontal) {
            int split = progress * sprites[0].getWidth() / 1000;
            g.setClip(left + split, top, sprites[0].getWidth() - split, sprites[0].getHeight());
        } else {
            int split = progress * sprites[0].getHeight() / 1000;
            g.setClip(left, top, sprites[0].getWidth(), sprites[0].getHeight() - split);
        }
        sprites[1].draw(g, left, top, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Mode 4 frame. With a city map it draws tiles, dropped items and map objects; without one it
     * shows the backdrop and leaves out the energy and level boxes. The HUD follows, then the
     * per-state extra, the state's panel, floating texts, and either the message or the soft keys.
     */
    private void drawCityView(Graphics g) {
        this.gameState = Game.getInstance().gameState;
        this.player = Game.getInstance().player;
        this.city = this.gameState.map;
        this.region = this.gameState.level;
        this.hudHeight = this.panelBorderSprites[0].getHeight() + this.panelBorderSprites[3].getHeight() + this.panelBorderSprites[6].getHeight();
        ++this.frameCounter;
        if (this.city != null) {
            this.tiles = this.city.cells;
            this.drawTiles(g);
            // Bit 3 of frameCounter chooses which of the two calls runs, so dropped items are
            // drawn under the map objects for 8 frames and over them for the next 8.
            if ((this.frameCounter & 8) != 0) {
                this.drawDroppedItems(g);
            }
            this.drawMapObjects(g);
            if ((this.frameCounter & 8) == 0) {
                this.drawDroppedItems(g);
            }
        } else {
            this.drawBackdrop(g, true);
        }
        this.drawLabeledIcon(g, String.valueOf(this.player.diamonds), this.resourceIcons[2], this.hudSlot2X, this.hudY, -1);
        this.drawLabeledIcon(g, String.valueOf(this.player.coins), this.resourceIcons[1], this.hudSlot1X, this.hudY, -1);
        // XP progress toward the next level in per-mille, used for the star fill; it is 0 when
        // nextLimit is 0. Example: base 100, next 300, current 150 gives 250.
        int xp = this.player.nextLimit == 0 ? 0 : 1000 * (this.player.points - this.player.prevLimit) / (this.player.nextLimit - this.player.prevLimit);
        GameCanvas.drawSplitImage(g, this.hudSlot5X, 2, xp, this.starIcons, false);
        this.font.drawString(g, String.valueOf(this.player.level), this.hudSlot5X + this.starIcons[0].getWidth() / 2, 7, 17);
        if (this.city != null) {
            // The energy box shows energy/levelLimit with the recovery bar. The level box shows
            // index/cursor with a per-mille bar that is full when cursor is 0. Example: 3 of 12
            // gives 250.
            this.drawLabeledIcon(g, String.valueOf(this.player.energy) + "/" + this.player.levelLimit, this.resourceIcons[0], this.hudSlot3X, this.hudY, this.player.getRecoveryProgress());
            this.drawLabeledIcon(g, String.valueOf(this.gameState.level.index) + "/" + this.gameState.level.cursor, this.resourceIcons[3], this.hudSlot4X, this.hudY, this.gameState.level.cursor == 0 ? 1000 : 1000 * this.gameState.level.index / this.gameState.level.cursor);
        }
        switch (this.gameState.state) {
            case 1: {
                this.drawNoEnergyPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                break;
            }
            case 2: {
                // State 2 plays a tool animation at the pending tile. The tile's flags value picks
                // one of the three sets, and animFrame / 2 picks the image. Example: 4 images and
                // animFrame 5 give 5 / 2 % 4 = 2.
                DataPacket tile = this.tiles[this.gameState.pendingRow][this.gameState.pendingCol];
                int posX = (this.gameState.pendingRow - this.gameState.pendingCol) * this.tileHeight + this.gameState.mapOriginX;
                int posY = (this.gameState.pendingRow + this.gameState.pendingCol) * this.tileHalfHeight + this.gameState.mapOriginY;
                this.unitSpriteSets[tile.flags][this.animFrame / 2 % this.unitSpriteSets[tile.flags].length].drawAt(g, posX + this.tileHalfWidth, posY + this.tileHalfHeight);
                ++this.animFrame;
                break;
            }
            case 5: {
                this.drawLevelUpPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                break;
            }
            case 6: {
                this.drawDailyBonusPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                break;
            }
            case 11: {
                this.drawItemNeededPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                break;
            }
            case 13: {
                this.drawQuestRewardPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                break;
            }
        }
        this.drawOverlay(g);
        this.drawFloatingText(g);
        // In state 5 the soft keys are drawn instead of an open message.
        if (this.gameState.selectedTileIndex >= 0 && 5 != this.gameState.state) {
            this.drawMessage(g);
            return;
        }
        this.drawSoftKeys(g, this.gameState.softKeys);
    }

    /**
     * Picks the panel for each state. Panels are centred at 43% of the view height, except the
     * grid menu at viewHeight / 2.5 and the main menu at the centre; the tap handlers use the same
     * centres.
     */
    private void drawOverlay(Graphics g) {
        switch (this.gameState.state) {
            case 3: {
                this.drawGridMenu(g, viewWidth / 2, (int)(viewHeight / 2.5));
                return;
            }
            case 4: {
                this.drawBackpackPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 7: {
                this.drawWorldMapPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 8:
            case 9:
            case 10:
            case 25: {
                this.drawInfoPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 12: {
                this.drawTradePanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 14: {
                this.drawCollectionListPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 15: {
                this.drawCollectionPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 16: {
                this.drawShopCategoryPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 17: {
                this.drawItemPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 22: {
                this.drawOptionsPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 23: {
                this.drawLanguagePanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 24: {
                this.drawTitledPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 26:
            case 27: {
                this.drawMainMenu(g, viewWidth / 2, viewHeight / 2);
                return;
            }
            case 28: {
                this.drawCreditsPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                return;
            }
            case 29: {
                this.drawHelpPanel(g, viewWidth / 2, (int)(viewHeight * 0.43));
                break;
            }
        }
    }

    /**
     * Draws the open message from player.objectives at the bottom of the view: a frame as wide as
     * the view, an optional portrait on the left, one page of wrapped text and, for message width
     * 1 or 2, a pointer on the tile at savedX, savedY. Example: viewHeight 320 gives an 80 px
     * panel with a portrait and a 64 px panel without one.
     */
    private void drawMessage(Graphics g) {
        TileState message = this.player.objectives[this.gameState.selectedTileIndex];
        Sprite portrait = message.offsetY >= 0 ? this.itemIconSprites[message.offsetY] : null;
        this.panelWidth = viewWidth;
        this.padding = 5;
        int textLeft = 0;
        if (portrait != null) {
            this.panelHeight = viewHeight / 4;
            this.panelHeight = viewHeight / 4;
            this.panelY = viewHeight - this.panelHeight;
            this.midY = this.panelY + (this.panelHeight - portrait.getHeight()) / 2;
            this.boxWidth = this.panelWidth - portrait.getWidth() - this.padding * 5;
            textLeft = this.padding + portrait.getWidth();
        } else {
            this.panelHeight = viewHeight / 5;
            this.panelY = viewHeight - this.panelHeight;
            this.boxWidth = this.panelWidth - this.padding * 5;
        }
        // The text is wrapped once and cached in gameState, so textLines must be reset to null for
        // a new message. drawCreditsPanel and drawHelpPanel write these same fields on every
        // frame.
        if (this.gameState.textLines == null) {
            this.gameState.textLines = this.font.wrap(GameCanvas.getMessageText(message.offsetX), this.boxWidth, false);
            this.gameState.textPage = 0;
            // Lines per page fill the panel minus top and bottom padding. Example: 80 − 10 = 70 px
            // with a 12 px line gives 5 lines.
            this.gameState.linesPerPage = (this.panelHeight - this.padding * 2) / this.font.lineHeight;
        }
        this.drawButtonBar(g, 0, this.panelY, this.panelWidth, this.panelHeight, null, this.panelFrameSprites);
        if (portrait != null) {
            portrait.draw(g, this.padding, this.midY, 20);
        }
        // textPage selects which slice of lines is shown; the loop also stops at the last line.
        int firstLine = this.gameState.textPage * this.gameState.linesPerPage;
        for (int line = 0; line < this.gameState.linesPerPage && firstLine + line < this.gameState.textLines.length; ++line) {
            this.font.drawString(g, this.gameState.textLines[firstLine + line], textLeft + this.padding, this.panelY + this.padding + line * this.font.lineHeight, 20);
        }
        switch (message.width) {
            case 1:
            case 2: {
                // Projects the tile centre as drawSpriteAt does, with savedX as the column and
                // savedY as the row.
                int markerX = (message.savedY - message.savedX) * this.tileHeight + this.gameState.mapOriginX + this.tileHalfWidth;
                int markerY = (message.savedY + message.savedX) * this.tileHalfHeight + this.gameState.mapOriginY + this.tileHalfHeight;
                this.cursorMarkerSprite.drawAt(g, markerX, markerY);
                break;
            }
        }
    }

    /**
     * Maps a message key to its text index. Any key not listed gets 124, the same text as the
     * first case.
     */
    private static String getMessageText(int key) {
        int index = 124;
        switch (key) {
            case -1895368785:
                index = 124;
                break;
            case -1895368784:
                index = 125;
                break;
            case -1895368783:
                index = 126;
                break;
            case -1895368782:
                index = 127;
                break;
            case -1895368781:
                index = 128;
                break;
            case -1895368780:
                index = 129;
                break;
            case -1895368779:
                index = 130;
                break;
            case -1895368778:
                index = 131;
                break;
            case -1895368777:
                index = 132;
                break;
            case 1373109857:
                index = 333;
                break;
            case 1373109858:
                index = 334;
                break;
            case 1373109859:
                index = 335;
                break;
            case 1373109860:
                index = 336;
                break;
            case 1373109861:
                index = 337;
                break;
            case 1373109862:
                index = 338;
                break;
            case 1373109863:
                index = 339;
                break;
            case 1373109864:
                index = 340;
                break;
            case 1373109865:
                index = 341;
                break;
            case 1373109866:
                index = 342;
                break;
            case 1373109888:
                index = 343;
                break;
            case 1373109889:
                index = 344;
                break;
            case 1373109890:
                index = 345;
                break;
            case 1373109891:
                index = 346;
                break;
            case 1373109892:
                index = 347;
                break;
            case 1373109893:
                index = 348;
                break;
            case 1373109894:
                index = 349;
                break;
            case 1373109895:
                index = 350;
                break;
            case 1373109896:
                index = 351;
                break;
            case 1373109897:
                index = 352;
                break;
            default:
                break;
        }
        return Game.textTable.getText(index);
    }

    /**
     * State 16: the category name is text 29 + groupChoice, its icon sits in the middle, and
     * arrows show only inside the range 0..5. Example: centerY 137 and hudHeight 20 give panelY
     * 82, contentY 137 + 55 − 28 − 10 = 154 and midY 118.
     */
    private void drawShopCategoryPanel(Graphics g, int centerX, int centerY) {
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 150;
        this.padding = 10;
        this.gap = 15;
        this.panelWidth = 180;
        this.panelHeight = 110;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = centerY + this.panelHeight / 2 - this.titleHeight - this.padding;
        this.midY = (this.panelY + this.contentY) / 2;
        this.drawPanel(g, Main.getString(Main.STR_SHOP, Game.localeKey), this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        this.drawButtonBar(g, this.contentX, this.contentY, this.boxWidth, this.titleHeight, null, this.panelBorderSprites);
        this.font.drawString(g, Game.textTable.getText(29 + this.gameState.groupChoice), this.contentX + this.boxWidth / 2, this.contentY + this.titleHeight / 2, 3);
        if (this.gameState.groupChoice > 0) {
            g.drawImage(this.arrowIcons[0], this.panelX + this.gap, this.midY, 6);
        }
        this.levelStarSprites[this.gameState.groupChoice].draw(g, centerX, this.midY, 3);
        if (this.gameState.groupChoice < 5) {
            g.drawImage(this.arrowIcons[1], this.panelX + this.panelWidth - this.gap, this.midY, 10);
        }
    }

    /**
     * State 14: the selected entry of region.groups, shown by name with the icon of its first card
     * and an n/total counter just below the panel.
     */
    private void drawCollectionListPanel(Graphics g, int centerX, int centerY) {
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 150;
        this.padding = 10;
        this.gap = 15;
        this.panelWidth = 180;
        this.panelHeight = 110;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = centerY + this.panelHeight / 2 - this.titleHeight - this.padding;
        this.midY = (this.panelY + this.contentY) / 2;
        Bucket recipe = this.region.groups[this.gameState.selectedLevel];
        // On views 300 px tall or less the screen is blanked to black first, so no map shows
        // behind the panel and its counter.
        if (this.getHeight() <= 300) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        this.drawPanel(g, Game.textTable.getText(364), this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        this.drawButtonBar(g, this.contentX, this.contentY, this.boxWidth, this.titleHeight, null, this.panelBorderSprites);
        this.font.drawString(g, GameCanvas.getItemName(recipe.nameKey), this.contentX + this.boxWidth / 2, this.contentY + this.titleHeight / 2, 3);
        if (this.gameState.selectedLevel > 0) {
            g.drawImage(this.arrowIcons[0], this.panelX + this.gap, this.midY, 6);
        }
        this.buildingSprites[this.player.cards[recipe.indices[0]].iconIndex].draw(g, centerX, this.midY, 3);
        if (this.gameState.selectedLevel < this.region.groups.length - 1) {
            g.drawImage(this.arrowIcons[1], this.panelX + this.panelWidth - this.gap, this.midY, 10);
        }
        this.largeFont.drawString(g, (this.gameState.selectedLevel + 1) + "/" + this.region.groups.length, centerX, this.panelY + this.panelHeight + 3, 17);
    }

    /**
     * Draws the current panel and its label box, then writes the label and each positive amount
     * with its icon, left to right. contentX is the running pen position and ends past the last
     * amount; the mission case of drawItemPanel draws its extra icon there. Example: a 40 px label
     * with the pen at 30: label at 34, coin icon at 74, amount one pixel after the icon.
     */
    private void drawPricePanel(Graphics g, String title, String label, int coins, int otherCost, int diamonds) {
        this.drawPanel(g, title, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        this.drawButtonBar(g, this.contentX, this.contentY, this.boxWidth, this.titleHeight, null, this.panelBorderSprites);
        this.contentX += 4;
        // Anchor 6 centres the text vertically on the label box and left-aligns it at the pen.
        this.font.drawString(g, label, this.contentX, this.contentY + this.titleHeight / 2, 6);
        this.contentX += this.font.stringWidth(label);
        if (coins > 0) {
            g.drawImage(this.resourceIcons[1], this.contentX, this.contentY + 2, 20);
            this.contentX += this.resourceIcons[1].getWidth() + 1;
            String amount = String.valueOf(coins);
            this.font.drawString(g, amount, this.contentX, this.contentY + this.titleHeight / 2, 6);
            this.contentX += this.font.stringWidth(amount) + 1;
        }
        if (otherCost > 0) {
            g.drawImage(this.resourceIcons[4], this.contentX, this.contentY + 2, 20);
            this.contentX += this.resourceIcons[4].getWidth() + 1;
            String amount = String.valueOf(otherCost);
            this.font.drawString(g, amount, this.contentX, this.contentY + this.titleHeight / 2, 6);
            this.contentX += this.font.stringWidth(amount) + 1;
        }
        if (diamonds > 0) {
            g.drawImage(this.resourceIcons[2], this.contentX, this.contentY + 2, 20);
            this.contentX += this.resourceIcons[2].getWidth() + 1;
            String amount = String.valueOf(diamonds);
            this.font.drawString(g, amount, this.contentX, this.contentY + this.titleHeight / 2, 6);
            this.contentX += this.font.stringWidth(amount) + 1;
        }
    }

    /**
     * State 17: one shop entry of the chosen category, with its price line, a picture, a status
     * line above the label box, and arrows while more entries lie to either side.
     */
    private void drawItemPanel(Graphics g, int centerX, int centerY) {
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 150;
        this.padding = 10;
        this.panelWidth = 180;
        this.panelHeight = 110;
        this.gap = 15;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = centerY + this.panelHeight / 2 - this.titleHeight - this.padding;
        this.midY = (this.panelY + this.contentY) / 2;
        // selectionIds holds ids into whichever array groupChoice selects.
        int itemId = this.gameState.selectionIds[this.gameState.selectedItem];
        // groupChoice picks the data source: 0–1 player.cards, 2 player.missions, 3–4
        // player.unitDefs, 5 player.waves.
        switch (this.gameState.groupChoice) {
            case 0:
            case 1: {
                FrameInfo item = this.player.cards[itemId];
                this.drawPricePanel(g, GameCanvas.getItemName(item.nameKey), Game.textTable.getText(182) + ": ", item.price, 0, item.diamondPrice);
                // While checkTimer is positive, text 275 takes the picture's place.
                if (this.gameState.checkTimer > 0L) {
                    this.font.drawString(g, Game.textTable.getText(275), centerX, this.midY, 33);
                } else {
                    this.buildingSprites[item.iconIndex].draw(g, centerX, this.midY, 3);
                }
                if (this.player.cardCounts[itemId] > 0) {
                    this.font.drawString(g, Game.textTable.getText(187) + " " + this.player.cardCounts[itemId], centerX, this.panelY + 2, 17);
                }
                String effect = null;
                if (item.type == 2) {
                    effect = Game.textTable.getText(224) + " " + item.amount + " " + Game.textTable.getText(277);
                } else if (item.type == 4) {
                    effect = GameCanvas.getEffectText(item.effectKey);
                }
                if (effect != null) {
                    this.font.drawString(g, effect, centerX, this.contentY - 2, 33);
                }
                break;
            }
            case 2: {
                ResourceInfo upgrade = this.player.missions[itemId];
                this.drawPricePanel(g, Main.getString(upgrade.nameKey, Game.localeKey), Main.getString(Main.STR_REWARD, Game.localeKey) + ": ", 0, 0, upgrade.diamonds);
                g.drawImage(this.resourceIcons[0], this.contentX, this.contentY + 2, 20);
                if (this.gameState.checkTimer > 0L) {
                    this.font.drawString(g, Main.getString(Main.STR_BOUGHT, Game.localeKey), centerX, this.contentY - 2, 33);
                    break;
                }
                this.font.drawString(g, Main.getString(Main.STR_COST, Game.localeKey) + ": " + upgrade.label, centerX, this.contentY - 2, 33);
                break;
            }
            case 3:
            case 4: {
                ItemDef decoration = this.player.unitDefs[itemId];
                this.drawPricePanel(g, GameCanvas.getDecorationName(decoration.nameKey), Game.textTable.getText(182) + ": ", decoration.price, 0, decoration.diamondPrice);
                this.itemSprites[decoration.spriteIndex].drawAt(g, centerX, this.midY);
                this.font.drawString(g, "+" + decoration.exp + " " + Game.textTable.getText(207), centerX, this.contentY - 2, 33);
                break;
            }
            case 5: {
                Rect expansion = this.player.waves[itemId];
                this.drawPricePanel(g, GameCanvas.getExpansionName(expansion.nameKey), Game.textTable.getText(182) + ": ", expansion.price, 0, expansion.diamondPrice);
                this.levelStarSprites[this.gameState.groupChoice].draw(g, centerX, this.midY, 3);
                if (this.gameState.checkTimer > 0L) {
                    this.font.drawString(g, Game.textTable.getText(354), centerX, this.contentY - 2, 33);
                    break;
                }
                // Status by progress. Example with phase 2: entries 0–2 show text 271, entry 4
                // shows text 289, and entry 3 shows its bonus.
                if (this.player.phase >= itemId) {
                    this.font.drawString(g, Game.textTable.getText(271), centerX, this.contentY - 2, 33);
                    break;
                }
                if (itemId - this.player.phase > 1) {
                    this.font.drawString(g, Game.textTable.getText(289), centerX, this.contentY - 2, 33);
                    break;
                }
                this.font.drawString(g, "+" + expansion.bonus, centerX, this.contentY - 2, 33);
                break;
            }
        }
        if (this.gameState.selectedItem > 0) {
            g.drawImage(this.arrowIcons[0], this.panelX + this.gap, this.midY, 6);
        }
        if (this.gameState.selectedItem < this.gameState.selectionIds.length - 1) {
            g.drawImage(this.arrowIcons[1], this.panelX + this.panelWidth - this.gap, this.midY, 10);
        }
    }

    /**
     * Unlisted keys fall back to text 0.
     */
    private static String getExpansionName(int key) {
        int index = 0;
        switch (key) {
            case -2140914544:
                index = 36;
                break;
            case -2140914543:
                index = 37;
                break;
            case -2140914542:
                index = 38;
                break;
            case -2140914541:
                index = 39;
                break;
            default:
                break;
        }
        return Game.textTable.getText(index);
    }

    /**
     * Decoration names; unlisted keys fall back to text 0.
     */
    private static String getDecorationName(int key) {
        int index = 0;
        switch (key) {
            case -2034536521:
                index = 101;
                break;
            case -2034536520:
                index = 102;
                break;
            case -2034536519:
                index = 103;
                break;
            case -2034536518:
                index = 104;
                break;
            case -2034536517:
                index = 105;
                break;
            case -2034536516:
                index = 106;
                break;
            case -2034536515:
                index = 107;
                break;
            case -2034536514:
                index = 108;
                break;
            case -2034536513:
                index = 109;
                break;
            case -12583250:
                index = 250;
                break;
            case -12583249:
                index = 251;
                break;
            case -12583248:
                index = 252;
                break;
            case -12583247:
                index = 253;
                break;
            case -12583246:
                index = 254;
                break;
            case -12583245:
                index = 255;
                break;
            case -12583244:
                index = 256;
                break;
            case -12583243:
                index = 257;
                break;
            case 1353877337:
                index = 312;
                break;
            case 1353877338:
                index = 313;
                break;
            case 1353877339:
                index = 314;
                break;
            case 1353877340:
                index = 315;
                break;
            case 1353877341:
                index = 316;
                break;
            case 1353877342:
                index = 317;
                break;
            case 1353877343:
                index = 318;
                break;
            case 1353877344:
                index = 319;
                break;
            case 1353877345:
                index = 320;
                break;
            case 1353877346:
                index = 321;
                break;
            case 1353877368:
                index = 322;
                break;
            case 1353877369:
                index = 323;
                break;
            case 1353877370:
                index = 324;
                break;
            case 1353877371:
                index = 325;
                break;
            case 1353877372:
                index = 326;
                break;
            case 1353877373:
                index = 327;
                break;
            case 1353877374:
                index = 328;
                break;
            case 1353877375:
                index = 329;
                break;
            case 1353877376:
                index = 330;
                break;
            case 1353877377:
                index = 331;
                break;
            default:
                break;
        }
        return Game.textTable.getText(index);
    }

    /**
     * Effect descriptions for type-4 cards; unlisted keys fall back to text 0.
     */
    private static String getEffectText(int key) {
        int index = 0;
        switch (key) {
            case -299259835:
                index = 238;
                break;
            case -270630684:
                index = 240;
                break;
            case -242001533:
                index = 241;
                break;
            case -213372382:
                index = 244;
                break;
            case -184743231:
                index = 245;
                break;
            case -156114080:
                index = 246;
                break;
            case -127484929:
                index = 247;
                break;
            case -98855778:
                index = 248;
                break;
            case -70226627:
                index = 249;
                break;
            default:
                break;
        }
        return Game.textTable.getText(index);
    }

    /**
     * State 15: a recipe from region.groups, with three ingredient icons on top and two below,
     * each with the player's count, a reward line, level arrows and the option list under the
     * panel. recipe.indices must hold at least five entries.
     */
    private void drawCollectionPanel(Graphics g, int centerX, int centerY) {
        Bucket recipe = this.region.groups[this.gameState.selectedLevel];
        String[] labels = getMainMenuItems();
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 150;
        this.padding = 10;
        this.panelWidth = 180;
        this.panelHeight = 160;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = centerY + this.panelHeight / 2 - this.titleHeight - this.padding;
        this.midY = (this.panelY + this.contentY) / 2;
        int listLeft = centerX - 64;
        int listTop = this.panelY + this.panelHeight + 9 + this.largeFont.lineHeight;
        // Example: (180 − 20) / 3 = 53 px columns. With panelX 30 the top icons centre at 66, 119
        // and 172, and the lower two at 93 and 146, between them.
        int columnWidth = (this.panelWidth - this.padding * 2) / 3;
        int iconX = this.panelX + this.padding + columnWidth / 2;
        if (this.getHeight() <= 300) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        // The reward line shows the recipe's coin reward and experience reward after text 332.
        this.drawPricePanel(g, GameCanvas.getItemName(recipe.nameKey), Game.textTable.getText(332) + ": ", recipe.coinReward, recipe.expReward, 0);
        for (int slot = 0; slot < 3; ++slot) {
            short ingredient = recipe.indices[slot];
            // The pending ingredient blinks.
            if (this.gameState.pendingCardIndex < 0 || ingredient != this.gameState.pendingCardIndex || (this.frameCounter & 8) > 0) {
                this.buildingSprites[this.player.cards[ingredient].iconIndex].draw(g, iconX, this.midY - 25, 3);
            }
            int count = this.player.cardCounts[ingredient];
            // Anchor 40 right-aligns each count at the column's right edge, with its bottom at
            // midY.
            this.font.drawString(g, String.valueOf(count), iconX + columnWidth / 2, this.midY, 40);
            iconX += columnWidth;
        }
        int lowerX = this.panelX + this.padding + columnWidth;
        for (int slot = 3; slot < 5; ++slot) {
            short ingredient = recipe.indices[slot];
            if (this.gameState.pendingCardIndex < 0 || ingredient != this.gameState.pendingCardIndex || (this.frameCounter & 8) > 0) {
                this.buildingSprites[this.player.cards[ingredient].iconIndex].draw(g, lowerX, this.midY + 25, 3);
            }
            int count = this.player.cardCounts[ingredient];
            this.font.drawString(g, String.valueOf(count), lowerX + columnWidth / 2, this.midY + 50, 40);
            lowerX += columnWidth;
        }
        // The level arrows and counter show only while nothing is pending, matching
        // handleCollectionTap.
        if (this.gameState.pendingCardIndex < 0) {
            if (this.gameState.selectedLevel > 0) {
                g.drawImage(this.arrowIcons[0], this.panelX - 3, this.midY, 10);
            }
            if (this.gameState.selectedLevel < this.region.groups.length - 1) {
                g.drawImage(this.arrowIcons[1], this.panelX + this.panelWidth + 3, this.midY, 6);
            }
            this.largeFont.drawString(g, (this.gameState.selectedLevel + 1) + "/" + this.region.groups.length, centerX, listTop - 6, 33);
        }
        this.drawSelectableList(g, centerX, labels, 3, 128, listLeft, listTop, this.buttonOffset);
    }

    /**
     * State 13: passes no experience and no item (-1), so only the coin and diamond lines can
     * appear.
     */
    private void drawQuestRewardPanel(Graphics g, int centerX, int centerY) {
        this.drawRewardList(g, centerX, centerY, Main.getString(Main.STR_QUEST_COMPLETED, Game.localeKey) + " !", Main.getString(Main.STR_YOUR_REWARD, Game.localeKey) + ":", this.gameState.reward.coinReward, 0, -1, this.gameState.reward.diamondReward);
    }

    /**
     * State 12: the pending card's name, icon and a status line, text 209 when the player owns at
     * least one and 371 otherwise. Any exception drops the rest of the panel for that frame.
     */
    private void drawTradePanel(Graphics g, int centerX, int centerY) {
        int titleBaseline = this.hudHeight + 8;
        int left = centerX - 90;
        int top = centerY - 55;
        int barLeft = centerX - 75;
        int barTop = centerY + 55 - titleBaseline - 10;
        int middle = (top + barTop) / 2;
        try {
            int itemId = this.gameState.pendingUnitId;
            FrameInfo item = this.player.cards[itemId];
            this.drawPanel(g, GameCanvas.getItemName(item.nameKey), left, top, 180, 110);
            this.drawButtonBar(g, barLeft, barTop, 150, titleBaseline, null, this.panelBorderSprites);
            this.buildingSprites[item.iconIndex].draw(g, centerX, middle, 3);
            String status = Game.textTable.getText(371);
            if (this.player.cardCounts[itemId] > 0) {
                status = Game.textTable.getText(209);
            }
            this.font.drawString(g, status, barLeft + 75, barTop + titleBaseline / 2, 3);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Public lookup from card and recipe keys to their names; unlisted keys fall back to text 0.
     */
    public static String getItemName(int key) {
        int index = 0;
        switch (key) {
            case -2088757486:
                index = 180;
                break;
            case -2088757485:
                index = 181;
                break;
            case -2088757484:
                index = 182;
                break;
            case -2088757483:
                index = 183;
                break;
            case -2088757482:
                index = 184;
                break;
            case -2088756525:
                index = 185;
                break;
            case -2088756524:
                index = 186;
                break;
            case -2088756523:
                index = 187;
                break;
            case -2088756522:
                index = 188;
                break;
            case -2088756521:
                index = 189;
                break;
            case -2088755564:
                index = 190;
                break;
            case -2088755563:
                index = 191;
                break;
            case -2088755562:
                index = 192;
                break;
            case -2088755561:
                index = 193;
                break;
            case -2088755560:
                index = 194;
                break;
            case -2088754603:
                index = 195;
                break;
            case -2088754602:
                index = 196;
                break;
            case -2088754601:
                index = 197;
                break;
            case -2088754600:
                index = 198;
                break;
            case -2088754599:
                index = 199;
                break;
            case -2088753642:
                index = 200;
                break;
            case -2088753641:
                index = 201;
                break;
            case -2088753640:
                index = 202;
                break;
            case -2088753639:
                index = 203;
                break;
            case -2088753638:
                index = 204;
                break;
            case -2088752681:
                index = 205;
                break;
            case -2088752680:
                index = 206;
                break;
            case -2088752679:
                index = 207;
                break;
            case -2088752678:
                index = 208;
                break;
            case -2088752677:
                index = 209;
                break;
            case -2088751720:
                index = 210;
                break;
            case -2088751719:
                index = 211;
                break;
            case -2088751718:
                index = 212;
                break;
            case -2088751717:
                index = 213;
                break;
            case -2088751716:
                index = 214;
                break;
            case -2088750759:
                index = 215;
                break;
            case -2088750758:
                index = 216;
                break;
            case -2088750757:
                index = 217;
                break;
            case -2088750756:
                index = 218;
                break;
            case -2088750755:
                index = 219;
                break;
            case -2088749798:
                index = 220;
                break;
            case -2088749797:
                index = 221;
                break;
            case -2088749796:
                index = 222;
                break;
            case -2088749795:
                index = 223;
                break;
            case -2088749794:
                index = 224;
                break;
            case -2088748837:
                index = 225;
                break;
            case -2088748836:
                index = 226;
                break;
            case -2088748835:
                index = 227;
                break;
            case -2088748834:
                index = 228;
                break;
            case -2088748833:
                index = 229;
                break;
            case -2088727695:
                index = 230;
                break;
            case -2088727694:
                index = 231;
                break;
            case -2088727693:
                index = 232;
                break;
            case -2088727692:
                index = 233;
                break;
            case -2088727691:
                index = 234;
                break;
            case -2088726734:
                index = 235;
                break;
            case -2088726733:
                index = 236;
                break;
            case -2088726732:
                index = 237;
                break;
            case -2088726731:
                index = 238;
                break;
            case -2088726730:
                index = 239;
                break;
            case -1999936672:
                index = 119;
                break;
            case -1999936671:
                index = 120;
                break;
            case -1999936670:
                index = 121;
                break;
            case -1999936669:
                index = 122;
                break;
            case -1999936668:
                index = 123;
                break;
            case -1999936667:
                index = 124;
                break;
            case -1999936666:
                index = 125;
                break;
            case -1999936665:
                index = 126;
                break;
            case -1999936664:
                index = 127;
                break;
            case -1999936663:
                index = 128;
                break;
            case -1999936641:
                index = 129;
                break;
            case -1999936640:
                index = 130;
                break;
            case -1868493182:
                index = 133;
                break;
            case -1868493181:
                index = 134;
                break;
            case -1868493180:
                index = 135;
                break;
            case -1868493179:
                index = 136;
                break;
            case -1868493178:
                index = 137;
                break;
            case -1868492221:
                index = 138;
                break;
            case -1868492220:
                index = 139;
                break;
            case -1868492219:
                index = 140;
                break;
            case -1868492218:
                index = 141;
                break;
            case -1868492217:
                index = 142;
                break;
            case -1868491260:
                index = 143;
                break;
            case -1868491259:
                index = 144;
                break;
            case -1868491258:
                index = 145;
                break;
            case -1868491257:
                index = 146;
                break;
            case -1868491256:
                index = 147;
                break;
            case -1868490299:
                index = 148;
                break;
            case -1868490298:
                index = 149;
                break;
            case -1868490297:
                index = 150;
                break;
            case -1868490296:
                index = 151;
                break;
            case -1868490295:
                index = 152;
                break;
            case -1868489338:
                index = 153;
                break;
            case -1868489337:
                index = 154;
                break;
            case -1868489336:
                index = 155;
                break;
            case -1868489335:
                index = 156;
                break;
            case -1868489334:
                index = 157;
                break;
            case -1868488377:
                index = 158;
                break;
            case -1868488376:
                index = 159;
                break;
            case -1868488375:
                index = 160;
                break;
            case -1868488374:
                index = 161;
                break;
            case -1868488373:
                index = 162;
                break;
            case -1868487416:
                index = 163;
                break;
            case -1868487415:
                index = 164;
                break;
            case -1868487414:
                index = 165;
                break;
            case -1868487413:
                index = 166;
                break;
            case -1868487412:
                index = 167;
                break;
            case -1868486455:
                index = 168;
                break;
            case -1868486454:
                index = 169;
                break;
            case -1868486453:
                index = 170;
                break;
            case -1868486452:
                index = 171;
                break;
            case -1868486451:
                index = 172;
                break;
            case -1868485494:
                index = 173;
                break;
            case -1868485493:
                index = 174;
                break;
            case -1868485492:
                index = 175;
                break;
            case -1868485491:
                index = 176;
                break;
            case -1868485490:
                index = 177;
                break;
            case -341608752:
                index = 228;
                break;
            case -341608751:
                index = 229;
                break;
            case -341608750:
                index = 230;
                break;
            case -341608749:
                index = 231;
                break;
            case -341608748:
                index = 232;
                break;
            case -341608747:
                index = 233;
                break;
            case -341608746:
                index = 234;
                break;
            case -341608745:
                index = 235;
                break;
            case -341608744:
                index = 236;
                break;
            case 129096358:
                index = 258;
                break;
            case 129096359:
                index = 259;
                break;
            case 129096360:
                index = 260;
                break;
            case 129096361:
                index = 261;
                break;
            case 129096362:
                index = 262;
                break;
            case 129096363:
                index = 263;
                break;
            case 129096364:
                index = 264;
                break;
            case 129096365:
                index = 265;
                break;
            case 1091835403:
                index = 280;
                break;
            case 1091835404:
                index = 281;
                break;
            case 1091835405:
                index = 282;
                break;
            case 1091835406:
                index = 283;
                break;
            case 1091835407:
                index = 284;
                break;
            case 1091835408:
                index = 285;
                break;
            case 1091835409:
                index = 286;
                break;
            case 1091835410:
                index = 287;
                break;
            case 1091835411:
                index = 288;
                break;
            default:
                break;
        }
        return Game.textTable.getText(index);
    }

    /**
     * State 1: a 180×120 panel titled with text 218, the required amount in the label box near its
     * top and the options below. Example: centerY 137, hudHeight 20 and a 12 px font give listTop
     * 77 + 28 + 20 + 12 = 137.
     */
    private void drawNoEnergyPanel(Graphics g, int centerX, int centerY) {
        String[] labels = getMainMenuItems();
        int titleBaseline = this.hudHeight + 8;
        int left = centerX - 90;
        int top = centerY - 60;
        int listLeft = centerX - 64;
        int listTop = top + titleBaseline + 20 + this.font.lineHeight;
        this.contentX = centerX - 75;
        this.contentY = top + 10;
        this.drawPanel(g, Game.textTable.getText(218) + " !", left, top, 180, 120);
        this.drawButtonBar(g, this.contentX, this.contentY, 150, titleBaseline, null, this.panelBorderSprites);
        this.font.drawString(g, this.gameState.requiredCount + " " + Game.textTable.getText(272) + ".", centerX, this.contentY + 3, 17);
        this.drawSelectableList(g, centerX, labels, 3, 128, listLeft, listTop, this.buttonOffset);
    }

    /**
     * State 11: the needed card's icon and name under the title, then the options; taller icons
     * push the list further down.
     */
    private void drawItemNeededPanel(Graphics g, int centerX, int centerY) {
        String[] labels = getMainMenuItems();
        FrameInfo item = this.player.cards[this.gameState.pendingUnitId];
        Sprite icon = this.buildingSprites[item.iconIndex];
        int left = centerX - 90;
        int top = centerY - 60;
        int listLeft = centerX - 64;
        int listTop = top + icon.getHeight() + 20 + this.font.lineHeight;
        this.drawPanel(g, Main.getString(Main.STR_ITEM_NEEDED, Game.localeKey) + " !", left, top, 180, 120);
        icon.draw(g, centerX, top + 10, 17);
        this.font.drawString(g, Main.getString(item.nameKey, Game.localeKey), centerX, top + icon.getHeight() + 10 + 3, 17);
        this.drawSelectableList(g, centerX, labels, 3, 128, listLeft, listTop, this.buttonOffset);
    }

    /**
     * States 8, 9, 10 and 25: the current area's progress bar, a title chosen by state and, when
     * the highlighted option has a positive cost in GameState.CHOICE_VALUES, a diamond price line.
     */
    private void drawInfoPanel(Graphics g, int centerX, int centerY) {
        String[] labels = getMainMenuItems();
        Level area = this.player.getCurrentStage();
        int price = GameState.CHOICE_VALUES[this.gameState.currentOptions[this.gameState.menuIndex]];
        // area.kind is per-mille; dividing by 10 gives the percent, for example 735 gives 73%.
        String percent = "" + area.kind / 10 + "%";
        int percentWidth = this.font.stringWidth(percent);
        this.panelWidth = 180;
        this.panelHeight = 140;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 160;
        this.padding = 10;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = this.panelY + this.panelHeight - this.titleHeight - this.padding;
        this.gap = 3;
        int listLeft = centerX - 64;
        int listTop = this.panelY + 28;
        // The bar and the percent text are centred together as one group, with the text starting 5
        // px after the bar.
        int barX = centerX - this.barSprites[0].getWidth() / 2 - percentWidth / 2;
        int barY = this.panelY + 11;
        String title;
        if (this.gameState.state == 10) {
            title = GameCanvas.getRegionName(area.gridX) + " " + Game.textTable.getText(100);
        } else if (this.gameState.state == 25) {
            title = Game.textTable.getText(122);
        } else {
            title = GameCanvas.getRegionName(area.gridX);
        }
        if (price > 0) {
            this.drawPricePanel(g, title, Main.getString(Main.STR_COST, Game.localeKey) + ": ", 0, 0, price);
        } else {
            this.drawPanel(g, title, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        }
        GameCanvas.drawProgressBar(g, barX, barY, area.kind, this.barSprites, true);
        this.font.drawString(g, percent, barX + this.barSprites[0].getWidth() + 5, barY - 5, 20);
        this.drawSelectableList(g, centerX, labels, this.gap, 128, listLeft, listTop, this.buttonOffset);
    }

    /**
     * currentOptions values index this 20-entry array. A new array is built on every call, which
     * means every frame that shows a list.
     */
    private static String[] getMainMenuItems() {
        return new String[]{Game.textTable.getText(2), Game.textTable.getText(3), Game.textTable.getText(4), Game.textTable.getText(5),
                Game.textTable.getText(6), Game.textTable.getText(7), Game.textTable.getText(8), Game.textTable.getText(9),
                Game.textTable.getText(10), Game.textTable.getText(11), Game.textTable.getText(12), Game.textTable.getText(13),
                Game.textTable.getText(14), Game.textTable.getText(15), Game.textTable.getText(16), Game.textTable.getText(17),
                Game.textTable.getText(18), Game.textTable.getText(19), Game.textTable.getText(20), Game.textTable.getText(21)};
    }

    /**
     * State 22: title text 268 over the option list, in the geometry handleSettingsTap rebuilds.
     */
    private void drawOptionsPanel(Graphics g, int centerX, int centerY) {
        String[] labels = getMainMenuItems();
        this.panelWidth = 180;
        this.panelHeight = 140;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 160;
        this.padding = 10;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = this.panelY + this.panelHeight - this.titleHeight - this.padding;
        this.gap = 3;
        int listLeft = centerX - 64;
        int listTop = this.panelY + 28;
        this.drawPanel(g, Game.textTable.getText(268), this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        this.drawSelectableList(g, centerX, labels, this.gap, 128, listLeft, listTop, this.buttonOffset);
    }

    /**
     * State 23: title text 363 over the four language rows, the selected row drawn raised with the
     * selected sprite set.
     */
    private void drawLanguagePanel(Graphics g, int centerX, int centerY) {
        this.panelWidth = 180;
        this.panelHeight = 140;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 160;
        this.padding = 10;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = this.panelY + this.panelHeight - this.titleHeight - this.padding;
        this.gap = 3;
        int listLeft = centerX - 64;
        int listTop = this.panelY + 28;
        this.drawPanel(g, Game.textTable.getText(363), this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        String[] labels = getLanguageNames();
        // Rows come from getLanguageNames rather than currentOptions, so menuIndex is a plain row
        // index.
        for (int index = 0; index < labels.length; ++index) {
            int itemY = listTop + (this.buttonSprites[1].getHeight() + this.gap) * index;
            if (index == this.gameState.menuIndex) {
                this.drawButton(g, listLeft, itemY - this.buttonOffset, listLeft + 128, this.buttonSelectedSprites);
            } else {
                this.drawButton(g, listLeft, itemY, listLeft + 128, this.buttonSprites);
            }
            this.font.drawString(g, labels[index], centerX, itemY + this.buttonSprites[1].getHeight() / 2 - this.font.lineHeight / 2, 17);
        }
    }

    private void drawCreditsPanel(Graphics g, int centerX, int centerY) {
        this.panelWidth = 180;
        this.panelHeight = 260;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 160;
        this.padding = 10;
        this.contentX = centerX - this.boxWidth / 2;
        this.contentY = this.panelY + this.panelHeight - this.titleHeight - this.padding;
        this.gap = 3;
        this.drawBackdrop(g, true);
        int textTop = this.panelY + 28;
        this.drawPanel(g, " ", this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        String[] lines = getCreditsItems();
        int lineY = textTop;
        for (int index = 0; index < lines.length; ++index) {
            String suffix = "";
            if (index == 1) {
                suffix = " 1.0";
            }
            if (index != 3) {
                this.font.drawString(g, lines[index] + suffix, centerX, lineY + this.buttonSprites[1].getHeight() / 2 - this.font.lineHeight / 2, 17);
                lineY += 16;
            } else {
                this.gameState.textLines = this.font.wrap(lines[index], this.boxWidth, false);
                this.gameState.textPage = 0;
                this.gameState.linesPerPage = (this.panelHeight - this.padding * 2) / this.font.lineHeight;
                int firstLine = this.gameState.textPage * this.gameState.linesPerPage;
                for (int line = 0; line < this.gameState.linesPerPage && firstLine + line < this.gameState.textLines.length; ++line) {
                    // Wrapped credit lines are centred on the canvas, not on centerX.
                    this.font.drawString(g, this.gameState.textLines[firstLine + line], canvasWidth / 2, lineY, 17);
                    lineY += 16;
                }
            }
        }
    }

    private void drawHelpPanel(Graphics g, int centerX, int centerY) {
        this.panelWidth = canvasWidth;
        this.panelHeight = 260;
        if (canvasHeight == 240) {
            this.panelHeight = 210;
        }
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = canvasWidth - 10;
        this.padding = 10;
        this.gap = 3;
        this.drawBackdrop(g, true);
        int top = this.panelY;
        this.drawPanel(g, " ", this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        String[] paragraphs = getHelpTexts();
        int lineY = top + 4;
        for (int index = 0; index < paragraphs.length; ++index) {
            this.gameState.textLines = this.font.wrap(paragraphs[index], this.boxWidth, false);
            this.gameState.textPage = 0;
            this.gameState.linesPerPage = (this.panelHeight - this.padding * 2) / this.font.lineHeight;
            int firstLine = this.gameState.textPage * this.gameState.linesPerPage;
            for (int line = 0; line < this.gameState.linesPerPage && firstLine + line < this.gameState.textLines.length; ++line) {
                this.font.drawString(g, this.gameState.textLines[firstLine + line], canvasWidth / 2, lineY, 17);
                lineY += 14;
            }
            lineY += 7;
        }
    }

    /**
     * Four help paragraphs, texts 381–384, in display order.
     */
    private static String[] getHelpTexts() {
        return new String[]{Game.textTable.getText(381), Game.textTable.getText(382), Game.textTable.getText(383), Game.textTable.getText(384)};
    }

    /**
     * Eleven credit lines, texts 385–395, in display order.
     */
    private static String[] getCreditsItems() {
        return new String[]{Game.textTable.getText(385), Game.textTable.getText(386), Game.textTable.getText(387), Game.textTable.getText(388),
                Game.textTable.getText(389), Game.textTable.getText(390), Game.textTable.getText(391), Game.textTable.getText(392),
                Game.textTable.getText(393), Game.textTable.getText(394), Game.textTable.getText(395)};
    }

    /**
     * The row order here is the menuIndex order used by the language panel and its tap handler;
     * the text indices are not consecutive.
     */
    private static String[] getLanguageNames() {
        return new String[]{Game.textTable.getText(373), Game.textTable.getText(374), Game.textTable.getText(376), Game.textTable.getText(379)};
    }

    /**
     * One button per currentOptions entry whose value indexes labels. Options 0 and 4 use the gray
     * sprite sets, and the row at menuIndex uses the selected set drawn selectedOffset higher.
     * Text is centred in the row: with 24 px buttons and a 12 px line it starts 6 px below the row
     * top.
     */
    private void drawSelectableList(Graphics g, int centerX, String[] labels, int rowGap, int itemWidth, int listLeft, int listTop, int selectedOffset) {
        for (int index = 0; index < this.gameState.currentOptions.length; ++index) {
            if (this.gameState.currentOptions[index] < labels.length) {
                int itemY = listTop + (this.buttonSprites[1].getHeight() + rowGap) * index;
                boolean highlighted = this.gameState.currentOptions[index] == 0 || this.gameState.currentOptions[index] == 4;
                if (index == this.gameState.menuIndex) {
                    this.drawButton(g, listLeft, itemY - selectedOffset, listLeft + itemWidth, highlighted ? this.selectedHighlightSprites : this.buttonSelectedSprites);
                } else {
                    this.drawButton(g, listLeft, itemY, listLeft + itemWidth, highlighted ? this.highlightSprites : this.buttonSprites);
                }
                this.font.drawString(g, labels[this.gameState.currentOptions[index]], centerX, itemY + this.buttonSprites[1].getHeight() / 2 - this.font.lineHeight / 2, 17);
            }
        }
    }

    /**
     * State 7: the island's name, the current area's rank icon, a locked notice or the progress,
     * the area's region name, and arrows for stepping through areas across islands.
     */
    private void drawWorldMapPanel(Graphics g, int centerX, int centerY) {
        Sector island = this.player.getCurrentArea();
        Level area = this.player.getCurrentStage();
        String status = area.isBonus() ? Game.textTable.getText(362)
                : area.kind / 10 + "% " + Game.textTable.getText(355);
        int statusWidth = this.font.stringWidth(status);
        int titleBaseline = this.hudHeight + 8;
        int left = centerX - 90;
        int top = centerY - 65;
        int barLeft = centerX - 85;
        int barTop = centerY + 65 - titleBaseline - 10;
        int progressX = centerX - this.barSprites[0].getWidth() / 2 - statusWidth / 2;
        int progressY = barTop - 5 - this.barSprites[0].getHeight();
        this.drawPanel(g, GameCanvas.getIslandName(island.id), left, top, 180, 130);
        this.drawButtonBar(g, barLeft, barTop, 170, titleBaseline, null, this.panelBorderSprites);
        // Text 266 marks the area that is currently being played.
        if (area == this.gameState.level) {
            this.font.drawString(g, Game.textTable.getText(266), barLeft + 85, top + 2, 17);
        }
        // A locked area shows text 214 and its required level gridY in place of the progress bar.
        if (this.player.isStageLocked(area)) {
            this.font.drawString(g, Game.textTable.getText(214), barLeft + 85, barTop + titleBaseline / 2, 3);
            this.font.drawString(g, Game.textTable.getText(311) + " " + area.gridY + " " + Game.textTable.getText(290), centerX, barTop - 5, 33);
        } else {
            GameCanvas.drawProgressBar(g, progressX, progressY, area.kind, this.barSprites, true);
            this.font.drawString(g, status, progressX + this.barSprites[0].getWidth() + 5, barTop - 5, 36);
            this.font.drawString(g, GameCanvas.getRegionName(area.gridX), barLeft + 85, barTop + titleBaseline / 2, 3);
        }
        int middle = (top + barTop) / 2;
        if (this.player.areaIndex > 0 || this.player.stageIndex > 0) {
            g.drawImage(this.arrowIcons[0], left + 15, middle, 6);
        }
        this.rankSprites[area.rows].draw(g, centerX, middle, 3);
        if (this.player.areaIndex < this.player.areas.length - 1 || this.player.stageIndex < island.stages.length - 1) {
            g.drawImage(this.arrowIcons[1], left + 180 - 15, middle, 10);
        }
    }

    /**
     * Island names; unlisted keys fall back to text 0.
     */
    private static String getIslandName(int key) {
        int index = 0;
        switch (key) {
            case -1125764555:
                index = 201;
                break;
            case -1125764554:
                index = 202;
                break;
            case -1125764553:
                index = 203;
                break;
            case -1125764552:
                index = 204;
                break;
            case -1125764551:
                index = 205;
                break;
            default:
                break;
        }
        return Game.textTable.getText(index);
    }

    /**
     * Region names, also used by the loading and info screens; unlisted keys fall back to text 0.
     */
    private static String getRegionName(int key) {
        int index = 0;
        switch (key) {
            case 1266915719:
                index = 291;
                break;
            case 1266915720:
                index = 292;
                break;
            case 1266915721:
                index = 293;
                break;
            case 1266915722:
                index = 294;
                break;
            case 1266916680:
                index = 295;
                break;
            case 1266916681:
                index = 296;
                break;
            case 1266916682:
                index = 297;
                break;
            case 1266916683:
                index = 298;
                break;
            case 1266917641:
                index = 299;
                break;
            case 1266917642:
                index = 300;
                break;
            case 1266917643:
                index = 301;
                break;
            case 1266917644:
                index = 302;
                break;
            case 1266918602:
                index = 303;
                break;
            case 1266918603:
                index = 304;
                break;
            case 1266918604:
                index = 305;
                break;
            case 1266918605:
                index = 306;
                break;
            case 1266919563:
                index = 307;
                break;
            case 1266919564:
                index = 308;
                break;
            case 1266919565:
                index = 309;
                break;
            case 1266919566:
                index = 310;
                break;
            default:
                break;
        }
        return Game.textTable.getText(index);
    }

    /**
     * State 5: text 311 as the title, text 222 with the new level in the label box, and the star
     * in the middle.
     */
    private void drawLevelUpPanel(Graphics g, int centerX, int centerY) {
        int titleBaseline = this.hudHeight + 8;
        int left = centerX - 90;
        int top = centerY - 55;
        int barLeft = centerX - 75;
        int barTop = centerY + 55 - titleBaseline - 10;
        this.drawPanel(g, Game.textTable.getText(311) + " !", left, top, 180, 110);
        this.drawButtonBar(g, barLeft, barTop, 150, titleBaseline, null, this.panelBorderSprites);
        this.font.drawString(g, Game.textTable.getText(222) + ": " + this.player.level, barLeft + 75, barTop + titleBaseline / 2, 3);
        int middle = (top + barTop) / 2;
        g.drawImage(this.starIcons[0], centerX, middle, 3);
    }

    /**
     * State 6: levelReward holds coins at [0], a second amount at [1], a card index or a negative
     * value at [2], and diamonds at [3]. The panel grows from 100 to 140 px only when a card is
     * given, and one always-selected button sits at the bottom.
     */
    private void drawDailyBonusPanel(Graphics g, int centerX, int centerY) {
        this.titleHeight = this.hudHeight + 8;
        this.boxWidth = 160;
        this.padding = 10;
        this.panelWidth = 180;
        this.panelHeight = this.gameState.levelReward[2] >= 0 ? 140 : 100;
        this.gap = 15;
        this.panelX = centerX - this.panelWidth / 2;
        this.panelY = centerY - this.panelHeight / 2;
        this.contentX = centerX - this.boxWidth / 2;
        // Here the label box sits near the top, one text line below the day caption, unlike the
        // other panels.
        this.contentY = this.panelY + this.font.lineHeight + this.padding;
        int buttonLeft = centerX - 64;
        int buttonTop = centerY + this.panelHeight / 2 - this.titleHeight - this.padding;
        // Example: contentY 62, titleHeight 28 and buttonTop 164 give midY (62 + 28 + 164) / 2 =
        // 127.
        this.midY = (this.contentY + this.titleHeight + buttonTop) / 2;
        this.drawPricePanel(g, Main.getString(Main.STR_DAILY_BONUS, Game.localeKey) + " !", " ", this.gameState.levelReward[0],
                this.gameState.levelReward[1], this.gameState.levelReward[3]);
        if (this.gameState.levelReward[2] >= 0) {
            FrameInfo item = this.player.cards[this.gameState.levelReward[2]];
            this.buildingSprites[item.iconIndex].draw(g, centerX, this.midY, 3);
        }
        this.font.drawString(g, Main.getString(Main.STR_DAY, Game.localeKey) + " " + (this.player.dayIndex + 1) + " "
                + Main.getString(Main.STR_REWARD, Game.localeKey) + ": ", centerX, this.panelY + this.font.lineHeight / 2, 17);
        this.drawButton(g, buttonLeft, buttonTop, buttonLeft + 128, this.buttonSelectedSprites);
        this.font.drawString(g, Main.getString(Main.STR_GET_REWARD, Game.localeKey), centerX, buttonTop + this.buttonSprites[1].getHeight() / 2 - this.font.lineHeight / 2, 17);
    }

    /**
     * Writes one line per positive amount under the label, in the order coins, experience, item,
     * diamonds. line counts which row comes next; the diamonds line is always last and does not
     * advance it.
     */
    private void drawRewardList(Graphics g, int centerX, int centerY, String title, String label, int coins, int exp, int itemId, int diamonds) {
        int left = centerX - 90;
        int top = centerY - 55;
        this.drawPanel(g, title, left, top, 180, 110);
        int line = 0;
        this.font.drawString(g, label, left + 10, top + 10 + line++ * this.font.lineHeight, 20);
        if (coins > 0) {
            this.font.drawString(g, "" + coins + " Coins", left + 10, top + 10 + line++ * this.font.lineHeight, 20);
        }
        if (exp > 0) {
            this.font.drawString(g, "" + exp + " Exp", left + 10, top + 10 + line++ * this.font.lineHeight, 20);
        }
        if (itemId >= 0) {
            this.font.drawString(g, "" + Main.getString(this.player.cards[itemId].nameKey, Game.localeKey) + " Item",
                    left + 10, top + 10 + line++ * this.font.lineHeight, 20);
        }
        if (diamonds > 0) {
            this.font.drawString(g, "" + diamonds + " Diamonds", left + 10, top + 10 + line * this.font.lineHeight, 20);
        }
    }

    /**
     * State 4: browses player.availableCards by gameState.listIndex, showing i/n in the title. A
     * non-null hint replaces the name with text 186, and an empty list shows text 270 with no
     * arrows.
     */
    private void drawBackpackPanel(Graphics g, int centerX, int centerY) {
        int titleBaseline = this.hudHeight + 8;
        int left = centerX - 90;
        int top = centerY - 55;
        int barLeft = centerX - 75;
        int barTop = centerY + 55 - titleBaseline - 10;
        this.drawPanel(g, Game.textTable.getText(26) + " (" + (this.gameState.listIndex + 1) + "/" + this.player.availableCards.size() + ")", left, top, 180, 110);
        this.drawButtonBar(g, barLeft, barTop, 150, titleBaseline, null, this.panelBorderSprites);
        if (this.player.availableCards.size() > 0) {
            FrameInfo item = this.player.getAvailableCard(this.gameState.listIndex);
            this.font.drawString(g,
                    this.gameState.hint != null ? Game.textTable.getText(186)
                    : GameCanvas.getItemName(item.nameKey) + " (" + this.player.getAvailableCount(this.gameState.listIndex) + ")",
                    barLeft + 75, barTop + titleBaseline / 2, 3);
            int middle = (top + barTop) / 2;
            if (this.gameState.listIndex > 0) {
                g.drawImage(this.arrowIcons[0], left + 15, middle, 6);
            }
            this.buildingSprites[item.iconIndex].draw(g, centerX, middle, 3);
            String effect = null;
            if (item.type == 2) {
                effect = Game.textTable.getText(224) + " " + item.amount + " " + Game.textTable.getText(277);
            } else if (item.type == 4) {
                effect = GameCanvas.getEffectText(item.effectKey);
            }
            if (effect != null) {
                this.font.drawString(g, effect, centerX, barTop - 2, 33);
            }
            if (this.gameState.listIndex < this.player.availableCards.size() - 1) {
                g.drawImage(this.arrowIcons[1], left + 180 - 15, middle, 10);
            }
            return;
        }
        this.font.drawString(g, Game.textTable.getText(270) + " !", barLeft + 75, barTop + titleBaseline / 2, 3);
    }

    /**
     * State 3: a board of tiles from GameState.GRID_ORDER inside a fixed 210×160 frame that starts
     * 5 px above and left of the board, with the selected tile's name (text 23 + tile id) in a
     * label box along the bottom.
     */
    private void drawGridMenu(Graphics g, int centerX, int centerY) {
        int[][] layout = GameState.GRID_ORDER;
        int titleBaseline = this.hudHeight + 8;
        int boardWidth = (layout[0].length - 1) * 25 + layout[0].length * this.mapTileSprites[0].getWidth();
        int boardHeight = (layout.length - 1) * 25 + layout.length * this.mapTileSprites[0].getHeight() + 15 + titleBaseline;
        int boardLeft = centerX - boardWidth / 2;
        int boardTop = centerY - boardHeight / 2;
        this.panelWidth = 210;
        this.panelHeight = 160;
        this.drawPanel(g, " ", boardLeft - 5, boardTop - 5, this.panelWidth, this.panelHeight);
        for (int row = 0; row < layout.length; ++row) {
            for (int col = 0; col < layout[row].length; ++col) {
                // The selected tile blinks every 8 frames; handleGridMenuTap ignores it while it is
                // hidden.
                if (row != this.gameState.gridRow || col != this.gameState.gridCol || (this.frameCounter & 8) != 0) {
                    this.mapTileSprites[layout[row][col]].drawAt(g, boardLeft + col * (this.mapTileSprites[0].getWidth() + 25), boardTop + row * (this.mapTileSprites[0].getHeight() + 25));
                }
            }
        }
        this.drawButtonBar(g, centerX - 75, centerY + boardHeight / 2 - titleBaseline, 150, titleBaseline, null, this.panelBorderSprites);
        this.largeFont.drawString(g, Game.textTable.getText(23 + layout[this.gameState.gridRow][this.gameState.gridCol]), centerX, centerY + boardHeight / 2 - titleBaseline / 2, 3);
    }

    /**
     * States 26 and 27: a centred column of menu buttons over the tiled backdrop. The selected
     * button uses listItemSprites[1], and each label sits 9 px below its button's top.
     */
    private void drawMainMenu(Graphics g, int centerX, int centerY) {
        String[] labels = getMainMenuItems();
        int itemLeft = centerX - this.listItemSprites[0].getWidth() / 2;
        int[] choices = this.gameState.currentOptions;
        int itemTop = centerY - choices.length * (this.listItemSprites[0].getHeight() + 5) / 2;
        this.drawBackdrop(g, true);
        for (int index = 0; index < choices.length; ++index) {
            int itemY = itemTop + index * (this.listItemSprites[0].getHeight() + 5);
            this.listItemSprites[index == this.gameState.menuIndex ? 1 : 0].drawAt(g, itemLeft, itemY);
            this.largeFont.drawString(g, labels[choices[index]], centerX, itemY + 9, 17);
        }
    }

    /**
     * Draws each non-removed city object with npcSprites[first] at column second, row third; null
     * slots are skipped.
     */
    private void drawMapObjects(Graphics g) {
        for (int index = 0; index < this.city.objects.length; ++index) {
            ScoreState object = this.city.objects[index];
            if (object != null && !object.removed) {
                this.drawSpriteAt(g, object.second, object.third, this.npcSprites[object.first]);
            }
        }
    }

    /**
     * Like drawMapObjects, but for player.deployments and using itemSprites.
     */
    private void drawPlacedItems(Graphics g) {
        Enumeration enumeration = this.player.deployments.elements();
        while (enumeration.hasMoreElements()) {
            ScoreState object = (ScoreState) enumeration.nextElement();
            if (object != null && !object.removed) {
                this.drawSpriteAt(g, object.second, object.third, this.itemSprites[object.first]);
            }
        }
    }

    /**
     * Projects a tile to its centre point. Example: 64×32 tiles, origin (88, 144), column 0 row 0
     * give (120, 160).
     */
    private void drawSpriteAt(Graphics g, int col, int row, Sprite sprite) {
        sprite.drawAt(g, (row - col) * this.tileHeight + this.gameState.mapOriginX + this.tileHalfWidth, (row + col) * this.tileHalfHeight + this.gameState.mapOriginY + this.tileHalfHeight);
    }

    /**
     * HUD box 40 px wide and hudHeight + 3 tall, with the text centred at x + 20 and the icon
     * centred 2 px left of the box's left edge. A progress of 0 or more adds a small bar
     * right-aligned just above the box.
     */
    private void drawLabeledIcon(Graphics g, String text, Image icon, int x, int y, int progress) {
        this.drawButtonBar(g, x, y, 40, this.hudHeight + 3, null, this.panelBorderSprites);
        if (progress >= 0) {
            GameCanvas.drawProgressBar(g, x + 40 - this.barSprites[0].getWidth() - 1, y - this.barSprites[0].getHeight(), progress, this.barSprites, true);
        }
        this.font.drawString(g, text, x + 20, y + 2, 17);
        g.drawImage(icon, x - 2, y, 17);
    }

    /**
     * Draws every cell row by row: the sprite of each palette layer chosen by the payload byte,
     * then soundSprite when major is 0 or more, or ufoShadowSprite for non-empty cells in mode 4
     * only, then ufoSprite shifted 1 px right on the cursor cell. Later cells draw over earlier
     * ones.
     */
    private void drawTiles(Graphics g) {
        if (!this.viewFixed) {
            this.gameState.mapOriginX = viewWidth / 2 - this.tileHalfWidth - (this.gameState.cursorY - this.gameState.cursorX) * this.tileHeight;
            this.gameState.mapOriginY = viewHeight / 2 - this.tileHalfHeight - (this.gameState.cursorY + this.gameState.cursorX) * this.tileHalfHeight;
        } else {
            // With viewFixed the view stays on lastRow/lastCol, which drawLoadingScreen records,
            // instead of following the focused tile.
            this.gameState.mapOriginX = viewWidth / 2 - this.tileHalfWidth - (this.lastRow - this.lastCol) * this.tileHeight;
            this.gameState.mapOriginY = viewHeight / 2 - this.tileHalfHeight - (this.lastRow + this.lastCol) * this.tileHalfHeight;
        }
        // The pan offset is added after centring, so panning survives focus changes until
        // drawLoadingScreen clears it.
        this.gameState.mapOriginX += Game.offsetX;
        this.gameState.mapOriginY += Game.offsetY;
        int mode = Game.getInstance().mode;
        for (int row = 0; row < this.tiles.length; ++row) {
            for (int col = 0; col < this.tiles[row].length; ++col) {
                byte[] layers = this.tiles[row][col].payload;
                int tileX = (row - col) * this.tileHeight + this.gameState.mapOriginX;
                int tileY = (row + col) * this.tileHalfHeight + this.gameState.mapOriginY;
                for (int layer = 0; layer < layers.length; ++layer) {
                    this.tileLayerSprites[layer][layers[layer]].drawAt(g, tileX, tileY);
                }
                if (this.tiles[row][col].major >= 0) {
                    this.soundSprite.drawAt(g, tileX, tileY);
                } else if (mode == 4 && !this.tiles[row][col].isEmpty()) {
                    this.ufoShadowSprite.drawAt(g, tileX, tileY);
                }
                if (col == this.gameState.cursorX && row == this.gameState.cursorY) {
                    this.ufoSprite.drawAt(g, tileX + 1, tileY);
                }
            }
        }
    }

    /**
     * Draws each pending Point as its card's map icon centred on the tile, with x as the column
     * and y as the row.
     */
    private void drawDroppedItems(Graphics g) {
        Enumeration enumeration = this.gameState.pendingPoints.elements();
        while (enumeration.hasMoreElements()) {
            Point item = (Point) enumeration.nextElement();
            int itemX = (item.y - item.x) * this.tileHeight + this.gameState.mapOriginX + this.tileHalfWidth;
            int itemY = (item.y + item.x) * this.tileHalfHeight + this.gameState.mapOriginY + this.tileHalfHeight;
            this.buildingSprites[this.player.cards[item.tag].mapIconIndex].draw(g, itemX, itemY, 3);
        }
    }

    /**
     * Locks TimedEffect.active while walking it. Only effects flagged moving are drawn: text
     * first, then the icon 5 px past the end of the text.
     */
    private void drawFloatingText(Graphics g) {
        synchronized (TimedEffect.active) {
            Enumeration enumeration = TimedEffect.active.elements();
            while (enumeration.hasMoreElements()) {
                TimedEffect text = (TimedEffect) enumeration.nextElement();
                if (text.moving) {
                    int iconOffset = 0;
                    if (text.payload instanceof String) {
                        iconOffset = 5 + this.font.stringWidth((String) text.payload);
                        // Coordinates are cast to short, so values outside -32768..32767 wrap.
                        this.font.drawString(g, (String) text.payload, (short) text.x, (short) text.y, 20);
                    }
                    if (text.target != null) {
                        text.target.drawAt(g, (short) text.x + iconOffset, (short) text.y);
                    }
                }
            }
        }
    }

    /**
     * A frame in panelFrameSprites, with the title anchored bottom-left at the frame's top-left
     * corner so it sits just above the frame.
     */
    private void drawPanel(Graphics g, String title, int left, int top, int width, int height) {
        this.drawButtonBar(g, left, top, width, height, null, this.panelFrameSprites);
        this.largeFont.drawString(g, title, left, top, 36);
    }

    /**
     * Releases and clears every map-specific sprite set. loadCity calls it first, so a new map
     * never keeps the previous map's sprites.
     */
    private void releaseMapSprites() {
        if (this.tileLayerSprites != null) {
            for (int index = 0; index < this.tileLayerSprites.length; ++index) {
                Sprite.releaseAll(this.tileLayerSprites[index]);
            }
        }
        this.tileLayerSprites = null;
        Sprite.releaseAll(this.npcSprites);
        this.npcSprites = null;
        if (this.unitSpriteSets != null) {
            for (int index = 0; index < this.unitSpriteSets.length; ++index) {
                Sprite.releaseAll(this.unitSpriteSets[index]);
            }
        }
        this.unitSpriteSets = null;
        Sprite.releaseAll(this.buildingSprites);
        this.buildingSprites = null;
        Sprite.releaseAll(this.itemSprites);
        this.itemSprites = null;
    }

    /**
     * Loads the sprites one map needs and raises loadProgress 10, 40, 80, 90, 100 as it goes. The
     * caller must hold Game.lock, since wait throws IllegalMonitorStateException otherwise; each
     * wait gives up the lock for up to 10 ms, so a loading frame can be painted.
     */
    public final void loadCity(GameMap newCity) throws InterruptedException {
        this.releaseMapSprites();
        this.loadProgress = 10;
        int[] layerIds = newCity.palettes;
        this.tileLayerSprites = new Sprite[layerIds.length][];
        for (int index = 0; index < layerIds.length; ++index) {
            this.tileLayerSprites[index] = Main.getImageSpriteArray(layerIds[index]);
        }
        this.loadProgress = 40;
        Game.lock.wait(10L);
        // npcSprites come from the map's own paletteId, separate from its tile palettes.
        this.npcSprites = Main.getImageSpriteArray(newCity.paletteId);
        this.loadProgress = 80;
        Game.lock.wait(10L);
        // Tile metrics come from the first sprite of layer 0. So palettes must not be empty,
        // and every tile image is measured as if it had that size.
        this.tileHeight = this.tileLayerSprites[0][0].getHeight();
        this.tileHalfHeight = this.tileHeight / 2;
        this.tileWidth = this.tileLayerSprites[0][0].getWidth();
        this.tileHalfWidth = this.tileWidth / 2;
        // Index order matters here: a tile's flags value picks the set in state 2.
        this.unitSpriteSets = new Sprite[3][];
        this.unitSpriteSets[0] = Main.getImageSpriteArray(Main.ANIM_AXE);
        this.unitSpriteSets[1] = Main.getImageSpriteArray(Main.ANIM_SHOVEL);
        this.unitSpriteSets[2] = Main.getImageSpriteArray(Main.ANIM_MACHETE);
        this.buildingSprites = Main.getImageSpriteArray(Main.WOLD_ITEMS_VIEW);
        this.itemSprites = Main.getImageSpriteArray(Main.WOLD_DECORS_VIEW);
        this.loadProgress = 90;
        Main.cleanTemporaryResourceCache();
        this.loadProgress = 100;
    }

    /**
     * Draws up to three soft-key icons 5 px above the bottom edge, aligned left, centre and right.
     * The centre icon is skipped when it equals the right one, the same test handleSoftKeys uses.
     */
    private void drawSoftKeys(Graphics g, int[] indices) {
        if (indices[0] >= 0) {
            g.drawImage(this.softKeyIcons[indices[0]], 5, viewHeight - 5, 36);
        }
        if (indices[1] >= 0 && indices[1] != indices[2]) {
            g.drawImage(this.softKeyIcons[indices[1]], viewWidth / 2, viewHeight - 5, 33);
        }
        if (indices[2] >= 0) {
            g.drawImage(this.softKeyIcons[indices[2]], viewWidth - 5, viewHeight - 5, 40);
        }
    }

    /**
     * Starts a 300 ms TimedEffect that moves the card's map icon from one tile centre to another
     * and passes target along. It uses mapOrigin as last drawn, so start and end match the screen
     * at that moment.
     */
    public final void animateItemDrop(int fromCol, int fromRow, int toCol, int toRow, FrameInfo item, Point target) {
        int startX = (fromRow - fromCol) * this.tileHeight + this.gameState.mapOriginX + this.tileHalfWidth;
        int startY = (fromRow + fromCol) * this.tileHalfHeight + this.gameState.mapOriginY + this.tileHalfHeight;
        int endX = (toRow - toCol) * this.tileHeight + this.gameState.mapOriginX + this.tileHalfWidth;
        int endY = (toRow + toCol) * this.tileHalfHeight + this.gameState.mapOriginY + this.tileHalfHeight;
        // 16.16 fixed-point velocity over 300 ms.
        long velocityX = (endX - startX << 16) / 300;
        long velocityY = (endY - startY << 16) / 300;
        new TimedEffect(this.buildingSprites[item.mapIconIndex], startX, startY, velocityX, velocityY, 300L, target);
    }

    /**
     * Queues a 2500 ms text effect centred on the view, with messageIcons[iconIndex] as its icon
     * when iconIndex is not negative. Direction 1 drifts up, 4 up and right, 5 up and left; any
     * other value keeps it still. The sideways speed is about half the upward speed.
     */
    public final void showFloatingText(String text, int iconIndex, int direction) {
        long velocityX = 0L;
        long velocityY = 0L;
        long lastStart = TimedEffect.getNextStringDelay();
        switch (direction) {
            case 1:
                velocityY = -7281L;
                break;
            case 4:
                velocityY = -7281L;
                velocityX = 3640L;
                break;
            case 5:
                velocityY = -7281L;
                velocityX = -3640L;
                break;
            default:
                break;
        }
        // Each new text starts 200 after TimedEffect.getNextStringDelay(), never below 0, so texts added
        // together are staggered. The text is centred on its own width.
        new TimedEffect(iconIndex < 0 ? null : this.messageIcons[iconIndex], viewWidth / 2 - this.font.stringWidth(text) / 2, viewHeight / 2, velocityX, velocityY, 2500L, text, Math.max(0L, lastStart + 200L));
    }

    /**
     * Sets the note that drawNote shows; does nothing before the first GameState exists.
     */
    public static void showNote(String text, long duration) {
        GameState state = Game.getInstance().gameState;
        if (state != null) {
            state.noteText = text;
            state.noteTimer = duration;
        }
    }

    /**
     * Nearest-neighbour resize: each target pixel copies the source pixel at
     * row·height/targetHeight and col·width/targetWidth, and alpha is kept. Example: 160×120 to
     * 320×240 maps target (7, 5) to source (3, 2).
     */
    private static Image scaleImage(Image image, int targetWidth, int targetHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] source = new int[width * height];
        image.getRGB(source, 0, width, 0, 0, width, height);
        int[] scaled = new int[targetWidth * targetHeight];
        for (int row = 0; row < targetHeight; ++row) {
            int sourceRow = row * height / targetHeight;
            for (int col = 0; col < targetWidth; ++col) {
                scaled[targetWidth * row + col] = source[width * sourceRow + col * width / targetWidth];
            }
        }
        return Image.createRGBImage(scaled, targetWidth, targetHeight, true);
    }
}
