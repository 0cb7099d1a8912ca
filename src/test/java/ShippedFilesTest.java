/*
 * Reads every shipped level and arena file from the resource folder through LevelLoader, builds
 * it, and checks each segment before releasing it for the next file. It then loads every pod model
 * and a list of other meshes through SceneMesh.load and checks their materials, appearances and
 * size. Both tests rely on the settings and polygon modes set up once beforehand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// every level and mesh that ships in res/ goes through the game's own readers
public class ShippedFilesTest {
    /**
     * The path is relative to the working directory; the caller closes the stream.
     */
    static DataInputStream open(String name) throws Exception {
        return new DataInputStream(new FileInputStream("src/main/resources/res/" + name));
    }

    /**
     * Runs once before both tests, so the settings and shared polygon modes exist before any level
     * is built or mesh loaded.
     */
    @BeforeClass
    public static void settings() {
        Setup.resetSettings();
        SceneMesh.initPolygonModes();
    }

    @Test
    public void everyLevelBuildsAClosedDrivableLoop() throws Exception {
        String[][] files = {MainCanvas.levelFiles, MainCanvas.arenaFiles};
        for (String[] names : files) {
            for (String name : names) {
                DataInputStream in = open(name);
                assertTrue(name, LevelLoader.readLevel(in));
                in.close();
                LevelLoader.buildLevel(new int[]{1, 2, 3, 4, 5});
                Segment[] segments = LevelLoader.segments;
                for (int i = 0; i < segments.length; i++) {
                    // The modulo wraps the last segment to the first: with 16 segments, i = 15 is
                    // compared with segment 0, so the track must close into a loop.
                    Segment next = segments[(i + 1) % segments.length];
                    int[] step = new int[3];
                    GameUtil.subtractFixed(next.base, segments[i].base, step);
                    assertTrue(name + " segment " + i, GameUtil.lengthFixed(step) < GameUtil.toFixed(12f));
                    // In 16.16 fixed point one is 65536, so a y component above 60000 means the
                    // normal points nearly straight up.
                    assertTrue(name + " segment " + i, segments[i].normal[1] > 60000);
                    assertTrue(name, GameUtil.fixedToFloat(segments[i].width) >= 8f);
                }
                assertNotNull(name, LevelLoader.groups[0]);
                // Each level is released before the next file is read.
                LevelLoader.release();
            }
        }
    }

    @Test
    public void everyMeshLoadsWithTheMaterialsTheGameColours() throws Exception {
        for (String name : MainCanvas.podModelFiles) {
            SceneMesh pod = SceneMesh.load(open(name), MainCanvas.podScales[0]);
            assertNotNull(name, pod);
            assertTrue(name, pod.materials.length >= 6);
            assertTrue(name, pod.boundingRadius > 1f);
        }
        String[] others = {"mine02.m3g", "diamond05.m3g", "rocket03.m3g", "boostArrow05.m3g", "smallDebree01.m3g",
                "podDebree01.m3g", "podDebree02.m3g", "gate02.m3g", "question.m3g", "questionE.m3g"};
        for (String name : others) {
            SceneMesh mesh = SceneMesh.load(open(name), MainCanvas.DEBRIS_SCALE);
            assertNotNull(name, mesh);
            assertTrue(name, mesh.getAppearanceCount() >= 1);
        }
        // The gate is loaded again at another scale and must have exactly two materials.
        assertEquals(2, SceneMesh.load(open("gate02.m3g"), 7e-5f).materials.length);
    }
}
