package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends EmulatorGame {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void firstStartShowsTheLanguageList() throws Exception {
        assertEquals(23, screen().state);
        assertEquals(4, screen().currentOptions.length);
    }
}
