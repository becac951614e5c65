/*
 * Holds one group's config record, filled by readFrom from a GameInputStream in a fixed order:
 * three ints, a short array, then a flag.
 */
package unnamed;

import java.io.IOException;

public final class Bucket
{
    public int nameKey;
    public int coinReward;
    public int expReward;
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
        nameKey = in.readInt();
        coinReward = in.readInt();
        expReward = in.readInt();
        // The length comes from a leading short. Level.findGroup searches these values and
        // Level.pickRandomValue draws from them.
        indices = in.readShortArray();
        exhausted = in.readBoolean();
    }
}
