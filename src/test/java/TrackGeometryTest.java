import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// the segment geometry that LevelLoader derives from a small square loop and the karts and items drive on
public class TrackGeometryTest {
    /**
     * 1.0 in the 16.16 fixed point that LevelLoader and GameUtil use.
     */
    static final int ONE = 65536;

    // a square of side 40, ten units a segment, driven anticlockwise seen from above: +z, -x, -z, +x
    @BeforeClass
    public static void buildSquare() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 16 points, four per side.
        out.writeShort(16);
        // Per side: start x, start z, step direction x and z, then a sideways vector x and z.
        float[][] sides = {{0, 0, 0, 1, -1, 0}, {0, 40, -1, 0, 0, -1}, {-40, 40, 0, -1, 1, 0}, {-40, 0, 1, 0, 0, 1}};
        for (float[] side : sides) {
            for (int i = 0; i < 4; i++) {
                out.writeFloat(side[0] + side[2] * 10 * i);
                out.writeFloat(0);
                out.writeFloat(side[1] + side[3] * 10 * i);
                out.writeFloat(side[4]);
                out.writeFloat(0);
                out.writeFloat(side[5]);
                // Each point is eight floats: position, sideways vector, then 6 and 1. Segment 2
                // finds its edges 6 units to each side.
                out.writeFloat(6);
                out.writeFloat(1);
            }
        }
        assertTrue(LevelLoader.readLevel(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        Setup.resetSettings();
        SceneMesh.initPolygonModes();
        LevelLoader.buildLevel(new int[]{0x808080, 0x808080, 0x808080, 0x808080, 0x808080});
    }

    static void assertVector(int x, int y, int z, int[] v) {
        // A tolerance of 64 out of 65536 is about 0.001 of a unit.
        assertEquals(x, v[0], 64);
        assertEquals(y, v[1], 64);
        assertEquals(z, v[2], 64);
    }

    @Test
    public void aStraightSegmentHasItsAxesEdgesAndLanes() {
        Segment s = LevelLoader.segments[2];
        assertVector(0, 0, 20 * ONE, s.base);
        assertVector(0, 0, ONE, s.direction);
        assertVector(0, 0, ONE, s.toNext);
        assertVector(0, ONE, 0, s.normal);
        assertVector(-6 * ONE, 0, 20 * ONE, s.right);
        assertVector(6 * ONE, 0, 20 * ONE, s.left);
        assertVector(-3 * ONE, 0, 20 * ONE, s.lightRight);
        assertVector(3 * ONE, 0, 20 * ONE, s.lightLeft);
        assertEquals(0, s.sideAngle, 64);
    }

    @Test
    public void aCornerTurnsTheDirectionAndBends() {
        Segment corner = LevelLoader.segments[4];
        // Halfway round the corner the direction lies between +z and -x: each component is about
        // 46341.
        int diagonal = (int) (ONE / Math.sqrt(2));
        assertVector(-diagonal, 0, diagonal, corner.direction);
        assertTrue(Math.abs(LevelLoader.segments[3].sideAngle) > ONE / 2);
        // Adding 720 keeps the difference positive before the modulo.
        assertEquals(90f, (GameUtil.getAngleOfIndex(2) - GameUtil.getAngleOfIndex(6) + 720f) % 360f, 1f);
    }

    @Test
    public void anActorOnTheLastSegmentLooksAheadToTheFirst() {
        AiKart kart = new AiKart(2.5f, 0f, 1, 50f);
        // 15 is the last of the 16 segments, so the segment ahead wraps to 0.
        kart.setSegment(15);
        assertEquals(0, kart.segmentAhead);
        assertEquals(14, kart.previousSegment);
        // One bit for the segment itself and one for the segment after it, which wraps to 0.
        assertEquals(1L << 15 | 1L, kart.segmentMask);
        assertEquals(1, kart.actorType);
        assertEquals(2, new ActorItem(ActorItem.TYPE_SHOT, 1f, 10f).actorType);
    }

    // an item put on another segment's waypoint takes that segment and its bits along with the position
    @Test
    public void anItemSnappedToAWaypointTakesItsSegment() {
        ActorItem item = new ActorItem(ActorItem.TYPE_SHOT, 1f, 10f);
        item.setSegment(2);
        assertTrue(item.snapToWaypoint(9, new int[]{0, ONE, 0}));
        assertEquals(9, item.segment);
        // Bits for segment 9 and the segment after it, 10.
        assertEquals(1L << 9 | 1L << 10, item.segmentMask);
        // The base y is 0, so y is the one unit of offset that was passed in.
        assertVector(LevelLoader.segments[9].base[0], ONE, LevelLoader.segments[9].base[2], item.position);
    }

    // the track's meshes come in groups of the batch size, the last group holding what is left: a full batch or one
    @Test
    public void everyBatchSizeBuildsEveryGroupOfTheTrack() {
        // 16 segments: a batch of 4 makes 4 groups, 5 makes 5+5+5+1, and 256 makes one group.
        int[][] batchAndGroups = {{4, 4}, {5, 4}, {256, 1}};
        try {
            for (int[] size : batchAndGroups) {
                Setup.settingsInts[1] = size[0];
                LevelLoader.buildLevel(new int[]{0x808080, 0x808080, 0x808080, 0x808080, 0x808080});
                assertEquals(size[1], LevelLoader.groups.length);
                assertTrue("batch " + size[0], LevelLoader.attach());
            }
        } finally {
            // Restores the default batch size so later tests build with the defaults.
            Setup.resetSettings();
        }
    }

    // a vector far longer or far shorter than a unit still normalizes to unit length
    @Test
    public void longAndShortVectorsNormalizeToUnitLength() {
        // 100 units squared in 16.16 is far beyond the int range; 1/20 of a unit is 3276.
        int[] along = {100 * ONE, 0, 0};
        int[] up = {0, ONE / 20, 0};
        GameUtil.normalizeFixed(along);
        GameUtil.normalizeFixed(up);
        assertVector(ONE, 0, 0, along);
        assertVector(0, ONE, 0, up);
    }
}
