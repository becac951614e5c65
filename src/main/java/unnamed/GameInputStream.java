package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the length-prefixed arrays and strings that GameOutputStream and the game data files use.
 * Every count is a signed 16-bit value.
 */
public final class GameInputStream extends DataInputStream {

    /**
     * Creates a new GameInputStream
     */
    public GameInputStream(InputStream in) {
        super(in);
    }

    
    /** 
     * Method readShortArray
     *
     * @return short[]
     *
     * @throws IOException
     */
    public final short[] readShortArray()
    throws IOException {
        // A negative count throws NegativeArraySizeException. Unlike readIntArray, there is no
        // null marker here.
        short[] arr = new short[readShort()];

        for(short i = 0; i < arr.length; ++i) {
            arr[i] = readShort();
        }

        return arr;
    }

    
    /** 
     * Method readIntArray
     *
     * @return int[]
     *
     * @throws IOException
     */
    public final int[] readIntArray()
    throws IOException {
        short count = readShort();

        // A negative count is the null marker that GameOutputStream.writeIntArray writes for a
        // null array.
        if (count < 0) {
            return null;
        }

        int[] arr = new int[count];

        for(short i = 0; i < arr.length; ++i) {
            arr[i] = readInt();
        }

        return arr;
    }

    
    /** 
     * Method readIntMatrix
     *
     * @return int[][]
     *
     * @throws IOException
     */
    public final int[][] readIntMatrix()
    throws IOException {
        // The row count comes first, then the column count, and the values follow row by row.
        int[][] matrix = new int[readShort()][readShort()];

        for(short r = 0; r < matrix.length; ++r) {
            for(short c = 0; c < matrix[r].length; ++c) {
                matrix[r][c] = readInt();
            }
        }
        return matrix;
    }

    
    /** 
     * Method readUtf8String
     *
     * @return String
     *
     * @throws IOException
     */
    public final String readUtf8String()
    throws IOException {
        // The prefix is a signed short and the bytes are standard UTF-8, so this is not the format
        // readUTF expects.
        byte[] bytes = new byte[readShort()];
        readFully(bytes);
        return new String(bytes, "UTF-8");
    }
}
