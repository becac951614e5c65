package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Fixed-size table of strings read one per line. Empty or missing lines stay null.
 */
public final class StringTable {

    private String[] strings;

    public final boolean load(InputStream strm, InputStream altStrm, int maxStringLength, int strCount) {
        Reader in = null;
        char[] buffer;
        byte[] bBuffer;
        boolean noErrors = true;

        // The plain stream wins, and altStrm is read only when strm is null.
        if (strm != null) {
            in = new InputStreamReader(strm);
            // A line longer than maxStringLength characters comes back null from readLine.
            buffer = new char[maxStringLength];
            strings = new String[strCount];

            try {
                for (int i = 0; i < strCount; ++i) {
                    strings[i] = readLine(in, buffer);
                }
            } catch (IOException e) {
                noErrors = false;
            } finally {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        } else {
            // Each line holds the comma separated byte values of a UTF-8 string
            in = new InputStreamReader(altStrm);
            buffer = new char[maxStringLength];
            // Assumes each value takes at least two characters including its comma.
            bBuffer = new byte[maxStringLength / 2];
            strings = new String[strCount];

            try {
                for (int i = 0; i < strCount; ++i) {
                    String currentLine = readLine(in, buffer);
                    if (currentLine != null) {
                        // Delimit the comma separated string, add each byte to an array
                        int totalChars = 0;
                        int bWritten = -1;
                        boolean hasNoTokens = false;
                        while (!hasNoTokens) {
                            if (totalChars > 0) {
                                // Move past the previous comma
                                bWritten = currentLine.indexOf(',', (bWritten + 1));
                            }

                            // Example "12,-3,7": the tokens are "12", then "-3", then "7" once no
                            // comma is left.
                            int pos = currentLine.indexOf(',', (bWritten + 1));

                            String token;
                            if (pos == -1)
                            {
                                hasNoTokens = true;
                                // Last value, get the rest of the string
                                token = currentLine.substring(bWritten + 1, currentLine.length());
                            } else {
                                token = currentLine.substring(bWritten + 1, pos);
                            }

                            // Bytes above 127 must be written as negatives. parseByte's
                            // NumberFormatException is not caught and propagates out of load.
                            bBuffer[totalChars++] = Byte.parseByte(token);
                        }

                        byte[] realBytes = new byte[totalChars];
                        System.arraycopy(bBuffer, 0, realBytes, 0, totalChars);
                        strings[i] = new String(realBytes, "UTF-8");
                    } else {
                        strings[i] = null;
                    }
                }
            } catch (IOException ioe) {
                noErrors = false;
            } finally {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return noErrors;
    }

    /**
     * Method readLine
     * 
     * <p>
     * Reads up to the next line feed or the end of the stream, skipping carriage returns.
     * </p>
     *
     * @param in Reader the reader to read from
     * @param buffer char[] the buffer to read into
     *
     * @return String A String representing a line of data
     *
     * @throws IOException
     */
    private static final String readLine(Reader in, char buffer[])
    throws IOException {
        // '\r' is dropped, so CRLF and LF files read the same. End of stream, an empty line and a
        // line too long for the buffer give null; a read failure throws.
        String line = null;
        try {
            int ch;
            int bLen = 0;
            boolean readFinished = true;

            while (readFinished) {
                ch = in.read();

                if ((ch != '\n') && (ch != -1)) {
                    if (ch != '\r') {
                        buffer[bLen++] = (char) ch;
                    }
                } else {
                    readFinished = false;
                }
            }

            if (bLen == 0) {
                line = null;
            } else {
                line = new String(buffer, 0, bLen);
            }
        } catch (ArrayIndexOutOfBoundsException tooLong) {
            // The rest of the long line is skipped, so the next line is read as the next entry.
            for (int ch = in.read(); ch != '\n' && ch != -1; ch = in.read()) {
            }
        }

        return line;
    }


    /**
     * Returns a String representing the string with the identifier passed in.
     *
     * 
     * @param index int The string's ID
     * @return String The string
     */
    public final String getText(int index) {
        String str = null;

        // Out-of-range ids give null, just like missing lines.
        if (index > -1 && index < strings.length) {
            str = strings[index];
        }

        return str;
    }
}
