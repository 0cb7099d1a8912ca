/** The scenarios GameDriver plays inside the emulator, one public static method each. */
public class Scenarios extends GameDriver {
    // first start: logos skipped, language and sound asked, main menu
    public static void start() {
        // Each value is boxed as an Integer; StartTest reads it back as a string such as "1".
        toMainMenu();
        result("state", Integer.valueOf(MainCanvas.state));
        result("screen", Integer.valueOf(GameMenu.screenState));
        result("language", Integer.valueOf(Setup.settingsInts[10]));
    }
}
