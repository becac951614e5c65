package unnamed;

import java.io.IOException;

public final class ResourceInfo {
    public int typeId;
    public int param1;
    public int param2;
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
        typeId = in.readInt();
        param1 = in.readInt();
        param2 = in.readInt();

        label = in.readUtf8String();
        // The last two strings are read and discarded to keep the stream aligned.
        in.readUtf8String();
        in.readUtf8String();
    }
}
