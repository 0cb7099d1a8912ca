import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Menu scenarios (profiles, options, highscores, help, cheats, exit and the saved data), played in the emulator
 * with the menu keys a user presses. Screen numbers are GameMenu.screenState values.
 */
public class MenuScenarios extends GameDriver {
    static final int MAIN = 1, OPTIONS = 2, GAME_OPTIONS = 3, GRAPHICS = 4, SOUND = 5, TABLE = 7, TRACKS = 8,
            POD = 10, PAINT = 11, MODES = 12, SOUND_QUESTION = 13, HIGHSCORES = 16, PROFILES = 23, PROFILE = 24,
            NAME = 25, MESSAGE = 26, DELETE = 27, ABOUT = 30, CONTROLS = 31, LANGUAGE = 32, JUKEBOX = 34,
            RESET = 36, QUIT = 37, HELP = 38, HELP_TEXT = 39;

    // moves the cursor to an item the shortest way: up/down in a list, left/right in a carousel
    static void moveTo(int index) {
        // Bit 0 of a screen's second table entry marks a carousel, which moves with left and right
        // instead of up and down.
        boolean carousel = (GameMenu.screenTable[GameMenu.screenState][1] & 1) != 0;
        int n = GameMenu.lineOffsets.length;
        // The guard stops after n presses, so an item that cannot be reached fails below instead
        // of looping.
        for (int guard = 0; GameMenu.cursor != index && guard < n; guard++) {
            // Forward when the wrapping distance ahead is at most half the list. With 6 items,
            // cursor 5 and target 1, the distance is (1 - 5 + 6) % 6 = 2, so it goes forward.
            boolean forward = (index - GameMenu.cursor + n) % n <= n / 2;
            press(carousel ? (forward ? RIGHT : LEFT) : (forward ? DOWN : UP));
        }
        if (GameMenu.cursor != index) {
            throw new IllegalStateException("cursor " + GameMenu.cursor + ", not " + index + ", on screen " + GameMenu.screenState);
        }
    }

    // waits until the menu shows the screen and takes keys again (its slide-in over)
    static void arrive(int screen) {
        long end = System.currentTimeMillis() + 8000;
        // Keys are only pressed once transitionStep equals gridWidth, the end of the slide-in.
        while (!(MainCanvas.state == MainCanvas.STATE_MENU && MainCanvas.nextState == MainCanvas.STATE_MENU
                && GameMenu.screenState == screen && GameMenu.nextScreen == screen
                && GameMenu.transitionStep == GameMenu.gridWidth && !MainCanvas.isFading())) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("screen " + screen + " not reached; state " + MainCanvas.state + ", screen "
                        + GameMenu.screenState);
            }
            sleep(20);
        }
        sleep(80);
    }

    static void select(int index, int next) {
        moveTo(index);
        press(FIRE);
        arrive(next);
    }

    static void back(int next) {
        press(SOFT_RIGHT);
        arrive(next);
    }

    // Select on an item that must not lead anywhere: the menu stays on its screen
    static boolean selectStays(int index) {
        int screen = GameMenu.screenState;
        moveTo(index);
        press(FIRE);
        sleep(200);
        // All three must be unchanged after 200 ms. A move to another screen or out of the menu
        // counts as leaving.
        return GameMenu.screenState == screen && GameMenu.nextScreen == screen && MainCanvas.nextState == MainCanvas.STATE_MENU;
    }

    // the title and the lines the screen shows, decoded from the game's encoded text
    static String title() {
        return decode(GameMenu.textBlock);
    }

    static String text() {
        String all = "";
        for (int i = 0; GameMenu.wrappedLines != null && i < GameMenu.wrappedLines.length; i++) {
            all += (i > 0 ? "|" : "") + decode(GameMenu.wrappedLines[i]);
        }
        return all;
    }

    // GameUtil.encodeTextWrapped: from [2] one entry per glyph (glyph index << 8 | advance), spaces and line breaks
    // (both read as a space here) flagged 0x80000, blinking text 0x40000, CODE_END last
    static String decode(int[] encoded) {
        String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"/?!'()";
        String s = "";
        // Entries 0 and 1 are not glyphs. Reading ends at CODE_END or at the array's end, and null
        // gives "".
        for (int i = 2; encoded != null && i < encoded.length && encoded[i] != GameUtil.CODE_END; i++) {
            // The blink flag is cleared so blinking text decodes like plain text.
            int c = encoded[i] & ~0x40000;
            if ((c & 0x80000) == 0) {
                // Bits 8 to 15 index the glyph list: entry 2 << 8 | 5 reads as 'C' with advance 5.
                s += glyphs.charAt(c >> 8 & 0xFF);
            } else {
                s += " ";
            }
        }
        return s;
    }

    // a start with saved settings: no language question, the sound question (its default the saved setting), the menu
    static void restartToMainMenu() {
        waitState(MainCanvas.STATE_LOAD_ASSETS, 20000);
        type("112");
        boolean languageAsked = false;
        long end = System.currentTimeMillis() + 30000;
        // Polled in 100 ms steps, so screen 35 is noticed if it shows at any point before the
        // sound question.
        while (!waitScreen(SOUND_QUESTION, 100) && System.currentTimeMillis() < end) {
            languageAsked |= GameMenu.screenState == 35;
        }
        result("languageAsked", Boolean.valueOf(languageAsked));
        // menuYesNo holds 2 for the yes item, so this tells which answer the cursor starts on.
        result("soundDefault", GameMenu.menuYesNo[GameMenu.cursor] == 2 ? "yes" : "no");
        press(FIRE);
        arrive(MAIN);
    }

    // Play with no profile, a new profile (name typed, one letter taken back with Back; pod; paint) used from Play,
    // a locked pod and a locked track
    public static void profiles() {
        toMainMenu();
        moveTo(0);
        press(FIRE);
        arrive(MESSAGE);
        result("noProfile", title() + ": " + text());
        press(FIRE);
        arrive(PROFILES);
        result("slots", text());
        select(1, PROFILE);
        // Use on an empty slot must not open anything.
        result("emptyUseStays", Boolean.valueOf(selectStays(0)));
        select(1, NAME);
        select(7, NAME);
        select(8, NAME);
        select(9, NAME);
        // Back on the name screen takes back the last letter typed.
        back(NAME);
        // The last item on the name screen confirms the name.
        select(GameMenu.lineOffsets.length - 1, PROFILE);
        select(2, POD);
        result("pods", text() + " open " + GameMenu.slotEnabled[0] + GameMenu.slotEnabled[1] + GameMenu.slotEnabled[2]
                + GameMenu.slotEnabled[3]);
        result("lockedPodStays", Boolean.valueOf(selectStays(3)));
        select(1, PROFILE);
        select(3, PAINT);
        press(UP);
        press(RIGHT);
        press(DOWN);
        back(PROFILE);
        select(0, MODES);
        result("profile", profile(1));
        select(0, TRACKS);
        result("lockedTrackStays", Boolean.valueOf(selectStays(4)));
        // a class-1 win unlocks those tracks the way a race leaves it: the flag set, the profile written on the next screen
        Setup.profileFlags[1][4] = true;
        GameMenu.saveRequested = true;
        back(MODES);
    }

    // after profiles(): the profile and the active one kept; delete answered No, then Yes
    public static void profilesAfterRestart() {
        restartToMainMenu();
        result("profile", profile(1));
        select(1, PROFILES);
        result("listed", text());
        select(1, PROFILE);
        select(4, DELETE);
        select(1, PROFILE);
        result("keptOnNo", Setup.profileNames[1]);
        select(4, DELETE);
        select(0, PROFILES);
        result("deleted", text() + " active " + Level.currentLevel);
        // a profile store of another layout (one record) reads as the default profile
        try {
            // A single one-byte record gives slot 2 another layout on disk, and readProfile must
            // then fall back to the defaults.
            RecordStore rs = RecordStore.openRecordStore(Setup.recordStoreNames[Setup.RECORD_SLOT_2 + 2], true);
            rs.addRecord(new byte[]{1}, 0, 1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e.toString());
        }
        // Slot 2 is cleared in memory first, so the result shows only what readProfile loaded.
        Setup.profileNames[2] = null;
        Setup.profileScores[2] = new int[Setup.profileScores[2].length];
        result("otherLayout", Setup.readProfile(2) + " " + profile(2));
    }

    static String profile(int slot) {
        return Setup.profileNames[slot] + " used " + Setup.profileScores[slot][0] + " pod " + Setup.profileScores[slot][1]
                + " paint " + Setup.profileScores[slot][2] + "," + Setup.profileScores[slot][3] + ","
                + Setup.profileScores[slot][4] + " active " + Level.currentLevel + " unlocked" + flags(Setup.profileFlags[slot]);
    }

    static String flags(boolean[] flags) {
        String set = "";
        for (int i = 0; i < flags.length; i++) {
            set += flags[i] ? " " + i : "";
        }
        return set;
    }

    // every options screen: game, graphics and sound values changed, the language list, two keys bound, about
    public static void options() {
        toMainMenu();
        select(3, OPTIONS);
        result("options", text());
        select(0, GAME_OPTIONS);
        select(0, GAME_OPTIONS);
        result("game", text());
        back(OPTIONS);
        select(1, GRAPHICS);
        select(2, GRAPHICS);
        moveTo(4);
        press(LEFT);
        result("graphics", text());
        back(OPTIONS);
        select(2, SOUND);
        moveTo(1);
        press(RIGHT);
        moveTo(2);
        press(LEFT);
        result("jukeboxWithoutProfileStays", Boolean.valueOf(selectStays(3)));
        select(0, SOUND);
        result("sound", text() + " master " + SoundManager.MASTER_VOLUME);
        back(OPTIONS);
        select(3, LANGUAGE);
        result("languages", text());
        select(0, OPTIONS);
        select(4, CONTROLS);
        moveTo(4);
        press(FIRE);
        // The same key '7' is pressed for two bindings in a row.
        press('7');
        moveTo(3);
        press(FIRE);
        press('7');
        moveTo(2);
        press(FIRE);
        press(SOFT_LEFT);
        sleep(300);
        result("controls", text());
        // the keys a race reads (GameUtil.keyBindings: left, right, item, accelerate, look back)
        result("raceKeys", GameUtil.keyBindings[0] + "," + GameUtil.keyBindings[1] + "," + GameUtil.keyBindings[2] + ","
                + GameUtil.keyBindings[3] + "," + GameUtil.keyBindings[4]);
        back(OPTIONS);
        select(5, ABOUT);
        result("about", title() + ": " + text());
        back(OPTIONS);
        back(MAIN);
        result("settings", settings());
    }

    // after options(): what the game read at its start
    public static void optionsAfterRestart() {
        restartToMainMenu();
        result("settings", settings());
    }

    static String settings() {
        return "autoAccelerate " + Setup.settingsBools[11] + " fog " + Setup.settingsBools[7] + " view " + Setup.settingsInts[2]
                + " sound " + Setup.settingsBools[13] + " volume " + Setup.settingsInts[9] + " master " + SoundManager.MASTER_VOLUME
                + " inGame " + Setup.settingsInts[12] + " keys " + Setup.settingsInts[5] + "," + Setup.settingsInts[6] + ","
                + Setup.settingsInts[7];
    }

    // records as a race (track time, arena score) and a cup result leave them, written on the next screen change
    public static void highscores() {
        toMainMenu();
        Setup.highscoreScores1[2] = 61234;
        Setup.highscoreNames1[2] = "ACE";
        Setup.highscoreScores2[1] = 27;
        Setup.highscoreNames2[1] = "BEA";
        Setup.highscoreScores3[3] = 15;
        Setup.highscoreNames3[3] = "CID";
        // The records are written straight into Setup, and highscoreDirty makes the next screen
        // change save them.
        GameMenu.highscoreDirty = true;
        select(4, HIGHSCORES);
        result("categories", text());
        for (int i = 0; i < 3; i++) {
            select(i, TABLE);
            result("table" + i, text());
            back(HIGHSCORES);
        }
    }

    // after highscores(): the records read back; reset highscores answered No, then Yes
    public static void highscoresAfterRestart() {
        restartToMainMenu();
        result("records", records());
        select(3, OPTIONS);
        select(0, GAME_OPTIONS);
        select(2, RESET);
        result("resetDefault", GameMenu.menuYesNo[GameMenu.cursor] == 2 ? "yes" : "no");
        select(1, GAME_OPTIONS);
        result("keptOnNo", records());
        select(2, RESET);
        select(0, GAME_OPTIONS);
        result("resetOnYes", records());
    }

    static String records() {
        return Setup.highscoreNames1[2] + " " + Setup.highscoreScores1[2] + ", " + Setup.highscoreNames2[1] + " "
                + Setup.highscoreScores2[1] + ", " + Setup.highscoreNames3[3] + " " + Setup.highscoreScores3[3];
    }

    // every help topic's text, then the topic that starts the tutorial race
    public static void help() {
        toMainMenu();
        select(2, HELP);
        result("topics", text());
        // Topic 3 is left out here because selecting it starts the tutorial race.
        int[] texts = {0, 1, 2, 4, 5};
        for (int i = 0; i < texts.length; i++) {
            select(texts[i], HELP_TEXT);
            result("topic" + texts[i], title() + ": " + text());
            back(HELP);
        }
        moveTo(3);
        press(FIRE);
        // Topic 3 leaves the menu for STATE_GAME, which is waited for up to 30 s.
        result("tutorial", Boolean.valueOf(waitState(MainCanvas.STATE_GAME, 30000)));
        result("race", "mode " + GameMenu.pendingAction + " track " + Level.selectedIndex);
    }

    // the cheat prompt (911) opened and closed; two unlocks, without and with a profile in use; the jukebox then
    // plays an unlocked tune
    public static void cheats() {
        toMainMenu();
        press('#');
        type("911");
        sleep(200);
        // holdingKey reads true while the cheat prompt is open.
        result("prompt", Boolean.valueOf(GameMenu.holdingKey));
        type("1");
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        sleep(200);
        result("closed", Boolean.valueOf(GameMenu.holdingKey));
        type("911");
        type("857637");
        arrive(MESSAGE);
        result("withoutProfile", title() + ": " + text());
        press(FIRE);
        arrive(MAIN);
        // a profile in use, as the profile list leaves it (the list itself is MenuTest's profile job)
        Setup.profileNames[0] = "A";
        Setup.profileScores[0][0] = 1;
        Level.currentLevel = 0;
        type("911");
        type("857637");
        arrive(MESSAGE);
        result("pods", title() + ": " + text() + " open " + Setup.profileFlags[0][7] + Setup.profileFlags[0][8]);
        press(FIRE);
        arrive(MAIN);
        type("911");
        type("8568742");
        arrive(MESSAGE);
        result("music", text());
        press(FIRE);
        arrive(MAIN);
        select(3, OPTIONS);
        select(2, SOUND);
        select(3, JUKEBOX);
        select(2, MESSAGE);
        result("tune", title() + " playing " + SoundManager.currentSet);
        press(FIRE);
        arrive(JUKEBOX);
        back(SOUND);
    }

    // the second start (after Scenarios.start) and Exit: No returns to the menu, Yes ends the MIDlet
    public static void secondStartAndExit() {
        restartToMainMenu();
        result("language", Integer.valueOf(Setup.settingsInts[10]));
        result("active", Integer.valueOf(Level.currentLevel));
        // Back on the main menu only moves the cursor. Its position is reported, and FIRE then
        // opens the quit question.
        press(SOFT_RIGHT);
        sleep(200);
        result("backGoesTo", Integer.valueOf(GameMenu.cursor));
        press(FIRE);
        arrive(QUIT);
        result("quitDefault", GameMenu.menuYesNo[GameMenu.cursor] == 2 ? "yes" : "no");
        // No returns to the main menu.
        select(1, MAIN);
        select(5, QUIT);
        moveTo(0);
        press(FIRE);
        long end = System.currentTimeMillis() + 20000;
        // graphics set to null is taken as the sign that the MIDlet has shut down, and the wait is
        // capped at 20 s.
        while (MainCanvas.graphics != null && System.currentTimeMillis() < end) {
            sleep(100);
        }
        sleep(1000);
        result("state", Integer.valueOf(MainCanvas.state));
        result("shutDown", Boolean.valueOf(MainCanvas.graphics == null));
    }
}
