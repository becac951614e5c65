/*
 * Checks two drawing rules: text wrapped to one pixel less than its full width splits at the
 * space, and a horizontally mirrored sprite takes its anchor from the far edge.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import biz.cyridor.isle.Main;

import org.junit.Test;

public class DrawingTest extends EmulatorGame {
    @Test
    public void wrappedLinesFitTheWidthCountingTheFirstLetter() throws Exception {
        start();
        Font font = GameCanvas.instance.font;
        String text = "aaaa bbbb";
        assertArrayEquals(new String[] {"aaaa", "bbbb"}, font.wrap(text, font.stringWidth(text) - 1, false));
    }

    @Test
    public void aMirroredSpriteMirrorsItsAnchor() throws Exception {
        start();
        Tile cursor = Main.getImageViewDescriptionArray(Main.CURSOR_TILE)[0];
        Tile spec = new Tile();
        spec.kind = cursor.kind;
        spec.width = cursor.width;
        spec.height = cursor.height;
        spec.flags = 2; // the horizontal mirror
        spec.offsetX = 4;
        // With offsetX 4, the mirrored anchor is the width minus 4; the next check shows the
        // spec's flags stay as set.
        assertEquals(cursor.width - 4, new Sprite(spec).anchorX);
        assertEquals(2, spec.flags);
    }
}
