/*
 * Checks touch input on an island map. A tap on a cell's drawn position selects that cell and
 * starts digging it, and a drag pans the view by the distance moved. centreOf repeats the map's
 * isometric layout, including the pan offsets, to find where a cell is drawn. It needs tileHeight,
 * which is read from the first tile image before any tap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import biz.cyridor.isle.Main;

import org.junit.Test;

public class TouchTest extends IslandGame {
    static int tileHeight;

    /** Where the centre of a cell is drawn: the cursor's cell sits in the middle of the view. */
    static int[] centreOf(int x, int y) {
        int dx = x - screen().cursorX, dy = y - screen().cursorY;
        // Example with tileHeight 16: the cell at dx = 1, dy = 0 is drawn 16 pixels left and 8
        // pixels down from the view centre.
        return new int[] {GameCanvas.viewWidth / 2 + (dy - dx) * tileHeight + Game.offsetX,
                GameCanvas.viewHeight / 2 + (dy + dx) * tileHeight / 2 + Game.offsetY};
    }

    /** A neighbour of the cursor's cell still to dig, without a map object or treasure. */
    static int[] buriedNeighbour() {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int x = screen().cursorX + dx, y = screen().cursorY + dy;
                // Skips the cursor's own cell and requires digs left, no map object and no
                // treasure.
                if ((dx != 0 || dy != 0) && cell(x, y).minor > 0 && cell(x, y).major < 0 && !hidesTreasure(x, y)) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no buried neighbour");
    }

    static void tapAndDig(int[] target) throws Exception {
        int[] at = centreOf(target[0], target[1]);
        int energy = player().energy;
        GameCanvas.instance.pointerPressed(at[0], at[1]);
        assertEquals("selected", target[0], screen().cursorX);
        assertEquals("selected", target[1], screen().cursorY);
        assertEquals("digging", 2, screen().state);
        // A tap dig costs the cell's kind in energy.
        assertEquals(energy - cell(target[0], target[1]).kind, player().energy);
        // The dig must end before the next input is sent.
        waitBetweenTicks(() -> screen().state == 0, 5000);
    }

    @Test
    public void aTapDigsTheCellUnderItAndADragPansTheMap() throws Exception {
        newGame();
        tileHeight = Main.getImageSpriteArray(screen().map.palettes[0])[0].getHeight();
        tapAndDig(buriedNeighbour());

        int x = GameCanvas.viewWidth / 2, y = 20; // above the island
        GameCanvas.instance.pointerPressed(x, y);
        // A tap where no cell is drawn leaves the state at 0.
        assertEquals("no cell there", 0, screen().state);
        GameCanvas.instance.pointerDragged(x + 10, y + 5);
        GameCanvas.instance.pointerDragged(x + 30, y + 20);
        // The offset is the total distance from the press point, 30 by 20, not the sum of the two
        // moves, which would be 40 by 25.
        assertEquals(30, Game.offsetX);
        assertEquals(20, Game.offsetY);

        tapAndDig(buriedNeighbour()); // where it is drawn now
    }
}
