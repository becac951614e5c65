package unnamed;

import java.io.IOException;

public final class FrameInfo {
    public int frameX, frameY;
    public int anchorX, anchorY;
    public int drawX, drawY;
    public int clipX, clipY, clipWidth, clipHeight;
    public int flags;

    /**
     * Stream order differs from field order: drawY comes after the clip box and one skipped int.
     */
    public final void readFrom(GameInputStream gis) throws IOException {
        frameX = gis.readInt();
        frameY = gis.readInt();
        anchorX = gis.readInt();
        anchorY = gis.readInt();
        drawX = gis.readInt();
        clipX = gis.readInt();
        clipY = gis.readInt();
        clipWidth = gis.readInt();
        clipHeight = gis.readInt();
        // This value is read only to keep the stream aligned.
        gis.readInt();
        drawY = gis.readInt();
        flags = gis.readInt();
    }
}
