import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the start, from Main to the main menu, as the host runs it
public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        // Runs the named static method inside the emulator; its result values are read back below
        // as strings.
        Emulator emulator = new Emulator().run("Scenarios.start");
        assertEquals("1", emulator.get("state"));
        assertEquals("1", emulator.get("screen"));
        assertEquals("0", emulator.get("language"));
        // The exception list must print as empty.
        assertEquals("[]", emulator.exceptions().toString());
    }

    // a start with saved settings skips the language question (the sound question, asked at every start, offers the
    // saved answer); Exit asks first, No returns to the menu, Yes ends the loop and notifies the host
    @Test
    public void secondStartSkipsTheLanguageQuestionAndExitEndsTheMIDlet() throws Exception {
        Emulator emulator = new Emulator().run("Scenarios.start");
        // The same emulator goes on from the first start, so the settings it saved are present and
        // the language question is skipped.
        emulator.run("MenuScenarios.secondStartAndExit");
        assertEquals("false", emulator.get("languageAsked"));
        assertEquals("yes", emulator.get("soundDefault"));
        assertEquals("0", emulator.get("language"));
        assertEquals("-1", emulator.get("active"));
        assertEquals("5", emulator.get("backGoesTo"));
        assertEquals("no", emulator.get("quitDefault"));
        assertEquals("6", emulator.get("state"));
        assertEquals("true", emulator.get("shutDown"));
        assertTrue(emulator.logHas("notifyDestroyed"));
        assertEquals("[]", emulator.exceptions().toString());
    }
}
