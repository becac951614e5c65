package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class StringTableTest {
    @Test
    public void aLineTooLongComesBackNullAndTheNextLineKeepsItsPlace() {
        StringTable table = new StringTable();
        table.load(new ByteArrayInputStream("abcdefgh\nxy\nz\n".getBytes()), null, 4, 3);
        assertNull(table.getText(0));
        assertEquals("xy", table.getText(1));
        assertEquals("z", table.getText(2));
    }

    @Test
    public void aReadFailureFailsTheLoad() {
        InputStream failing = new InputStream() {
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        };
        assertFalse(new StringTable().load(failing, null, 4, 3));
    }
}
