/*
 * Drives the menu through scripted scenarios in an emulator and checks the values each scenario
 * records, read back by key with get. Most tests play a scenario, then play a follow-up scenario
 * on the same Emulator so the record stores carry over, and check that the changes survived. The
 * last test skips the emulator and feeds digits straight into GameUtil's static key-sequence state
 * to check cheat-code matching.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

// the menu's jobs, played in the emulator with the menu keys; what a job changes is checked again after a restart
// (the same Emulator run twice keeps the record stores roSettings, roHighscore and roProfile0..3)
public class MenuTest {
    /**
     * Returns the emulator it was given, so a test can play a second scenario on the same instance
     * and keep its record stores.
     */
    static Emulator play(Emulator emulator, String scenario) throws Exception {
        emulator.run("MenuScenarios." + scenario);
        // Any exception the game threw during the scenario makes the recorded list non-empty, and
        // the assertion failure then shows that list.
        assertEquals("[]", emulator.exceptions().toString());
        return emulator;
    }

    @Test
    public void aProfileIsMadeUsedKeptAcrossARestartAndDeleted() throws Exception {
        Emulator emulator = play(new Emulator(), "profiles");
        assertEquals("NO PROFILE: PLEASE SELECT OR CREATE A PROFILE FIRST.", emulator.get("noProfile"));
        assertEquals("EMPTY|EMPTY|EMPTY|EMPTY", emulator.get("slots"));
        assertEquals("true", emulator.get("emptyUseStays"));
        assertEquals("STRIKER|PHANTOM|VIPER|TITAN open truetruefalsefalse", emulator.get("pods"));
        assertEquals("true", emulator.get("lockedPodStays"));
        // named HI, pod 1, first colour one up and second one down from the defaults 11, 3, 13; used from Play
        assertEquals("HI used 1 pod 1 paint 12,2,13 active 1 unlocked", emulator.get("profile"));
        assertEquals("true", emulator.get("lockedTrackStays"));

        play(emulator, "profilesAfterRestart");
        // and the class-1 tracks unlocked (flag 4) before the restart
        assertEquals("HI used 1 pod 1 paint 12,2,13 active 1 unlocked 4", emulator.get("profile"));
        // The single profile sits in the second of the four slots, which matches "active 1" above.
        assertEquals("EMPTY|/ HI|EMPTY|EMPTY", emulator.get("listed"));
        assertEquals("HI", emulator.get("keptOnNo"));
        // Deleting the only profile leaves every slot EMPTY and no active profile (-1).
        assertEquals("EMPTY|EMPTY|EMPTY|EMPTY active -1", emulator.get("deleted"));
        assertEquals("false _Empty used 0 pod 0 paint 11,3,13 active -1 unlocked", emulator.get("otherLayout"));
    }

    @Test
    public void everyOptionsScreenChangesItsSettingsAndTheyAreKeptAcrossARestart() throws Exception {
        Emulator emulator = play(new Emulator(), "options");
        assertEquals("GAME|GRAPHICS|SOUND|LANGUAGE|CONTROLS|ABOUT", emulator.get("options"));
        assertEquals("AUTO ACCELERATE: ON|DEBRIS PHYSICS: ON|RESET HIGHSCORES", emulator.get("game"));
        assertEquals("SMOOTH SHADING: OFF|BACKGROUND: ON|FOG: OFF|FULL SCREEN: OFF|VIEW DISTANCE: NEAR", emulator.get("graphics"));
        assertEquals("true", emulator.get("jukeboxWithoutProfileStays"));
        assertEquals("SOUND: OFF|VOLUME: 4|IN GAME SOUND: EFFECTS|JUKEBOX master 204", emulator.get("sound"));
        assertEquals("ENGLISH", emulator.get("languages"));
        // look back bound to 7; then 7 for accelerate (taken) and the left soft key for the item (reserved) refused
        assertEquals("STEER LEFT: LEFT|STEER RIGHT: RIGHT|USE ITEM: FIRE|ACCEL/BRAKE: 8|LOOK BACK: 7", emulator.get("controls"));
        // and the next race reads them: key groups 0 left, 1 right, 4 fire, 15 '8', 14 '7'
        assertEquals("0,1,4,15,14", emulator.get("raceKeys"));
        // The expected version comes from the jad descriptor rather than a constant, so the about
        // text is checked against whatever version is shipped.
        String jad = new String(Files.readAllBytes(Paths.get("hoverpod.jad")), "UTF-8");
        // (?s) lets .* span line breaks, and the group stops at the first CR or LF, so only the
        // MIDlet-Version value is kept.
        String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\\r\\n]*).*", "$1");
        assertTrue(emulator.get("about"), emulator.get("about").startsWith("ABOUT: HOVERPOD V" + version + " "));
        // The same string is checked after the restart, which proves each option change was stored
        // and read back.
        String settings = "autoAccelerate true fog false view 0 sound false volume 4 master 204 inGame 1 keys 4,15,14";
        assertEquals(settings, emulator.get("settings"));

        play(emulator, "optionsAfterRestart");
        assertEquals("no", emulator.get("soundDefault"));
        assertEquals(settings, emulator.get("settings"));
    }

    @Test
    public void highscoreTablesShowTheRecordsKeepThemAcrossARestartAndResetOnYes() throws Exception {
        Emulator emulator = play(new Emulator(), "highscores");
        assertEquals("TRACK RECORDS|CHAMPIONSHIP|ARENA", emulator.get("categories"));
        String tracks = emulator.get("table0");
        // Only the first three track records are checked; ACE's stored 61234 ms (seen after the
        // restart) shows as 1.01.23, i.e. 60000 ms for the minute plus 1234 ms for the seconds,
        // cut to hundredths.
        assertTrue(tracks, tracks.startsWith("NOBODY RING ONE 9.59.99  NOBODY OVAL ONE 9.59.99  ACE SQUARE ONE 1.01.23  "));
        assertEquals("NOBODY BRONZE 0  BEA SILVER 27  NOBODY GOLD 0  NOBODY PLATINUM 0", emulator.get("table1"));
        assertEquals("NOBODY BRONZE 0  NOBODY SILVER 0  NOBODY GOLD 0  CID PLATINUM 15", emulator.get("table2"));

        play(emulator, "highscoresAfterRestart");
        assertEquals("ACE 61234, BEA 27, CID 15", emulator.get("records"));
        assertEquals("no", emulator.get("resetDefault"));
        assertEquals("ACE 61234, BEA 27, CID 15", emulator.get("keptOnNo"));
        // A yes restores the defaults: 599990 ms is the 9.59.99 shown for NOBODY's track records,
        // and the cup and arena entries go back to 0.
        assertEquals("_NN 599990, _NN 0, _NN 0", emulator.get("resetOnYes"));
    }

    @Test
    public void helpShowsEachTopicAndTrainingStartsTheTutorialRace() throws Exception {
        Emulator emulator = play(new Emulator(), "help");
        assertEquals("THE GOAL|CONTROLS|PICKUPS|TRAINING|GAME MODES|TIPS", emulator.get("topics"));
        assertTrue(emulator.get("topic0").startsWith("THE GOAL: RACE YOUR HOVER POD AROUND THE TRACK"));
        assertTrue(emulator.get("topic1").contains(": STEER WITH LEFT AND RIGHT."));
        assertTrue(emulator.get("topic2").startsWith("PICKUPS: DRIVE THROUGH THE DIAMONDS"));
        assertTrue(emulator.get("topic4").startsWith("GAME MODES: SINGLE RACE: ONE RACE."));
        assertTrue(emulator.get("topic5").startsWith("TIPS: TAKE THE INSIDE OF THE CORNERS."));
        assertEquals("true", emulator.get("tutorial"));
        assertEquals("mode 292 track 1", emulator.get("race"));
    }

    @Test
    public void cheatPromptUnlocksPodsAndMusicForTheProfileInUse() throws Exception {
        Emulator emulator = play(new Emulator(), "cheats");
        assertEquals("true", emulator.get("prompt"));
        assertEquals("CHEAT: SELECT A PROFILE FIRST!", emulator.get("withoutProfile"));
        assertEquals("CHEAT: ALL PODS UNLOCKED! open truetrue", emulator.get("pods"));
        assertEquals("ALL MUSIC UNLOCKED!", emulator.get("music"));
        assertEquals("RACE TUNE 2 playing 2", emulator.get("tune"));
        assertEquals("false", emulator.get("closed"));
    }

    // the digits typed on the main menu, matched against the cheat codes; 16 in a code stands for any digit
    @Test
    public void cheatCodesMatchTheirDigitsReadTheWildcardNumberAndHashClears() {
        assertTrue(typed("911", GameMenu.rowSizesA));
        // This differs from the code only in its last digit, so the match needs every digit.
        assertFalse(typed("912", GameMenu.rowSizesA));
        assertTrue(typed("752903", GameMenu.rowSizesH));
        // The digit typed where the code holds its wildcard (16) is read back afterwards, here 3.
        assertEquals(3, GameUtil.readSequenceValue());
        assertFalse(typed("752803", GameMenu.rowSizesH));
        // The # throws away the digits typed so far (91), so the 911 that follows still matches.
        assertTrue(typed("91#911", GameMenu.rowSizesA));
    }

    /**
     * Resetting sequenceActive and sequenceLength first keeps digits left over in the static state
     * from an earlier call from taking part in the match.
     */
    static boolean typed(String keys, int[] code) {
        GameUtil.sequenceActive = true;
        GameUtil.sequenceLength = 0;
        for (int i = 0; i < keys.length(); i++) {
            // Each key goes down, then a key-state update runs, then the key comes up, so every
            // digit is seen as a full press before the next one.
            GameUtil.onKeyDown(keys.charAt(i));
            GameUtil.updateKeyStates();
            GameUtil.onKeyUp(keys.charAt(i));
        }
        return GameUtil.matchKeySequence(code);
    }
}
