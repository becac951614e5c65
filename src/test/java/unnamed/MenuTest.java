/*
 * Checks the main menu (state 26) screens one at a time. Each test starts the game, passes the
 * first-start language list with FIRE if it shows, and then opens settings, help, about, the
 * language list, the reset confirmation or the sound switch. Changes are checked on Game and the
 * player, and the sound setting is checked again after an exit and restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends EmulatorGame {
    @Before
    public void mainMenu() throws Exception {
        start();
        if (screen().state == 23) {
            press(FIRE);
        }
        assertEquals(26, screen().state);
    }

    @Test
    public void settingsHelpAndAboutOpenAndGoBack() {
        choose(14);
        assertEquals("settings", 22, screen().state);
        press(LEFT_SOFT);
        assertEquals(26, screen().state);
        choose(15);
        assertEquals("help", 29, screen().state);
        press(FIRE);
        assertEquals(26, screen().state);
        choose(16);
        assertEquals("about", 28, screen().state);
        press(FIRE);
        assertEquals(26, screen().state);
    }

    @Test
    public void languageCanBeChangedFromSettings() {
        choose(14);
        // Inside settings, option 8 opens the language list; DOWN then FIRE picks its second
        // entry, and settings (22) comes back.
        choose(8);
        assertEquals("language list", 23, screen().state);
        press(DOWN);
        press(FIRE);
        assertEquals("back in settings", 22, screen().state);
        assertEquals("/unicode_de.txt", Game.unicodeFilePath);
        press(LEFT_SOFT);
    }

    @Test
    public void resetProgressAsksFirstThenStartsOver() {
        player().coins = 1;
        choose(14);
        choose(7);
        assertEquals("confirm", 24, screen().state);
        // Declining leaves coins at 1. Confirming replaces the player with a fresh one holding
        // 1000 coins.
        press(LEFT_SOFT);
        assertEquals("declined", 22, screen().state);
        assertEquals(1, player().coins);
        choose(7);
        press(FIRE);
        assertEquals(26, screen().state);
        assertEquals("a fresh player", 1000, player().coins);
    }

    @Test
    public void soundSwitchedOffStaysOffAfterARestart() throws Exception {
        choose(14);
        choose(10);
        assertFalse(player().soundOn);
        // Switching sound off turns the third row into option 9, the row that offers sound on.
        assertEquals("the row now offers sound on", 9, screen().currentOptions[2]);
        press(LEFT_SOFT);
        choose(17);
        restart();
        assertFalse(player().soundOn);
        choose(14);
        assertEquals(9, screen().currentOptions[2]);
        press(LEFT_SOFT);
    }
}
