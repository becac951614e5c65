package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class GameOutputStream extends DataOutputStream {

    /**
     * Creates a new instance of GameOutputStream
     */
    public GameOutputStream(OutputStream out) {
        super(out);
    }

    
    /** 
     * Method writeIntArray
     *
     * @param arr  the int array to write
     *
     * @throws IOException
     */
    public final void writeIntArray(int[] arr)
    throws IOException {
        if (arr == null) {
            // -1 is the null marker that readIntArray turns back into null.
            writeShort(-1);
        } else {
            // The length must fit in a signed short for readIntArray to read it back.
            writeShort(arr.length);
            for (short i = 0; i < arr.length; ++i) {
                writeInt(arr[i]);
            }
        }
    }
}
