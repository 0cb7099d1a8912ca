/*
 * Runs a MIDP game as one loop of static state shared with GameScene, GameMenu, Resources and
 * Setup. runLoop times each frame, tracks visibility, calls updateState and then flushFrame, and
 * sleeps to keep frames about 40 ms apart until state reaches STATE_EXIT, after which shutdown
 * frees meshes, sound and 3D resources. A mode change is requested with setNextState, which starts
 * bars sliding across the screen. updateState performs the switch (unload old mode, load new one)
 * once the countdown in fadeAlpha reaches zero, then starts the bars sliding back out. Startup
 * runs splash, then STATE_LOAD_ASSETS (splash images, then models and level files), then the menu.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public class MainCanvas extends GameCanvas {
    /**
     * Last visibility seen; comparing it with isShown() lets pause and stopCurrent fire once per
     * hide rather than every frame.
     */
    public static boolean isVisible;

    public static boolean paused;

    /**
     * Set by the constructor so static code such as flushFrame can paint; while it is null
     * flushFrame does nothing.
     */
    public static MainCanvas instance;

    public static SoundManager soundManager;

    /**
     * Obtained in runLoop; until then flushFrame skips painting.
     */
    public static Graphics graphics;

    /**
     * Only has an effect while the setting at settingsBools index 6 is also set.
     */
    public static boolean showDebug = false;

    /**
     * When set, entering STATE_GAME picks the level from the clock instead of currentLevelIndex.
     */
    public static boolean randomLevel;

    /**
     * True from the constructor until the first menu entry that has no saved record, which takes
     * the handleInput(13) path and then clears it.
     */
    public static boolean firstRun;

    /**
     * Skips only the GameScene and GameMenu painting; transition bars and the debug overlay are
     * still drawn.
     */
    public static boolean suppressDraw;

    public static Graphics3D graphics3D;

    public static int screenWidth;

    public static int screenHeight;

    public static int viewWidth;

    public static int viewHeight;

    /**
     * Subtracted from fadeAlpha per updateState; from the start value of 306 a transition lasts 11
     * calls (306 - 10 * 30 = 6, then clamped to 0).
     */
    public static final int FADE_STEP = 30;

    /**
     * Number of transition bars; updateBarHeight divides the screen height by it.
     */
    public static final int SHAKE_COUNT = 10;

    /**
     * Per-bar delay in fadeAlpha units, so bar i trails bar 0 by i * 5.
     */
    public static final int SHAKE_STEP = 5;

    /**
     * True while bars are sliding in to cover the screen, false while they slide out. paintScene
     * keeps drawing the bars while this is true even after fadeAlpha reaches 0, so the screen
     * stays covered until updateState switches mode.
     */
    public static boolean shakeInverted;

    /**
     * screenHeight / 10 + 1 so ten bars cover the full height despite integer division; for 320
     * pixels that is 33, and 10 * 33 = 330.
     */
    public static int shakeBarHeight;

    /**
     * fadeFrom and fadeTo are blended by bar 0's progress into fadeColor, the fill used for all
     * bars.
     */
    public static int fadeFrom;

    public static int fadeTo;

    public static int fadeColor;

    /**
     * Signed bar widths: negative values are drawn from the left edge, positive from the right.
     * Even indices are negative, so bars alternate sides.
     */
    public static int[] shakeOffsets = new int[10];

    public static int frameCounter;

    /**
     * state and nextState differ while a transition is pending.
     */
    public static int state;

    public static int nextState;

    /**
     * Transition countdown; any value above 0 means bars are moving (see isFading).
     */
    public static int fadeAlpha;

    public static final int STATE_NONE = 0;

    public static final int STATE_MENU = 1;

    public static final int STATE_GAME = 2;

    public static final int STATE_MESSAGE = 3;

    public static final int STATE_LOAD_ASSETS = 4;

    public static final int STATE_SPLASH = 5;

    public static final int STATE_EXIT = 6;

    /**
     * STATE_MESSAGE repaints its background and text only while this is set, then clears it and
     * nulls message, so later frames draw the progress bar over the retained screen.
     */
    public static boolean messageDirty;

    public static String message;

    public static boolean showProgress;

    public static final int PROGRESS_BAR_WIDTH = 100;

    public static final int PROGRESS_BAR_HEIGHT = 6;

    public static final int NO_FLAGS = 0;

    public static final int PROGRESS_BORDER_COLOR = 11711154;

    public static final int PROGRESS_TRACK_COLOR = 11711154;

    public static Texture[] splashFrames;

    /**
     * -1 means no splash frame shown yet; the first STATE_LOAD_ASSETS pass then advances to 0
     * without waiting.
     */
    public static int splashIndex;

    public static long splashStartTime;

    /**
     * Minimum time per splash frame in milliseconds; updateState compares against 2000L.
     */
    public static final int SPLASH_MIN_MS = 2000;

    /**
     * Background fill per splash frame, indexed by splashIndex, so it needs at least as many
     * entries as splashFrames.
     */
    public static int[] splashColors = new int[]{16777215, 16777215, 16777215, 16777215};

    /**
     * Key sequence given to GameUtil.matchKeySequence; a match skips the remaining splash frames
     * and starts loading.
     */
    public static int[] splashSkipCode = new int[]{1, 1, 2};

    /**
     * Target frame period; runLoop uses the literal 40 when sleeping.
     */
    public static final int FRAME_MS = 40;

    /**
     * Time spent on update plus paint in the current frame, measured from currentTimeMs.
     */
    public static long frameTimeMs;

    /**
     * Start-of-frame timestamp; also drives splash timing and the random level choice.
     */
    public static long currentTimeMs;

    /**
     * Milliseconds since the previous frame start, 0 on the first frame.
     */
    public static long deltaMs;

    public static long updateTimeMs;

    public static long renderTimeMs;

    /**
     * meshDrawCount is reset in flushFrame, while sectorCount and intersectCount are reset in
     * updateState. All of them are shown in the debug overlay.
     */
    public static int meshDrawCount;

    public static int sectorCount;

    public static long minUpdateMs;

    public static long maxUpdateMs;

    public static int intersectCount;

    /**
     * Indexes levelFiles, or arenaFiles when GameMenu.pendingAction is 514.
     */
    public static int currentLevelIndex;

    /**
     * Parallel to podNameIds, podScales, podSpeedMultipliers, podDamping and the pod*Stats arrays:
     * index i of each describes the same pod.
     */
    public static final String[] podModelFiles = new String[]{"pod06.m3g", "pod09.m3g", "pod08.m3g", "pod07.m3g"};

    public static final int[] podNameIds = new int[]{95, 96, 97, 98};

    public static final float[] podScales = new float[]{0.0005F, 0.0005F, 0.0005F, 0.0005F};

    /**
     * Loaded in this order into debrisMeshes, each at DEBRIS_SCALE.
     */
    public static final String[] debrisModelFiles = new String[]{"mine02.m3g", "diamond05.m3g", "rocket03.m3g", "boostArrow05.m3g", "smallDebree01.m3g", "podDebree01.m3g", "podDebree02.m3g"};

    public static final float DEBRIS_SCALE = 5.0E-4F;

    public static float[] podSpeedMultipliers = new float[]{1.1F, 1.1F, 1.1F, 1.1F};

    public static float[] emptyFloats = new float[0];

    public static float[] podDamping = new float[]{0.92F, 0.92F, 0.92F, 0.92F};

    public static SceneMesh[] podMeshes = null;

    public static SceneMesh[] debrisMeshes = null;

    /**
     * Sizes levelData, levelNames, levelTypes and levelDifficulties; arenaFiles sizes the arena
     * arrays in the same way.
     */
    public static final String[] levelFiles = new String[]{"01level01.lvl", "01level02.lvl", "01level03.lvl", "01level04.lvl", "02level01.lvl", "02level02.lvl", "02level03.lvl", "02level04.lvl", "03level01.lvl", "03level02.lvl", "03level03.lvl", "03level04.lvl", "04level01.lvl", "04level02.lvl", "04level03.lvl", "04level04.lvl"};

    public static final String[] arenaFiles = new String[]{"01arena01.lvl", "02arena01.lvl", "03arena01.lvl", "04arena01.lvl"};

    /**
     * Each entry is a two-byte big-endian count N followed by N * 32 bytes copied from the file.
     */
    public static byte[][] levelData = new byte[levelFiles.length][];

    public static String[] levelNames = new String[levelFiles.length];

    /**
     * Also counted into Level.typeCounts when the value is below its length.
     */
    public static int[] levelTypes = new int[levelFiles.length];

    public static float[] levelDifficulties = new float[levelFiles.length];

    public static byte[][] arenaData = new byte[arenaFiles.length][];

    public static String[] arenaNames = new String[arenaFiles.length];

    public static int[] arenaTypes = new int[arenaFiles.length];

    public static float[] arenaDifficulties = new float[arenaFiles.length];

    public static final int[] themePalette0 = new int[]{-14448, -7748, -2989231, -25999, -15724528};

    public static final int[] themePalette1 = new int[]{-1739446, -4036023, -80033, -23976, -15724528};

    public static final int[] themePalette2 = new int[]{-9152434, -5931154, -104115, -16299, -15724528};

    public static final int[] themePalette3 = new int[]{-5337501, -2119563, -2102954, -7425987, -15724528};

    /**
     * Four palettes of five colour values each, selected by index.
     */
    public static final int[][] themePalettes = new int[][]{themePalette0, themePalette1, themePalette2, themePalette3};

    public static final int[] tintColorsA = new int[]{10302758, 12281403, 3286304, 10843978};

    public static final int[] tintColorsB = new int[]{8899580, 4097155, 5575427, 7006934};

    public static final int[] tintColorsC = new int[]{14197097, 12281403, 3286304, 10843978};

    public static final int[] tintColorsD = new int[]{16777215, 16777215, 16777215, 16777215};

    public static final int[] shadeColorsA = new int[]{9713196, 8017717, 5322312, 3298126};

    public static final int[] shadeColorsB = new int[]{14906214, 12882788, 8939389, 4428422};

    public static final int[] shadeColorsC = new int[]{6758939, 5125662, 3481646, 1716526};

    public static final int[] paletteColors = new int[]{1807078, 1828451, 14673435, 15111963, 15080219, 8108774, 8119713, 14738303, 14924410, 14776183, 14934240, 13091779, 10920867, 8618112, 6644322, 4144702};

    public static final int[][][] levelLayouts = new int[][][]{
        {{0, 3, 2, 15, 0, 0}, {1, 13, 10, 4, 1, 1}, {0, 9, 13, 4, 0, 0}},
        {{0, 12, 0, 0, 2, 0}, {1, 1, 6, 15, 2, 1}, {0, 15, 11, 3, 3, 0}},
        {{2, 15, 15, 10, 4, 1}, {1, 0, 13, 10, 4, 0}, {0, 4, 3, 6, 3, 1}},
        {{3, 14, 11, 0, 5, 0}, {3, 9, 4, 9, 4, 1}, {2, 10, 15, 9, 5, 1}}
    };

    public static final int[] podSpeedStats = new int[]{256, 288, 320, 352};

    public static final int[] podHandlingStats = new int[]{256, 256, 256, 224};

    public static final int[] podArmourStats = new int[]{256, 160, 256, 320};

    public static final long TICK_INTERVAL = 20L;

    /**
     * Advanced by timeStep on every loop pass, so it counts frames times 50 rather than wall-clock
     * time.
     */
    public static long gameTime;

    public static long timeStep;

    public MainCanvas() {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        instance = this;
        suppressDraw = false;
        firstRun = true;
        gameTime = 0L;
        timeStep = 50L;
    }

    /**
     * Fetches the Graphics3D singleton and creates the polygon modes that shutdown later releases;
     * it leaves both state fields at STATE_NONE.
     */
    public boolean initialize() {
        graphics3D = Graphics3D.getInstance();
        SceneMesh.initPolygonModes();
        state = STATE_NONE;
        nextState = STATE_NONE;
        return true;
    }

    /**
     * Unloads menu and scene first, then destroys each non-null mesh and nulls its slot before
     * releasing polygon modes, sound and shared resources. Arrays are nulled, so a second call
     * skips the mesh loops.
     */
    public void shutdown() {
        GameMenu.unload();
        GameScene.unload();
        if (podMeshes != null) {
            for (int i = 0; i < podMeshes.length; i++) {
                if (podMeshes[i] != null) {
                    podMeshes[i].destroy();
                }
                podMeshes[i] = null;
            }
            podMeshes = null;
        }
        if (debrisMeshes != null) {
            for (int i = 0; i < debrisMeshes.length; i++) {
                if (debrisMeshes[i] != null) {
                    debrisMeshes[i].destroy();
                }
                debrisMeshes[i] = null;
            }
            debrisMeshes = null;
        }
        SceneMesh.releasePolygonModes();
        SoundManager.stopPlayers();
        SoundManager.shutdown();
        GameUtil.releaseResources();
        graphics3D = null;
        graphics = null;
    }

    /**
     * Owns the frame loop; it returns true whether it ends through STATE_EXIT or through an
     * exception, which is logged.
     */
    public boolean runLoop() {
        boolean isFirst = true;
        try {
            try {
                Thread.sleep(200L);
            } catch (Exception localException1) {
            }
            graphics = getGraphics();
            screenWidth = getWidth();
            screenHeight = getHeight();
            // Needs screenHeight, which is read just above.
            updateBarHeight();
            soundManager = new SoundManager();
            state = STATE_SPLASH;
            nextState = STATE_SPLASH;
            GameMenu.initState();
            isVisible = false;
            do {
                // Negating the old timestamp and adding the new one yields the elapsed time
                // without a temporary variable; the first frame forces 0 because there is no
                // previous timestamp.
                deltaMs = -currentTimeMs;
                currentTimeMs = System.currentTimeMillis();
                if (isFirst) {
                    deltaMs = 0L;
                    isFirst = false;
                } else {
                    deltaMs += currentTimeMs;
                }
                // On hide, the game is paused and sound stopped once; showing again only updates
                // the flag.
                if ((!isShown()) && (isVisible)) {
                    isVisible = false;
                    pause();
                    SoundManager.stopCurrent();
                } else if ((isShown()) && (!isVisible)) {
                    isVisible = true;
                }
                GameUtil.updateKeyStates();
                gameTime += timeStep;

                // Same negate-then-add pattern as deltaMs, timing updateState alone.
                updateTimeMs = -System.currentTimeMillis();
                updateState();
                updateTimeMs += System.currentTimeMillis();
                flushFrame();
                frameTimeMs = System.currentTimeMillis() - currentTimeMs;
                // No pacing while GameScene.recording is set, so frames run back to back.
                if (!GameScene.recording) {
                    // With this setting the loop always sleeps at least 5 ms plus the remainder to
                    // 40 ms; without it, it sleeps only when under 40 ms. A 30 ms frame sleeps 15
                    // ms here and 10 ms otherwise.
                    if (Setup.settingsBools[4]) {
                        long sleepMs = 40L - frameTimeMs;
                        if (sleepMs < 0L) {
                            sleepMs = 0L;
                        }
                        try {
                            Thread.sleep(5L + sleepMs);
                        } catch (Exception localException2) {
                        }
                    } else if (frameTimeMs < 40L) {
                        try {
                            Thread.sleep(40L - frameTimeMs);
                        } catch (Exception localException3) {
                        }
                    }
                }
            } while (state != STATE_EXIT);
            shutdown();
        } catch (Exception ex) {
            Main.log("destroy: " + ex.toString());
        }
        return true;
    }

    /**
     * Only records the target and starts the covering transition; updateState does the switch.
     * STATE_EXIT passes the two colours in the opposite order.
     */
    public static void setNextState(int newState) {
        nextState = newState;
        if (nextState == STATE_EXIT) {
            startFade(true, 16777215, 0);
        } else {
            startFade(true, 0, 16777215);
        }
    }

    /**
     * Called once per frame. While a change is pending, the current mode is not updated and the
     * switch waits for fadeAlpha to reach 0. The exception is STATE_LOAD_ASSETS, which switches
     * immediately. While state is STATE_MESSAGE no switch happens here and only updateFade runs.
     * updateFade runs after either branch.
     */
    public static void updateState() {
        frameCounter += 1;
        sectorCount = 0;
        intersectCount = 0;
        if ((state != nextState) && (state != STATE_MESSAGE)) {
            if ((nextState == STATE_LOAD_ASSETS) || (fadeAlpha == 0)) {
                GameUtil.collectAndSleep(500);
                // The old mode is unloaded before the new one loads, with a collection pass on
                // each side of the switch.
                if (state == STATE_GAME) {
                    GameScene.unload();
                }
                if (state == STATE_MENU) {
                    GameMenu.unload();
                }
                if (nextState == STATE_GAME) {
                    GameUtil.keyRepeatEnabled = false;
                    viewWidth = screenWidth;
                    if (Setup.settingsBools[8]) {
                        viewHeight = screenHeight;
                    } else {
                        // 192/256 of the screen height, e.g. 320 becomes 240.
                        viewHeight = (screenHeight * 192 >> 8);
                    }
                    if (randomLevel) {
                        Level.musicTrack = 0;
                        // The clock shifted by 4 modulo the level count picks the level; 1003
                        // gives 1003 % 16 = 11. abs keeps the index non-negative.
                        Level.selectedIndex = Math.abs((int) ((currentTimeMs >> 4) % levelData.length));
                        Level.trackClass = levelTypes[Level.selectedIndex];
                        GameScene.startRace(true);
                    } else if (GameMenu.pendingAction != 514) {
                        Level.selectedIndex = currentLevelIndex;
                        // Low two bits of the index, so index 6 gives track 2.
                        Level.musicTrack = (currentLevelIndex & 3);
                        Level.trackClass = levelTypes[currentLevelIndex];
                        GameScene.startRace(false);
                    } else {
                        Level.selectedIndex = currentLevelIndex;
                        Level.musicTrack = (currentLevelIndex & 3);
                        Level.trackClass = arenaTypes[currentLevelIndex];
                        GameScene.loadRace(false, arenaData[currentLevelIndex], arenaNames[currentLevelIndex]);
                    }
                } else if (nextState == STATE_MENU) {
                    GameUtil.keyRepeatEnabled = true;
                    GameMenu.load();
                    // Three entries: after a saved record, on the very first menu entry, or the
                    // normal return from a game.
                    if (GameScene.recordSaved) {
                        GameMenu.handleInput(9);
                        GameScene.recordSaved = false;
                    } else if (firstRun) {
                        GameMenu.returnScreenA = 1;
                        GameMenu.returnScreenB = 1;
                        GameMenu.confirmed = true;
                        GameMenu.handleInput(13);
                        firstRun = false;
                    } else {
                        GameMenu.onReturnFromGame();
                    }
                }
                // For STATE_EXIT no reveal transition starts, and runLoop ends after this frame.
                state = nextState;
                GameUtil.collectAndSleep(500);
                if (state != STATE_EXIT) {
                    startFade(false, 16777215, 0);
                }
            }
        } else {
            switch (state) {
                case STATE_GAME:
                    GameScene.update();
                    break;
                case STATE_MENU:
                    GameMenu.update();
                    break;
                case STATE_SPLASH:
                    // Paints the splash background before the slow loading below.
                    flushFrame();
                    Language.loadLanguageList();
                    Resources.beginLoading(4, false, true, null);
                    // When settings cannot be read, defaults are written; highscores are handled
                    // the same way.
                    if (!Setup.readSettings()) {
                        Setup.writeSettings();
                    }
                    // -1 at settingsInts index 10 leaves the language unselected and sets
                    // forceMenu; any other value selects that language and builds the strings.
                    if (Setup.settingsInts[10] == -1) {
                        Resources.advanceStep();
                        GameMenu.forceMenu = true;
                    } else {
                        Language.selectLanguage(Setup.settingsInts[10]);
                        GameUtil.initStrings();
                        GameMenu.forceMenu = false;
                    }
                    if (!Setup.readHighscore()) {
                        Setup.writeHighscore();
                    }
                    for (int i = 0; i < 4; i++) {
                        Setup.readProfile(i);
                    }
                    GameUtil.loadKeyBindings();
                    Level.currentLevel = Setup.settingsInts[11];
                    splashFrames = Resources.loadTextures("splash.dat", Resources.splashNames);
                    Resources.endLoading();
                    // Because the target is STATE_LOAD_ASSETS, the next frame switches without
                    // waiting for the bars.
                    setNextState(STATE_LOAD_ASSETS);
                    splashIndex = -1;
                    break;
                case STATE_LOAD_ASSETS:
                    GameUtil.sequenceActive = true;
                    // Each frame, the key sequence is checked before the timing test so a skip can
                    // cut a frame short.
                    boolean skipped = GameUtil.matchKeySequence(splashSkipCode);
                    // each splash frame stays for at least two seconds unless skipped
                    if ((currentTimeMs - splashStartTime < 2000L) && (splashIndex >= 0) && (!skipped)) {
                        break;
                    }
                    splashStartTime = currentTimeMs;
                    splashIndex += 1;
                    // Returns until every splash frame has been shown. After the last one, or on a
                    // skip, the rest of this case loads all assets within this single call.
                    if ((splashIndex < splashFrames.length) && (!skipped)) {
                        break;
                    }
                    GameUtil.sequenceActive = false;
                    Resources.unloadTextures(splashFrames);
                    splashFrames = null;

                    // One step per level, arena, pod and debris file plus one; with the shown
                    // arrays, 1 + 16 + 4 + 4 + 7 = 32.
                    int totalAssets = 1 + levelFiles.length + arenaFiles.length + podModelFiles.length + debrisModelFiles.length;
                    Resources.beginLoading(totalAssets, true, false, null);

                    podMeshes = new SceneMesh[podModelFiles.length];
                    for (int i = 0; i < podModelFiles.length; i++) {
                        DataInputStream stream = Resources.openResource(podModelFiles[i]);
                        podMeshes[i] = SceneMesh.load(stream, podScales[i]);
                        Resources.closeResource(stream);
                    }

                    debrisMeshes = new SceneMesh[debrisModelFiles.length];
                    for (int i = 0; i < debrisModelFiles.length; i++) {
                        DataInputStream stream = Resources.openResource(debrisModelFiles[i]);
                        debrisMeshes[i] = SceneMesh.load(stream, DEBRIS_SCALE);
                        Resources.closeResource(stream);
                    }

                    // Cleared before the level loop counts levels per type.
                    for (int i = 0; i < Level.typeCounts.length; i++) {
                        Level.typeCounts[i] = 0;
                    }

                    byte[] nameBuffer = new byte[32];
                    for (int i = 0; i < levelFiles.length; i++) {
                        Resources.setProgress(0, false);
                        try {
                            DataInputStream stream = Resources.openResource(levelFiles[i]);
                            // Layout: short N, then N * 32 bytes, a 32-byte name, an int type and
                            // a float difficulty. N is written back as two big-endian bytes so
                            // levelData keeps the header; N = 3 gives 2 + 96 = 98 bytes.
                            short mapId = stream.readShort();
                            int dataLen = 2 + mapId * 8 * 4;
                            levelData[i] = new byte[dataLen];
                            levelData[i][0] = (byte) ((mapId & 0xFF00) >> 8);
                            levelData[i][1] = (byte) (mapId & 0xFF);
                            for (int j = 2; j < dataLen; j++) {
                                levelData[i][j] = stream.readByte();
                            }
                            try {
                                // All 32 name bytes are always read to stay aligned with the
                                // fields after them, but the length stops at the first zero byte,
                                // or stays 32 if there is none.
                                int nameLen = nameBuffer.length;
                                for (int k = 0; k < nameBuffer.length; k++) {
                                    nameBuffer[k] = stream.readByte();
                                    if ((nameBuffer[k] == 0) && (nameLen == nameBuffer.length)) {
                                        nameLen = k;
                                    }
                                }
                                levelNames[i] = new String(nameBuffer, 0, nameLen);
                                levelTypes[i] = stream.readInt();
                                levelDifficulties[i] = stream.readFloat();
                                if (levelTypes[i] < Level.typeCounts.length) {
                                    Level.typeCounts[levelTypes[i]] += 1;
                                }
                            } catch (Exception localException1) {
                                // Used when the name, type or difficulty cannot be read; the type
                                // falls back to the index's low two bits and the difficulty keeps
                                // its previous value.
                                levelNames[i] = new String("Noname " + i);
                                levelTypes[i] = (i & 0x3);
                            }
                            Resources.closeResource(stream);
                        } catch (Exception ex) {
                            // If opening or reading the header fails, the entry keeps what it held
                            // before, and progress still advances.
                            Main.log("Load level exception: " + ex.toString());
                        }
                        Resources.advanceStep();
                    }

                    // Same format as the levels, but arena types are not counted into
                    // Level.typeCounts.
                    for (int i = 0; i < arenaFiles.length; i++) {
                        Resources.setProgress(0, false);
                        try {
                            DataInputStream stream = Resources.openResource(arenaFiles[i]);
                            short mapId = stream.readShort();
                            int dataLen = 2 + mapId * 8 * 4;
                            arenaData[i] = new byte[dataLen];
                            arenaData[i][0] = (byte) ((mapId & 0xFF00) >> 8);
                            arenaData[i][1] = (byte) (mapId & 0xFF);
                            for (int j = 2; j < dataLen; j++) {
                                arenaData[i][j] = stream.readByte();
                            }
                            try {
                                int nameLen = nameBuffer.length;
                                for (int k = 0; k < nameBuffer.length; k++) {
                                    nameBuffer[k] = stream.readByte();
                                    if ((nameBuffer[k] == 0) && (nameLen == nameBuffer.length)) {
                                        nameLen = k;
                                    }
                                }
                                arenaNames[i] = new String(nameBuffer, 0, nameLen);
                                arenaTypes[i] = stream.readInt();
                                arenaDifficulties[i] = stream.readFloat();
                            } catch (Exception localException2) {
                                arenaNames[i] = new String("Noname " + i);
                                arenaTypes[i] = (i & 0x3);
                            }
                            Resources.closeResource(stream);
                        } catch (Exception ex) {
                            Main.log("Load level exception: " + ex.toString());
                        }
                        Resources.advanceStep();
                    }
                    GameUtil.glyphSprites = Resources.loadTextures("fonts.dat", Resources.fontNames);
                    Resources.endLoading();
                    setNextState(STATE_MENU);
                    break;
            }
        }
        updateFade();
    }

    /**
     * Resets the mesh counter before painting so it covers one frame. It repeats the visibility
     * check because it is also called from inside updateState. flushGraphics then pushes the
     * GameCanvas off-screen buffer to the display.
     */
    public static void flushFrame() {
        meshDrawCount = 0;
        if (instance != null) {
            if ((!instance.isShown()) && (isVisible)) {
                isVisible = false;
                pause();
                SoundManager.stopCurrent();
            } else if ((instance.isShown()) && (!isVisible)) {
                isVisible = true;
            }
            if (graphics != null) {
                instance.paintScene(graphics);
                instance.flushGraphics();
            }
        }
    }

    public void paintScene(Graphics g) {
        // Resets any clip left by the previous frame.
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
            case STATE_GAME:
                if (!suppressDraw) {
                    GameScene.paint(g);
                }
                break;
            case STATE_MENU:
                if (!suppressDraw) {
                    GameMenu.paint(g);
                }
                break;
            case STATE_SPLASH:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case STATE_MESSAGE:
                Font fo;
                int y;
                if (messageDirty) {
                    messageDirty = false;
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (message != null) {
                        fo = GameUtil.getFontStyle(0);
                        y = fo.stringWidth(message);
                        int h = (fo.getHeight());
                        g.setFont(fo);
                        g.setColor(0);
                        // Shift binds looser than minus, so this centres the text: (screenWidth -
                        // width) / 2. Anchor 20 is TOP | LEFT.
                        g.drawString(message, screenWidth - y >> 1, screenHeight - h >> 1, 20);
                        message = null;
                    }
                }
                if ((Resources.progressBase > 0) && (showProgress)) {
                    // Progress is in 1/256 units: step per finished load plus a fraction of one
                    // step. With 32 steps, step = 8; loadCount 10 and progress 128 give 80 + 4 =
                    // 84, drawn as 84 * 100 >> 8 = 32 pixels of the 100-pixel bar.
                    int step = 256 / Resources.progressBase;
                    y = step * Resources.loadCount;
                    int extra = step * Resources.progress >> 8;
                    // Bar is centred horizontally, 29 pixels above the bottom.
                    int bx = screenWidth - 100 >> 1;
                    int by = screenHeight - 29;
                    int total = y + extra;
                    if (total > 256) {
                        total = 256;
                    }
                    g.setColor(11711154);
                    g.fillRect(bx, by, 100, 6);
                    g.setColor(0);
                    g.fillRect(bx, by, total * 100 >> 8, 6);
                    g.setColor(11711154);
                    g.drawRect(bx, by, 100, 6);
                    // Each preview text is drawn once and consumed, and previewY moves down by its
                    // height plus 2, so the next preview goes below it.
                    if (Resources.previewData != null) {
                        int px = screenWidth - GameUtil.getTextLength(Resources.previewData) >> 1;
                        GameUtil.drawEncodedText(g, Resources.previewData, px, Resources.previewY);
                        Resources.previewY += GameUtil.getTextHeight(Resources.previewData) + 2;
                        Resources.previewData = null;
                    }
                }
                break;
            case STATE_LOAD_ASSETS:
                if ((splashFrames != null) && (splashIndex >= 0) && (splashIndex < splashFrames.length)) {
                    g.setColor(splashColors[splashIndex]);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    splashFrames[splashIndex].setPosition(screenWidth - splashFrames[splashIndex].getWidth2() >> 1,
                            screenHeight - splashFrames[splashIndex].getHeight2() >> 1);
                    splashFrames[splashIndex].paint(g);
                }
                break;
        }
        // Bars are drawn over the mode's content, except in STATE_MESSAGE.
        if (((fadeAlpha > 0) || (shakeInverted)) && (state != STATE_MESSAGE)) {
            drawShakeBars(g);
        }
        if ((Setup.settingsBools[6]) && (showDebug)) {
            // Proportional, plain, small system font.
            Font font = Font.getFont(64, 0, 8);
            g.setFont(font);
            int yy = 0;
            int fontHeight = font.getHeight();
            g.setColor(16777215);
            g.drawString("U: " + updateTimeMs + "ms (" + minUpdateMs + " - " + maxUpdateMs + " - " + intersectCount + ")", 0, yy, 20);
            yy += fontHeight;
            g.drawString("R: " + renderTimeMs + "ms", 0, yy, 20);
            yy += fontHeight;
            g.drawString("M: " + meshDrawCount, 0, yy, 20);
            yy += fontHeight;
            g.drawString("Sct: " + sectorCount, 0, yy, 20);
            yy += fontHeight;
            g.drawString("KMesh.RefCnt: " + SceneMesh.liveCount, 0, yy, 20);
            yy += fontHeight;
            g.drawString("KTexture.RefCnt: " + Texture.textureCount, 0, yy, 20);
            yy += fontHeight;
            g.drawString("inputStatDown: " + GameUtil.heldKeys, 0, yy, 20);
            yy += fontHeight;
            g.drawString("inputStat: " + GameUtil.pressedKeys, 0, yy, 20);
        }
    }

    // horizontal bars sliding in from alternating sides during a transition
    private static void drawShakeBars(Graphics g) {
        // Rows are stacked from the top, one bar height each.
        int y = 0;
        g.setColor(fadeColor);
        for (int i = 0; i < shakeOffsets.length; i++) {
            if (shakeOffsets[i] < 0) {
                g.fillRect(0, y, -shakeOffsets[i], shakeBarHeight);
            } else {
                g.fillRect(screenWidth - shakeOffsets[i], y, shakeOffsets[i], shakeBarHeight);
            }
            y += shakeBarHeight;
        }
    }

    /**
     * Starting at 256 plus 10 * 5 = 306 leaves room for each bar's delay, so the last bar (delay
     * 45) still covers its whole range before fadeAlpha reaches 0.
     */
    private static void startFade(boolean inverted, int from, int to) {
        shakeInverted = inverted;
        fadeAlpha = 256 + shakeOffsets.length * SHAKE_STEP;
        fadeFrom = from;
        fadeTo = to;
    }

    /**
     * Callers can check this to wait for a transition to end.
     */
    public static boolean isFading() {
        return fadeAlpha > 0;
    }

    /**
     * For each bar, fadeAlpha minus that bar's delay is clamped to 0..256 and falls from 256 to 0.
     * Bar 0's value blends the fade colour. For a covering transition the value is flipped to 256
     * - v so the bar grows. It is then passed through GameUtil.evalPolynomial and scaled by
     * screenWidth / 256; a value of 128 on a 240-pixel screen gives 120. Even bars store the
     * negated width.
     */
    private static void updateFade() {
        if (fadeAlpha > 0) {
            fadeAlpha -= FADE_STEP;
            if (fadeAlpha < 0) {
                fadeAlpha = 0;
            }
            for (int i = 0; i < shakeOffsets.length; i++) {
                boolean parity = (i & 1) == 0;
                int shaked = fadeAlpha - i * SHAKE_STEP;
                if (shaked > 256) {
                    shaked = 256;
                }
                if (shaked < 0) {
                    shaked = 0;
                }
                if (i == 0) {
                    fadeColor = GameUtil.blendColor(fadeFrom, fadeTo, shaked);
                }
                if (shakeInverted) {
                    shaked = 256 - shaked;
                }
                shaked = GameUtil.evalPolynomial(shaked);
                shaked = shaked * screenWidth >> 8;
                if (parity) {
                    shakeOffsets[i] = (-shaked);
                } else {
                    shakeOffsets[i] = shaked;
                }
            }
        }
    }

    private static void updateBarHeight() {
        shakeBarHeight = (screenHeight / SHAKE_COUNT + 1);
    }

    /**
     * Clears key state so no key stays held. The game scene is paused only while in or entering a
     * game whose level is not completed.
     */
    public static void pause() {
        GameUtil.resetKeyStates();
        if (((state == STATE_GAME) || (nextState == STATE_GAME)) && (!Level.completed)) {
            GameScene.setPaused(true);
        }
    }

    /**
     * Returns frame-based time, see gameTime.
     */
    public static long getGameTime() {
        return gameTime;
    }

    public void keyPressed(int keyCode) {
        GameUtil.onKeyDown(keyCode);
    }

    public void keyReleased(int keyCode) {
        GameUtil.onKeyUp(keyCode);
    }

    /**
     * Called by the platform when the canvas leaves the screen; this pauses without waiting for
     * the loop's visibility check.
     */
    public void hideNotify() {
        pause();
    }
}
