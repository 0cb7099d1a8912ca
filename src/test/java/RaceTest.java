/*
 * Runs named RaceScenarios scripts on an Emulator and checks the strings each script records, read
 * back by key through get. Each test runs one scenario, then checks the recorded values as exact
 * strings or through regex groups. The match helper fails the test unless the whole text fits, and
 * its groups are then parsed with ints or compared with each other. The championship test runs a
 * second scenario on the same Emulator, and that run's resumed scores must equal the first race's.
 * Each test ends with noExceptions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

// each race mode from its menu entry to its end and back to the menu, as the host runs the game
public class RaceTest {
    /**
     * Uses matches() rather than find(), so the regex must cover the whole text; the failure
     * message shows both the text and the regex.
     */
    static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text + " !~ " + regex, m.matches());
        return m;
    }

    /**
     * Splits on commas and trims each part, so "2, 0,1" gives {2, 0, 1}; an empty list fails with
     * NumberFormatException.
     */
    static int[] ints(String list) {
        String[] parts = list.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    /**
     * Compares the printed list with "[]", so any recorded exception fails the test and is shown
     * in the message.
     */
    static void noExceptions(Emulator emulator) {
        assertEquals("[]", emulator.exceptions().toString());
    }

    @Test
    public void singleRaceFromPlayToTheResultsAndTheUnlock() throws Exception {
        Emulator e = new Emulator().run("RaceScenarios.singleRace");
        assertEquals("true", e.get("lockedTrackStays"));
        Matcher mode = match("1024 intro 0 sweep 100 bar (\\d+) racers 205020502050", e.get("mode"));
        // The bar value is captured only to check that it is above zero, since its exact size is
        // not fixed.
        assertTrue(Integer.parseInt(mode.group(1)) > 0);
        assertEquals("true", e.get("accelerates"));
        assertEquals("left+ right-", e.get("steers"));
        assertEquals("camera behind true, looking back ahead true", e.get("lookBack"));
        assertEquals("true true", e.get("pauseHolds"));
        assertEquals("false true", e.get("continues"));
        // the HUD's lap and place; the live ranking in the order of laps and way along the track
        Matcher hud = match("1/3 (\\d)/4 ranking ([\\d,]+) expected ([\\d,]+) time (\\d)\\.(\\d\\d)\\.(\\d\\d) lap (\\d+)", e.get("hud"));
        // The live ranking must equal the expected order written out by the scenario.
        assertEquals(hud.group(3), hud.group(2));
        // The place is the player's position in the ranking: "2,0,1,3" becomes "2013", where racer
        // 0 sits at index 1, so the HUD must show place 2. This relies on every racer id being one
        // digit.
        assertEquals(hud.group(2).replace(",", "").indexOf('0') + 1, Integer.parseInt(hud.group(1)));
        // the lap clock: the time since the player's lap began, to a frame
        long shown = Long.parseLong(hud.group(4)) * 60000 + Long.parseLong(hud.group(5)) * 1000 + Long.parseLong(hud.group(6)) * 10;
        // Allows 60 ms between the shown clock and the recorded lap value.
        assertEquals(Long.parseLong(hud.group(7)), shown, 60);
        // the player first over the line: the win, the AI's driving after it, the lap record kept
        Matcher finish = match("first 0 unlocked true autopilot 2050 record true best (\\d+) highscore (\\d+) ACE", e.get("finish"));
        // The best lap and the stored highscore must be the same number.
        assertEquals(finish.group(1), finish.group(2));
        // the results: a line per finisher in the finish order, with the race times rising
        Matcher order = match("([\\d,]+) (.*)", e.get("order"));
        // Finisher ids index into names, so id 2 must print RAZOR.
        int[] finishers = ints(order.group(1));
        String[] lines = order.group(2).split("\\|");
        String[] names = {"ACE", "VOLT", "RAZOR", "NOVA"};
        String previous = "";
        for (int place = 0; place < 4; place++) {
            // The expected place number is built into the regex, and the space before the time is
            // optional.
            Matcher line = match((place + 1) + "\\. " + names[finishers[place]] + " ?(\\d\\.\\d\\d\\.\\d\\d)", lines[place]);
            // Comparing the time strings works because each field has a fixed width; equal times
            // pass because the check is >=.
            assertTrue(order.group(2), line.group(1).compareTo(previous) >= 0);
            previous = line.group(1);
        }
        assertEquals("true true true", e.get("unlocks"));
        noExceptions(e);
    }

    @Test
    public void championshipOverTheFourTracksOfACupQuitAndResumed() throws Exception {
        Emulator e = new Emulator().run("RaceScenarios.cupStart");
        assertEquals("1025", e.get("mode"));
        // finish order 0, 2, 1, 3: the points of each place
        assertEquals("order 0,2,1,3 count 1 points 10,3,6,1 scores 0,0,0,0", e.get("race1"));
        assertEquals("count 1 points 10,3,6,1 scores 10,3,6,1", e.get("points1"));
        assertEquals("1 0 1 10,3,6,1", e.get("saved"));
        noExceptions(e);

        e.run("RaceScenarios.cupResume");
        assertEquals("1025 count 1 points 0,0,0,0 scores 10,3,6,1", e.get("resumed"));
        // retired from the pause menu: last place for the player, the others in their live order
        Matcher retired = match("live ([\\d,]+) order ([\\d,]+) count 2 points ([\\d,]+) scores ([\\d,]+)", e.get("retired"));
        // Drops the commas and the player's 0 from the live order: "1,0,3,2" becomes "132", so the
        // final order must read "1320".
        String others = retired.group(1).replace(",", "").replace("0", "");
        assertEquals(others + "0", retired.group(2).replace(",", ""));
        int[] order = ints(retired.group(2));
        int[] points = ints(retired.group(3));
        int[] scores = ints(retired.group(4));
        // These are the first race's points per racer id, as in points1.
        int[] first = {10, 3, 6, 1};
        for (int place = 0; place < 4; place++) {
            // The points list is indexed by racer id, so the racer in each place must get
            // Level.cupPoints for that place.
            assertEquals(Level.cupPoints[place], points[order[place]]);
        }
        for (int i = 0; i < 4; i++) {
            // Running scores are the sum of both races' points for each racer.
            assertEquals(first[i] + points[i], scores[i]);
        }
        // Only the scores after the third race are kept; they are the base for the fourth.
        int[] third = ints(match("track \\d+ count 3 points ([\\d,]+) scores ([\\d,]+)", e.get("race3")).group(2));
        Matcher fourth = match("track \\d+ count 4 points 10,1,3,6 scores ([\\d,]+)", e.get("race4"));
        int[] total = ints(fourth.group(1));
        int[] last = {10, 1, 3, 6};
        for (int i = 0; i < 4; i++) {
            assertEquals(third[i] + last[i], total[i]);
        }
        // the player's 31 points win the cup: its record, the silver cup, time attack and a tune unlocked
        Matcher champion = match("0 ([\\d,]+) record 31 ACE", e.get("champion"));
        // The first entry of the final scores is the player's and must equal the 31 in the record.
        assertEquals(31, ints(champion.group(1))[0]);
        assertEquals("true true true saved 0", e.get("unlocks"));
        noExceptions(e);
    }

    @Test
    public void timeAttackLapsExtendTheDeadlineAndRunningOutEndsIt() throws Exception {
        Emulator e = new Emulator().run("RaceScenarios.timeAttack");
        assertEquals("771 truetrue", e.get("racers1"));
        Matcher deadline = match("(\\d+) bonus (\\d+)", e.get("deadline1"));
        int bonus = Integer.parseInt(deadline.group(2));
        assertTrue(bonus > 0);
        // The first deadline equals exactly one bonus.
        assertEquals(bonus, Integer.parseInt(deadline.group(1)));
        // One lap adds a second bonus: with a bonus of 30000 the deadline becomes 60000 at lap 4.
        assertEquals((2 * bonus) + " lap 4", e.get("extended1"));
        Matcher done = match("unlocked true completed true record true best (\\d+) highscore (\\d+) 1\\. ACE.*", e.get("end1"));
        assertEquals(done.group(1), done.group(2));
        assertEquals("true true", e.get("unlocks"));
        // A second run that runs out sets no record, keeps best at 3600000 and leaves the first
        // run's highscore.
        assertEquals("unlocked false completed true record false best 3600000 highscore " + done.group(2) + " ", e.get("end2"));
        noExceptions(e);
    }

    @Test
    public void arenaBattleAgainstTheHuntersScoresKillsIntoTheRecord() throws Exception {
        Emulator e = new Emulator().run("RaceScenarios.arena");
        match("514 hunters 205120512051 clock 120000 segments \\d+", e.get("arena"));
        assertEquals("5 prey 1 dead true", e.get("kill"));
        Matcher end = match("completed true scores (\\d+),[\\d,]+ record true highscore (\\d+) ACE lines (.*)", e.get("end"));
        assertEquals(end.group(1), end.group(2));
        // The player's score must be at least 5, matching the kill count recorded above.
        assertTrue(Integer.parseInt(end.group(1)) >= 5);
        // the result lines ranked by score, falling
        String[] lines = end.group(3).split("\\|");
        assertEquals(4, lines.length);
        int previous = Integer.MAX_VALUE;
        for (String line : lines) {
            // Strips everything up to the last non-digit, so "2. VOLT 12" yields 12.
            int score = Integer.parseInt(line.replaceAll("^.*\\D", ""));
            // Scores may repeat but must never rise down the list.
            assertTrue(end.group(3), score <= previous);
            previous = score;
        }
        noExceptions(e);
    }

    @Test
    public void tutorialRunsItsStepsInOrderBackToHelp() throws Exception {
        Emulator e = new Emulator().run("RaceScenarios.tutorial");
        assertEquals("292 racers true player 2050", e.get("mode"));
        // Each step is written as number:name:value, in the order the tutorial runs them.
        assertEquals("1:ROCKET:513/1 2:GRENADE:513/2 3:NITRO:513/4 4:AUTOPILOT:513/5 5:SHIELD:513/6 6:MYSTERY BOX:513/7"
                + " 7:ROCKET:58627/0 8:GRENADE:30980/2 9:MINE:30980/3 10:BOOST PAD:2/0 11:RADAR:pod 12:ROCKET WARNING:pod"
                + " 13:ITEM:pod", e.get("steps"));
        assertEquals("true", e.get("assistRestored"));
        noExceptions(e);
    }

    @Test
    public void demoDrivesItselfAfterTheIdleMenuUntilAKey() throws Exception {
        Emulator e = new Emulator().run("RaceScenarios.demo");
        assertEquals("48 drivers 2050205020502050 moving true", e.get("demo"));
        assertEquals("false", e.get("back"));
        noExceptions(e);
    }

    @Test
    public void benchmarkRunsItsFramesAndShowsTheScore() throws Exception {
        Emulator e = new Emulator().run("RaceScenarios.benchmark");
        for (int run = 0; run < 2; run++) {
            // The first run must record 112 and the second 240; the score must be positive and
            // equal to the shown value.
            Matcher bench = match((run == 0 ? "112" : "240") + " score (\\d+) countdown -\\d+ shown (\\d+) .*", e.get("bench" + run));
            assertTrue(Integer.parseInt(bench.group(1)) > 0);
            assertEquals(bench.group(1), bench.group(2));
        }
        noExceptions(e);
    }
}
