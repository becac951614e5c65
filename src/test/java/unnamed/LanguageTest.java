/*
 * Follows the language choice from the first start through an exit and a second start. The
 * language list (state 23, four entries) comes up first, and its fourth entry loads the Russian
 * text tables. The choice is remembered across a restart, and across a real Exit even after the
 * language store has been flooded with 40 records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.cyridor.isle.Main;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class LanguageTest extends EmulatorGame {
    @Test
    public void theChosenLanguageOpensTheMainMenuAndIsKeptAcrossExitAndRestart() throws Exception {
        // start runs on its own thread so the test can tap the screen while startup is still under
        // way. join then waits for start to return.
        Thread starting = new Thread(() -> {
            try {
                start();
            } catch (Exception e) {
            }
        });
        starting.start();
        waitFor(() -> GameCanvas.instance != null, 20000);
        // The tap must not skip the language list, which the next assertion checks.
        GameCanvas.instance.pointerPressed(120, 160); // a tap on the splash is ignored
        starting.join();
        assertEquals("first start: language list", 23, screen().state);
        assertEquals(4, screen().currentOptions.length);

        press(DOWN, 3);
        press(FIRE);
        assertEquals("main menu", 26, screen().state);
        assertEquals("/unicode_ru.txt", Game.unicodeFilePath);
        assertEquals("Играть", Game.textTable.getText(15));
        // localeKey is the hash of the locale code; it is what the string lookups take.
        assertEquals("ru".hashCode(), Game.localeKey);
        assertEquals("Назад", Main.getString(Main.STR_BACK, Game.localeKey));

        restart(); // the window closed: the language is remembered, no progress saved
        assertEquals("Магазин", Main.getString(Main.STR_SHOP, Game.localeKey));

        RecordStorage languages = new RecordStorage("IsleTreasureLanguage");
        // Forty writes of the same path overfill listRecords' slots, and the language must still
        // come back after the next restart.
        for (int i = 0; i < 40; i++) {
            languages.saveValue(Game.unicodeFilePath); // more records than listRecords has slots
        }
        choose(17);
        // Exit is confirmed by reading MIDlet's private destroyed flag through reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("Exit quits", destroyed.getBoolean(GameCanvas.instance.midlet));

        restart();
        assertEquals("next start: straight to the main menu", 26, screen().state);
        assertEquals("Играть", Game.textTable.getText(15));
        assertEquals("Назад", Main.getString(Main.STR_BACK, Game.localeKey));
    }
}
