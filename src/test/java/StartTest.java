import static org.junit.Assert.assertEquals;

import org.junit.Test;

// the start, from Main to the main menu, as the host runs it
public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        Emulator emulator = new Emulator().run("Scenarios.start");
        assertEquals("1", emulator.get("state"));
        assertEquals("1", emulator.get("screen"));
        assertEquals("0", emulator.get("language"));
        assertEquals("[]", emulator.exceptions().toString());
    }
}
