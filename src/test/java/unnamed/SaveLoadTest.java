/*
 * Checks that dug island maps and player progress survive three ways of ending play: leaving an
 * island, the menu's Exit, and destroyApp. mapState and playerState flatten the current map and
 * the player into strings, so a snapshot taken before a change of screen or a restart can be
 * compared after it. play walks from the island select screen into an island's map, and
 * digSomewhere changes the map with one dig. The single test chains these steps, so each later
 * check depends on the state the earlier ones left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SaveLoadTest extends IslandGame {
    /** Digs left, map object and buried cards of every cell, and which map objects are cleared. */
    static String mapState() {
        StringBuilder state = new StringBuilder();
        for (DataPacket[] row : screen().map.cells) {
            for (DataPacket cell : row) {
                state.append(cell.minor).append(' ').append(cell.major).append(Arrays.toString(cell.indices)).append(';');
            }
        }
        for (ScoreState object : screen().map.objects) {
            state.append(object.removed);
        }
        return state.toString();
    }

    static String playerState() {
        // One string for everything means a failed assertion prints every field, and
        // Arrays.toString compares the card counts by content.
        return player().coins + " coins " + player().diamonds + " diamonds " + player().energy + " energy " + player().points
                + " exp " + Arrays.toString(player().cardCounts);
    }

    static void play(int islandIndex) throws Exception {
        // Precondition: callers must be on the island select screen, state 7.
        assertEquals(7, screen().state);
        // Moves islandIndex steps right from wherever the select cursor stands, so the test
        // presses LEFT first when it needs to go back.
        press(RIGHT, islandIndex);
        press(FIRE);
        if (screen().state == 8) {
            press(FIRE); // Unlock
        }
        choose(2); // Play
        // Waiting for the level to match the current stage keeps the check from passing on the map
        // of the island just left.
        waitBetweenTicks(() -> screen().state == 0 && screen().level == player().getCurrentStage(), 5000);
        Thread.sleep(1600); // the keys are locked for 1.5 s after a map is shown
    }

    static void digSomewhere() throws Exception {
        int[] at = plainCell(0);
        dig(at[0], at[1]);
    }

    @Test
    public void leavingAnIslandExitAndDestroyAppSaveWhatTheReturnAndTheNextStartShow() throws Exception {
        newGame();
        digSomewhere();
        // Snapshot after one dig on the first island.
        String first = mapState();
        openWorldMap();
        play(1); // ISLE_1_2
        // A dig on the second island changes which map is current before the first island is
        // loaded again.
        digSomewhere();
        openWorldMap();
        press(LEFT);
        play(0); // back on ISLE_1_1: a new map read from its record
        // The first island's map is read fresh here, so an equal state shows that the dig was
        // stored in its record.
        assertEquals("kept on leaving", first, mapState());

        String player = playerState();
        openGridTile(1, 2); // the main menu tile
        choose(17); // Exit
        restart();
        // The second stage is still unlocked after restart, so the unlock was saved along with the
        // map.
        assertFalse(player().isStageLocked(player().areas[0].stages[1]));
        assertEquals(player, playerState());
        choose(13);
        choose(18); // Continue
        play(0);
        assertEquals("kept on Exit", first, mapState());

        openWorldMap();
        play(1);
        digSomewhere();
        String second = mapState();
        player = playerState();
        // No menu Exit happens on this path, so the save here must come from destroyApp itself.
        GameCanvas.instance.midlet.destroyApp(true);
        restart();
        assertEquals(player, playerState());
        choose(13);
        choose(18);
        play(1);
        assertEquals("kept on destroyApp", second, mapState());
        assertTrue(player().getCurrentStage().kind > 0);
    }
}
