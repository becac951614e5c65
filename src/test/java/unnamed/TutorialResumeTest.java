/*
 * Leaves the first island while the chest's dropped item is still lying there, comes back, and
 * checks that tutorial step 4 is pinned to a different chest that is still buried. Digging that
 * chest and picking up its drop then reaches step 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialResumeTest extends IslandGame {
    @Test
    public void comingBackBeforeThePinnedChestsItemIsPickedUpPinsTheOtherChest() throws Exception {
        start();
        press(FIRE);
        choose(13);
        choose(19);
        showing(0);
        Thread.sleep(1600);
        endMessage();
        TileState pin = player().objectives[1];
        dig(pin.savedX, pin.savedY);
        pickUpDrop();
        showing(3);
        endMessage();

        showing(4);
        pin = player().objectives[4];
        int dugX = pin.savedX, dugY = pin.savedY;
        dig(dugX, dugY);
        // Menu, world map, first island and Play, all done by keys.
        press(LEFT_SOFT);
        press(DOWN);
        press(RIGHT);
        press(FIRE); // world map
        press(FIRE); // ISLE_1_1
        press(FIRE); // Play: the chest's item left lying is gone
        Thread.sleep(200);

        // Step 4 is still the one shown after the return.
        assertEquals(4, screen().selectedTileIndex);
        assertTrue("pinned elsewhere", pin.savedX != dugX || pin.savedY != dugY);
        assertTrue("still buried", cell(pin.savedX, pin.savedY).minor > 0);
        assertEquals("chest", 29, cell(pin.savedX, pin.savedY).indices[0]);
        dig(pin.savedX, pin.savedY);
        pickUpDrop();
        showing(5);
    }
}
