/*
 * Reads one resource record: three ints, then three length-prefixed UTF-8 strings, keeping only
 * the first as label.
 */
package unnamed;

import java.io.IOException;

public final class ResourceInfo {
    public int nameKey;
    public int diamonds;
    public int price;
    public String label;

    public ResourceInfo() {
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
        nameKey = in.readInt();
        diamonds = in.readInt();
        price = in.readInt();

        label = in.readUtf8String();
        // These strings are still read so the stream lines up with whatever follows.
        in.readUtf8String();
        in.readUtf8String();
    }
}
