import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.microedition.m3g.Material;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// the race rules GameScene and AiKart keep: the start heading, lap counting, the finish order, cup points, lap
// records, the time-attack deadline, the start-timing bar; on a small square loop, with no emulator
public class RaceRulesTest {
    /**
     * 1.0 in 16.16 fixed point, the format of positions and directions: a direction of ONE is a
     * unit vector's full component.
     */
    static final int ONE = 65536;

    static AiKart racer(int kind, String name) {
        AiKart k = new AiKart(2.5f, 0f, kind, 50f);
        // Six materials, so every slot of the model has one; nothing loads them here.
        SceneMesh mesh = new SceneMesh(6);
        for (int i = 0; i < 6; i++) {
            mesh.materials[i] = new Material();
        }
        k.setModel(mesh);
        k.name = name;
        return k;
    }

    AiKart[] racers;

    @Before
    public void race() throws Exception {
        TrackGeometryTest.buildSquare();
        // Every string index up to 299 yields some text, so result lines and tips can be built
        // without the language files.
        Language.strings = new String[300];
        for (int i = 0; i < Language.strings.length; i++) {
            Language.strings[i] = "TEXT " + i;
        }
        Setup.setDefaultHighscore();
        GameScene.sprites = new Actor[45];
        // Kind 1 is the player (racer 0); kind 2050 is the AI driving that the player also gets
        // after finishing.
        racers = new AiKart[]{racer(1, "ACE"), racer(2050, "VOLT"), racer(2050, "RAZOR"), racer(2050, "NOVA")};
        for (int i = 0; i < 4; i++) {
            GameScene.sprites[i] = racers[i];
            // All four start on segment 15, 3 units up, lane 1; from there 15 units forward
            // crosses the line.
            racers[i].placeOnSegment(15, new int[]{0, 3 * ONE, 0}, 1);
        }
        Level.reset();
        Level.lapsTotal = 4;
        Level.rewardCount = 0;
        for (int i = 0; i < 4; i++) {
            // -1 marks "no cup points given"; the single race keeps all four at -1.
            Level.bonusScores[i] = -1;
            GameScene.resultLines[i] = null;
        }
        Level.selectedIndex = 0;
        GameScene.gameState = GameScene.STATE_RACE;
        GameScene.newRecord = false;
    }

    @After
    public void clear() {
        // The statics are cleared so that other test classes do not start with this loop and these
        // racers.
        GameScene.sprites = null;
        Language.strings = null;
        LevelLoader.segments = null;
    }

    // the heading a racer starts with (and a placed rocket flies with) points along the track
    @Test
    public void theStartHeadingLooksAlongTheTrack() {
        for (int i = 0; i < LevelLoader.segments.length; i++) {
            double angle = Math.toRadians(GameUtil.getAngleOfIndex(i));
            int[] dir = LevelLoader.segments[i].direction;
            // The dot product of the heading (x from sin, z from cos) with the segment direction;
            // above 0.99 means within about 8 degrees.
            double along = Math.sin(angle) * dir[0] / ONE + Math.cos(angle) * dir[2] / ONE;
            assertTrue("segment " + i + ": " + along, along > 0.99);
        }
    }

    // every shipped track fits the live ranking, which keeps a racer's segment in 6 bits of its sort key
    @Test
    public void everyShippedTrackFitsTheLiveRanking() throws Exception {
        String[][] files = {MainCanvas.levelFiles, MainCanvas.arenaFiles};
        for (String[] names : files) {
            for (String name : names) {
                DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/res/" + name));
                assertTrue(name, LevelLoader.readLevel(in));
                in.close();
                // 64 is the most that 6 bits hold (segments 0..63).
                assertTrue(name + ": " + LevelLoader.segments.length, LevelLoader.segments.length <= 64);
            }
        }
    }

    // a racer moved a unit at a time, updated after each: forward toward the next segment's base, or back
    static void drive(AiKart k, int units, int direction) {
        for (int u = 0; u < units; u++) {
            int[] step = new int[3];
            if (direction > 0) {
                GameUtil.subtractFixed(LevelLoader.segments[k.segmentAhead].base, k.position, step);
                // y is zeroed so a unit step stays level instead of climbing toward the segment
                // base.
                step[1] = 0;
                GameUtil.normalizeFixed(step);
            } else {
                // Backwards is one unit against the racer's own segment direction, so the step
                // never looks ahead.
                GameUtil.scaleFixed(LevelLoader.segments[k.segment].direction, -ONE, step);
            }
            GameUtil.addFixed(k.position, step, k.position);
            k.update();
        }
    }

    // the start crossing begins the first lap; a lap counts when the whole loop was driven; driving back over the
    // line and forward again counts nothing
    @Test
    public void aLapCountsOnlyAfterTheWholeLoop() {
        GameScene.gameMode = GameScene.MODE_NORMAL;
        GameScene.gameState = 0;
        AiKart k = racers[1];
        drive(k, 15, 1);
        assertEquals(1, k.lapCount);
        assertTrue(k.lapStarted);
        drive(k, 20, -1);
        // Twenty units back and twenty forward end where they began: this re-crosses the line but
        // must not count a lap.
        drive(k, 20, 1);
        assertEquals(1, k.lapCount);
        drive(k, 170, 1);
        assertEquals(2, k.lapCount);
    }

    static void finish(AiKart k, long lapMs) {
        // lapCount at lapsTotal makes this crossing the last one.
        k.lapCount = Level.lapsTotal;
        GameScene.lapCompleted(lapMs, k);
    }

    // the finish order is the order of the last crossings; each place gets its cup points; the player finishing
    // goes on the AI's driving and counts the race; the race is over with the fourth
    @Test
    public void theFinishOrderGivesTheCupPointsOfEachPlace() {
        GameScene.gameMode = GameScene.MODE_CHAMPIONSHIP;
        finish(racers[2], 9000);
        finish(racers[0], 9500);
        assertEquals(GameScene.STATE_FINISH, GameScene.gameState);
        assertEquals(2050, racers[0].kind);
        assertEquals(false, Level.unlocked);
        assertEquals(1, Level.rewardCount);
        finish(racers[3], 9900);
        assertEquals(false, Level.completed);
        // Racer 1's time of 9800 is lower than racer 3's 9900, yet it is placed last: places go by
        // crossing order, not by time.
        finish(racers[1], 9800);
        assertEquals(true, Level.completed);
        assertArrayEquals(new int[]{2, 0, 3, 1}, Level.finishOrder);
        // Points are per racer: racer 2 was first, racer 0 second, racer 3 third and racer 1
        // fourth.
        assertArrayEquals(new int[]{Level.cupPoints[1], Level.cupPoints[3], Level.cupPoints[0], Level.cupPoints[2]},
                Level.bonusScores);
        assertTrue(GameScene.resultLines[0] != null && GameScene.resultLines[3] != null);
    }

    // a single race: the winning player unlocks; the player's best lap becomes the track record only when it beats
    // the record; no cup points
    @Test
    public void theBestLapGoesToTheTrackRecordWhenItBeatsIt() {
        GameScene.gameMode = GameScene.MODE_SINGLE_RACE;
        // Record 8000. The player's laps are 8500, 7600 and 7900, so 7600 beats it; racer 1's 7000
        // becomes bestTimeMs but never the record, which takes only the player's lap.
        Setup.highscoreScores1[0] = 8000;
        racers[0].lapCount = 2;
        GameScene.lapCompleted(8500, racers[0]);
        racers[0].lapCount = 3;
        GameScene.lapCompleted(7600, racers[0]);
        racers[1].lapCount = 3;
        GameScene.lapCompleted(7000, racers[1]);
        finish(racers[0], 7900);
        assertEquals(true, Level.unlocked);
        assertEquals(7600L, Level.roundBestMs);
        assertEquals(7000L, Level.bestTimeMs);
        assertEquals(7600, Setup.highscoreScores1[0]);
        assertEquals("ACE", Setup.highscoreNames1[0]);
        assertArrayEquals(new int[]{-1, -1, -1, -1}, Level.bonusScores);

        // The same setup again, with the record now at 7600: the player comes second (no unlock)
        // and 7700 does not beat 7600.
        race2();
        GameScene.gameMode = GameScene.MODE_SINGLE_RACE;
        finish(racers[1], 7000);
        finish(racers[0], 7700);
        assertEquals(false, Level.unlocked);
        assertEquals(7600, Setup.highscoreScores1[0]);
    }

    void race2() {
        try {
            race();
        } catch (Exception e) {
            // race() declares Exception, so it is rethrown unchecked here.
            throw new RuntimeException(e);
        }
        Setup.highscoreScores1[0] = 7600;
    }

    // time attack: the first crossing sets the deadline a lap's allowance ahead; each lap of the player's adds one;
    // the third lap finishes it
    @Test
    public void eachTimeAttackLapExtendsTheDeadline() {
        GameScene.gameMode = GameScene.MODE_TIME_ATTACK;
        GameScene.lapBonusMs = 12000;
        // 1000 + 12000 = 13000. Each later lap adds 12000: 25000, then 37000.
        GameScene.setLapStart(1000);
        assertEquals(13000L, GameScene.deadlineMs);
        racers[0].lapCount = 2;
        GameScene.lapCompleted(9000, racers[0]);
        assertEquals(25000L, GameScene.deadlineMs);
        assertEquals(false, Level.completed);
        finish(racers[0], 9000);
        assertEquals(37000L, GameScene.deadlineMs);
        assertEquals(true, Level.completed);
        assertEquals(true, Level.unlocked);
    }

    // the start-timing bar: released in its middle at GO it pushes the pod off; held full it does not
    @Test
    public void aWellTimedStartPushesThePodOff() {
        GameScene.gameMode = GameScene.MODE_SINGLE_RACE;
        AiKart me = racers[0];
        // The pod faces +z, so a push off shows as positive z velocity.
        me.facing[2] = ONE;
        // Cleared first, so the null check below proves the full bar sets no tip.
        GameScene.clearTip();
        // State 1 is the countdown; leaving it for the race applies the bar.
        GameScene.gameState = 1;
        GameScene.barProgress = 256;
        GameScene.setState(GameScene.STATE_RACE);
        assertEquals(0, me.velocity[2]);
        assertEquals(null, GameScene.tipText);
        GameScene.gameState = 1;
        // 128 is half of the full 256.
        GameScene.barProgress = 128;
        GameScene.setState(GameScene.STATE_RACE);
        assertTrue(me.velocity[2] > 0);
        assertArrayEquals(GameUtil.encodeTextWrapped(Language.getString(211), 0, 340), GameScene.tipText);
    }
}
