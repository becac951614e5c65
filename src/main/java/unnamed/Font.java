package unnamed;

import biz.cyridor.isle.Main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font: the glyph for a character is at that character's position in the letters string.
 */
public final class Font {
    /**
     * Shared by all instances, so wrap guards it with Game.lock.
     */
    private static Vector lines = new Vector();
    public Sprite[] glyphs;
    private String letters;
    public int lineHeight;
    public int underlineOffset;
    public int spaceWidth;
    private int letterSpacing = 0;

    public Font(int stringId, int prefixId) {
        letters = Main.getString(stringId);

        glyphs = Main.getImageSpriteArray(prefixId);

        // lineHeight becomes the largest getHeight of any glyph.
        lineHeight = 0;
        for (int i = 0; i < glyphs.length; ++i) {
            if (glyphs[i].getHeight() > lineHeight) {
                lineHeight = glyphs[i].getHeight();
            }
        }

        // Calc underline offset
        underlineOffset = lineHeight / 6;

        // Space width is a third of the line height plus the letter spacing
        spaceWidth = ((lineHeight / 3) + letterSpacing);
    }

    /**
     * Method wrap
     *
     * @param str String the string to break up
     * @param maxWidth int the maximum width of a string
     * @param allowAnyBreak boolean
     *
     * @return String[]
     */
    public final String[] wrap(String str, int maxWidth, boolean allowAnyBreak) {
        // Holds the lock because the line list is static.
        synchronized (Game.lock)
        {
            // Blank or all-whitespace input gives a single empty line, not an empty array.
            if (str.trim().equals("")) {
                return new String[]{""};
            }

            lines.removeAllElements();
            lines = new Vector();
            int width = charWidth(str.charAt(0));
            int pos = 1;

            while (true) {
                int lastSpacePos = -1;

                // Grab the maximum number of characters up to the next return, relative to maxWidth
                for (; width <= maxWidth && pos < str.length() && str.charAt(pos) != '\n'; width += charWidth(str.charAt(pos)), pos += 1) {
                    // A break at a space drops the space, since each segment is trimmed.
                    if (str.charAt(pos) == ' ') {
                        lastSpacePos = pos;
                    }
                    // '-', '^' and '|' allow a break after themselves, so the mark stays on the
                    // current line.
                    if (str.charAt(pos) == '-' || str.charAt(pos) == '^' || str.charAt(pos) == '|') {
                        lastSpacePos = pos + 1;
                    }
                }

                // width includes the character at pos - 1, which overflowed. Backing up one moves
                // it to the next line. With no break point, or with allowAnyBreak, the line is cut
                // there mid-word.
                if (width > maxWidth) {
                    if (allowAnyBreak) {
                        pos -= 1;
                    } else if (lastSpacePos == -1) {
                        pos -= 1;
                    } else {
                        pos = lastSpacePos;
                    }
                }

                // Reached once the remaining text is empty, since the scan then leaves pos at 0.
                if (pos <= 0) {
                    String[] strArray = new String[lines.size()];
                    lines.copyInto(strArray);
                    return strArray;
                }

                String strSegment = str.substring(0, pos).trim();
                // A '^' at a break is shown as a hyphen.
                if (strSegment.endsWith("^")) {
                    strSegment = str.substring(0, pos - 1).trim() + "-";
                }

                lines.addElement(strSegment);

                // trim also drops the newline that stopped the scan.
                str = str.substring(pos).trim();
                // Later lines scan from the first character.
                pos = 0;
                width = 0;
            }
        }

    }

    /**
     * Method draw
     *
     * @param g           Graphics the context to draw into
     * @param str           String the string to render
     * @param x              int the x coordinate of the desired position
     * @param y              int the y coordinate of the desired position
     * @param textFlags      int the flags of the string
     */
    public final void drawString(Graphics g, String str, int x, int y, int textFlags) {
        // Draw with normal blend color (-1)
        drawColored(g, -1, str, x, y, textFlags);
    }



    /**
     * Method drawColored
     *
     * @param g           Graphics the context to draw into
     * @param blend       int the desired color blend of the text
     * @param str         String the string to render
     * @param x           int the x coordinate of the desired position
     * @param y           int the y coordinate of the desired position
     * @param textFlags   int the flags of the string
     */
    public final void drawColored(Graphics g, int blend, String str, int x, int y, int textFlags)
    {
        // Draw with no underline (false)
        drawTextFlags(g, blend, str, x, y, textFlags, false);
    }

    private final void drawTextFlags(Graphics g, int blend, String str, int x, int y, int textFlags, boolean underline)
    {
        // Draw with no color offset (-1)
        drawAlignedText(g, blend, -1, str, x, y, textFlags, underline);
    }

    /**
     * Method drawAlignedText
     *
     * @param g             Graphics object to draw into
     * @param blend         int
     * @param lineOffset    int passed on to the colored glyph lookup
     * @param str           String the string to render
     * @param x             int the x coordinate of the desired position
     * @param y             int the y coordinate of the desired position
     * @param textFlags     int the flags of the string
     * @param underline     boolean
     */
    private void drawAlignedText(Graphics g, int blend, int lineOffset, String str, int x, int y, int textFlags, boolean underline)
    {
        // Get length of string to draw
        int len = stringWidth(str);

        // Accommodate horizontal format
        if ((textFlags & Graphics.HCENTER) != 0) {
            // Centering shifts by half the measured width, e.g. a width of 41 pixels moves x left
            // by 20.
            x -= (len >> 1);
        } else if ((textFlags & Graphics.RIGHT) != 0) {
            x -= len;
        }

        // Accommodate vertical format
        if ((textFlags & Graphics.VCENTER) != 0) {
            // y is treated as the baseline. TOP moves it down a full line so the glyph tops land
            // on the given y.
            y += (lineHeight >> 1);
        } else if ((textFlags & Graphics.TOP) != 0) {
            y += lineHeight;
        }

        int drawOffset = 0;

        // Step through each character in the string, drawing as we go
        for (int i = 0; i < str.length(); i++) {
            char currChar = str.charAt(i);
            // '^' and '|' are break hints only: they draw nothing and measure as zero.
            if (currChar == '^' || currChar == '|') {
                continue;
            }

            if (currChar == ' ') {
                // space
                drawOffset += spaceWidth;
            } else {
                Sprite currSprite = getGlyph(currChar, blend, lineOffset);
                if (currSprite != null) {
                    currSprite.drawWithOffset(g, x + drawOffset,  y - lineHeight);
                    // The advance matches charWidth, so stringWidth and drawing agree.
                    drawOffset += (currSprite.getWidth() + letterSpacing);
                }
            }
        }

        // Draw underline if requested
        if (underline) {
            // The underline spans from x to where the last glyph ended.
            g.drawLine(x, y + lineHeight - underlineOffset, x + drawOffset, y + lineHeight - underlineOffset);
        }
    }
    
    
    /**
     * Method stringWidth
     *
     * @param str      String the string to measure
     *
     * @return int
     */
    public final int stringWidth(String str) {
        // Marker for length of string, pixels
        int width = 0;

        for (int i = 0; i < str.length(); i++) {
            width += charWidth(str.charAt(i));
        }

        return width;
    }

    /**
     * Width of one character including letterSpacing. Unknown characters measure as the fallback
     * glyph.
     */
    private final int charWidth(char ch) {
        if (ch == ' ') {
            return spaceWidth;
        }

        if (ch == '^' || ch == '|') {
            return 0;
        }

        Sprite glyph = getGlyph(ch, -1, -1);
        if (glyph != null) {
            return (glyph.getWidth() + letterSpacing);
        }

        return 0;
    }

    /**
     * Characters missing from letters use the glyph for ' ', so letters must contain a space. The
     * base sprite is returned only when both offsets are -1; otherwise Main.getColorLetter
     * supplies the variant.
     */
    private Sprite getGlyph(char ch, int lineOffset, int colorOffset) {
        // Get font index from character
        int index = letters.indexOf(ch);
        if (index < 0)
        {
            index = letters.indexOf(' ');
        }
        Sprite currSprite = glyphs[index];
        return lineOffset != -1 || colorOffset != -1 ? Main.getColorLetter(currSprite, index, lineOffset, colorOffset) : currSprite;
    }
}
