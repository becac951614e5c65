package unnamed;

import java.io.IOException;

public final class Bucket
{
    public int rarity;
    public int minLevel;
    public int maxLevel;
    public short[] indices;
    public boolean exhausted;

    public Bucket() {
    }

    /**
     * Method readFrom
     * 
     * @param in GameInputStream
     * @throws IOException
     */
    public final void readFrom(GameInputStream in) throws IOException {
        // The field order must match the data: three ints, a short-counted index list, then the
        // exhausted flag.
        rarity = in.readInt();
        minLevel = in.readInt();
        maxLevel = in.readInt();
        indices = in.readShortArray();
        exhausted = in.readBoolean();
    }
}
