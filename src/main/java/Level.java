// race and championship state shared by the menu, the race and the karts
public class Level {
    // the race being set up: track or arena, its class (0..3) and its music (0..3)
    public static int selectedIndex;

    public static int trackClass;

    public static int musicTrack;

    // tracks of each class, counted at load: the races of each cup
    public static int[] typeCounts = new int[4];

    // active profile slot, -1 = none
    public static int currentLevel = -1;

    // tier of the mystery pickup's effects, from the class raced
    public static int pickups;

    // championship: in progress, cup, races done, points, standings
    public static boolean rewardPending;

    public static int rewardLevel;

    public static int rewardCount;

    public static int[] scores = new int[4];

    public static int[] sortedScores = new int[4];

    public static int[] sortOrder = new int[4];

    public static int[] bonusScores = new int[4];

    public static int playerRank;

    // [0] the player's profile name, [1..3] the CPU racers
    public static String[] racerNames = new String[]{"", "VOLT", "RAZOR", "NOVA"};

    // cup points for each finishing place
    public static final int[] cupPoints = new int[]{10, 6, 3, 1};

    // the race in progress
    public static boolean completed;

    public static boolean unlocked;

    public static int finishedCount;

    public static int lapsTotal = 4;

    public static int[] finishOrder = new int[4];

    public static long bestTimeMs;

    public static long roundBestMs;

    public static String leaderName;

    // live ranking: a key per racer, sorted with the racers' slots; the player's place
    public static int[] sortKeys = new int[4];

    public static int[] slotIds = new int[4];

    public static int rankIndex;

    public static void startCup(int cup) {
        // The cup number is not read here. currentLevel must already name a profile, since -1
        // would index outside profileNames.
        racerNames[0] = Setup.profileNames[currentLevel];
    }

    public static void reset() {
        completed = false;
        unlocked = false;
        finishedCount = 0;
        rankIndex = 0;
        leaderName = null;
        // One hour in milliseconds, so the first real lap time is always lower.
        bestTimeMs = 3600000L;
        roundBestMs = 3600000L;
        for (int i = 0; i < slotIds.length; i++) {
            // Slot i is racer i again after a reset, so racerNames and slotIds line up before the
            // first sort.
            slotIds[i] = i;
            sortKeys[i] = 0;
            finishOrder[i] = -1;
        }
    }

    public static void applyDifficulty(int difficulty) {
        pickups = difficulty;
    }

    // sorts the slots by their keys, highest first, and finds the player's place
    public static void sortRanking() {
        for (int i = 0; i < sortKeys.length; i++) {
            for (int j = i + 1; j < sortKeys.length; j++) {
                // Keys and slots are swapped together, so slotIds[i] keeps naming the racer whose
                // key is sortKeys[i].
                if (sortKeys[i] < sortKeys[j]) {
                    int key = sortKeys[i];
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = key;
                    int slot = slotIds[i];
                    slotIds[i] = slotIds[j];
                    slotIds[j] = slot;
                }
            }
        }
        for (int i = 0; i < slotIds.length; i++) {
            // Slot 0 is the player, and rankIndex 0 means first place. Sorting only permutes
            // slotIds, so after a reset exactly one entry is 0.
            if (slotIds[i] == 0) {
                rankIndex = i;
            }
        }
    }
}
