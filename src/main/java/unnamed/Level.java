package unnamed;

import biz.cyridor.isle.Main;

import java.io.IOException;

/**
 * Config comes from readConfig, plus the fields marked Saved, which go through readFrom and
 * writeTo.
 */
public final class Level {
    public int gridX;
    public int gridY;
    public int columns;
    public int rows;
    public Bucket[] groups;
    public short[] sequence;
    public short total;
    public int depth;
    public boolean unlocked; // Saved
    public int kind;
    public int cursor; // Saved
    public int index; // Saved
    public Integer parentId; // Saved

    public Level() {
        unlocked = false;
        cursor = 0;
        index = 0;
    }

    
    /** 
     * Method readFrom
     *
     * @param in  the input stream
     *
     * @throws IOException
     */
    public final void readFrom(GameInputStream in)
    throws IOException {
        unlocked = in.readBoolean();
        kind = in.readInt();
        cursor = in.readInt();
        index = in.readInt();
        // Integer.MIN_VALUE is the null marker, so a real parentId of that value reads back as
        // null.
        parentId = new Integer(in.readInt());
        if (parentId.intValue() == Integer.MIN_VALUE) {
            parentId = null;
        }
    }

    
    /** 
     * Method writeTo
     *
     * @param out  the output stream
     *
     * @throws IOException
     */
    public final void writeTo(GameOutputStream out)
    throws IOException {
        out.writeBoolean(unlocked);
        out.writeInt(kind);
        out.writeInt(cursor);
        out.writeInt(index);
        if (parentId == null) {
            out.writeInt(Integer.MIN_VALUE);
        } else {
            out.writeInt(parentId.intValue());
        }
    }

    
    /** 
     * Method findGroup
     *
     * @param value  the value to search for
     *
     * @return int
     */
    public final int findGroup(int value) {
        // Find the group that contains the value
        for (int i = 0; i < groups.length; i++) {
            // Returns the first group holding value, or -1 if none does.
            for (int j = 0; j < groups[i].indices.length; j++) {
                if (groups[i].indices[j] == value) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Method isBonus
     *
     * @return boolean
     */
    public final boolean isBonus() {
        return kind == 1000;
    }

    /**
     * Method readConfig
     *
     * @param in GameInputStream containing the data
     *
     * @throws IOException
     */
    public final void readConfig(GameInputStream in) throws IOException {
        // Read in level configuration
        gridX = in.readInt();
        gridY = in.readInt();
        columns = in.readInt();
        rows = in.readInt();
        depth = in.readInt();
        sequence = in.readShortArray();
        total = in.readShort();

        // The group count is a full int, unlike the short counts of the arrays.
        groups = new Bucket[in.readInt()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new Bucket();
            // Read in bucket config data
            groups[i].readFrom(in);
        }
    }

    /**
     * Method isAtEnd
     *
     * @return boolean
     */
    public final boolean isAtEnd() {
        return cursor == index;
    }

    /**
     * Method pickRandomValue
     *
     * @return int
     */
    public final int pickRandomValue() {
        Bucket group;
        // Picks groups at random until one is not exhausted, so at least one must not be, or this
        // never returns. The chosen group's indices must be non-empty.
        do {
            group = groups[Main.RANDOM.nextInt(groups.length)];
        } while (group.exhausted);
        return group.indices[Main.RANDOM.nextInt(group.indices.length)];
    }

    /**
     * Method isPastThreshold
     *
     * @return boolean
     */
    public final boolean isPastThreshold() {
        // Example: with total 20 and 5 sequence entries, the fixed sequence applies from index 15
        // on.
        return index >= total - sequence.length;
    }

    /**
     * Method isExhausted
     * True once the index has run past the end of the sequence
     *
     * @return boolean
     */
    public final boolean isExhausted() {
        // Same example: index 22 gives 22 - 15 = 7, past the last entry, so the result is true.
        return Math.max(0, index - (total - sequence.length)) >= sequence.length;
    }

    /**
     * Method peekNext
     *
     * @return int
     */
    public final int peekNext() {
        // Before the threshold this is sequence[0], and past the end it stays on the last entry.
        // sequence must not be empty.
        int idx = Math.max(0, index - (total - sequence.length));
        if (idx >= sequence.length) {
            idx = sequence.length - 1;
        }

        return sequence[idx];
    }
}
