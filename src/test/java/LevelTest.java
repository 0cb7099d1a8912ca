/*
 * Calls Level's static methods directly; because that state is shared across tests, each test
 * first puts in place the state it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// the race and cup rules of Level that GameScene and GameMenu rest on
public class LevelTest {
    @Test
    public void rankingSortsSlotsByKeyAndFindsThePlayer() {
        // reset restores slotIds to 0..3, so slot 0, the player, starts at index 0.
        Level.reset();
        int[] keys = {5, 9, 1, 7};
        System.arraycopy(keys, 0, Level.sortKeys, 0, 4);
        // Keys 5,9,1,7 on slots 0..3 sort to 9,7,5,1 on slots 1,3,0,2, leaving slot 0 at index 2.
        Level.sortRanking();
        assertArrayEquals(new int[]{1, 3, 0, 2}, Level.slotIds);
        assertArrayEquals(new int[]{9, 7, 5, 1}, Level.sortKeys);
        assertEquals(2, Level.rankIndex);
    }

    @Test
    public void resetClearsTheFinishAndTheLapRecords() {
        Level.finishedCount = 3;
        Level.finishOrder[0] = 2;
        Level.slotIds[0] = 3;
        Level.completed = true;
        Level.reset();
        assertEquals(0, Level.finishedCount);
        assertArrayEquals(new int[]{-1, -1, -1, -1}, Level.finishOrder);
        assertArrayEquals(new int[]{0, 1, 2, 3}, Level.slotIds);
        assertEquals(3600000L, Level.bestTimeMs);
        assertEquals(false, Level.completed);
    }

    @Test
    public void cupPointsFallWithThePlaceAndTheCupNamesThePlayer() {
        // Each place must score strictly less than the one before it: 10, 6, 3, 1.
        for (int place = 1; place < Level.cupPoints.length; place++) {
            assertEquals(true, Level.cupPoints[place] < Level.cupPoints[place - 1]);
        }
        Setup.profileNames[2] = "ACE";
        // startCup copies the name of the profile in slot currentLevel into racerNames[0].
        Level.currentLevel = 2;
        Level.startCup(0);
        assertEquals("ACE", Level.racerNames[0]);
        assertEquals(4, Level.racerNames.length);
        for (int i = 1; i < 4; i++) {
            assertEquals(true, Level.racerNames[i].length() > 0);
        }
    }
}
