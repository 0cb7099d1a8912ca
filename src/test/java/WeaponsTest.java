import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;

import org.junit.BeforeClass;
import org.junit.Test;

// the pickups, weapons and hits of a race, through GameScene's, AiKart's and ActorItem's own code: one emulator run
// (RaceScenarios.weapons) on a race held still between the steps, its findings checked here
public class WeaponsTest {
    /**
     * A single emulator run is shared by every test: each test only reads its findings.
     */
    static Emulator race;

    @BeforeClass
    public static void play() throws Exception {
        race = new Emulator().run("RaceScenarios.weapons");
    }

    static int number(Matcher m, int group) {
        // Throws NumberFormatException if the group is not digits.
        return Integer.parseInt(m.group(group));
    }

    @Test
    public void noExceptionAndBackToTheMenu() {
        assertEquals("[]", race.exceptions().toString());
        race.get("bump");
    }

    // tier 1 rocket, 2 grenade, 3 homing mine, 4 nitro, 5 autopilot, 6 shield; the pickup taken off the track
    @Test
    public void eachPickupGivesItsItem() {
        assertEquals("1>2 2>3 3>4 4>1 5>5 6>6", race.get("pickups"));
    }

    // the mystery box: lights out on a bronze track; on gold also reversed steering (with its tip) or upside down
    @Test
    public void theMysteryBoxDependsOnTheClass() {
        assertEquals("100 3030fe false 0 0", race.get("mystery0"));
        assertEquals("0 ffffff false tilt 0 turbo 100 tip REVERSED STEERING", race.get("mystery1"));
        assertTrue(race.get("mystery2"), race.get("mystery2").startsWith("100 fe4040 true tilt 180 turbo 0"));
        assertEquals("true true", race.get("reversedSteering"));
    }

    // a rival near lights the radar only; a rocket after the player lights the rocket warning
    @Test
    public void radarAndRocketWarningLightForTheirOwnCause() {
        assertEquals("true false / true chasing true", race.get("warnings"));
    }

    // a rocket: harmless to its shooter at launch, homing on the pod ahead, 192 energy and a slide, a point
    @Test
    public void aRocketHuntsThePodAheadAndHitsIt() {
        assertEquals("true true false false true", race.get("launch"));
        RaceTest.match("58 slide true score 1 frames \\d+ sparks [1-9]\\d*", race.get("rocketHit"));
    }

    // destroyed: debris, five points to the shooter, one off the victim; back 40 frames later, full and shielded
    @Test
    public void aDestroyedPodExplodesAndComesBackShielded() {
        assertEquals("true false 0 score 6 victim 2 debris 2 respawn 40", race.get("kill"));
        assertEquals("false true true shield true", race.get("respawn"));
        assertEquals("true slide 0 gone true", race.get("shielded"));
    }

    // a grenade dropped behind goes off after its fuse: the pod near takes 64..128 by distance and slides, the
    // thrower is spared and scores
    @Test
    public void aGrenadeGoesOffBehindAndHurtsByDistance() {
        Matcher m = RaceTest.match("behind 1 fuse (\\d+) victim (\\d+) thrower 200 score 1 slide 10", race.get("grenade"));
        // The fuse lasts at least 15 frames.
        assertTrue(number(m, 1) >= 15);
        // The damage depends on the distance and must stay between 64 and 128.
        assertTrue(race.get("grenade"), number(m, 2) >= 64 && number(m, 2) <= 128);
    }

    // a homing mine goes after the pod beside it and blows up on it before its fuse ends
    @Test
    public void aHomingMineChasesAPod() {
        Matcher m = RaceTest.match("chases 1 from \\d+ lasted (\\d+) victim destroyed", race.get("homingMine"));
        // Fewer than 45 frames means the mine blew up before its fuse ran out.
        assertTrue(number(m, 1) < 45);
    }

    // nitro: a boost timer, a wider view, more speed than the throttle alone over the same frames
    @Test
    public void nitroOutrunsTheThrottle() {
        Matcher m = RaceTest.match("timer (\\d+) fov 80 plain (\\d+) nitro (\\d+) after 60", race.get("nitro"));
        // The timer must outlast the 60 frames that are compared.
        assertTrue(number(m, 1) > 60);
        // Plain speed must also be above zero, so nitro is compared against real movement.
        assertTrue(race.get("nitro"), number(m, 3) > number(m, 2) && number(m, 2) > 0);
    }

    // autopilot: no key held, the pod drives on along the track without touching the walls
    @Test
    public void autopilotDrivesThePod() {
        Matcher m = RaceTest.match("timer (\\d+) segments (\\d+) energy 0", race.get("autopilot"));
        // The autopilot timer must be above 140.
        assertTrue(number(m, 1) > 140);
        // The pod covered at least 10 segments on its own.
        assertTrue(number(m, 2) >= 10);
    }

    @Test
    public void theShieldTakesTheDamage() {
        Matcher m = RaceTest.match("(\\d+) false true", race.get("shield"));
        // The shield value must stay above 90 after the hit.
        assertTrue(number(m, 1) > 90);
    }

    // a boost pad boosts; the lane the AI looks up for the pad's segment is the pad's
    @Test
    public void aBoostPadBoosts() {
        Matcher m = RaceTest.match("70 lane (\\d) (\\d)", race.get("pad"));
        // The lane the AI looked up must equal the pad's lane.
        assertEquals(m.group(2), m.group(1));
    }

    // the wall: energy lost while against it, the pod back on the road; two pods pushed apart unhurt
    @Test
    public void wallsHurtAndPodsBump() {
        Matcher m = RaceTest.match("energy (\\d+) back on the road true", race.get("wall"));
        assertTrue(number(m, 1) > 0);
        Matcher bump = RaceTest.match("(\\d+) true true", race.get("bump"));
        // The two pods end at least 4 apart.
        assertTrue(number(bump, 1) >= 4);
    }
}
