package unnamed;

import java.io.IOException;

public final class TileState {
    public int startX;
    public int targetX;
    public int targetY;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int frame;
    public int speed;
    public int savedX;
    public int savedY;
    public int delay;
    public boolean done;
    public int limit;
    public boolean active;

    /** 
     * Creates a new TileState
     */
    public TileState() {
    }

    /**
     * Method readState
     *
     * @param in GameInputStream
     */
    public final void readState(GameInputStream in) throws IOException {
        // Config data. This fills the layout fields only, never savedX, savedY, done or active.
        startX = in.readInt();
        targetX = in.readInt();
        targetY = in.readInt();
        width = in.readInt();
        height = in.readInt();
        offsetX = in.readInt();
        offsetY = in.readInt();
        frame = in.readInt();
        speed = in.readInt();
        delay = in.readInt();
        limit = in.readInt();
    }

    /**
     * Method writeState
     *
     * @param out GameOutputStream
     */
    public final void writeState(GameOutputStream out) throws IOException {
        // The order must match readSavedState: savedX, savedY, done, active.
        out.writeInt(savedX);
        out.writeInt(savedY);
        out.writeBoolean(done);
        out.writeBoolean(active);
    }

    /**
     * Method readSavedState
     *
     * @param in GameInputStream
     */
    public final void readSavedState(GameInputStream in) throws IOException {
        savedX = in.readInt();
        savedY = in.readInt();
        done = in.readBoolean();
        active = in.readBoolean();
    }

    /**
     * Method matchesAt
     * 
     * @param x int
     * @param y int
     * @return boolean
     */
    public final boolean matchesAt(int x, int y) {
        // A done tile never matches, whatever its position.
        return !done && targetX == x && targetY == y;
    }
}
