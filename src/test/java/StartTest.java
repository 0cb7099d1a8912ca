import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// the start, from Main to the main menu, as the host runs it
public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        Emulator emulator = new Emulator().run("start");
        assertEquals("1", emulator.get("state"));
        assertEquals("1", emulator.get("screen"));
        assertEquals("0", emulator.get("language"));
        assertFalse(emulator.logHas("Exception"));
    }
}
