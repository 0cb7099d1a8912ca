/*
 * Runs one race session on static state shared with Level, Setup, MainCanvas and the actor
 * classes. startRace or loadRace builds the track, camera, light, karts and pooled item actors
 * into the sprites array, and the find and place methods rely on its index ranges. update then
 * advances one frame: actors, pair collisions, camera, ranking, pickup placement, mode rules, race
 * clock and the intro, countdown, race and finish states. paint draws the 3D view with the HUD,
 * message, result and pause overlays, and unload releases it all, leaving sprites null until the
 * next load. The game mode is a bit set, and most branches test single flags rather than whole
 * mode values.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;

public class GameScene
{

    /**
     * HINT_FRAMES shifted left by two is the step of 32 per update that fades hintAlpha between 0
     * and 256, so the message panel opens or closes in eight updates.
     */
    public static final int    ROUND_FRAMES          = 32, HINT_FRAMES = 8;
    public static boolean      messageActive;
    /**
     * Opening fraction of the message panel on a 0..256 scale; paintGameModeInstructions turns it
     * into a band height, and the countdown state can only be entered once it is back at 0.
     */
    public static int          hintAlpha             = 0;
    /**
     * Message layout in pixels: messageBaseY is 160/256 of the screen height, messageLimitY is
     * that minus 50 and bounds the visible text, messageY is the panel height, and messageScroll
     * runs from 0 to messageScrollMax in steps of 4.
     */
    public static int          messageY, messageBaseY, messageScroll, messageScrollMax, messageHeight,
            messageLimitY;
    //
    public static boolean      paused                = false;
    /**
     * pauseFade runs 0..256 in steps of 32 as the pause band opens or closes; pauseIndex is the
     * highlighted entry, 0 to resume and 1 to quit, clamped to that range by updatePauseMenu.
     */
    public static int          pauseFade             = 0, pauseIndex = 0;
    /**
     * Only the low five bits are read, as a 32-frame cycle for the pulsing highlight colour of the
     * pause menu.
     */
    public static int          pulseCounter          = 0;

    public static final float  GRAVITY               = 0.2455f;
    /**
     * Gravity converted once into the fixed-point form that GameUtil uses for actor positions.
     */
    public static int          gravityFixed          = GameUtil.toFixed( GRAVITY );

    public static final int    PLAYER_SLOTS          = 4;
    public static final int    TRACK_VARIANTS        = 41;

    public static final int    BOOST_SLOTS           = 8;
    public static final int    LANE_SLOTS            = 4;

    public static final int    SPEED_LEVELS          = 4;
    public static final int    STEER_LEVELS          = 4;

    public static final int    HUD_SPACING           = 10;

    public static final int    RESULT_LINES          = 8;
    public static final int    HUD_ROWS              = 10;

    public static final int    RESULT_HEIGHT         = 20;
    public static final int    HUD_WIDTH             = 340;
    public static final int    HUD_BAND_HEIGHT       = 80;
    public static final int    HUD_BOTTOM            = HUD_BAND_HEIGHT;

    public static final int    MESSAGE_HEIGHT        = 60;
    public static final int    HINT_HEIGHT           = 30;

    /**
     * Column offsets in pixels installed as GameUtil.tabStops for the race and removed in unload;
     * result rows written as rank, tab, name, tab, time fall into these three columns.
     */
    public static final int[]  TAB_STOPS             = {
            0, 15, 80
    };
    public static final int    TIME_SCALE            = 128;
    // GAMEMODE AND GAMESTATE
    public static final int    MODE_NORMAL           = 0, MODE_ALT = 1;
    /**
     * gameState values: -1 right after loading, 0 for the intro fly-in, 1 for the start countdown,
     * then STATE_RACE and STATE_FINISH.
     */
    public static final int    STATE_RACE            = 130, STATE_FINISH = 131;

    /**
     * Single-bit flags combined into the mode values below; tests such as (gameMode & FLAG_32)
     * pick behaviour for every mode that carries the bit.
     */
    public static final int    FLAG_16               = 0x0010, FLAG_32 = 0x0020, FLAG_64 = 0x0040, FLAG_128 = 0x0080,
            FLAG_256 = 0x0100, FLAG_512 = 0x0200, FLAG_1024 = 0x0400;

    /**
     * Because + binds tighter than |, the values are single race 0x400, championship 0x401, arena
     * 0x202, time attack 0x303, tutorial 0x124, demo 0x30, campaign 0x70 and bonus 0xF0. So
     * FLAG_32 is set for tutorial, demo, campaign and bonus; FLAG_256 for time attack and
     * tutorial, which spawn no rivals; FLAG_1024 for the two race modes with the start bar;
     * FLAG_128 only for bonus.
     */
    public static final int    MODE_SINGLE_RACE      = FLAG_1024, MODE_CHAMPIONSHIP = FLAG_1024 | MODE_NORMAL + 1,
            MODE_ARENA = FLAG_512 | MODE_NORMAL + 2, MODE_TIME_ATTACK = FLAG_512 | FLAG_256 | MODE_NORMAL + 3,
            MODE_TUTORIAL = FLAG_256 | FLAG_32 | MODE_NORMAL + 4, MODE_DEMO = FLAG_16 | FLAG_32 | MODE_NORMAL,
            MODE_CAMPAIGN = FLAG_16 | FLAG_32 | FLAG_64 | MODE_NORMAL, MODE_BONUS = FLAG_16 | FLAG_32 | FLAG_64 | FLAG_128;
    /**
     * When true, update advances only item actors (actorType 2), so the karts stand still;
     * tutorial step 0 sets it and step 6 clears it.
     */
    public static boolean      leadersOnly           = false;
    public static int          gameMode              = MODE_NORMAL;
    public static int          gameState;
    /**
     * aiEnabled lets the racer behind Level.rankIndex fire queued actions on a timer; loadRace
     * sets it for track class 2 and above outside arena, and aiTimer counts frames to the next
     * trigger.
     */
    public static boolean      aiEnabled             = false;
    public static int          aiTimer               = 0;
    /**
     * Frame counter of the current gameState: 120 intro frames in state 0, then ten-frame gaps
     * between countdown numbers in state 1.
     */
    public static int          stateTimer            = 0;
    /**
     * Countdown steps left in state 1; it starts at 3 and the race begins when it drops below 0.
     */
    public static int          stateStep             = 0;
    /**
     * In state 0 this is the intro progress from 0 to 1, eased by cubicEase; in the tutorial race
     * it keeps growing and updateFlyby reads it as radians for the follow orbit.
     */
    public static float        cameraAngle;
    /**
     * True from loading until the very end of the first update, so that frame snaps the chase
     * camera instead of easing it and skips the pause branch.
     */
    public static boolean      freshStart;

    /**
     * Start-bar fill on a 0..256 scale, driven during the countdown: +24 per update while key
     * index 2 is held, -12 otherwise.
     */
    public static int          barProgress           = 0;

    /**
     * Permutation of grid positions 0..3 read per racer: position p puts a kart 8p units back, on
     * lane 0 for even p and lane 2 for odd p.
     */
    public static int[]        spawnOrder            = new int[ 4 ];
    public static LevelLoader        levelLoader;
    public static float        startAngle;
    /**
     * Bit n stands for segment n near the player: the player's own segment mask plus the next
     * three segments, or every bit in FLAG_32 modes. explode spawns debris only for karts inside
     * it.
     */
    public static long         sectorMask;
    /**
     * Per-race copies of the shared item meshes in MainCanvas.debrisMeshes, one per pooled actor;
     * unload destroys them.
     */
    public static SceneMesh[]      shotMeshes, boostMeshes, seekerMeshes, fuseMeshes, sparkMeshes, debrisMeshes;

    public static SceneMesh        gateMesh;
    /**
     * Index in sprites of the first actor of each item pool, recorded while loadRace fills the
     * array; findItem uses them to bound its search.
     */
    public static int          shotStart, boostStart, seekerStart, sparkStart, debrisStart;
    /**
     * flashAlpha is set to 256 at each countdown step, with flashColor red for the numbers and
     * green for the start.
     */
    public static int          flashAlpha, flashColor;
    // CAMERA
    public static Camera       camera;

    /**
     * Field of view in degrees; update moves fovCurrent 5% of the gap toward fovTarget each frame
     * and reapplies the perspective while they differ.
     */
    public static float        fovCurrent, fovTarget;
    /**
     * Fixed-point vectors with 65536 per unit: cameraPos is the eye, cameraTarget the look-at
     * point, and shakeOffset the random shake added to the eye each frame.
     */
    public static int[]        cameraPos             = { 1000, 1000, 0 }, cameraTarget =
            { -1000, -1000, 0 },
            aimPos = { 500, 500, 0 }, shakeOffset = { 0, 0, 0 };
    /**
     * Frames of camera shake left; explode sets it to 32.
     */
    public static int          shakeTimer            = 0;
    /**
     * cameraTilt eases 30% per frame toward tiltTarget in degrees and is passed as the roll to
     * setNodeFrameFixed; tiltTimer counts frames until tiltTarget drops back to 0.
     */
    public static float        cameraTilt, tiltTarget, tiltTimer;
    /**
     * Far clip distance, 100 plus 50 per step of settingsInts[2], used in every setPerspective
     * call.
     */
    public static float        farClip;
    /**
     * In the 65536-per-unit scale HEIGHT_OFFSET is 4 units above the kart and LOOK_AHEAD is 10
     * units along it.
     */
    public static final int    HEIGHT_OFFSET         = 262144,
            LOOK_AHEAD = 655360;
    public static boolean      dirtyFlag;
    public static final int    PUSH_DISTANCE         = 655360;
    public static final float  CAMERA_SPEED          = 10f;
    // NAV
    public static boolean      trackReady;
    /**
     * seekDistance is the end point's distance from the focused actor when a fly-by cut starts,
     * focusIndex the sprites index the camera watches, and focusMode one of the FOCUS_ values.
     */
    public static int          seekDistance, focusIndex, focusMode;
    /**
     * Segment whose arrival by the focused actor triggers the next fly-by cut.
     */
    public static int          seekSegment;
    /**
     * Smallest progress ratio reached in the current cut, with 65536 meaning 1.0; accepting only
     * smaller values keeps the camera moving one way.
     */
    public static int          bestDist;
    /**
     * Start (A) and end (B) points of the current fly-by camera path, in fixed point.
     */
    public static int[]        seekPosA              = new int[ 3 ], seekPosB = new int[ 3 ];
    /**
     * Fly-by kinds: FOCUS_NONE and FOCUS_SIDE slide the eye from A to B, FOCUS_FOLLOW orbits the
     * focused actor at 10 units.
     */
    public static int          FOCUS_NONE            = 0, FOCUS_SIDE = 1, FOCUS_FOLLOW = 2;
    // LIGHT
    public static Light        light;
    /**
     * Light intensity: eased 40% per frame toward 1.0, or toward 0.7 while flashTimer runs;
     * explode spikes it to 10.
     */
    public static float        lightIntensity;
    /**
     * lightColor moves toward targetLightColor by GameUtil.blendColor with weight 64 once per
     * update.
     */
    public static int          lightColor, targetLightColor;
    public static boolean      lightFlashRed;
    /**
     * Frames the coloured light flash still lasts; when it reaches 0 the target colour returns to
     * white and the intensity to 1.0.
     */
    public static int          flashTimer;
    // BG
    public static Texture[]     backgroundLayers;
    /**
     * Result of GameUtil.computeAngle, stored at the end of every update.
     */
    public static float        cameraHeading;
    /**
     * tipTimer counts frames a tip stays up; tipState is TIP_NONE, TIP_SHOWN, or TIP_PERSIST for
     * the countdown warning. Most show methods act only in TIP_NONE, so a shown tip is kept until
     * it expires.
     */
    public static int          tipTimer, tipState,
            TIP_NONE = 0, TIP_SHOWN = 1, TIP_MAX = 2, TIP_PERSIST = 3;
    /**
     * Frames until the next pickup placement attempt in the race; it fires when the value goes
     * below 0.
     */
    public static int          announceTimer;

    /**
     * One packed entry per fuse item: bits 8 and up hold the lane returned by placeItem, the low
     * byte holds the segment; itemAt unpacks it.
     */
    public static int[]        rankSlots             = new int[ PLAYER_SLOTS ];
    /**
     * Number of valid entries in slotSprites and slotKeys after collectShots.
     */
    public static int          activeCount;
    /**
     * Parallel lists filled by collectShots: sprites indices of enabled tier-1 shots and their
     * segments, sorted by segment.
     */
    public static int[]        slotSprites           = new int[ BOOST_SLOTS ],
            slotKeys = new int[ BOOST_SLOTS ];
    /**
     * Pausable race clock: while timerRunning, updateTimer adds the game time passed since
     * timerStart to elapsedMs.
     */
    public static boolean      timerRunning;
    public static long         timerStart;
    public static long         elapsedMs;

    public static Actor[]     sprites               = null;
    /**
     * recording is set in FLAG_64 modes from the first unpaused update; recordStart and recordEnd
     * time the run in wall-clock milliseconds.
     */
    public static boolean      recording;
    public static long         recordStart, recordEnd;
    /**
     * countdown starts at COUNTDOWN_FRAMES and drops once per paint; in demo, campaign and bonus
     * modes the session ends when it goes negative.
     */
    public static int          countdown, recordScore;
    public static boolean      recordSaved;
    public static final int    COUNTDOWN_FRAMES      = 1200;
    /**
     * Last percentage drawn on the bonus-mode wait screen, so that screen is redrawn only when the
     * number changes or during a fade.
     */
    public static int          loadPercent;

    /**
     * Pre-encoded strings for GameUtil.drawEncodedText, built in loadRace or rebuilt when their
     * value changes, and dropped in unload.
     */
    public static int[]
            readyText             = null, wrongWayText         = null,
            lapHeaderText         = null,
            lapCounterText        = null, positionHeaderText   = null,
            positionText          = null, scoreHeaderText      = null,
            scoreText             = null, timeText             = null,
            bestTimeText          = null, statusText           = null,
            lapTimeText           = null,
            resultTitle           = null;
    /**
     * One encoded row per finishing place, written by lapCompleted or the arena result code.
     */
    public static int[][]      resultLines           = new int[ 4 ][];
    public static int[]        resultFooter = null, resultLabelA         = null, resultLabelB = null,
            resultLabelC          = null,
            titleA                = null,
            titleB                = null, titleC               = null, titleD = null,
            resultHint            = null, extraTimeText        = null, resultMessage = null,
            tipText               = null;
    public static String       tipName               = null;
    public static int[]        message1              = null, messageText = null, message2 = null,
            introText             = null, upsideDownText       = null;
    // HUD
    public static int          hudX, hudTop, hudBottom, iconWidth,
            gaugeX, gaugeY, gaugeLeft, gaugeInner, gaugeBarHeight, gaugeBarY;
    public static Texture[]     hudIcons;
    /**
     * True while the player's HUD is drawn; it is false in FLAG_32 modes and cleared when the race
     * finishes.
     */
    public static boolean      playerRace;
    /**
     * lastAction mirrors the kart's pendingAction so a change restarts actionFlash, which blinks
     * the weapon icon for 32 paints; speedReading copies the kart's bounce value for the speed
     * gauge.
     */
    public static int          lastAction, actionFlash, speedReading;
    /**
     * Per-frame radar flags, cleared at the start of each update; rivalInSight is set when a rival
     * shares a segment bit with the player.
     */
    public static boolean      rivalInSight, missileIncoming;
    /**
     * Frames the new best lap text keeps flashing in the HUD; paintHud counts it down.
     */
    public static int          msgTimer;
    public static boolean      newRecord;
    // TIMING
    public static int          lapFlashTimer, textTimer;
    /**
     * In milliseconds: baseTimeMs comes from the level difficulty, lapBonusMs is the time credited
     * per lap in time attack, and deadlineMs is when time attack runs out.
     */
    public static long         baseTimeMs, lapBonusMs, deadlineMs;
    /**
     * Lap bonus factors in 256ths per track class, read with Level.trackClass; higher classes give
     * less time.
     */
    public static long[]       levelTimes            = {
            224L, 212L, 200L, 188L
    };
    /**
     * Arena end time on the race clock, 120 seconds after the first update.
     */
    public static long         deadlineEndMs;
    /**
     * Row of the player in the arena result table, flashed by paintResults.
     */
    public static int          playerRank;

    // EVENT
    public static final int    EVENT_CLEAR           = 0x0, EVENT_HIT = 0x8001, EVENT_TWO = 0x2,
            EVENT_THREE           = 0x3,
            EVENT_SPIN            = 0x8004, EVENT_FIVE = 0x5, EVENT_BOOST = 0x8006, EVENT_SHOT = 0x8007,
            EVENT_SHIELD          = 0x8008;
    /**
     * settingsBools[8] as it was before the tutorial forced it off; unload puts it back.
     */
    public static boolean      savedAssist;
    // HELP
    public static int          helpStep,
            helpTimer, helpLimit;
    /**
     * Tutorial HUD demo flags: helpFirst turns the icon display on, and helpBlink, helpOff and
     * helpAlt drive the radar, incoming and weapon icons.
     */
    public static boolean      helpShown, helpFirst, helpBlink,
            helpOff, helpAlt;
    /**
     * Item placed for the current tutorial step; it is disabled when the next step starts.
     */
    public static ActorItem   helpTarget;
    /**
     * Three parallel tables of thirteen Language string ids indexed by help step: body line here,
     * scrolling hint and heading below.
     */
    public static int[]        helpMsgIds            = {
            229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 240, 241, 242
    };
    public static int[]        helpHintIds           = {
            214, 215, 216, 217, 218, 219, 221, 222, 223, 224, 226, 225, 227
    };
    public static int[]        helpHeadIds           = {
            213, 213, 213, 213, 213, 213, 220, 220, 220, 220, 228, 228, 228
    };

    /**
     * Prepares the grid order, then loads the selected level; in championship the player's grid
     * position follows Level.playerRank.
     */
    public static void startRace( boolean demoMode )
    {
        int i;

        // Worked example: difficulty 1.0 gives baseTimeMs 200; with track class 0 the lap bonus is
        // (224 * 200) >> 8 = 175, times 1000 over 20, so 8750 ms.
        baseTimeMs = ( long ) ( MainCanvas.levelDifficulties[ Level.selectedIndex ] * 200f );
        lapBonusMs = ( ( levelTimes[ Level.trackClass ] * baseTimeMs ) >> 8 ) * 1000L / 20L;
        if ( GameMenu.pendingAction != MODE_CHAMPIONSHIP )
        {
            // Random shuffle of grid positions, with -1 marking a free position.
            for ( i = 0; i < 4; i++ )
                spawnOrder[ i ] = -1;
            for ( i = 0; i < 4; i++ )
            {
                int dummy = 0;
                // Walk 1 to 4 free positions forward around the four slots and take the last one
                // reached. Example with all free and max 2: dummy stops at 1, then at 2, so racer
                // i lands at index 2. A free index exists on every pass, so the do-while always
                // ends.
                int max = ( Main.random.nextInt() & 3 ) + 1;
                while ( max-- > 0 )
                    do
                        dummy++;
                    while ( spawnOrder[ dummy & 0x3 ] != -1 );
                spawnOrder[ dummy & 0x3 ] = i;
            }
        } else
        {
            // A championship with no rewards yet treats the player as rank 3, which gives grid
            // position 0.
            if ( Level.rewardCount == 0 )
                Level.playerRank = 3;
            for ( i = 0; i < 4; i++ )
                spawnOrder[ i ] = -1;
            try
            {
                Thread.sleep( 1000L );
            } catch ( Exception e )
            {}
            // The player's entry is 3 - playerRank; the loop fills the three other indices with
            // the remaining values, so the array stays a permutation of 0..3.
            spawnOrder[ 0 ] = 3 - Level.playerRank;
            for ( i = 0; i < 4; i++ )
                if ( i != ( 3 - Level.playerRank ) )
                {
                    int dummy = 0;
                    int max = ( Main.random.nextInt() & 3 ) + 1;
                    while ( max-- > 0 )
                        do
                            dummy++;
                        while ( spawnOrder[ dummy & 0x3 ] != -1 );
                    spawnOrder[ dummy & 0x3 ] = i;
                }
        }
        loadRace( demoMode, MainCanvas.levelData[ Level.selectedIndex ], MainCanvas.levelNames[ Level.selectedIndex ] );
    }

    /**
     * Builds the full race: resets level and camera state, loads resources behind a progress
     * display, builds the track, camera, light and every actor, encodes the fixed strings and
     * enters state 0. An exception inside the try block is logged and the rest of loading is
     * skipped, but drawing is re-enabled and key state cleared either way.
     */
    public static void loadRace( boolean demoMode, byte[] levelData, String levelName )
    {
        int i;
        Level.completed = false;
        paused = false;
        pauseFade = 0;
        pauseIndex = 0;
        // Drawing is held off while resources load and turned back on at the end of the method.
        MainCanvas.suppressDraw = true;
        leadersOnly = false;
        GameUtil.lastKeyGroup = 0;
        Level.reset();
        resetCameraPath();
        // Fixed seeds make item placement and AI choices repeat from one load to the next.
        Main.random.setSeed( 12345678L );
        Main.randomAlt.setSeed( 12341234L );
        // Timed AI actions only from track class 2 up and never in arena.
        if ( gameMode != MODE_ARENA && Level.trackClass >= 2 )
        {
            aiEnabled = true;
            aiTimer = 200;
        } else
            aiEnabled = false;
        try
        {
            if ( !demoMode )
            {
                // settingsBools[9] overrides the menu choice with campaign or bonus mode, picked
                // by settingsBools[10]; difficulty is applied only for menu modes other than the
                // tutorial.
                if ( Setup.settingsBools[ 9 ] )
                {
                    if ( !Setup.settingsBools[ 10 ] )
                        gameMode = MODE_CAMPAIGN;
                    else
                        gameMode = MODE_BONUS;
                } else
                {
                    gameMode = GameMenu.pendingAction;
                    if ( gameMode != MODE_TUTORIAL )
                        Level.applyDifficulty( Level.trackClass );
                }
                // Prepares the next unseen intro message, if any; the intro cannot advance while
                // it is up.
                messageActive = prepareMessage();
            } else
                gameMode = MODE_DEMO;
            // Example: settingsInts[2] of 2 gives a far clip of 200.
            farClip = 100f + 50f * Setup.settingsInts[ 2 ];
            // Room for the 43 actors laid out below.
            sprites = new Actor[ 45 ];
            // LEVEL
            if ( Setup.settingsBools[ 0 ] )
                Resources.beginLoading( 6, true, false, null );
            else
                Resources.beginLoading( 5, true, false, null );
            // The progress preview sits 14 pixels above the vertical centre.
            Resources.previewY = ( MainCanvas.screenHeight >> 1 ) - 14;
            Resources.loadPreview( Language.getString( 0 ) );
            loadSet();
            Setup.writeSettings();
            // The tutorial forces settingsBools[8] off, keeping the old value for unload, and
            // gives the 3D view 192/256 of the screen height.
            if ( gameMode == MODE_TUTORIAL )
            {
                savedAssist = Setup.settingsBools[ 8 ];
                Setup.settingsBools[ 8 ] = false;
                MainCanvas.viewHeight = MainCanvas.screenHeight * 192 >> 8;
            }
            SceneRenderer.init( MainCanvas.tintColorsA[ Level.trackClass ] );
            // With settingsBools[0] set, background layers for the track class are loaded and
            // handed to the renderer; otherwise it gets none.
            if ( Setup.settingsBools[ 0 ] )
            {
                backgroundLayers = Resources.loadTextures( Resources.backgroundFiles[ Level.trackClass ],
                        Resources.itemNames );
                SceneRenderer.setBackgroundLayers(
                        backgroundLayers,
                        MainCanvas.tintColorsB[ Level.trackClass ],
                        MainCanvas.tintColorsC[ Level.trackClass ],
                        Level.trackClass );
            } else
                SceneRenderer.setBackgroundLayers( null, 0, 0, 0 );
            hudIcons = Resources.loadTextures( "osd.dat", Resources.iconNames );
            // Track data must be read and built before anything reads LevelLoader.segments, which
            // the start angle, gate scale and all actor placement below use.
            DataInputStream dis = Resources.openResourceBytes( levelData );
            LevelLoader.readLevel( dis );
            Resources.closeResource( dis );
            LevelLoader.init();
            LevelLoader.buildLevel( MainCanvas.themePalettes[ Level.trackClass ] );
            LevelLoader.attach();
            startAngle = GameUtil.getAngleOfIndex( 0 );
            dis = Resources.openResource( "gate02.m3g" );
            // Gate mesh scaled by the first segment's width.
            gateMesh = SceneMesh.load( dis, GameUtil.fixedToFloat( LevelLoader.segments[ 0 ].width ) * 7e-05f );
            Resources.closeResource( dis );
            Resources.endLoading();
            // CAMERA
            camera = new Camera();
            fovCurrent = 60f;
            fovTarget = fovCurrent;
            // Aspect ratio from the 3D view size, near plane at 1 unit.
            camera.setPerspective( fovCurrent, ( float ) MainCanvas.viewWidth / MainCanvas.viewHeight,
                    1.0f,
                    farClip );
            shakeTimer = 0;
            SceneRenderer.setCamera( camera );
            // LIGHT
            lightColor = 0xffffff;
            targetLightColor = 0xffffff;
            lightIntensity = 1.0f;
            flashTimer = 0;
            // A white directional light at full intensity; update blends its colour and intensity
            // every frame.
            light = new Light();
            light.setColor( lightColor );
            light.setIntensity( lightIntensity );
            light.setMode( Light.DIRECTIONAL );
            SceneRenderer.setLight( light, -45.0f, 1.0f, 1.0f, 1.0f );
            // ITEM MODELS
            for ( i = 0; i < MainCanvas.debrisMeshes.length; i++ )
            {
                // settingsBools[5] picks polygon mode 1 or 0 for every appearance of each shared
                // item mesh, and settingsBools[7] attaches or removes the renderer's fog; this
                // runs before the pool copies below are taken from them.
                for ( int j = 0; j < MainCanvas.debrisMeshes[ i ].getAppearanceCount(); j++ )
                {
                    if ( Setup.settingsBools[ 5 ] )
                        MainCanvas.debrisMeshes[ i ].applyPolygonMode( j, 1 );
                    else
                        MainCanvas.debrisMeshes[ i ].applyPolygonMode( j, 0 );
                }
                if ( Setup.settingsBools[ 7 ] )
                    MainCanvas.debrisMeshes[ i ].setFog2( SceneRenderer.getFog() );
                else
                    MainCanvas.debrisMeshes[ i ].setFog2( null );
            }
            if ( gateMesh != null )
            {
                for ( int j = 0; j < gateMesh.getAppearanceCount(); j++ )
                {
                    if ( Setup.settingsBools[ 5 ] )
                        gateMesh.applyPolygonMode( j, 1 );
                    else
                        gateMesh.applyPolygonMode( j, 0 );
                }
                if ( Setup.settingsBools[ 7 ] )
                    gateMesh.setFog2( SceneRenderer.getFog() );
                else
                    gateMesh.setFog2( null );
            }
            // Each pool gets its own mesh copies from fixed sources: index 0 for boosts, 1 shots,
            // 2 seekers, 3 fuses, 4 sparks, 5 and 6 for debris. The pool sizes set here are the
            // sizes findItem assumes.
            boostMeshes = new SceneMesh[ 4 ];
            for ( i = 0; i < boostMeshes.length; i++ )
            {
                boostMeshes[ i ] = MainCanvas.debrisMeshes[ 0 ].copy( true );
            }
            shotMeshes = new SceneMesh[ 8 ];
            for ( i = 0; i < shotMeshes.length; i++ )
            {
                shotMeshes[ i ] = MainCanvas.debrisMeshes[ 1 ].copy( true );
            }
            seekerMeshes = new SceneMesh[ 4 ];
            for ( i = 0; i < seekerMeshes.length; i++ )
            {
                seekerMeshes[ i ] = MainCanvas.debrisMeshes[ 2 ].copy( true );
            }
            fuseMeshes = new SceneMesh[ 4 ];
            for ( i = 0; i < fuseMeshes.length; i++ )
            {
                fuseMeshes[ i ] = MainCanvas.debrisMeshes[ 3 ].copy( true );
            }
            sparkMeshes = new SceneMesh[ 10 ];
            for ( i = 0; i < sparkMeshes.length; i++ )
            {
                sparkMeshes[ i ] = MainCanvas.debrisMeshes[ 4 ].copy( false );
            }
            debrisMeshes = new SceneMesh[ 8 ];
            for ( i = 0; i < debrisMeshes.length; i++ )
            {
                // i & 1 alternates between the two debris source meshes.
                debrisMeshes[ i ] = MainCanvas.debrisMeshes[ 5 + ( i & 1 ) ].copy( false );
            }
            // PODS
            for ( i = 0; i < MainCanvas.podMeshes.length; i++ )
            {
                if ( Setup.settingsBools[ 7 ] )
                    MainCanvas.podMeshes[ i ].setFog2( SceneRenderer.getFog() );
                else
                    MainCanvas.podMeshes[ i ].setFog2( null );
            }

            // RACERS
            int[] startPos =
            {
                    GameUtil.toFixed( 0.0f ), GameUtil.toFixed( 3.0f ), GameUtil.toFixed( 0.0f )
            };
            // Without FLAG_32 the player drives slot 0 with the profile's model and colours; in
            // FLAG_32 modes an AI racer at difficulty 3 takes slot 0 at the grid front on lane 0
            // with no name.
            if ( ( gameMode & FLAG_32 ) == 0 )
            {
                playerRace = true;
                sprites[ 0 ] = new AiKart( 2.5f, startAngle, AiKart.ROLE_PLAYER, 50f );
                // Profile entry 1 selects the kart model, entries 2 to 4 index the palette
                // colours.
                sprites[ 0 ].setModel( MainCanvas.podMeshes[ Setup.profileScores[ Level.currentLevel ][ 1 ] ].copy( true ) );
                ( ( AiKart ) sprites[ 0 ] ).setModel( Setup.profileScores[ Level.currentLevel ][ 1 ], false );
                // Time attack has no grid, so the player starts at the front in the middle lane.
                if ( gameMode == MODE_TIME_ATTACK )
                {
                    ( ( AiKart ) sprites[ 0 ] ).placeOnSegment( LevelLoader.segments.length - 1, startPos, 1 );
                } else
                {
                    // Example: grid position 3 puts the kart 24 units back on lane 2.
                    startPos[ 2 ] = GameUtil.toFixed( 8.0f * spawnOrder[ 0 ] );
                    ( ( AiKart ) sprites[ 0 ] ).placeOnSegment
                    (
                            LevelLoader.segments.length - 1,
                            startPos, ( ( spawnOrder[ 0 ] & 1 ) == 0 ) ? 0 : 2 );
                }
                sprites[ 0 ].name = Setup.profileNames[ Level.currentLevel ];
                ( ( AiKart ) sprites[ 0 ] ).setRgb( MainCanvas.paletteColors[ Setup.profileScores[ Level.currentLevel ][ 2 ] ],
                        MainCanvas.paletteColors[ Setup.profileScores[ Level.currentLevel ][ 3 ] ],
                        MainCanvas.paletteColors[ Setup.profileScores[ Level.currentLevel ][ 4 ] ]
                );

            } else  // DEMO / HELP
            {
                playerRace = false;
                sprites[ 0 ] = new AiKart( 2.5f, startAngle, AiKart.ROLE_AI_RACER, 50f );
                ( ( AiKart ) sprites[ 0 ] ).setDifficulty( 3 );
                sprites[ 0 ].setModel( MainCanvas.podMeshes[ 0 ].copy( true ) );
                ( ( AiKart ) sprites[ 0 ] ).placeOnSegment( LevelLoader.segments.length - 1, startPos, 0 );
                sprites[ 0 ].name = "";
            }
            sprites[ 0 ].attach();
            // Rivals fill slots 1 to 3 unless FLAG_256 is set. FLAG_32 modes use grid position i
            // and difficulty 3; other modes take model, colours, difficulty and the neighbour flag
            // from levelLayouts for the track class.
            if ( ( gameMode & FLAG_256 ) == 0 )
            {
                for ( i = 1; i < PLAYER_SLOTS; i++ )
                {
                    if ( ( gameMode & FLAG_32 ) != 0 )
                        startPos[ 2 ] = GameUtil.toFixed( 8f * i );
                    else
                        startPos[ 2 ] = GameUtil.toFixed( 8f * spawnOrder[ i ] );
                    if ( gameMode == MODE_ARENA )
                        sprites[ i ] = new AiKart( 2.5f, startAngle, AiKart.ROLE_AI_HUNTER, 50f );
                    else
                        sprites[ i ] = new AiKart( 2.5f, startAngle, AiKart.ROLE_AI_RACER, 50f );
                    sprites[ i ].setModel( MainCanvas.podMeshes[ MainCanvas.levelLayouts[ Level.trackClass ][ i - 1 ][ 0 ] ]
                            .copy( true ) );
                    ( ( AiKart ) sprites[ i ] ).setModel( MainCanvas.levelLayouts[ Level.trackClass ][ i - 1 ][ 0 ], true );
                    sprites[ i ].name = Level.racerNames[ i ];
                    if ( ( gameMode & FLAG_32 ) != 0 )
                    {
                        ( ( AiKart ) sprites[ i ] ).setDifficulty( 3 );
                        ( ( AiKart ) sprites[ i ] ).placeOnSegment
                        (
                                LevelLoader.segments.length - 1,
                                startPos,
                                ( ( i & 1 ) == 0 ) ? 0 : 2 );
                    } else
                    {
                        ( ( AiKart ) sprites[ i ] ).setDifficulty( MainCanvas.levelLayouts[ Level.trackClass ][ i - 1 ][ 4 ] );
                        if ( gameMode != MODE_ARENA )
                            ( ( AiKart ) sprites[ i ] ).placeOnSegment
                            (
                                    LevelLoader.segments.length - 1,
                                    startPos,
                                    ( ( spawnOrder[ i ] & 1 ) == 0 ) ? 0 : 2 );
                        else
                        {
                            // Arena hunters are spread round the track instead of a grid: with 101
                            // segments, slot i starts at segment 25 * i in the middle lane.
                            int tmp = ( LevelLoader.segments.length - 1 ) >> 2;
                            ( ( AiKart ) sprites[ i ] ).placeOnSegment( tmp * i, startPos, 1 );
                        }
                    }
                    ( ( AiKart ) sprites[ i ] ).setRgb( MainCanvas.paletteColors[ MainCanvas.levelLayouts[ Level.trackClass ][ i
                                    - 1 ][ 1 ] ],
                            MainCanvas.paletteColors[ MainCanvas.levelLayouts[ Level.trackClass ][ i - 1 ][ 2 ] ],
                            MainCanvas.paletteColors[ MainCanvas.levelLayouts[ Level.trackClass ][ i - 1 ][ 3 ] ]
                    );
                    sprites[ i ].attach();
                    ( ( AiKart ) sprites[ i ] ).useNeighbour = ( MainCanvas.levelLayouts[ Level.trackClass ][ i - 1 ][ 5 ] != 0 );
                }
                // Rival meshes get the same polygon mode and fog choice as the item meshes.
                for ( i = 1; i < 4; i++ )
                {
                    for ( int j = 0; j < sprites[ i ].sceneMesh.getAppearanceCount(); j++ )
                    {
                        if ( Setup.settingsBools[ 5 ] )
                            sprites[ i ].sceneMesh.applyPolygonMode( j, 1 );
                        else
                            sprites[ i ].sceneMesh.applyPolygonMode( j, 0 );
                    }
                    if ( Setup.settingsBools[ 7 ] )
                        sprites[ i ].sceneMesh.setFog2( SceneRenderer.getFog() );
                    else
                        sprites[ i ].sceneMesh.setFog2( null );
                }
            }
            // BOOSTS
            int offset = PLAYER_SLOTS;
            // From here each pool takes the next run of sprites and its start index is saved for
            // findItem; every pooled item starts inactive.
            boostStart = offset;
            for ( i = 0; i < boostMeshes.length; i++ )
            {
                // The first constructor argument is the kind code that findItem and the placement
                // methods match.
                sprites[ offset + i ] = new ActorItem( 30980, boostMeshes[ i ].boundingRadius, 10f );
                sprites[ offset + i ].setModel( boostMeshes[ i ] );
                ( ( ActorItem ) sprites[ offset + i ] ).setActive( false );
                sprites[ offset + i ].attach();
            }
            offset += boostMeshes.length;
            // SHOTS
            shotStart = offset;
            for ( i = 0; i < shotMeshes.length; i++ )
            {
                // Shot collision radius is 1.9 times the mesh bounds.
                sprites[ offset + i ] = new ActorItem( 513, shotMeshes[ i ].boundingRadius * 1.9f, 10f );
                sprites[ offset + i ].setModel( shotMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( ActorItem ) sprites[ offset + i ] ).setActive( false );
            }
            offset += shotMeshes.length;
            // SEEKER
            seekerStart = offset;
            for ( i = 0; i < seekerMeshes.length; i++ )
            {
                sprites[ offset + i ] = new ActorItem( 58627, seekerMeshes[ i ].boundingRadius, 10f );
                sprites[ offset + i ].setModel( seekerMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( ActorItem ) sprites[ offset + i ] ).setActive( false );
            }
            offset += seekerMeshes.length;
            // FUSE
            for ( i = 0; i < fuseMeshes.length; i++ )
            {
                // Fuse items get no saved start index; findItem's default branch scans from index
                // 4 for them.
                sprites[ offset + i ] = new ActorItem( 2, fuseMeshes[ i ].boundingRadius * 0.7f, 10f );
                sprites[ offset + i ].setModel( fuseMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( ActorItem ) sprites[ offset + i ] ).setActive( false );
            }
            offset += fuseMeshes.length;
            // SPARKS
            sparkStart = offset;
            for ( i = 0; i < sparkMeshes.length; i++ )
            {
                sprites[ offset + i ] = new ActorItem( 71687, sparkMeshes[ i ].boundingRadius, 10f );
                sprites[ offset + i ].setModel( sparkMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( ActorItem ) sprites[ offset + i ] ).setActive( false );
            }
            offset += sparkMeshes.length;
            // DEBRIS
            debrisStart = offset;
            for ( i = 0; i < debrisMeshes.length; i++ )
            {
                sprites[ offset + i ] = new ActorItem( 30726, debrisMeshes[ i ].boundingRadius, 10f );
                sprites[ offset + i ].setModel( debrisMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( ActorItem ) sprites[ offset + i ] ).setActive( false );
            }
            offset += debrisMeshes.length;
            // GATE
            sprites[ offset ] = new ActorItem( 131080, gateMesh.boundingRadius, 1.0f );
            sprites[ offset ].setModel( gateMesh );
            sprites[ offset ].attach();
            ( ( ActorItem ) sprites[ offset ] ).setActive( false );
            if ( gameMode != MODE_ARENA )
                placeItem( 131080, 0, 0, false, false );
            offset++;
            //
            focusIndex = 1;
            if ( sprites[ focusIndex ] == null )
                focusIndex = 0;
            trackReady = true;
            recording = false;
            // The countdown limits demo-type sessions and drives the bonus wait screen.
            countdown = COUNTDOWN_FRAMES;
            // FLAG_32 modes start with the fly-by camera set two segments before the end of the
            // track.
            if ( ( gameMode & FLAG_32 ) != 0 )
            {
                seekSegment = LevelLoader.segments.length - 2;
                updateFlyby( true );
            }
            if ( gameMode != MODE_ARENA )
            {
                // Fuse items are spread evenly: with 100 segments the step is 100 / 5 = 20 and the
                // first lands at 20 >> 1 = 10, then 30, 50 and 70, each in a random lane; lane and
                // segment are packed into rankSlots.
                int tmpSlot = LevelLoader.segments.length / ( fuseMeshes.length + 1 ) >> 1;
                for ( i = 0; i < fuseMeshes.length; i++ )
                {
                    rankSlots[ i ] =
                            ( ( placeItem( 2, 0, tmpSlot, true, false ) & 0xff ) << 8 ) | ( tmpSlot & 0xff );
                    tmpSlot += LevelLoader.segments.length / ( fuseMeshes.length + 1 );
                }
            }
            // Every fixed HUD, pause and result string is encoded once here.
            readyText = GameUtil.encodeText( Language.getString( 8 ), 1 );
            wrongWayText = GameUtil.encodeText( Language.getString( 7 ), 0 );
            lapHeaderText = GameUtil.encodeText( Language.getString( 4 ), 2 );
            positionHeaderText = GameUtil.encodeText( Language.getString( 5 ), 2 );
            scoreHeaderText = GameUtil.encodeText( Language.getString( 6 ), 2 );
            titleA = GameUtil.encodeText( Language.getString( 105 ), 1 );
            titleB = GameUtil.encodeText( Language.getString( 106 ), 0 );
            titleC = GameUtil.encodeText( Language.getString( 107 ), 0 );
            titleD = GameUtil.encodeText( Language.getString( 108 ), 0 );
            //
            resultTitle = GameUtil.encodeText( Language.getString( 143 ), 1 );
            resultFooter = GameUtil.encodeText( Language.getString( 144 ), 0 );
            resultLabelA = GameUtil.encodeText( Language.getString( 145 ), 1 );
            resultLabelB = GameUtil.encodeText( Language.getString( 146 ), 0 );
            resultLabelC = GameUtil.encodeText( Language.getString( 147 ), 0 );
            resultHint = GameUtil.encodeText( Language.getString( 148 ), 0 );
            //
            extraTimeText = GameUtil.encodeText( Language.getString( 12 ), 0 );
            resultMessage = GameUtil.encodeText( Language.getString( 13 ), 1 );
            message1 = GameUtil.encodeText( Language.getString( 189 ), 1 );
            introText = GameUtil.encodeText( levelName, 1 );
            upsideDownText = GameUtil.encodeText( Language.getString( 210 ), 1 );
            //
            layoutHud();
            //
            lastAction = 0;
            actionFlash = 0;
            lapFlashTimer = 0;
            announceTimer = 0;
            tipTimer = 0;
            freshStart = true;
            // Set to -1 first because setState returns early when asked for the state it is
            // already in.
            gameState = -1;
            setState( 0 );
            // Best lap times start at one hour so the first completed lap always beats them.
            Level.bestTimeMs = 3600000L;
            Level.roundBestMs = Level.bestTimeMs;
            newRecord = false;
            Level.unlocked = false;
            GameUtil.tabStops = TAB_STOPS;
            //
            Level.finishedCount = 0;
            // With lapsTotal 4 the HUD shows laps out of 3.
            Level.lapsTotal = 4;
            // -1 marks finish and bonus entries not yet filled.
            for ( i = 0; i < Level.finishOrder.length; i++ )
                Level.finishOrder[ i ] = -1;
            for ( i = 0; i < Level.bonusScores.length; i++ )
                Level.bonusScores[ i ] = -1;
            //
            resetTimer();
            // The race clock was reset stopped just before and stays so until STATE_RACE; music
            // starts only in the cases tested by startMusic.
            startMusic();
            //
            if ( gameMode == MODE_TUTORIAL )
            {
                helpAlt = false;
                helpShown = false;
                helpTarget = null;
                helpStep = 0;
                helpTimer = 0;
                helpLimit = 0;
                // The tutorial uses the orbiting follow camera.
                focusMode = FOCUS_FOLLOW;
            }
        } catch ( Exception e )
        {
            Main.log( e.toString() );
        }
        // Runs even after a failed load, so drawing resumes and no key state from the menu carries
        // into the race.
        MainCanvas.suppressDraw = false;
        flashAlpha = 0;
        GameUtil.heldKeys = 0;
        GameUtil.pressedKeys = 0;
        GameUtil.resetKeyStates();
    }

    /**
     * Releases what loadRace created: scene links first, then actors from the last index down,
     * mesh copies, gate, textures, track and renderer data, then every encoded string. The pool
     * arrays keep their length with null entries, while sprites becomes null, so update and paint
     * must not run again before the next load. The tutorial's saved settingsBools[8] is restored.
     */
    public static void unload()
    {
        helpTarget = null;
        SoundManager.stopPlayers();
        GameUtil.tabStops = null;
        SceneRenderer.clearMeshFog();
        SceneRenderer.setLight( null, 0f, 0f, 0f, 0f );
        SceneRenderer.clearCamera();
        LevelLoader.detach();
        if ( sprites != null )
        {
            // Each actor is detached from the scene before it is disposed.
            for ( int i = sprites.length - 1; i >= 0; i-- )
            {
                if ( sprites[ i ] != null )
                {
                    sprites[ i ].detach();
                    sprites[ i ].dispose();
                    sprites[ i ] = null;
                }
            }
            sprites = null;
        }
        if ( backgroundLayers != null )
        {
            Resources.unloadTextures( backgroundLayers );
            backgroundLayers = null;
        }
        if ( debrisMeshes != null )
        {
            for ( int i = 0; i < debrisMeshes.length; i++ )
            {
                if ( debrisMeshes[ i ] != null )
                    debrisMeshes[ i ].destroy();
                debrisMeshes[ i ] = null;
            }
        }
        if ( sparkMeshes != null )
        {
            for ( int i = 0; i < sparkMeshes.length; i++ )
            {
                if ( sparkMeshes[ i ] != null )
                    sparkMeshes[ i ].destroy();
                sparkMeshes[ i ] = null;
            }
        }
        if ( fuseMeshes != null )
        {
            for ( int i = 0; i < fuseMeshes.length; i++ )
            {
                if ( fuseMeshes[ i ] != null )
                    fuseMeshes[ i ].destroy();
                fuseMeshes[ i ] = null;
            }
        }
        if ( seekerMeshes != null )
        {
            for ( int i = 0; i < seekerMeshes.length; i++ )
            {
                if ( seekerMeshes[ i ] != null )
                    seekerMeshes[ i ].destroy();
                seekerMeshes[ i ] = null;
            }
        }
        if ( shotMeshes != null )
        {
            for ( int i = 0; i < shotMeshes.length; i++ )
            {
                if ( shotMeshes[ i ] != null )
                    shotMeshes[ i ].destroy();
                shotMeshes[ i ] = null;
            }
        }
        if ( boostMeshes != null )
        {
            for ( int i = 0; i < boostMeshes.length; i++ )
            {
                if ( boostMeshes[ i ] != null )
                    boostMeshes[ i ].destroy();
                boostMeshes[ i ] = null;
            }
        }
        camera = null;
        light = null;
        if ( gateMesh != null )
        {
            gateMesh.destroy();
            gateMesh = null;
        }
        Resources.unloadTextures( hudIcons );
        hudIcons = null;
        LevelLoader.release();
        SceneRenderer.release();
        introText = null;
        message1 = null;
        for ( int i = 0; i < resultLines.length; i++ )
            resultLines[ i ] = null;
        tipName = null;
        tipText = null;
        resultMessage = null;
        extraTimeText = null;
        resultHint = null;
        resultLabelC = null;
        resultLabelB = null;
        resultLabelA = null;
        resultFooter = null;
        resultTitle = null;
        titleD = null;
        titleC = null;
        titleB = null;
        titleA = null;
        wrongWayText = null;
        readyText = null;
        lapHeaderText = null;
        lapCounterText = null;
        positionHeaderText = null;
        positionText = null;
        scoreHeaderText = null;
        scoreText = null;
        timeText = null;
        statusText = null;
        lapTimeText = null;
        bestTimeText = null;
        message2 = null;
        messageText = null;
        message1 = null;
        if ( gameMode == MODE_TUTORIAL )
            Setup.settingsBools[ 8 ] = savedAssist;
        // Ends with GameUtil.collectAndSleep given 500.
        GameUtil.collectAndSleep( 500 );
    }


    // UPDATE
    // ==============================================================
    public static void update()
    {
        // One game frame: arena deadline, pause handling, actor updates, collisions, camera,
        // ranking, session end checks, input, light, zoom, pickup placement, mode rules, clock and
        // state machine, in that order. While paused or fading the method returns after the pause
        // logic.
        int i, j;
        // COUNTDOWN
        if ( gameMode == MODE_ARENA )
        {
            // On the first frame the arena deadline is set 120 s of race time ahead; the clock is
            // started and stopped at once, which records timerStart and leaves it stopped.
            if ( freshStart )
            {
                setTimerRunning( true );
                deadlineEndMs = getRaceTime() + 120000L;
                setTimerRunning( false );
            }
        }
        // PAUSE
        if ( ( paused || pauseFade != 0 ) && !freshStart )
        {
            // The clock is polled while paused so timerStart follows game time and the paused span
            // is never added later.
            updateTimer();
            // Demo, campaign and bonus modes have no pause menu: pausing returns to the menu.
            if ( gameMode != MODE_TUTORIAL && ( gameMode & 0x60 ) != 0 )
            {
                recording = false;
                SoundManager.startFade( 16 );
                MainCanvas.setNextState( MainCanvas.STATE_MENU );
            } else if ( paused )
            {
                if ( pauseFade < 256 )
                {
                    // The band opens 32 per frame; menu input is read only once it is fully open.
                    pauseFade += 32;
                    if ( pauseFade > 256 )
                        pauseFade = 256;
                } else
                    updatePauseMenu();
            } else
            {
                // Closing the band: the clock restarts only when it has fully faded.
                pauseFade -= 32;
                if ( pauseFade <= 0 )
                {
                    setTimerRunning( true );
                    pauseFade = 0;
                }
            }
            return;
        }
        // HELP DEMO
        if ( !recording && ( gameMode & FLAG_64 ) != 0 )
        {
            // Recording starts on the first unpaused frame with the random seed reset, so the
            // recorded run repeats.
            recording = true;
            Main.random.setSeed( 12345678L );
            recordStart = System.currentTimeMillis();
        }
        // SPRITES
        MainCanvas.minUpdateMs = -System.currentTimeMillis();
        rivalInSight = false;
        missileIncoming = false;
        for ( i = 0; i < sprites.length; i++ )
        {
            if ( sprites[ i ] == null )
                continue;
            // In tutorial step 0 only items move.
            if ( leadersOnly && sprites[ i ].actorType != 2 )
                continue;
            sprites[ i ].update();
        }
        // COLLIDABILITY
        if ( ( gameMode & FLAG_32 ) == 0 )
        {
            // Example with 50 segments and the player's segment ahead at 48: segments 49, 0 and 1
            // are added, wrapping past the end.
            sectorMask = sprites[ 0 ].segmentMask;
            int seg = sprites[ 0 ].segmentAhead;
            for ( i = 0; i < 3; i++ )
            {
                seg += 1;
                if ( seg >= LevelLoader.segments.length )
                    seg -= LevelLoader.segments.length;
                sectorMask |= 1L << seg;
            }
        } else
            sectorMask = -1L;
        MainCanvas.minUpdateMs += System.currentTimeMillis();
        // COLLISIONS
        MainCanvas.maxUpdateMs = -System.currentTimeMillis();
        // Each pair is tested once (j > i), and only when the two actors share a segment bit,
        // which keeps the number of collision tests low.
        for ( i = 0; i < sprites.length; i++ )
        {
            if ( sprites[ i ] != null && sprites[ i ].enabled )
            {
                for ( j = i + 1; j < sprites.length; j++ )
                {
                    if ( sprites[ j ] != null && sprites[ j ].enabled
                            && ( sprites[ i ].segmentMask & sprites[ j ].segmentMask ) != 0L )
                    {
                        MainCanvas.sectorCount++;
                        if ( GameUtil.collideBodies( sprites[ i ], sprites[ j ] ) )
                        {
                            // An item hits a kart only while the item is triggered, through the
                            // kart's onCollide; pairs with no item play the EVENT_SHOT sound at
                            // the first actor.
                            if ( sprites[ i ].actorType == 2 )
                            {
                                if ( sprites[ j ].actorType == 1 && ( ( ActorItem ) sprites[ i ] ).triggered )
                                    ( ( AiKart ) sprites[ j ] ).onCollide( ( ActorItem ) sprites[ i ] );
                            } else if ( sprites[ j ].actorType == 2 )
                            {
                                if ( sprites[ i ].actorType == 1 && ( ( ActorItem ) sprites[ j ] ).triggered )
                                    ( ( AiKart ) sprites[ i ] ).onCollide( ( ActorItem ) sprites[ j ] );
                            } else
                                playEvent( EVENT_SHOT, sprites[ i ].position );
                        }
                        // The radar lights for any rival sharing a segment bit with the player,
                        // contact or not.
                        if ( i == 0 && j < 4 )
                            rivalInSight = true;
                    }
                }
            }
        }
        MainCanvas.maxUpdateMs += System.currentTimeMillis();
        // CAMERA
        int[] cameraEnd =
        {
                0, 0, 0
        };
        int[] cameraEye =
        {
                0, 0, 0
        };
        // The chase target is 4 units above the player; the eye comes from offsetPosition with
        // LOOK_AHEAD and the same height.
        cameraEnd[ 0 ] = sprites[ 0 ].position[ 0 ];
        cameraEnd[ 1 ] = sprites[ 0 ].position[ 1 ] + HEIGHT_OFFSET;
        cameraEnd[ 2 ] = sprites[ 0 ].position[ 2 ];
        ( ( AiKart ) sprites[ 0 ] ).offsetPosition
        (
                LOOK_AHEAD,
                cameraEye,
                HEIGHT_OFFSET );
        // Chase camera only while the player drives and the race is not finished; otherwise the
        // fly-by runs.
        if ( ( gameMode & FLAG_32 ) == 0 && gameState != STATE_FINISH )
            moveCamera( cameraEye, cameraEnd );
        else
            updateFlyby( false );
        //
        if ( shakeTimer > 0 )
        {
            shakeTimer--;
            // Per axis a random offset of about ±1 unit is scaled by shakeTimer/16 and
            // accumulated, then the whole offset is cut to 40% so it dies away. At shakeTimer 31
            // one step adds up to about 1.94 units before the cut.
            shakeOffset[ 0 ] +=
                    ( ( Main.random.nextInt() & 0x01ffff ) - 0x10000 ) *
                            shakeTimer >> 4;
            shakeOffset[ 1 ] +=
                    ( ( Main.random.nextInt() & 0x01ffff ) - 0x10000 ) *
                            shakeTimer >> 4;
            shakeOffset[ 2 ] +=
                    ( ( Main.random.nextInt() & 0x01ffff ) - 0x10000 ) *
                            shakeTimer >> 4;
            GameUtil.scaleFixed( shakeOffset, GameUtil.toFixed( 0.4f ), shakeOffset );
        }
        // The shake offset is added to the eye on every frame.
        cameraPos[ 0 ] += shakeOffset[ 0 ];
        cameraPos[ 1 ] += shakeOffset[ 1 ];
        cameraPos[ 2 ] += shakeOffset[ 2 ];
        // Intro: the camera swings 180 degrees round the target while closing from 70 to 10 units,
        // then blends into the chase eye. At pp 0 it sits 70 units out at startAngle; at pp 1 it
        // is exactly cameraPos.
        if ( gameState == 0 )
        {
            float pp = GameUtil.cubicEase( cameraAngle );
            float ma = ( startAngle - 180f * pp ) * 3.1415927f / 180f;
            // zoom from front to side
            float mul = 70.0f - pp * 60.0f;
            int[] cameraStart =
            {
                    GameUtil.toFixed( ( float ) Math.sin( ma ) * mul ),
                    GameUtil.toFixed( 5.0f ),
                    GameUtil.toFixed( ( float ) Math.cos( ma ) * mul )
            };
            GameUtil.addFixed( cameraStart, cameraTarget, cameraStart );
            GameUtil.scaleFixed( cameraStart, GameUtil.toFixed( 1f - pp ), cameraStart );
            GameUtil.addScaledFixed( cameraStart, cameraPos, GameUtil.toFixed( pp ), cameraStart );
            GameUtil.setNodeFrameFixed( SceneRenderer.getCamera(),
                    cameraStart,
                    cameraTarget, GameUtil.FIXED_UNIT_Y, SceneRenderer.cameraDirectionFixed, 0f );
            if ( messageActive )
            {
                // The message panel fades in fully before it takes input, and fades out after it
                // is dismissed.
                if ( hintAlpha < 256 )
                {
                    hintAlpha += HINT_FRAMES << 2;
                    if ( hintAlpha > 256 )
                        hintAlpha = 256;
                } else
                    updateMessage();
            } else if ( hintAlpha != 0 )
            {
                hintAlpha -= HINT_FRAMES << 2;
                if ( hintAlpha <= 0 )
                    hintAlpha = 0;
            }
        } else
        {
            // TILT
            if ( cameraTilt != tiltTarget )
            {
                // Example: from 0 toward 180 the tilt goes 54, then 91.8, and so on, snapping to
                // 180 once within 1 degree.
                cameraTilt += ( tiltTarget - cameraTilt ) * 0.3f;
                if ( Math.abs( tiltTarget - cameraTilt ) < 1.0f )
                    cameraTilt = tiltTarget;
            }
            // Holding key index 4 in the race gives a rear view 10 units behind the kart, still
            // aimed at the chase target.
            if ( ( gameMode & FLAG_32 ) == 0 && gameState == STATE_RACE && !paused &&
                    GameUtil.isKeyIndexHeld( 4 ) )
            {
                int[] cameraBack =
                        {
                                0, 0, 0
                        };
                ( ( AiKart ) sprites[ 0 ] ).offsetPosition
                (
                        -LOOK_AHEAD,
                        cameraBack,
                        HEIGHT_OFFSET );
                GameUtil.setNodeFrameFixed( SceneRenderer.getCamera(),
                        cameraBack,
                        cameraTarget, GameUtil.FIXED_UNIT_Y, SceneRenderer.cameraDirectionFixed, cameraTilt );
            } else
                GameUtil.setNodeFrameFixed( SceneRenderer.getCamera(),
                        cameraPos,
                        cameraTarget, GameUtil.FIXED_UNIT_Y, SceneRenderer.cameraDirectionFixed, cameraTilt );
        }
        // Culling runs after the camera has been placed for this frame.
        SceneRenderer.updateCulling();
        // RANKING
        if ( ( gameMode & FLAG_256 ) == 0 )
        {
            if ( gameMode != MODE_ARENA )
            {
                for ( i = 0; i < PLAYER_SLOTS; i++ )
                {
                    AiKart pl = ( AiKart ) sprites[ i ];
                    int lps = pl.lapCount;
                    if ( lps > 5 )
                        lps = 5;
                    // Ranking key per racer: laps capped at 5 in bits 28-31, the segment masked to
                    // six bits in bits 22-27, and in the low 22 bits 4194303 minus the alignment
                    // shifted down by 10, so a smaller alignment gives a larger key. Sorting stops
                    // once the race is finished, freezing the order.
                    Level.sortKeys[ i ] = ( lps & 0xf ) << 28;
                    Level.sortKeys[ i ] |= ( pl.segment & 0x3f ) << 22;
                    Level.sortKeys[ i ] |= 4194303 - ( pl.alignment >> 10 & 0x3fffff );
                    Level.slotIds[ i ] = i;
                }
                if ( gameState != STATE_FINISH )
                    Level.sortRanking();
            } else
                collectShots();
            // While Level.rankIndex is below 3, the racer at the next rank gets a queued action
            // when aiTimer runs out and then waits 100 to 227 frames. If that slot is not a kart
            // the timer stays negative and it retries next frame.
            if ( Level.rankIndex < 3 && aiEnabled )
            {
                aiTimer--;
                if ( aiTimer < 0 )
                {
                    int slot = Level.slotIds[ Level.rankIndex + 1 ];
                    if ( sprites[ slot ].actorType == 1 )
                    {
                        ( ( AiKart ) sprites[ slot ] ).queueAction();
                        aiTimer = 100 + ( Main.randomAlt.nextInt() & 0x7f );
                    }
                }
            }
        }
        // GAMEPLAY TIMERS
        if ( ( gameMode & 0x60 ) != 0 && gameMode != MODE_TUTORIAL )
        {
            // Demo, campaign and bonus end once paint has run the countdown out.
            if ( countdown < 0 )
            {
                if ( ( gameMode & FLAG_64 ) != 0 )
                {
                    recordEnd = System.currentTimeMillis();
                    // Frames per second of the recorded run, times 500: 1200 frames in 60 s is 20
                    // fps, giving a score of 10000.
                    recordScore =
                            ( int ) ( 10000.0f *
                                    ( ( float ) COUNTDOWN_FRAMES /
                                            ( ( recordEnd - recordStart ) / 1000f ) ) /
                                    20f );
                    recordSaved = true;
                    recording = false;
                }
                SoundManager.startFade( 16 );
                MainCanvas.setNextState( MainCanvas.STATE_MENU );
            }
        } else if ( playerRace )
        {
            positionText = null;
            lapCounterText = null;
            if ( gameMode != MODE_ARENA )
                lapCounterText = GameUtil.encodeText( "" + ( ( AiKart ) sprites[ 0 ] ).lapCount + "/" + ( Level.lapsTotal - 1 ), 0 );
            if ( gameMode != MODE_ARENA && gameMode != MODE_TIME_ATTACK )
                positionText = GameUtil.encodeText( "" + ( rankOf( 0 ) + 1 ) + "/4", 0 );
            if ( gameMode == MODE_ARENA )
                scoreText = GameUtil.encodeText( "" + ( ( AiKart ) sprites[ 0 ] ).score, 0 );
            speedReading = ( ( AiKart ) sprites[ 0 ] ).bounce;
        }
        // Any key ends the demo.
        if ( gameMode == MODE_DEMO && GameUtil.lastKeyGroup != 0 )
        {
            SoundManager.startFade( 16 );
            MainCanvas.setNextState( MainCanvas.STATE_MENU );
        }
        // USER
        if ( GameUtil.isKeyPressed( 6 ) )
        {
            // The exit key leaves demo-type modes and finished races, and otherwise opens the
            // pause menu.
            if ( ( gameMode & 0x60 ) != 0 )
            {
                recording = false;
                SoundManager.startFade( 16 );
                MainCanvas.setNextState( MainCanvas.STATE_MENU );
            } else if ( !Level.completed )
                setPaused( true );
            else
            {
                recording = false;
                SoundManager.startFade( 16 );
                MainCanvas.setNextState( MainCanvas.STATE_MENU );
            }
        }
        // After the race is complete, any key in mask 4144 returns to the menu.
        if ( Level.completed && GameUtil.isKeyMaskPressed( 4144 ) )
        {
            recording = false;
            SoundManager.startFade( 16 );
            MainCanvas.setNextState( MainCanvas.STATE_MENU );
        }
        // LIGHT
        lightColor = GameUtil.blendColor( lightColor, targetLightColor, 64 );
        light.setColor( lightColor );
        light.setIntensity( lightIntensity );
        if ( flashTimer > 0 )
        {
            // During a flash the intensity eases 40% per frame toward 0.7, otherwise toward 1.0.
            lightIntensity += ( 0.7f - lightIntensity ) * 0.4f;
            flashTimer--;
            if ( flashTimer == 0 )
            {
                targetLightColor = 0xffffff;
                lightIntensity = 1.0f;
            }
        } else
            lightIntensity += ( 1.0f - lightIntensity ) * 0.4f;
        // 1.42857 is 1 / 0.7, so the fade argument reaches 0 at the flash intensity of 0.7.
        LevelLoader.setFadeColor( lightIntensity < 1.0f ? 1.42857f * lightIntensity - 1.0f : 1.0f, lightFlashRed );
        // The tilt holds while tiltTimer counts down, then its target returns to level.
        if ( tiltTimer > 0.0f )
            tiltTimer -= 1.0f;
        else
            tiltTarget = 0.0f;
        // ZOOM
        if ( fovCurrent != fovTarget )
        {
            // Each frame closes 5% of the gap, so the perspective is reapplied every frame until
            // the two floats are equal.
            fovCurrent += ( fovTarget - fovCurrent ) * 0.05f;
            camera.setPerspective( fovCurrent, ( float ) MainCanvas.viewWidth
                    / MainCanvas.viewHeight, 1.0f, farClip );
        }
        // ITEM PLACEMENT
        if ( gameState == STATE_RACE && gameMode != MODE_TUTORIAL )
        {
            // A placement is attempted every 11 frames, or every 41 in arena, since the timer
            // fires only below 0.
            announceTimer--;
            if ( announceTimer < 0 )
            {
                announceTimer = 10;
                if ( ( gameMode & FLAG_512 ) == 0 )
                {
                    // Weighted pick from one byte: 0-96 gives 1, 97-144 gives 3, 145-159 gives 2,
                    // 160-175 gives 4, 176-191 gives 6, 192-247 gives 7, 248-255 gives 5. The item
                    // goes five segments ahead of the current leader in a random lane not already
                    // taken.
                    int sel = Main.randomAlt.nextInt() & 0xff;
                    int wpn = 1;
                    if ( sel > 96 )
                        if ( sel < 160 )
                            wpn = sel > 144 ? 2 : 3;
                        else
                            wpn = sel < 176 ? 4 : ( sel < 192 ? 6 : ( sel < 248 ? 7 : 5 ) );
                    int leader = Level.slotIds[ 0 ];
                    if ( leader >= 0 && leader < PLAYER_SLOTS )
                    {
                        int seg = sprites[ leader ].segment + 5;
                        if ( seg >= LevelLoader.segments.length )
                            seg -= LevelLoader.segments.length;
                        placeItem( 513, wpn, seg, true, true );
                    }
                } else
                {
                    // Arena and time attack place at a random segment instead.
                    int sel = Main.randomAlt.nextInt() & 0xff;
                    int tier = -1;
                    int rnd = Math.abs( Main.random.nextInt() % LevelLoader.segments.length );
                    if ( gameMode == MODE_TIME_ATTACK )
                    {
                        announceTimer = 10;
                        // Time attack places only rare items: 241-248 gives tier 4, 249-255 gives
                        // tier 7, anything else places nothing.
                        if ( sel > 240 && sel <= 248 )
                            tier = 4;
                        else if ( sel > 248 )
                            tier = 7;
                        if ( tier != -1 )
                            placeItemInLane( 513, tier, rnd, -1 );
                    } else
                    {
                        // Arena places a row across one segment: tier 3 on the lane picked by side
                        // (0 or 2), the weighted item in the middle, tier 1 on the other edge.
                        // Here 216-255 keeps the default of 1.
                        announceTimer = 40;
                        int wpn = 1;
                        if ( sel > 96 )
                        {
                            if ( sel < 160 )
                                wpn = sel > 144 ? 2 : 3;
                            else if ( sel < 176 )
                                wpn = 4;
                            else if ( sel < 192 )
                                wpn = 6;
                            else if ( sel < 216 )
                                wpn = 7;
                        }
                        if ( wpn != -1 )
                        {
                            int side = ( Main.random.nextInt() & 1 ) << 1;
                            placeItemInLane( 513, 3, rnd, 0 + side );
                            placeItemInLane( 513, wpn, rnd, 1 );
                            placeItemInLane( 513, 1, rnd, 2 - side );
                        }
                    }
                }
            }
        }
        int[] tmp =
        {
                0, 0, 0
        };
        switch ( gameMode )
        {
            // Tutorial: the hint scrolls 10 pixels per frame, 20 with keys in mask 2049, and stops
            // while mask 8194 is held. The next step comes when the hint has scrolled off or mask
            // 4144 is pressed; after the last step the tutorial returns to the menu.
            case MODE_TUTORIAL:
                if ( gameState != STATE_RACE )
                    break;
                helpShown = true;
                if ( !GameUtil.isKeyMaskHeld( 8194 ) )
                {
                    if ( GameUtil.isKeyMaskHeld( 2049 ) )
                        helpTimer += 20;
                    else
                        helpTimer += 10;
                }
                if ( helpTimer <= helpLimit && !GameUtil.isKeyMaskPressed( 4144 ) )
                    break;
                if ( helpStep < helpMsgIds.length )
                {
                    showHelpStep( helpStep );
                    helpStep++;
                    helpTimer = 0;
                    if ( messageText != null )
                        helpLimit = GameUtil.getTextLength( messageText ) + MainCanvas.screenWidth;
                    else
                    {
                        recording = false;
                        SoundManager.startFade( 16 );
                        MainCanvas.setNextState( MainCanvas.STATE_MENU );
                    }
                } else
                {
                    recording = false;
                    SoundManager.startFade( 16 );
                    MainCanvas.setNextState( MainCanvas.STATE_MENU );
                }
                break;
            // Arena ends when the deadline passes: the player's kart is handed to the AI, scores
            // are ranked and a result table is built once.
            case MODE_ARENA:
                long durationA = deadlineEndMs - getRaceTime();
                if ( durationA > 0L )
                    GameUtil.splitTime( durationA, tmp );
                else if ( gameState != STATE_FINISH )
                {
                    setState( STATE_FINISH );
                    Level.unlocked = false;
                    Level.completed = true;
                    ( ( AiKart ) sprites[ 0 ] ).kind = AiKart.ROLE_AI_RACER;
                    ( ( AiKart ) sprites[ 0 ] ).nextSegment = sprites[ 0 ].segmentAhead;
                    ( ( AiKart ) sprites[ 0 ] ).lane = 1;
                    // Dense ranking: tied scores share a number, so scores sorted as 50, 50, 30,
                    // 10 get ranks 1, 1, 2, 3.
                    int rank = 0;
                    int oldScore = -1;
                    for ( i = 0; i < PLAYER_SLOTS; i++ )
                    {
                        AiKart pl = ( AiKart ) sprites[ i ];
                        Level.sortKeys[ i ] = pl.score;
                        Level.slotIds[ i ] = i;
                    }
                    Level.sortRanking();
                    for ( i = 0; i < PLAYER_SLOTS; i++ )
                    {
                        if ( oldScore != Level.sortKeys[ i ] )
                        {
                            rank++;
                            oldScore = Level.sortKeys[ i ];
                        }
                        if ( Level.slotIds[ i ] == 0 )
                            playerRank = i;
                        resultLines[ i ] =
                                GameUtil.encodeText(
                                        "" + rank +
                                        ".\t" + sprites[ Level.slotIds[ i ] ].name +
                                        "\t" + Level.sortKeys[ i ], 2 );
                    }
                    // HIGH CHECK
                    if ( ( ( AiKart ) sprites[ 0 ] ).score > Setup.highscoreScores3[ Level.trackClass ] )
                    {
                        // A higher arena score replaces the stored one for the track class and
                        // flags a save.
                        Setup.highscoreScores3[ Level.trackClass ] = ( ( AiKart ) sprites[ 0 ] ).score;
                        Setup.highscoreNames3[ Level.trackClass ] = sprites[ 0 ].name;
                        newRecord = true;
                        GameMenu.savePending = true;
                    }
                }
                break;
            case MODE_TIME_ATTACK:
                // Time attack counts down only once the first lap has started; when deadlineMs
                // passes the race ends without unlocking.
                if ( ( ( AiKart ) sprites[ 0 ] ).lapStarted )
                {
                    durationA = deadlineMs - getRaceTime();
                    if ( durationA > 0L )
                        GameUtil.splitTime( durationA, tmp );
                    else if ( gameState != STATE_FINISH )
                    {
                        setState( STATE_FINISH );
                        Level.unlocked = false;
                        Level.completed = true;
                        ( ( AiKart ) sprites[ 0 ] ).kind = AiKart.ROLE_AI_RACER;
                        ( ( AiKart ) sprites[ 0 ] ).nextSegment = sprites[ 0 ].segmentAhead;
                        ( ( AiKart ) sprites[ 0 ] ).lane = 1;
                    }
                }
                break;
            default:
                // Other modes show the current lap's time, capped at 599999 ms, just under ten
                // minutes.
                if ( ( ( AiKart ) sprites[ 0 ] ).lapStarted )
                {
                    long durationB = getRaceTime() - ( ( AiKart ) sprites[ 0 ] ).lapStartTime;
                    if ( durationB >= 600000L )
                        durationB = 599999L;
                    GameUtil.splitTime( durationB, tmp );
                }
                break;
        }
        timeText = null;
        // Three fields from splitTime, formatted with 1, 2 and 2 digits; tmp stays zero when no
        // branch filled it, so the display then reads 0.00.00.
        timeText = GameUtil.encodeText( "" + GameUtil.formatDigits( tmp[ 0 ], 1 ) + "."
                + GameUtil.formatDigits( tmp[ 1 ], 2 ) + "."
                + GameUtil.formatDigits( tmp[ 2 ], 2 ), 1 );
        // The clock and state machine run last, after everything above read this frame's race
        // time.
        updateTimer();
        updateState();
        cameraHeading = GameUtil.computeAngle();
        // Cleared at the very end so every part of this frame saw freshStart.
        freshStart = false;
    }

    /**
     * Chase smoothing: the eye moves 40% and the look-at point 80% of the remaining gap each
     * frame, and on the first frame both snap. Example: an eye 10 units off is 6 units off after
     * one frame.
     */
    public static void moveCamera( int[] eye, int[] target )
    {
        int[] eyeDelta =
        {
                0, 0, 0
        };
        int[] targetDelta =
        {
                0, 0, 0
        };
        if ( !freshStart )
        {
            GameUtil.subtractFixed( eye, cameraPos, eyeDelta );
            GameUtil.subtractFixed( target, cameraTarget, targetDelta );
            GameUtil.addScaledFixed( cameraTarget, targetDelta, GameUtil.toFixed( 0.8f ), cameraTarget );
            GameUtil.addScaledFixed( cameraPos, eyeDelta, GameUtil.toFixed( 0.4f ), cameraPos );
        } else
        {
            cameraPos[ 0 ] = eye[ 0 ];
            cameraPos[ 1 ] = eye[ 1 ];
            cameraPos[ 2 ] = eye[ 2 ];
            cameraTarget[ 0 ] = target[ 0 ];
            cameraTarget[ 1 ] = target[ 1 ];
            cameraTarget[ 2 ] = target[ 2 ];
        }
    }

    // INIT
    // ==============================================================
    public static void resetCameraPath()
    {
        // Clears the fly-by state so the next updateFlyby restart builds a new path from scratch.
        focusIndex = 0;
        seekSegment = 0;
        focusMode = 0;
        seekDistance = 0;
        bestDist = 0;
        GameUtil.setFixedVector( seekPosB, 0, 0, 0 );
        GameUtil.setFixedVector( seekPosA, 0, 0, 0 );
    }

    // NAVIGATION
    // ==============================================================
    public static void updateFlyby( boolean restart )
    {
        // Fly-by camera for non-player views. When the focused actor reaches seekSegment, or on
        // restart, it plans a cut: start point A three segments on at a random edge raised 10
        // units along the normal, end point B on the same segment or, for FOCUS_SIDE, five
        // further. The eye then slides from A toward B as the actor nears B; FOCUS_FOLLOW orbits
        // instead.
        int[] seekVec =
        {
                0, 0, 0
        };
        // Needs the built track and sprites; loadRace sets trackReady.
        if ( trackReady )
        {
            if ( focusMode != FOCUS_FOLLOW )
            {
                GameUtil.subtractFixed( seekPosB, sprites[ focusIndex ].position, seekVec );
                int distance = GameUtil.lengthFixed( seekVec );
                if ( seekSegment == sprites[ focusIndex ].segment || restart )
                {
                    seekSegment += 3;
                    if ( seekSegment >= LevelLoader.segments.length )
                        seekSegment -= LevelLoader.segments.length;
                    // Random 0 or 1, so a cut is only FOCUS_NONE or FOCUS_SIDE; FOCUS_FOLLOW comes
                    // from elsewhere.
                    focusMode = Main.random.nextInt() & 0x1;
                    // START POINT
                    if ( ( Main.random.nextInt() & 0x1 ) == 0 )
                        GameUtil.addScaledFixed( LevelLoader.segments[ seekSegment ].left,
                                LevelLoader.segments[ seekSegment ].normal, 655360, seekPosA );
                    else
                        GameUtil.addScaledFixed( LevelLoader.segments[ seekSegment ].right,
                                LevelLoader.segments[ seekSegment ].normal, 655360, seekPosA );
                    if ( focusMode == FOCUS_SIDE )
                    {
                        seekSegment += 5;
                        if ( seekSegment >= LevelLoader.segments.length )
                            seekSegment -= LevelLoader.segments.length;
                    }
                    // END POINT
                    if ( ( Main.random.nextInt() & 0x1 ) == 0 )
                        GameUtil.addScaledFixed( LevelLoader.segments[ seekSegment ].left,
                                LevelLoader.segments[ seekSegment ].normal, 655360, seekPosB );
                    else
                        GameUtil.addScaledFixed( LevelLoader.segments[ seekSegment ].right,
                                LevelLoader.segments[ seekSegment ].normal, 655360, seekPosB );
                    GameUtil.subtractFixed( seekPosB, sprites[ focusIndex ].position, seekVec );
                    seekDistance = GameUtil.lengthFixed( seekVec );
                    distance = seekDistance;
                    // Progress starts at 1.0, written as 65536.
                    bestDist = 65536;
                    // The next cut triggers two segments past the end point's segment.
                    seekSegment += 2;
                    if ( seekSegment >= LevelLoader.segments.length )
                        seekSegment -= LevelLoader.segments.length;
                }
                if ( seekDistance > 0 )
                {
                    // value is distance over start distance, 1.0 when the cut begins and falling
                    // as the actor approaches B; values above bestDist are ignored so the eye
                    // never slides back. The eye is A plus (B - A) scaled by 1 minus the eased
                    // value.
                    int value = GameUtil.divFixed( distance, seekDistance );
                    if ( value <= bestDist )
                    {
                        bestDist = value;
                        int fac = ( int ) ( 65536.0f * GameUtil.cubicEase( value / 65536.0f ) );
                        GameUtil.subtractFixed( seekPosB, seekPosA, seekVec );
                        GameUtil.addScaledFixed( seekPosA, seekVec, 65536 - fac, cameraPos );
                    }
                }
            }
            // The camera always looks at the focused actor.
            cameraTarget[ 0 ] = sprites[ focusIndex ].position[ 0 ];
            cameraTarget[ 1 ] = sprites[ focusIndex ].position[ 1 ];
            cameraTarget[ 2 ] = sprites[ focusIndex ].position[ 2 ];
            if ( focusMode == FOCUS_FOLLOW )
            {
                // Orbit of 10 units round the target at a height of 4 units, with cameraAngle read
                // as radians.
                cameraPos[ 0 ] = cameraTarget[ 0 ] + GameUtil.toFixed( 10f * ( float ) Math.sin( cameraAngle ) );
                cameraPos[ 1 ] = cameraTarget[ 1 ] + HEIGHT_OFFSET;
                cameraPos[ 2 ] = cameraTarget[ 2 ] + GameUtil.toFixed( 10f * ( float ) Math.cos( cameraAngle ) );
            }
        }
    }

    // MISSILES
    // ==============================================================
    public static boolean fireProjectile( int kind, int tier, AiKart source )
    {
        // Launches a free pooled item of the given kind from the kart, copying its position and
        // segment mask. Kind 30980 drops back at dropBackSpeed against the kart's facing with
        // launchLift upward; kind 58627 keeps the kart's heading and velocity plus lift. Returns
        // false when the pool has no free item.
        ActorItem shot = findFree( kind );
        if ( shot != null )
        {
            shot.position[ 0 ] = source.position[ 0 ];
            shot.position[ 1 ] = source.position[ 1 ];
            shot.position[ 2 ] = source.position[ 2 ];
            if ( kind == 30980 )
            {
                shot.velocity[ 0 ] = source.velocity[ 0 ] -
                        GameUtil.mulFixed( source.facing[ 0 ], AiKart.dropBackSpeed );
                shot.velocity[ 1 ] = source.velocity[ 1 ] + AiKart.launchLift;
                shot.velocity[ 2 ] = source.velocity[ 2 ] -
                        GameUtil.mulFixed( source.facing[ 2 ], AiKart.dropBackSpeed );
            } else if ( kind == 58627 )
            {
                shot.heading = source.heading;
                shot.facing[ 0 ] = source.facing[ 0 ];
                shot.facing[ 1 ] = source.facing[ 1 ];
                shot.facing[ 2 ] = source.facing[ 2 ];
                shot.velocity[ 0 ] = source.velocity[ 0 ];
                shot.velocity[ 1 ] = source.velocity[ 1 ] + AiKart.launchLift;
                shot.velocity[ 2 ] = source.velocity[ 2 ];
            }
            shot.tier = tier;
            shot.setActive( true );
            shot.armed = true;
            shot.triggered = false;
            shot.marked = false;
            // The source kart is stored as target; items placed on the track leave it null.
            shot.target = source;
            shot.chaseTarget = null;
            shot.setSpinAxis( 0.4f, 0.0f, 1.0f, 0.0f );
            shot.setSegment( source.segment );
            shot.segmentMask = source.segmentMask;
            return true;
        }
        return false;
    }

    // WEAPONRY
    // ==============================================================
    public static boolean placeProjectile( int kind, int tier, int segment )
    {
        // Places a free item of the given kind on a segment, 2 units above its base point. Kind
        // 30980 moves 3 units per frame along the segment horizontally and 1 vertically; kind
        // 58627 faces along the segment and rises 1 unit per frame. Returns false when the pool is
        // empty.
        ActorItem shot = findFree( kind );
        if ( shot != null )
        {
            int[] projVel =
            {
                    0, 0, 0
            };
            shot.position[ 0 ] = LevelLoader.segments[ segment ].base[ 0 ];
            shot.position[ 1 ] = LevelLoader.segments[ segment ].base[ 1 ] + 131072;
            shot.position[ 2 ] = LevelLoader.segments[ segment ].base[ 2 ];
            if ( kind == 30980 )
            {
                shot.velocity[ 0 ] = GameUtil.mulFixed( LevelLoader.segments[ segment ].direction[ 0 ], 196608 );
                shot.velocity[ 1 ] = GameUtil.mulFixed( LevelLoader.segments[ segment ].direction[ 1 ], 65536 );
                shot.velocity[ 2 ] = GameUtil.mulFixed( LevelLoader.segments[ segment ].direction[ 2 ], 196608 );
            } else if ( kind == 58627 )
            {
                shot.heading = GameUtil.getAngleOfIndex( segment );
                shot.facing[ 0 ] = LevelLoader.segments[ segment ].direction[ 0 ];
                shot.facing[ 1 ] = LevelLoader.segments[ segment ].direction[ 1 ];
                shot.facing[ 2 ] = LevelLoader.segments[ segment ].direction[ 2 ];
                shot.velocity[ 0 ] = 0;
                shot.velocity[ 1 ] = 65536;
                shot.velocity[ 2 ] = 0;
            }
            shot.tier = tier;
            shot.setActive( true );
            // A timer reading 5 after activation is quadrupled to 20.
            if ( shot.timer == 5 )
                shot.timer <<= 2;
            shot.armed = true;
            shot.triggered = false;
            shot.marked = false;
            shot.target = null;
            shot.chaseTarget = null;
            shot.setSpinAxis( 0.4f, 0.0f, 1.0f, 0.0f );
            shot.setSegment( segment );
            return true;
        }
        return false;
    }

    // EXPLODE
    // ===============================================================
    public static void explode( AiKart source )
    {
        // Bursts two debris and three spark items from the kart, but only if it lies inside the
        // player's sector mask; shake, light spike and hit sound happen regardless. Each piece
        // gets the kart's velocity plus a random horizontal kick and starts one velocity step
        // away. A loop stops early when its pool is full.
        int i;
        ActorItem expl;
        if ( ( source.segmentMask & sectorMask ) != 0L )
        {
            for ( i = 0; i < 2; i++ )
            {
                expl = findFree( 30726 );
                if ( expl == null )
                    break;
                expl.velocity[ 0 ] = source.velocity[ 0 ] + GameUtil.randomIntSigned() * 1;
                expl.velocity[ 1 ] = source.velocity[ 1 ];
                expl.velocity[ 2 ] = source.velocity[ 2 ] + GameUtil.randomIntSigned() * 1;
                expl.position[ 0 ] = source.position[ 0 ] + expl.velocity[ 0 ];
                expl.position[ 1 ] = source.position[ 1 ] + expl.velocity[ 1 ];
                expl.position[ 2 ] = source.position[ 2 ] + expl.velocity[ 2 ];
                expl.setActive( true );
                expl.armed = false;
                // Debris is triggered at once, so the collision pass lets it hit karts.
                expl.triggered = true;
                expl.marked = true;
                expl.setSegment( source.segment );
            }
            for ( i = 0; i < 3; i++ )
            {
                expl = findFree( 71687 );
                if ( expl == null )
                    break;
                // Sparks get twice the random kick of debris.
                expl.velocity[ 0 ] = source.velocity[ 0 ] + GameUtil.randomIntSigned() * 2;
                expl.velocity[ 1 ] = source.velocity[ 1 ];
                expl.velocity[ 2 ] = source.velocity[ 2 ] + GameUtil.randomIntSigned() * 2;
                expl.position[ 0 ] = source.position[ 0 ] + expl.velocity[ 0 ];
                expl.position[ 1 ] = source.position[ 1 ] + expl.velocity[ 1 ];
                expl.position[ 2 ] = source.position[ 2 ] + expl.velocity[ 2 ];
                expl.setActive( true );
                expl.armed = false;
                expl.triggered = true;
                expl.marked = true;
                expl.setSegment( source.segment );
            }
        }
        // The light jumps to intensity 10 and update eases it back 40% per frame.
        shakeTimer = 32;
        lightIntensity = 10f;
        playEvent( EVENT_HIT, source.position );
    }

    public static ActorItem findFree( int kind )
    {
        // First inactive item of the kind, or null.
        return findItem( kind, false );
    }

    public static ActorItem findActive( int kind )
    {
        // First active item of the kind, or null.
        return findItem( kind, true );
    }

    public static ActorItem findActiveShot( int tier )
    {
        // Searches only the eight shot slots for an enabled kind-513 item of the given tier.
        int i = shotStart;
        int max = i + 8;
        ActorItem r;
        while ( i < max )
        {
            if ( sprites[ i ] != null && sprites[ i ].actorType == 2 )
            {
                r = ( ActorItem ) sprites[ i ];
                if ( r.type == 513 && r.tier == tier && r.enabled )
                    return r;
            }
            i++;
        }
        return null;
    }

    private static ActorItem findItem( int kind, boolean active )
    {
        // Linear search bounded by the kind's pool: shots 8, debris 8, boosts 4, seekers 4, sparks
        // 10. Other kinds, such as the fuse kind 2 and the gate, scan every index from 4. Returns
        // the first item of the kind whose enabled flag equals active, or null.
        int i = 4;
        int max = sprites.length;
        ActorItem r;
        switch ( kind )
        {
            case 513:
                i = shotStart;
                max = i + 8;
                break;
            case 30726:
                i = debrisStart;
                max = i + 8;
                break;
            case 30980:
                i = boostStart;
                max = i + 4;
                break;
            case 58627:
                i = seekerStart;
                max = i + 4;
                break;
            case 71687:
                i = sparkStart;
                max = i + 10;
                break;
            default:
                break;
        }
        while ( i < max )
        {
            if ( sprites[ i ] != null && sprites[ i ].actorType == 2 )
            {
                r = ( ActorItem ) sprites[ i ];
                if ( r.type == kind && r.enabled == active )
                    return r;
            }
            i++;
        }
        return null;
    }

    public static int placeItemInLane( int kind, int tier, int segment, int slot )
    {
        // Drops a free item onto one lane of a segment, aligned to the segment frame; segment -1
        // means random. Returns the lane, or -1 when the pool is empty or an enabled item already
        // holds that lane on that segment. Lane 1 uses the base point, 2 lightRight, any other
        // value lightLeft.
        ActorItem shot = findFree( kind );
        if ( shot != null )
        {
            int[] start;
            if ( segment == -1 )
                segment = Math.abs( Main.randomAlt.nextInt() ) % LevelLoader.segments.length;
            // LANE ALREADY TAKEN
            for ( int i = 4; i < sprites.length; i++ )
            {
                if ( sprites[ i ] != null && sprites[ i ].enabled && sprites[ i ].actorType == 2
                        && sprites[ i ].segment == segment
                        && ( ( ActorItem ) sprites[ i ] ).spareCounter == slot )
                    return -1;
            }
            shot.tier = tier;
            if ( slot == 1 )
                start = LevelLoader.segments[ segment ].base;
            else if ( slot == 2 )
                start = LevelLoader.segments[ segment ].lightRight;
            else
                start = LevelLoader.segments[ segment ].lightLeft;
            // When the segment lacks the chosen lane point the item stays inactive, though the
            // lane is still returned.
            if ( start != null )
            {
                shot.position[ 0 ] = start[ 0 ];
                shot.position[ 1 ] = start[ 1 ];
                shot.position[ 2 ] = start[ 2 ];
                GameUtil.setTransformFixed(
                        shot.sceneMesh.transform,
                        LevelLoader.segments[ segment ].lateral,
                        LevelLoader.segments[ segment ].normal,
                        LevelLoader.segments[ segment ].direction,
                        start );
                // The mesh offset keeps a float copy of the fixed-point position.
                shot.sceneMesh.offset[ 0 ] = GameUtil.fixedToFloat( start[ 0 ] );
                shot.sceneMesh.offset[ 1 ] = GameUtil.fixedToFloat( start[ 1 ] );
                shot.sceneMesh.offset[ 2 ] = GameUtil.fixedToFloat( start[ 2 ] );
                shot.setSegment( segment );
                shot.setActive( true );
                shot.triggered = true;
                // spareCounter records the lane for the occupancy test above.
                shot.spareCounter = slot;
            }
            return slot;
        }
        return -1;
    }

    public static int placeItem( int kind, int tier, int segment, boolean randomLane, boolean checkOccupied )
    {
        // Same placement as placeItemInLane with the lane chosen here: random 0..2 when
        // randomLane, else the middle lane 1; the occupancy test runs only with checkOccupied.
        ActorItem shot = findFree( kind );
        if ( shot != null )
        {
            int[] start;
            if ( segment == -1 )
                segment = Math.abs( Main.randomAlt.nextInt() ) % LevelLoader.segments.length;
            int lane = 1;
            if ( randomLane )
                lane = Math.abs( Main.randomAlt.nextInt() ) % 3;
            // LANE ALREADY TAKEN
            if ( checkOccupied )
                for ( int i = 4; i < sprites.length; i++ )
                {
                    if ( sprites[ i ] != null && sprites[ i ].enabled && sprites[ i ].actorType == 2
                            && sprites[ i ].segment == segment
                            && ( ( ActorItem ) sprites[ i ] ).spareCounter == lane )
                        return -1;
                }
            shot.tier = tier;
            if ( lane == 1 )
                start = LevelLoader.segments[ segment ].base;
            else if ( lane == 2 )
                start = LevelLoader.segments[ segment ].lightRight;
            else
                start = LevelLoader.segments[ segment ].lightLeft;
            if ( start != null )
            {
                shot.position[ 0 ] = start[ 0 ];
                shot.position[ 1 ] = start[ 1 ];
                shot.position[ 2 ] = start[ 2 ];
                GameUtil.setTransformFixed(
                        shot.sceneMesh.transform,
                        LevelLoader.segments[ segment ].lateral,
                        LevelLoader.segments[ segment ].normal,
                        LevelLoader.segments[ segment ].direction,
                        start );
                shot.sceneMesh.offset[ 0 ] = GameUtil.fixedToFloat( start[ 0 ] );
                shot.sceneMesh.offset[ 1 ] = GameUtil.fixedToFloat( start[ 1 ] );
                shot.sceneMesh.offset[ 2 ] = GameUtil.fixedToFloat( start[ 2 ] );
                shot.setSegment( segment );
                shot.setActive( true );
                shot.triggered = true;
                shot.spareCounter = lane;
            }
            return lane;
        }
        return -1;
    }

    // LIGHTING
    // ==============================================================
    public static void flashLight( boolean upsideDown )
    {
        // Flipping tints the light red, rolls the camera 180 degrees for 90 frames and flashes for
        // 100; other calls give a blue flash, ignored while a tilt is running.
        if ( upsideDown )
        {
            flashTimer = 100;
            targetLightColor = 0xfe4040;
            tiltTarget = 180.0f;
            tiltTimer = 90.0f;
            lightFlashRed = true;
        } else if ( tiltTimer == 0.0f )
        {
            flashTimer = 100;
            targetLightColor = 0x3030fe;
            lightFlashRed = false;
        }
    }

    public static void resetLight()
    {
        // Drops tilt and colour targets; update eases back toward them.
        tiltTarget = 0f;
        targetLightColor = 0xffffff;
        lightIntensity = 1.0f;
    }

    public static int indexOf( Actor osc )
    {
        // Identity search; -1 when the actor is not in sprites.
        for ( int i = 0; i < sprites.length; i++ )
            if ( osc == sprites[ i ] )
                return i;
        return -1;
    }

    public static int rankOf( int slot )
    {
        // Place of a slot in Level.slotIds, 0 for first, or -1 if absent.
        for ( int i = 0; i < Level.slotIds.length; i++ )
            if ( Level.slotIds[ i ] == slot )
                return i;
        return -1;
    }

    public static AiKart racerAhead( AiKart source )
    {
        // Kart one place ahead of the source by rank, or null for the leader or a source outside
        // slots 0..3.
        for ( int i = 0; i < PLAYER_SLOTS; i++ )
            if ( sprites[ i ] == source )
            {
                int rank = rankOf( i );
                if ( rank > 0 )
                    return ( AiKart ) sprites[ Level.slotIds[ rank - 1 ] ];
            }
        return null;
    }

    public static int itemAt( int segment )
    {
        // Looks for a fuse on the given segment or up to two ahead (difference 0, 1 or 2) and
        // returns its lane from bits 8-11, or 256 when none. Example: lane 2 on segment 30 packs
        // to 0x21E; querying segment 29 gives difference 1 and returns 2.
        for ( int i = 0; i < rankSlots.length; i++ )
        {
            int accu = ( rankSlots[ i ] & 0xff ) - segment;
            if ( accu < 3 && accu >= 0 )
                return ( rankSlots[ i ] >> 8 ) & 0xf;
        }
        return 256;
    }

    // SCORING
    // ==============================================================
    public static void lapCompleted( long duration, AiKart player )
    {
        // Scores one lap of a racer; only time attack, single race and championship react. A lap
        // beating Level.bestTimeMs names the leader and flashes the lap time, while the player's
        // own best goes to bestTimeText. Completing lap lapsTotal writes a finish row, and for the
        // player ends the race, hands the kart to the AI and checks the lap record.
        switch ( gameMode )
        {
            case MODE_TIME_ATTACK:
                if ( !Level.completed )
                {
                    // Laps past lapsTotal are ignored.
                    if ( player.lapCount <= Level.lapsTotal )
                    {
                        if ( player == sprites[ 0 ] )
                        {
                            // Each player lap adds lapBonusMs to the time-attack deadline and
                            // flashes the extra-time text for 30 frames.
                            deadlineMs += lapBonusMs;
                            lapFlashTimer = 30;
                        }
                        if ( duration < Level.bestTimeMs )
                        {
                            Level.leaderName = player.name;
                            Level.bestTimeMs = duration;
                            msgTimer = 60;
                            int[] temp =
                            {
                                    0, 0, 0
                            };
                            GameUtil.splitTime( Level.bestTimeMs, temp );
                            String cur = GameUtil.formatDigits( temp[ 0 ], 1 ) + "." +
                                    GameUtil.formatDigits( temp[ 1 ], 2 ) + "." +
                                    GameUtil.formatDigits( temp[ 2 ], 2 );
                            if ( player == sprites[ 0 ] )
                            {
                                lapTimeText = GameUtil.encodeText( cur, 0 );
                                Level.roundBestMs = duration;
                                bestTimeText = GameUtil.encodeText( cur, 0 );
                            } else
                                lapTimeText = GameUtil.encodeText( cur + " " + player.name, 0 );
                        } else if ( player == sprites[ 0 ] && duration < Level.roundBestMs )
                        {
                            int[] temp =
                            {
                                    0, 0, 0
                            };
                            GameUtil.splitTime( duration, temp );
                            String cur2 = GameUtil.formatDigits( temp[ 0 ], 1 ) + "." +
                                    GameUtil.formatDigits( temp[ 1 ], 2 ) + "." +
                                    GameUtil.formatDigits( temp[ 2 ], 2 );
                            Level.roundBestMs = duration;
                            bestTimeText = GameUtil.encodeText( cur2, 2 );
                        }
                        if ( ( gameMode & FLAG_32 ) == 0 && player.lapCount == Level.lapsTotal )
                        {
                            int[] temp =
                            {
                                    0, 0, 0
                            };
                            GameUtil.splitTime( getRaceTime(), temp );
                            String cur3 = GameUtil.formatDigits( temp[ 0 ], 1 ) + "." +
                                    GameUtil.formatDigits( temp[ 1 ], 2 ) + "." +
                                    GameUtil.formatDigits( temp[ 2 ], 2 );
                            // Time attack always writes result row 0.
                            resultLines[ 0 ] = GameUtil.encodeText( "" + ( Level.finishedCount + 1 ) +
                                    ".\t" + player.name + "\t" + cur3, 2 );
                            if ( player == sprites[ 0 ] )
                            {
                                Level.unlocked = true;
                                setState( STATE_FINISH );
                                player.kind = AiKart.ROLE_AI_RACER;
                                player.nextSegment = 1;
                                player.lane = 1;
                                // Lower lap time wins; stored records are ints.
                                if ( ( int ) Level.roundBestMs < Setup.highscoreScores1[ Level.selectedIndex ] )
                                {
                                    Setup.highscoreScores1[ Level.selectedIndex ] = ( int ) Level.roundBestMs;
                                    Setup.highscoreNames1[ Level.selectedIndex ] = player.name;
                                    newRecord = true;
                                    GameMenu.savePending = true;
                                }
                            }
                            Level.finishedCount++;
                        }
                    }
                    // Any finisher ends time attack.
                    if ( Level.finishedCount > 0 )
                        Level.completed = true;
                }
                break;
            case MODE_SINGLE_RACE:
            case MODE_CHAMPIONSHIP:
                if ( player.lapCount <= Level.lapsTotal )
                {
                    if ( duration < Level.bestTimeMs )
                    {
                        Level.leaderName = player.name;
                        Level.bestTimeMs = duration;
                        msgTimer = 60;
                        int[] temp =
                        {
                                0, 0, 0
                        };
                        GameUtil.splitTime( Level.bestTimeMs, temp );
                        String cur = GameUtil.formatDigits( temp[ 0 ], 1 ) + "." +
                                GameUtil.formatDigits( temp[ 1 ], 2 ) + "." +
                                GameUtil.formatDigits( temp[ 2 ], 2 );
                        if ( player == sprites[ 0 ] )
                        {
                            // An overall best by the player also shows a best-lap tip.
                            showBestLapTip();
                            lapTimeText = null;
                            lapTimeText = GameUtil.encodeText( cur, 0 );
                            Level.roundBestMs = duration;
                            bestTimeText = null;
                            bestTimeText = GameUtil.encodeText( cur, 0 );
                        } else
                        {
                            lapTimeText = null;
                            lapTimeText = GameUtil.encodeText( cur + " " + player.name, 0 );
                        }
                    } else if ( player == sprites[ 0 ] )
                    {
                        if ( duration < Level.roundBestMs )
                        {
                            int[] temp =
                            {
                                    0, 0, 0
                            };
                            GameUtil.splitTime( duration, temp );
                            String cur2 = GameUtil.formatDigits( temp[ 0 ], 1 ) + "." +
                                    GameUtil.formatDigits( temp[ 1 ], 2 ) + "." +
                                    GameUtil.formatDigits( temp[ 2 ], 2 );
                            Level.roundBestMs = duration;
                            bestTimeText = null;
                            bestTimeText = GameUtil.encodeText( cur2, 2 );
                        } else
                            showRankRemark( Level.rankIndex );
                    }
                    if ( ( gameMode & FLAG_32 ) == 0 && player.lapCount == Level.lapsTotal )
                    {
                        Level.finishOrder[ Level.finishedCount ] = indexOf( player );
                        int[] temp =
                        {
                                0, 0, 0
                        };
                        // Total race time capped just under ten minutes.
                        long total = getRaceTime();
                        if ( total >= 600000L )
                            total = 599999L;
                        GameUtil.splitTime( total, temp );
                        String cur3 = GameUtil.formatDigits( temp[ 0 ], 1 ) + "." +
                                GameUtil.formatDigits( temp[ 1 ], 2 ) + "." +
                                GameUtil.formatDigits( temp[ 2 ], 2 );
                        resultLines[ Level.finishedCount ] = GameUtil.encodeText( "" + ( Level.finishedCount + 1 ) +
                                ".\t" + player.name + "\t" + cur3, 2 );
                        int slot = indexOf( player );
                        // In championship the place's cup points go to the finisher's slot.
                        if ( slot < 4 && gameMode == MODE_CHAMPIONSHIP )
                            Level.bonusScores[ slot ] = Level.cupPoints[ Level.finishedCount ];
                        if ( player == sprites[ 0 ] )
                        {
                            // Unlocking needs first place.
                            if ( Level.finishedCount == 0 )
                                Level.unlocked = true;
                            setState( STATE_FINISH );
                            player.kind = AiKart.ROLE_AI_RACER;
                            player.nextSegment = 1;
                            player.lane = 1;
                            if ( ( int ) Level.roundBestMs < Setup.highscoreScores1[ Level.selectedIndex ] )
                            {
                                Setup.highscoreScores1[ Level.selectedIndex ] = ( int ) Level.roundBestMs;
                                Setup.highscoreNames1[ Level.selectedIndex ] = player.name;
                                newRecord = true;
                                GameMenu.savePending = true;
                            }
                            if ( gameMode == MODE_CHAMPIONSHIP )
                                Level.rewardCount++;
                        }
                        Level.finishedCount++;
                    }
                }
                // The race is complete once four racers have finished.
                if ( Level.finishedCount >= 4 )
                    Level.completed = true;
                break;
            default:
                break;
        }
    }

    // TIMER
    // ==============================================================
    private static void setTimerRunning( boolean running )
    {
        // Starting or stopping twice has no effect; starting records timerStart so stopped time is
        // not counted.
        if ( timerRunning == running )
            return;
        timerRunning = running;
        if ( running )
            timerStart = MainCanvas.getGameTime();
    }

    private static void resetTimer()
    {
        // Clock stopped at zero; updateTimer adds nothing until setTimerRunning(true).
        timerRunning = false;
        elapsedMs = 0L;
    }

    public static long getRaceTime()
    {
        // Race time as last accumulated by updateTimer, not a live reading.
        return elapsedMs;
    }

    private static void updateTimer()
    {
        // Example: running, timerStart 5000 and game time 5033 add 33 ms and move timerStart to
        // 5033.
        if ( timerRunning )
        {
            long cur = MainCanvas.getGameTime();
            elapsedMs += cur - timerStart;
            timerStart = cur;
        } else
            timerStart = MainCanvas.getGameTime();
    }

    public static void setState( int state )
    {
        // Asking for the current state does nothing, so entry actions run once per change.
        if ( state == gameState )
            return;
        switch ( state )
        {
            // Intro: 120 frames, camera swing starting from 0.
            case 0:
                textTimer = 0;
                gameState = state;
                stateTimer = 120;
                cameraAngle = 0f;
                stateStep = 0;
                break;
            case 1:
                // The countdown is refused while the message panel is up or fading, and
                // updateState asks again next frame. stateTimer 0 makes the first number appear on
                // the next update.
                if ( !messageActive && hintAlpha == 0 )
                {
                    barProgress = 0;
                    messageText = null;
                    stateTimer = 0;
                    stateStep = 3;
                    gameState = state;
                }
                break;
            case STATE_RACE:
                if ( ( gameMode & FLAG_1024 ) != 0 )
                {
                    // fac is barProgress doubled and folded at 256, a triangle peaking at
                    // barProgress 128, so only values 113 to 143 give fac above 224. Example:
                    // barProgress 120 gives 240 and triggers the tip and push.
                    int fac = barProgress << 1;
                    if ( fac > 256 )
                        fac = 512 - fac;
                    // start bar held too long
                    if ( fac > 224 )
                    {
                        showFalseStartTip();
                        ( ( AiKart ) sprites[ 0 ] ).push();
                    }
                }
                gameState = state;
                messageText = null;
                // The race clock starts here.
                setTimerRunning( true );
                break;
            case STATE_FINISH:
                gameState = state;
                messageText = null;
                // On finishing, the fly-by follows the player from the next segment and the HUD is
                // hidden.
                focusIndex = 0;
                seekSegment = sprites[ focusIndex ].segment + 1;
                if ( seekSegment >= LevelLoader.segments.length )
                    seekSegment -= LevelLoader.segments.length;
                updateFlyby( true );
                playerRace = false;
                break;
            default:
                break;
        }
    }

    // STATE
    // ==============================================================
    private static void updateState()
    {
        // Per-frame work of the current state and the moves out of the intro and countdown.
        switch ( gameState )
        {
            case 0:
                // 1/120 per frame, so the swing lasts 120 frames.
                cameraAngle += 0.008333334f;
                if ( cameraAngle > 1.0f )
                    cameraAngle = 1.0f;
                stateTimer--;
                // Leaves the intro once the message is gone and either 120 frames pass or confirm
                // is pressed; confirm cannot skip in FLAG_64 modes. Modes without FLAG_16, FLAG_32
                // or FLAG_64 get the countdown, the others start at once.
                if ( !messageActive && hintAlpha == 0
                        && ( stateTimer < 0 || GameUtil.isKeyMaskPressed( 4144 ) && ( gameMode & FLAG_64 ) == 0 ) )
                {
                    if ( ( gameMode & 0x70 ) == 0 )
                        setState( 1 );
                    else
                        setState( STATE_RACE );
                }
                break;
            case 1:
                stateTimer--;
                if ( stateTimer < 0 )
                {
                    // Trace: step 3 becomes 2 at once and shows 3, then 2 and 1 follow 11 updates
                    // apart, and the step below 0 starts the race with the green flash.
                    stateStep--;
                    flashAlpha = 256;
                    if ( stateStep < 0 )
                    {
                        playEvent( EVENT_TWO, null );
                        setState( STATE_RACE );
                        statusText = null;
                        statusText = GameUtil.encodeText( Language.getString( 251 ), 1 );
                        textTimer = 20;
                        flashColor = 0x70ff70;
                    } else
                    {
                        playEvent( EVENT_THREE, null );
                        statusText = null;
                        statusText = GameUtil.encodeText( "" + ( stateStep + 1 ), 1 );
                        textTimer = 10;
                        stateTimer = 10;
                        flashColor = 0xff7070;
                    }
                }
                // Start bar: key index 2 fills 24 per frame, release drains 12, clamped to 0..256.
                if ( ( gameMode & FLAG_1024 ) != 0 )
                {
                    if ( GameUtil.isKeyIndexHeld( 2 ) )
                    {
                        barProgress += 24;
                        if ( barProgress > 256 )
                            barProgress = 256;
                    } else
                    {
                        barProgress -= 12;
                        if ( barProgress < 0 )
                            barProgress = 0;
                    }
                }
                break;
            case STATE_RACE:
                // Tutorial orbit speed, 0.02 radians per frame.
                if ( gameMode == MODE_TUTORIAL )
                    cameraAngle += 0.02f;
                break;
            default:
                break;
        }
    }

    // WEAPON DODGER
    // ==============================================================
    public static void collectShots()
    {
        // Arena helper: collects enabled tier-1 shots into slotSprites and slotKeys and sorts both
        // by segment with a swap-based selection sort that moves the two lists together, for
        // nearestShot.
        int i;
        for ( i = 0; i < 8; i++ )
            slotKeys[ i ] = -1;
        // COLLECT SHOTS
        activeCount = 0;
        for ( i = 0; i < 8; i++ )
        {
            ActorItem shot = ( ActorItem ) sprites[ shotStart + i ];
            if ( shot.tier == 1 && shot.enabled )
            {
                slotSprites[ activeCount ] = shotStart + i;
                slotKeys[ activeCount ] = shot.segment;
                activeCount++;
            }
        }
        // SORT LIST
        int tmp;
        for ( i = 0; i < activeCount; i++ )
        {
            for ( int z = i + 1; z < activeCount; z++ )
                if ( slotKeys[ z ] < slotKeys[ i ] )
                {
                    tmp = slotKeys[ i ];
                    slotKeys[ i ] = slotKeys[ z ];
                    slotKeys[ z ] = tmp;
                    tmp = slotSprites[ i ];
                    slotSprites[ i ] = slotSprites[ z ];
                    slotSprites[ z ] = tmp;
                }
        }
    }

    public static ActorItem nearestShot( int segment )
    {
        // Nearest collected shot by GameUtil.wrapDistance; distances of 255 or more are never
        // picked, and null comes back when none qualify.
        int rivalIndex = -1,
                fewestDist = 255;
        for ( int p = 0; p < activeCount; p++ )
        {
            int dist = GameUtil.wrapDistance( segment, slotKeys[ p ], LevelLoader.segments.length );
            if ( dist < fewestDist )
            {
                fewestDist = dist;
                rivalIndex = slotSprites[ p ];
            }
        }
        if ( rivalIndex == -1 )
            return null;
        else
            return ( ActorItem ) sprites[ rivalIndex ];
    }

    // RENDER
    // ==============================================================
    public static void paint( Graphics g )
    {
        // Draws one frame: 3D scene or bonus wait screen, letterbox, intro text or HUD, results,
        // demo or tutorial text, then the pause band. It also counts countdown down.
        MainCanvas.renderTimeMs = -System.currentTimeMillis();
        // 3D FRAMEBUFFER
        if ( ( gameMode & FLAG_128 ) == 0 )
        {
            // 3D drawing needs a Graphics3D; exceptions from rendering are swallowed and
            // releaseTarget is still attempted in the finally block, so the Graphics is not left
            // bound.
            if ( MainCanvas.graphics3D != null )
            {
                Graphics3D dc = MainCanvas.graphics3D;
                try
                {
                    SceneRenderer.drawBackground( g );
                    dc.bindTarget( g, true, Graphics3D.TRUE_COLOR );
                    // Viewport of the view size, centred vertically.
                    dc.setViewport( 0,
                            ( MainCanvas.screenHeight - MainCanvas.viewHeight ) >> 1,
                            MainCanvas.viewWidth, MainCanvas.viewHeight );
                    SceneRenderer.renderScene( dc );
                } catch ( Exception me )
                {
                } finally
                {
                    try
                    {
                        dc.releaseTarget();
                    } catch ( Exception me )
                    {
                    }
                }
            }
        } else
        {
            // Example: countdown 600 of 1200 gives 50; the screen is redrawn only when that number
            // changes or during a fade.
            int encoded = ( 100 * ( COUNTDOWN_FRAMES - countdown ) ) / COUNTDOWN_FRAMES;
            if ( encoded != loadPercent || MainCanvas.isFading() )
            {
                loadPercent = encoded;
                g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
                g.setColor( 0x0 );
                g.fillRect( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
                int[] text = GameUtil.encodeText( "Please wait.. " + encoded, 0 );
                GameUtil.drawEncodedText( g, text,
                        MainCanvas.screenWidth - GameUtil.getTextLength( text ) >> 1,
                        MainCanvas.screenHeight >> 1 );
                g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
            }
        }
        MainCanvas.renderTimeMs += System.currentTimeMillis();
        Main.currentStep = "paint()";
        // LETTERBOX
        if ( !Setup.settingsBools[ 8 ] )
        {
            // With settingsBools[8] off, black bars cover the screen above and below the centred
            // view.
            int y = ( MainCanvas.screenHeight - MainCanvas.viewHeight ) >> 1;
            int ey = y + MainCanvas.viewHeight;
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, MainCanvas.screenWidth, y );
            g.fillRect( 0, ey, MainCanvas.screenWidth, MainCanvas.screenHeight - ey );
        } else if ( gameState == 0 )
        {
            // With it on, during the intro the bars shrink from 192/256 of the height to full over
            // the last quarter of the swing, and the exit icon slides down off screen by the same
            // factor.
            int fac = 0;
            if ( cameraAngle > 0.75f )
                fac = GameUtil.evalPolynomial( ( int ) ( ( cameraAngle - 0.75f ) * 4f * 256f ) );
            int height = MainCanvas.screenHeight * ( 192 + ( 64 * fac >> 8 ) ) >> 8;
            int y = ( MainCanvas.screenHeight - height ) >> 1;
            int ey = y + height;
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, MainCanvas.screenWidth, y );
            g.fillRect( 0, ey, MainCanvas.screenWidth, MainCanvas.screenHeight - ey );
            int margin = 3;
            int iconY = ( ( 256 - fac ) * ( 2 + hudIcons[ Resources.iconExitIndex ].getHeight2() ) ) >> 8;
            hudIcons[ Resources.iconExitIndex ].setPosition( MainCanvas.screenWidth -
                            ( margin + hudIcons[ Resources.iconExitIndex ].getWidth2() ),
                    MainCanvas.screenHeight - iconY );
            hudIcons[ Resources.iconExitIndex ].paint( g );
        }
        // countdown drops per paint, not per update.
        countdown--;
        if ( gameState == 0 )
        {
            if ( introText != null && ( gameMode & FLAG_32 ) == 0 )
            {
                GameUtil.drawEncodedText( g, introText,
                        ( MainCanvas.screenWidth - GameUtil.getTextLength( introText ) ) >> 1,
                        ( MainCanvas.screenHeight - RESULT_HEIGHT ) >> 1 );
                g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
            }
            Main.currentStep = "paintGameModeInstructions(g)";
            paintGameModeInstructions( g );
            Main.currentStep = null;
        } else if ( playerRace )
            paintHud( g );
        // Results wait until any screen fade has ended.
        if ( gameState == STATE_FINISH && !MainCanvas.isFading() )
            paintResults( g );
        // BOTTOM
        if ( gameMode == MODE_DEMO )
        {
            if ( statusText == null )
                statusText = GameUtil.encodeText( Language.getString( 129 ), 0 );
            // Bit 2 of frameCounter blinks the text in four-frame halves.
            if ( ( MainCanvas.frameCounter & 4 ) != 0 )
                GameUtil.drawEncodedText( g, statusText,
                        ( MainCanvas.screenWidth - GameUtil.getTextLength( statusText ) ) >> 1,
                        MainCanvas.screenHeight - ( GameUtil.getTextHeight( statusText ) + 2 ) );
            g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
        } else if ( gameMode == MODE_TUTORIAL && helpShown && hintAlpha == 0 )
        {
            Main.currentStep = "paintInstructions(g)";
            paintInstructions( g );
            Main.currentStep = null;
        }
        if ( paused || pauseFade > 0 )
            paintPauseMenu( g );
    }

    private static void layoutHud()
    {
        // The HUD uses two 340-pixel bands centred horizontally, one at the top and one over the
        // last 80 pixels; both curve arrows share a spot 16 pixels below the top band.
        hudX = ( MainCanvas.screenWidth - HUD_WIDTH ) >> 1;
        hudTop = 0;
        hudBottom = MainCanvas.screenHeight - HUD_BAND_HEIGHT;
        hudIcons[ Resources.iconTurnRightIndex ].setPosition( MainCanvas.screenWidth -
                        hudIcons[ Resources.iconTurnRightIndex ].getWidth2() >> 1,
                hudTop + HUD_BAND_HEIGHT + 16 );
        hudIcons[ Resources.iconTurnLeftIndex ].setPosition( MainCanvas.screenWidth -
                        hudIcons[ Resources.iconTurnLeftIndex ].getWidth2() >> 1,
                hudTop + HUD_BAND_HEIGHT + 16 );
        if ( !Setup.settingsBools[ 8 ] )
        {
            // Bottom-band layout: three icons at the right and two horizontal gauge bars to their
            // left.
            iconWidth = hudIcons[ Resources.iconBlankIndex ].getWidth2();
            gaugeX = HUD_WIDTH - ( iconWidth * 3 + 6 );
            gaugeY = HUD_BAND_HEIGHT - ( hudIcons[ Resources.iconBlankIndex ].getWidth2() + 4 );
            gaugeLeft = ( MainCanvas.screenWidth - HUD_WIDTH ) >> 1;
            gaugeInner = gaugeX - gaugeLeft - 8;
            gaugeBarHeight = 6;
            gaugeBarY = gaugeY + 2;
        } else
        {
            // Alternate layout: the icons are centred in the top band, and paintHud draws vertical
            // gauges instead.
            iconWidth = hudIcons[ Resources.iconBlankIndex ].getWidth2();
            gaugeX = HUD_WIDTH - ( iconWidth * 3 + 4 ) >> 1;
            gaugeY = 46;
        }
    }

    // HUD RENDER
    // ==============================================================
    private static void paintHud( Graphics g )
    {
        // Draws the player HUD. The origin moves to the bottom band, then up to the top band, then
        // back to the screen origin, and each block relies on the translate before it.
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
        AiKart sp = ( AiKart ) sprites[ 0 ];
        int action = sp.pendingAction;
        // A new pending action restarts the weapon icon blink.
        if ( lastAction != action )
        {
            lastAction = action;
            actionFlash = 0;
        }
        g.translate( hudX, hudBottom );
        if ( !Setup.settingsBools[ 8 ] )
        {
            paintIcons( g, gaugeX, gaugeY, iconWidth, action );
            g.setColor( 0xffffff );
            g.fillRect( gaugeLeft + 1, gaugeBarY, gaugeInner, gaugeBarHeight );
            g.fillRect( gaugeLeft + 1, gaugeBarY + 8, gaugeInner, gaugeBarHeight );
            g.drawLine( gaugeLeft, gaugeBarY + 1, gaugeLeft, gaugeBarY + 4 );
            g.drawLine( gaugeLeft + gaugeInner + 1, gaugeBarY + 1,
                    gaugeLeft + gaugeInner + 1, gaugeBarY + 4 );
            g.drawLine( gaugeLeft, gaugeBarY + 9, gaugeLeft, gaugeBarY + 12 );
            g.drawLine( gaugeLeft + gaugeInner + 1, gaugeBarY + 9,
                    gaugeLeft + gaugeInner + 1, gaugeBarY + 12 );
            // GAUGES
            int speed = speedReading / 1408;
            // speedReading over 1408, capped at 256, gives a 0..256 fill; during the countdown in
            // FLAG_1024 modes the bar shows barProgress instead.
            if ( speed > 256 )
                speed = 256;
            int speedBar;
            if ( ( gameMode & FLAG_1024 ) != 0 && gameState == 1 )
                speedBar = barProgress * ( gaugeInner - 2 ) >> 8;
            else
                speedBar = speed * ( gaugeInner - 2 ) >> 8;
            int energyBar;
            // Energy fills against maxEnergy, or against 256 when maxEnergy is 0.
            if ( sp.maxEnergy != 0 )
                energyBar = sprites[ 0 ].energy * ( gaugeInner - 2 ) / sp.maxEnergy;
            else
                energyBar = sprites[ 0 ].energy * ( gaugeInner - 2 ) >> 8;
            g.setColor( 0 );
            g.fillRect( gaugeLeft + 2, gaugeBarY + 1, speedBar, gaugeBarHeight - 2 );
            // Energy below 64 makes the bar blink; its colour blends from orange toward green with
            // energy.
            if ( sprites[ 0 ].energy >= 64 || ( MainCanvas.frameCounter & 2 ) != 0 )
            {
                g.setColor( GameUtil.blendColor( 0xff4800, 0x20af20, sprites[ 0 ].energy ) );
                g.fillRect( gaugeLeft + 2, gaugeBarY + 9, energyBar, gaugeBarHeight - 2 );
            }
        }
        // Moves the origin from the bottom band up to the top band.
        g.translate( 0, hudTop - hudBottom );
        if ( timeText != null )
            GameUtil.drawEncodedTextCentered( g, timeText, 26, 103, 4 );
        // A fresh best lap flashes for msgTimer frames, after which bestTimeText is drawn
        // steadily.
        if ( msgTimer > 0 )
        {
            if ( ( msgTimer & 4 ) != 0 && lapTimeText != null )
                GameUtil.drawEncodedText( g, lapTimeText,
                        ( HUD_WIDTH - GameUtil.getTextLength( lapTimeText ) ) >> 1, 28 );
            msgTimer--;
        } else if ( bestTimeText != null )
            GameUtil.drawEncodedText( g, bestTimeText,
                    ( HUD_WIDTH - GameUtil.getTextLength( bestTimeText ) ) >> 1, 28 );
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
        if ( Setup.settingsBools[ 8 ] )
            paintIcons( g, gaugeX, gaugeY, iconWidth, action );
        if ( gameMode == MODE_ARENA )
        {
            // RIVAL MARKERS
            int reversed = sp.wrongWayCounter > 10 ? 1 : 0;
            // Arena: one arrow per rival, 9 pixels apart. The icon offset adds 1 when the rival is
            // outside the forward half-range from the player, flipped while driving the wrong way,
            // and 2 when it has pending action 2.
            int x = 10;
            for ( int i = 1; i < 4; i++ )
            {
                int armed = ( ( AiKart ) sprites[ i ] ).pendingAction == 2 ? 2 : 0;
                int behind = GameUtil.isWithinHalfRange( sprites[ i ].segment, sp.segment, LevelLoader.segments.length ) ? 0 : 1;
                if ( reversed != 0 )
                    behind ^= 1;
                hudIcons[ Resources.arrowGreenBackwardsIndex + behind + armed ].setPosition( x, 6 );
                hudIcons[ Resources.arrowGreenBackwardsIndex + behind + armed ].paint( g );
                x += 9;
            }
        } else
        {
            if ( lapHeaderText != null )
                GameUtil.drawEncodedText( g, lapHeaderText, 10, 6 );
            if ( lapCounterText != null )
                GameUtil.drawEncodedText( g, lapCounterText,
                        10 + ( GameUtil.getTextLength( lapHeaderText ) - GameUtil.getTextLength( lapCounterText ) >> 1 ), 20 );
        }
        if ( gameMode != MODE_TIME_ATTACK && gameMode != MODE_ARENA )
        {
            // Right-aligned at x 330 of the band, with the value centred under its header.
            if ( positionHeaderText != null )
                GameUtil.drawEncodedText( g, positionHeaderText, 330 - GameUtil.getTextLength( positionHeaderText ), 6 );
            if ( positionText != null )
                GameUtil.drawEncodedText( g, positionText,
                        330 - ( GameUtil.getTextLength( positionHeaderText ) - GameUtil.getTextLength( positionText ) >> 1 )
                                - GameUtil.getTextLength( positionText ), 20 );
        } else if ( gameMode == MODE_ARENA )
        {
            if ( scoreHeaderText != null )
                GameUtil.drawEncodedText( g, scoreHeaderText, 330 - GameUtil.getTextLength( scoreHeaderText ), 6 );
            if ( scoreText != null )
                GameUtil.drawEncodedText( g, scoreText,
                        330 - ( GameUtil.getTextLength( scoreHeaderText ) - GameUtil.getTextLength( scoreText ) >> 1 )
                                - GameUtil.getTextLength( scoreText ), 20 );
        }
        // Back to screen coordinates.
        g.translate( -hudX, -hudTop );
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
        // While tilted, the upside-down text replaces the usual overlays.
        if ( tiltTimer == 0.0f )
        {
            if ( Setup.settingsBools[ 8 ] )
            {
                // Vertical gauges 89 pixels tall at both screen edges, speed on the left and
                // energy on the right, filling from the bottom.
                int gaugeOffset = 89;
                int barWidth = 6;
                int speed = speedReading / 1408;
                if ( speed > 256 )
                    speed = 256;
                int speedBar;
                if ( ( gameMode & FLAG_1024 ) != 0 && gameState == 1 )
                    speedBar = barProgress * ( gaugeOffset - 2 ) >> 8;
                else
                    speedBar = speed * ( gaugeOffset - 2 ) >> 8;
                int energyBar;
                if ( sp.maxEnergy != 0 )
                    energyBar = sprites[ 0 ].energy * ( gaugeOffset - 2 ) / sp.maxEnergy;
                else
                    energyBar = sprites[ 0 ].energy * ( gaugeOffset - 2 ) >> 8;
                int leftX = 3;
                int rightX = MainCanvas.screenWidth - 9;
                int topY = 4;
                g.setColor( 0xffffff );
                g.fillRect( leftX, topY + 1, barWidth, gaugeOffset );
                g.fillRect( rightX, topY + 1, barWidth, gaugeOffset );
                g.drawLine( leftX + 1, topY, leftX + barWidth - 2, topY );
                g.drawLine( leftX + 1, gaugeOffset + topY + 1, leftX + barWidth - 2, gaugeOffset + 5 );
                g.drawLine( rightX + 1, topY, rightX + barWidth - 2, topY );
                g.drawLine( rightX + 1, gaugeOffset + topY + 1, rightX + barWidth - 2, gaugeOffset + 5 );
                g.setColor( 0 );
                g.fillRect( leftX + 1, topY + 1 + ( gaugeOffset - speedBar ), barWidth - 2, speedBar );
                if ( sprites[ 0 ].energy >= 64 || ( MainCanvas.frameCounter & 2 ) != 0 )
                {
                    g.setColor( GameUtil.blendColor( 0xff4800, 0x20af20, sprites[ 0 ].energy ) );
                    g.fillRect( rightX + 1, topY + 1 + ( gaugeOffset - energyBar ), barWidth - 2, energyBar );
                }
            }
            // CURVE ARROWS
            if ( gameMode != MODE_ARENA )
            {
                // Curve arrows show when the segment ahead bends beyond 0.2 in sideAngle either
                // way.
                int ax = GameUtil.toFixed( 0.2f );
                int curve = LevelLoader.segments[ sp.segmentAhead ].sideAngle;
                if ( curve < -ax )
                    hudIcons[ Resources.iconTurnRightIndex ].paint( g );
                else if ( curve > ax )
                    hudIcons[ Resources.iconTurnLeftIndex ].paint( g );
            }
            // Ready text during respawn, steady above 32 frames left, then blinking.
            if ( sp.respawnTimer > 0 && ( sp.respawnTimer > 32 || ( sp.respawnTimer & 4 ) == 0 ) )
                GameUtil.drawEncodedText( g, readyText,
                        MainCanvas.screenWidth - GameUtil.getTextLength( readyText ) >> 1,
                        ( MainCanvas.screenHeight >> 1 ) - GameUtil.getTextHeight( readyText ) );
            if ( lapFlashTimer > 0 )
            {
                lapFlashTimer--;
                if ( ( MainCanvas.frameCounter & 4 ) != 0 )
                    GameUtil.drawEncodedText( g, extraTimeText,
                            MainCanvas.screenWidth - GameUtil.getTextLength( extraTimeText ) >> 1,
                            ( MainCanvas.screenHeight >> 1 ) - GameUtil.getTextHeight( extraTimeText ) );
            }
            // The wrong-way warning wins over tips except the persistent countdown warning.
            if ( gameMode != MODE_ARENA && sp.wrongWayCounter > 10 && tipState < TIP_MAX )
            {
                GameUtil.drawEncodedText( g, wrongWayText,
                        MainCanvas.screenWidth - GameUtil.getTextLength( wrongWayText ) >> 1,
                        ( MainCanvas.screenHeight >> 1 ) + GameUtil.getTextHeight( wrongWayText ) );
            } else if ( tipTimer > 0 && tipText != null )
            {
                tipTimer--;
                if ( tipState == TIP_PERSIST && tipName != null )
                {
                    // tipTimer >> 4 treats 16 frames as a second; from 100 frames the number
                    // appears once it falls below 4, that is under 64 frames.
                    int seconds = tipTimer >> 4;
                    if ( seconds < 4 )
                    {
                        int tipY = hudTop + HUD_BAND_HEIGHT + 20 + hudIcons[ Resources.iconTurnRightIndex ].getHeight2();
                        tipText = GameUtil.encodeText( tipName + ".. " + seconds, 0 );
                    }
                }
                if ( ( tipTimer & 4 ) != 0 )
                {
                    int tipY = hudTop + HUD_BAND_HEIGHT + 20 + hudIcons[ Resources.iconTurnRightIndex ].getHeight2();
                    GameUtil.drawEncodedText( g, tipText,
                            MainCanvas.screenWidth - GameUtil.getTextLength( tipText ) >> 1, tipY );
                }
                // An expired tip frees the slot for the next show method.
                if ( tipTimer == 0 )
                {
                    tipState = TIP_NONE;
                    tipText = null;
                }
            }
        } else if ( upsideDownText != null && ( MainCanvas.frameCounter & 4 ) != 0 )
        {
            GameUtil.drawEncodedText( g, upsideDownText,
                    MainCanvas.screenWidth - GameUtil.getTextLength( upsideDownText ) >> 1,
                    MainCanvas.screenHeight - 14 >> 1 );
        }
        // Countdown numbers stay for textTimer frames.
        if ( textTimer > 0 )
        {
            textTimer--;
            if ( statusText != null )
                GameUtil.drawEncodedText( g, statusText,
                        MainCanvas.screenWidth - GameUtil.getTextLength( statusText ) >> 1,
                        ( MainCanvas.screenHeight >> 1 ) - GameUtil.getTextHeight( statusText ) );
        }
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
    }

    private static void paintIcons( Graphics g, int x, int y, int r, int steer )
    {
        // RADAR
        if ( rivalInSight && ( MainCanvas.frameCounter & 4 ) != 0 )
        {
            hudIcons[ Resources.iconPlayerInSightOnIndex ].setPosition( x, y );
            hudIcons[ Resources.iconPlayerInSightOnIndex ].paint( g );
        } else
        {
            hudIcons[ Resources.iconPlayerInSightOffIndex ].setPosition( x, y );
            hudIcons[ Resources.iconPlayerInSightOffIndex ].paint( g );
        }
        // Icons sit r + 2 pixels apart: radar, weapon, then incoming warning.
        x += r + 2;
        // Weapon icon for pending actions 1 to 6; any other value shows the blank icon.
        int ruck = Resources.iconBlankIndex;
        // WEAPON
        switch ( steer )
        {
            case 1:
                ruck = Resources.iconNitroIndex;
                break;
            case 2:
                ruck = Resources.iconRocketIndex;
                break;
            case 3:
                ruck = Resources.iconGranadeIndex;
                break;
            case 4:
                ruck = Resources.iconGranade2Index;
                break;
            case 5:
                ruck = Resources.iconAutoPilotIndex;
                break;
            case 6:
                ruck = Resources.iconShieldIndex;
                break;
            default:
                break;
        }
        // For 32 paints after a change the weapon icon turns blank whenever bit 2 of the counter
        // is set.
        if ( actionFlash < 32 )
        {
            actionFlash++;
            if ( ( actionFlash & 4 ) != 0 )
                ruck = Resources.iconBlankIndex;
        }
        hudIcons[ ruck ].setPosition( x, y );
        hudIcons[ ruck ].paint( g );
        // DODGE
        x += r + 2;
        // The incoming warning blinks in the opposite phase to the radar.
        if ( missileIncoming && ( MainCanvas.frameCounter & 4 ) == 0 )
        {
            hudIcons[ Resources.iconIncommingMissleOnIndex ].setPosition( x, y );
            hudIcons[ Resources.iconIncommingMissleOnIndex ].paint( g );
        } else
        {
            hudIcons[ Resources.iconIncommingMissleOffIndex ].setPosition( x, y );
            hudIcons[ Resources.iconIncommingMissleOffIndex ].paint( g );
        }
    }

    // PAUSE
    // ==============================================================
    private static void updatePauseMenu()
    {
        // Masks 32776 and 516 move the highlight down and up, clamped to the two entries; mask
        // 4144 acts on the highlighted one.
        if ( GameUtil.isKeyMaskPressed( 32776 ) )
        {
            pauseIndex++;
            if ( pauseIndex > 1 )
                pauseIndex = 1;
        } else if ( GameUtil.isKeyMaskPressed( 516 ) )
        {
            pauseIndex--;
            if ( pauseIndex < 0 )
                pauseIndex = 0;
        } else if ( GameUtil.isKeyMaskPressed( 4144 ) )
        {
            switch ( pauseIndex )
            {
                case 0:
                    // Resume restarts the music track if it stopped, under the settings startMusic
                    // uses.
                    if ( Setup.settingsInts[ 12 ] == 2 && Setup.settingsBools[ 13 ]
                            && Setup.settingsInts[ 12 ] == 2 && !SoundManager.isPlaying() )
                        SoundManager.requestPlayTrack( 1 + Level.musicTrack, true );
                    setPaused( false );
                    break;
                case 1:
                    // Quitting a championship fills the finish order and points before leaving.
                    if ( gameMode == MODE_CHAMPIONSHIP && ( gameState == STATE_FINISH || Level.finishedCount != 4 ) )
                        recordKnockoutOrder();
                    setPaused( false );
                    recording = false;
                    SoundManager.startFade( 16 );
                    MainCanvas.setNextState( MainCanvas.STATE_MENU );
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean prepareMessage()
    {
        // Picks the first intro message this profile has not seen, marks it in the bit field
        // profileScores[level][12] and requests a save: bit 1 the controls summary, then 2 time
        // attack, 4 single race, 8 championship, 16 arena. The tutorial always shows its own text.
        // Each confirm calls this again, so a first time-attack race shows two messages. Returns
        // whether one was laid out.
        boolean ret = false;
        messageBaseY = MainCanvas.screenHeight * 160 >> 8;
        messageLimitY = messageBaseY - 24 - 26;
        if ( gameMode != MODE_TUTORIAL )
        {
            if ( Level.currentLevel != -1 )
            {
                if ( ( Setup.profileScores[ Level.currentLevel ][ 12 ] & 1 ) == 0 )
                {
                    Setup.profileScores[ Level.currentLevel ][ 12 ] |= 1;
                    GameMenu.saveRequested = true;
                    String tmp = Language.getString( 184 );
                    // The controls summary joins key names from settingsInts 3 to 7;
                    // settingsBools[11] picks one of two labels for the fourth line.
                    tmp += Language.getString( 170 ) + GameUtil.getString( Setup.settingsInts[ 3 ] ) + "\n";
                    tmp += Language.getString( 171 ) + GameUtil.getString( Setup.settingsInts[ 4 ] ) + "\n";
                    tmp += Language.getString( 172 ) + GameUtil.getString( Setup.settingsInts[ 5 ] );
                    if ( !Setup.settingsBools[ 11 ] )
                        tmp += "\n" + Language.getString( 173 ) + GameUtil.getString( Setup.settingsInts[ 6 ] );
                    else
                        tmp += "\n" + Language.getString( 174 ) + GameUtil.getString( Setup.settingsInts[ 6 ] );
                    tmp += "\n" + Language.getString( 176 ) + GameUtil.getString( Setup.settingsInts[ 7 ] );
                    // Wrapped to 252/256 of the screen width.
                    messageText = GameUtil.encodeTextWrapped( tmp, 0, MainCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                } else if ( gameMode == MODE_TIME_ATTACK && ( Setup.profileScores[ Level.currentLevel ][ 12 ] & 2 ) == 0 )
                {
                    Setup.profileScores[ Level.currentLevel ][ 12 ] |= 2;
                    GameMenu.saveRequested = true;
                    messageText = GameUtil.encodeTextWrapped( Language.getString( 185 ), 0,
                            MainCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                } else if ( gameMode == MODE_SINGLE_RACE && ( Setup.profileScores[ Level.currentLevel ][ 12 ] & 4 ) == 0 )
                {
                    Setup.profileScores[ Level.currentLevel ][ 12 ] |= 4;
                    GameMenu.saveRequested = true;
                    messageText = GameUtil.encodeTextWrapped( Language.getString( 186 ), 0,
                            MainCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                } else if ( gameMode == MODE_CHAMPIONSHIP && ( Setup.profileScores[ Level.currentLevel ][ 12 ] & 8 ) == 0 )
                {
                    Setup.profileScores[ Level.currentLevel ][ 12 ] |= 8;
                    GameMenu.saveRequested = true;
                    messageText = GameUtil.encodeTextWrapped( Language.getString( 187 ), 0,
                            MainCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                } else if ( gameMode == MODE_ARENA && ( Setup.profileScores[ Level.currentLevel ][ 12 ] & 0x10 ) == 0 )
                {
                    Setup.profileScores[ Level.currentLevel ][ 12 ] |= 0x10;
                    GameMenu.saveRequested = true;
                    messageText = GameUtil.encodeTextWrapped( Language.getString( 188 ), 0,
                            MainCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                }
            }
        } else
        {
            messageText = GameUtil.encodeTextWrapped( Language.getString( 239 ), 0, MainCanvas.screenWidth * 252 >> 8 );
            ret = true;
        }
        if ( ret )
        {
            messageHeight = GameUtil.getTextHeight( messageText );
            // Example on a 320-pixel-high screen: base 200, limit 150. A 180-pixel text gives a
            // 200 panel with 30 pixels of scroll; a 100-pixel text gives a 150 panel and no
            // scroll.
            if ( messageHeight > messageLimitY )
            {
                messageY = messageBaseY;
                messageScrollMax = messageHeight - messageLimitY;
            } else
            {
                messageY = messageHeight + 24 + 26;
                messageScrollMax = 0;
            }
            messageScroll = 0;
            return true;
        }
        return false;
    }

    private static void updateMessage()
    {
        // Mask 4208 dismisses the message, pulling the next unseen one outside the tutorial;
        // scrolling moves 4 pixels per frame within 0..messageScrollMax.
        if ( messageActive )
        {
            if ( GameUtil.isKeyMaskPressed( 4208 ) )
            {
                if ( gameMode != MODE_TUTORIAL )
                    messageActive = prepareMessage();
                else
                    messageActive = false;
            }
            if ( messageScrollMax != 0 )
            {
                if ( GameUtil.isKeyMaskHeld( 32776 ) )
                {
                    messageScroll += 4;
                    if ( messageScroll > messageScrollMax )
                        messageScroll = messageScrollMax;
                }
                if ( GameUtil.isKeyMaskHeld( 516 ) )
                {
                    messageScroll -= 4;
                    if ( messageScroll < 0 )
                        messageScroll = 0;
                }
            }
        }
    }

    private static void paintGameModeInstructions( Graphics g )
    {
        // The panel is a band opening from the centre with hintAlpha; body text is clipped to the
        // overlap of the open band and a window messageLimitY tall below the header. With no text
        // the message is marked inactive.
        if ( hintAlpha > 0 )
        {
            if ( messageText != null )
            {
                g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
                int fac = GameUtil.evalPolynomial( hintAlpha );
                int boxHeight = messageY;
                int bandHeight = ( boxHeight * fac ) >> 8;
                int clipTop = ( MainCanvas.screenHeight - boxHeight ) >> 1;
                // The text window starts 42 pixels below the panel top.
                int cy1 = clipTop + 16 + 20 + 6;
                int cy2 = ( MainCanvas.screenHeight - bandHeight ) >> 1;
                int cy3 = cy2 + bandHeight;
                int entry = cy1;
                if ( cy2 > entry )
                    entry = cy2;
                int abex = cy1 + messageLimitY;
                if ( cy3 < abex )
                    abex = cy3;
                g.setColor( GameUtil.blendColor( 0, MainCanvas.shadeColorsA[ Level.trackClass ], fac ) );
                g.fillRect( 0, ( MainCanvas.screenHeight - bandHeight ) >> 1,
                        MainCanvas.screenWidth, bandHeight );
                int headerY = clipTop + 8;
                if ( message1 != null )
                    GameUtil.drawEncodedTextClipped( g, message1,
                            ( MainCanvas.screenWidth - GameUtil.getTextLength( message1 ) ) >> 1,
                            headerY, cy2, cy3 );
                GameUtil.drawEncodedTextClipped( g, messageText,
                        ( MainCanvas.screenWidth - GameUtil.getTextLength( messageText ) ) >> 1,
                        cy1 - messageScroll, entry, abex );
                g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
                g.setColor( GameUtil.blendColor( 0, MainCanvas.tintColorsD[ Level.trackClass ], fac ) );
                g.drawLine( 0, cy2, MainCanvas.screenWidth, cy2 );
                g.drawLine( 0, cy3, MainCanvas.screenWidth, cy3 );
                // SCROLL ARROWS
                if ( messageScrollMax != 0 && hintAlpha == 256 )
                {
                    // Scroll arrows show only when fully open, blink, and each appears only if
                    // scrolling that way is possible.
                    if ( messageScroll != messageScrollMax && ( MainCanvas.frameCounter & 4 ) != 0 )
                    {
                        hudIcons[ Resources.arrowDownIndex ].setPosition(
                                MainCanvas.screenWidth - hudIcons[ Resources.arrowDownIndex ].getWidth2() >> 1,
                                cy3 - ( hudIcons[ Resources.arrowDownIndex ].getHeight2() + 1 ) );
                        hudIcons[ Resources.arrowDownIndex ].paint( g );
                    }
                    if ( messageScroll != 0 && ( MainCanvas.frameCounter & 4 ) != 0 )
                    {
                        hudIcons[ Resources.arrowUpIndex ].setPosition(
                                MainCanvas.screenWidth - hudIcons[ Resources.arrowUpIndex ].getWidth2() >> 1,
                                cy1 - ( hudIcons[ Resources.arrowUpIndex ].getHeight2() + 1 ) );
                        hudIcons[ Resources.arrowUpIndex ].paint( g );
                    }
                }
            } else
                messageActive = false;
        }
    }

    // HELP
    // ==============================================================
    private static void showHelpStep( int h )
    {
        // Sets up tutorial step h: three strings, then a demo. Steps 0-5 put a shot item of tier
        // 1, 2, 4, 5, 6 or 7 in the middle lane of a random segment; 6-8 launch a seeker or boost
        // item there; 9 focuses the first active fuse; 10-12 drive the HUD icon demo. The previous
        // step's item is disabled first.
        message1 = GameUtil.encodeText( Language.getString( helpHeadIds[ h ] ), 1 );
        message2 = GameUtil.encodeText( Language.getString( helpMsgIds[ h ] ), 0 );
        messageText = GameUtil.encodeText( Language.getString( helpHintIds[ h ] ), 0 );
        if ( helpTarget != null )
            helpTarget.enabled = false;
        ActorItem shot = null;
        int selTier = -1;
        // One random segment serves the whole step.
        int wpnRnd = Math.abs( Main.random.nextInt() % LevelLoader.segments.length );
        switch ( h )
        {
            case 0:
                // Karts stand still from this step until step 6.
                leadersOnly = true;
                helpFirst = false;
                shot = findFree( 513 );
                selTier = 1;
                break;
            case 1:
                shot = findFree( 513 );
                selTier = 2;
                break;
            case 2:
                shot = findFree( 513 );
                selTier = 4;
                break;
            case 3:
                shot = findFree( 513 );
                selTier = 5;
                break;
            case 4:
                shot = findFree( 513 );
                selTier = 6;
                break;
            case 5:
                shot = findFree( 513 );
                selTier = 7;
                break;
            case 6:
                leadersOnly = false;
                placeProjectile( 58627, 0, wpnRnd );
                focusIndex = seekerStart;
                helpTarget = ( ActorItem ) sprites[ seekerStart ];
                break;
            case 7:
                placeProjectile( 30980, 2, wpnRnd );
                focusIndex = boostStart;
                helpTarget = ( ActorItem ) sprites[ boostStart ];
                break;
            case 8:
                placeProjectile( 30980, 3, wpnRnd );
                focusIndex = boostStart;
                helpTarget = ( ActorItem ) sprites[ boostStart ];
                break;
            // Focuses the index of the first active kind-2 item, if any.
            case 9:
                for ( int i = 0; i < sprites.length; i++ )
                    if ( findItem( 2, true ) == sprites[ i ] )
                    {
                        focusIndex = i;
                        break;
                    }
                break;
            case 10:
                // The camera path is reset back onto the player.
                resetCameraPath();
                focusIndex = 0;
                seekSegment = sprites[ focusIndex ].segment;
                helpFirst = true;
                helpBlink = true;
                helpOff = false;
                helpAlt = false;
                break;
            case 11:
                helpBlink = false;
                helpOff = true;
                helpAlt = false;
                break;
            case 12:
                helpBlink = false;
                helpOff = false;
                helpAlt = true;
                actionFlash = 0;
                break;
            default:
                break;
        }
        // Placed as placeItemInLane would in lane 1, but without the occupancy test, and the
        // camera then focuses the item.
        if ( shot != null )
        {
            helpTarget = shot;
            shot.tier = selTier;
            shot.position[ 0 ] = LevelLoader.segments[ wpnRnd ].base[ 0 ];
            shot.position[ 1 ] = LevelLoader.segments[ wpnRnd ].base[ 1 ];
            shot.position[ 2 ] = LevelLoader.segments[ wpnRnd ].base[ 2 ];
            GameUtil.setTransformFixed(
                    shot.sceneMesh.transform,
                    LevelLoader.segments[ wpnRnd ].lateral,
                    LevelLoader.segments[ wpnRnd ].normal,
                    LevelLoader.segments[ wpnRnd ].direction,
                    LevelLoader.segments[ wpnRnd ].base );
            shot.sceneMesh.offset[ 0 ] = GameUtil.fixedToFloat( LevelLoader.segments[ wpnRnd ].base[ 0 ] );
            shot.sceneMesh.offset[ 1 ] = GameUtil.fixedToFloat( LevelLoader.segments[ wpnRnd ].base[ 1 ] );
            shot.sceneMesh.offset[ 2 ] = GameUtil.fixedToFloat( LevelLoader.segments[ wpnRnd ].base[ 2 ] );
            shot.setSegment( wpnRnd );
            shot.setActive( true );
            shot.triggered = true;
            shot.spareCounter = 1;
            // FOCUS
            for ( int i = 0; i < sprites.length; i++ )
            {
                if ( shot == sprites[ i ] )
                {
                    focusIndex = i;
                    return;
                }
            }
        }
    }

    private static void paintInstructions( Graphics g )
    {
        // Tutorial text: heading a quarter down, body near three quarters, and the hint scrolling
        // left from the right edge by helpTimer pixels near the bottom. In the icon demo it draws
        // the three HUD icons centred, taking the radar and incoming flags from the help flags;
        // helpAlt shows weapon action 3.
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
        int header = ( MainCanvas.screenHeight - 20 ) >> 2;
        int content = 3 * ( ( MainCanvas.screenHeight - 14 ) >> 2 );
        int helpHintY = MainCanvas.screenHeight - 24;
        if ( message1 != null )
            GameUtil.drawEncodedText( g, message1,
                    ( MainCanvas.screenWidth - GameUtil.getTextLength( message1 ) ) >> 1,
                    header );
        if ( message2 != null )
            GameUtil.drawEncodedText( g, message2,
                    ( MainCanvas.screenWidth - GameUtil.getTextLength( message2 ) ) >> 1,
                    content );
        // scrolling hint
        if ( messageText != null )
            GameUtil.drawEncodedText( g, messageText,
                    MainCanvas.screenWidth - helpTimer,
                    helpHintY );
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
        if ( helpFirst )
        {
            int width = hudIcons[ Resources.iconBlankIndex ].getWidth2();
            int x = ( MainCanvas.screenWidth - ( iconWidth * 3 + 4 ) ) >> 1;
            int y = ( MainCanvas.screenHeight - hudIcons[ Resources.iconBlankIndex ].getHeight2() ) >> 1;
            rivalInSight = helpBlink;
            missileIncoming = helpOff;
            if ( helpAlt )
                paintIcons( g, x, y, width, 3 );
            else
                paintIcons( g, x, y, width, 0 );
        }
    }

    // END
    // ==============================================================
    private static void paintResults( Graphics g )
    {
        // Time attack shows only resultMessage unless the player finished and unlocked. Arena
        // lists the score table and flashes the player's row; other modes list finish rows, flash
        // the player's, and once complete add labels, lap and best times, the record hint and a
        // blinking footer.
        if ( gameMode != MODE_TIME_ATTACK || Level.unlocked )
        {
            if ( gameMode == MODE_ARENA && Level.completed )
            {
                // Rows start about a quarter down, 26 pixels under the title and 16 apart.
                int y = ( MainCanvas.screenHeight - 85 ) >> 2;
                GameUtil.drawEncodedText( g, resultTitle,
                        ( MainCanvas.screenWidth - GameUtil.getTextLength( resultTitle ) ) >> 1, y );
                y += 26;
                for ( int i = 0; i < resultLines.length; i++ )
                {
                    if ( resultLines[ i ] != null )
                    {
                        // FLASH OUR MAN
                        if ( i != playerRank || ( MainCanvas.frameCounter & 4 ) == 0 )
                            GameUtil.drawEncodedText( g, resultLines[ i ], ( MainCanvas.screenWidth - 115 ) >> 1, y );
                        y += 16;
                    }
                }
                if ( newRecord && ( MainCanvas.frameCounter & 2 ) == 0 )
                    GameUtil.drawEncodedText( g, resultHint,
                            ( MainCanvas.screenWidth - GameUtil.getTextLength( resultHint ) ) >> 1, y + 14 );
            } else
            {
                int y = ( MainCanvas.screenHeight - 85 ) >> 2;
                GameUtil.drawEncodedText( g, resultTitle,
                        ( MainCanvas.screenWidth - GameUtil.getTextLength( resultTitle ) ) >> 1, y );
                y += 26;
                for ( int i = 0; i < resultLines.length; i++ )
                {
                    if ( resultLines[ i ] != null )
                    {
                        // finishOrder holds the slot for each place; slot 0 is the player, whose
                        // row flashes.
                        if ( Level.finishOrder[ i ] != 0 || ( MainCanvas.frameCounter & 4 ) == 0 )
                            GameUtil.drawEncodedText( g, resultLines[ i ], ( MainCanvas.screenWidth - 115 ) >> 1, y );
                        y += 16;
                    }
                }
                if ( Level.completed )
                {
                    y += 10;
                    GameUtil.drawEncodedText( g, resultLabelA,
                            ( MainCanvas.screenWidth - GameUtil.getTextLength( resultLabelA ) ) >> 1, y );
                    y += 26;
                    if ( resultLabelB != null )
                    {
                        GameUtil.drawEncodedText( g, resultLabelB,
                                ( MainCanvas.screenWidth - GameUtil.getTextLength( resultLabelB ) ) >> 1, y );
                        y += 16;
                        if ( lapTimeText != null )
                        {
                            GameUtil.drawEncodedText( g, lapTimeText,
                                    ( MainCanvas.screenWidth - GameUtil.getTextLength( lapTimeText ) ) >> 1, y );
                            y += 16;
                        }
                    }
                    if ( resultLabelC != null )
                    {
                        y += 2;
                        GameUtil.drawEncodedText( g, resultLabelC,
                                ( MainCanvas.screenWidth - GameUtil.getTextLength( resultLabelC ) ) >> 1, y );
                        y += 16;
                        if ( bestTimeText != null )
                        {
                            GameUtil.drawEncodedText( g, bestTimeText,
                                    ( MainCanvas.screenWidth - GameUtil.getTextLength( bestTimeText ) ) >> 1, y );
                            y += 16;
                        }
                        if ( newRecord && ( MainCanvas.frameCounter & 2 ) == 0 )
                            GameUtil.drawEncodedText( g, resultHint,
                                    ( MainCanvas.screenWidth - GameUtil.getTextLength( resultHint ) ) >> 1, y + 14 );
                    }
                    if ( ( MainCanvas.frameCounter & 4 ) != 0 && resultFooter != null )
                        GameUtil.drawEncodedText( g, resultFooter,
                                ( MainCanvas.screenWidth - GameUtil.getTextLength( resultFooter ) ) >> 1,
                                MainCanvas.screenHeight - 18 );
                }
            }
        } else
            GameUtil.drawEncodedText( g, resultMessage,
                    ( MainCanvas.screenWidth - GameUtil.getTextLength( resultMessage ) ) >> 1,
                    ( MainCanvas.screenHeight - GameUtil.getTextHeight( resultMessage ) ) >> 1 );
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
    }

    private static void paintPauseMenu( Graphics g )
    {
        // Pause band 62 pixels tall opening with pauseFade: title, then two entries 16 pixels
        // apart, the highlighted one on a bar pulsing between shadeColorsB and shadeColorsC.
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
        int fac = GameUtil.evalPolynomial( pauseFade );
        int height = 62;
        int bandHeight = ( height * fac ) >> 8;
        int clipTop = ( MainCanvas.screenHeight - height ) >> 1;
        int cy2 = ( MainCanvas.screenHeight - bandHeight ) >> 1;
        int cy3 = cy2 + bandHeight;
        g.setColor( GameUtil.blendColor( 0, MainCanvas.shadeColorsA[ Level.trackClass ], fac ) );
        g.fillRect( 0, ( MainCanvas.screenHeight - bandHeight ) >> 1, MainCanvas.screenWidth, bandHeight );
        int y = clipTop + 4;
        pulseCounter++;
        // Triangle over 32 frames peaking at 16, times 16 as the blend weight 0..256. Example:
        // counter 20 gives 12, weight 192.
        int cycle = pulseCounter & 31;
        if ( cycle > 15 )
            cycle = 32 - cycle;
        g.setColor( GameUtil.blendColor( 0,
                GameUtil.blendColor( MainCanvas.shadeColorsB[ Level.trackClass ],
                        MainCanvas.shadeColorsC[ Level.trackClass ], cycle << 4 ),
                fac ) );
        if ( titleA != null )
            GameUtil.drawEncodedTextClipped( g, titleA,
                    ( MainCanvas.screenWidth - GameUtil.getTextLength( titleA ) ) >> 1, y, cy2, cy3 );
        y += 24;
        if ( titleB != null )
        {
            if ( pauseIndex == 0 )
            {
                g.setClip( 0, cy2, MainCanvas.screenWidth, bandHeight );
                g.fillRect( 0, y - 1, MainCanvas.screenWidth, 16 );
            }
            GameUtil.drawEncodedTextClipped( g, titleB,
                    ( MainCanvas.screenWidth - GameUtil.getTextLength( titleB ) ) >> 1, y, cy2, cy3 );
        }
        y += 16;
        if ( titleC != null )
        {
            if ( pauseIndex == 1 )
            {
                g.setClip( 0, cy2, MainCanvas.screenWidth, bandHeight );
                g.fillRect( 0, y - 1, MainCanvas.screenWidth, 16 );
            }
            // In championship the quit entry reads titleD while racing and titleC after finishing;
            // other modes always use titleC.
            if ( gameMode != MODE_CHAMPIONSHIP )
                GameUtil.drawEncodedTextClipped( g, titleC,
                        ( MainCanvas.screenWidth - GameUtil.getTextLength( titleC ) ) >> 1, y, cy2, cy3 );
            else if ( gameState != STATE_FINISH )
                GameUtil.drawEncodedTextClipped( g, titleD,
                        ( MainCanvas.screenWidth - GameUtil.getTextLength( titleD ) ) >> 1, y, cy2, cy3 );
            else
                GameUtil.drawEncodedTextClipped( g, titleC,
                        ( MainCanvas.screenWidth - GameUtil.getTextLength( titleC ) ) >> 1, y, cy2, cy3 );
        }
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
        g.setColor( GameUtil.blendColor( 0, MainCanvas.tintColorsD[ Level.trackClass ], fac ) );
        g.drawLine( 0, cy2, MainCanvas.screenWidth, cy2 );
        g.drawLine( 0, cy3, MainCanvas.screenWidth, cy3 );
    }

    public static void setPaused( boolean nu )
    {
        // Ignored while a message is up or when unchanged. Pausing stops the clock; unpausing only
        // clears the flag, and update restarts the clock once the band has faded.
        if ( messageActive || nu == paused )
            return;
        paused = nu;
        if ( nu )
        {
            setTimerRunning( false );
            pauseIndex = 0;
        }
    }

    private static void recordKnockoutOrder()
    {
        // Fills the championship finish order when the player quits. With no finishers, rivals go
        // in current rank order and the player last. Otherwise finishers are struck from
        // Level.slotIds as -1, which changes that array, the remaining rivals are appended in rank
        // order and the player takes place 3. Each racer then gets cupPoints for its place.
        int i;
        if ( Level.finishedCount == 0 )
        {
            int bb = 0;
            for ( i = 0; i < Level.slotIds.length; i++ )
                if ( Level.slotIds[ i ] != 0 )
                    Level.finishOrder[ bb++ ] = Level.slotIds[ i ];
            Level.finishOrder[ bb ] = 0;
            Level.rewardCount++;
        } else
        {
            for ( i = 0; i < Level.finishOrder.length; i++ )
            {
                for ( int p = 0; p < Level.slotIds.length; p++ )
                    if ( Level.finishOrder[ i ] == Level.slotIds[ p ] )
                        Level.slotIds[ p ] = -1;
            }
            for ( i = 0; i < Level.slotIds.length; i++ )
            {
                if ( Level.slotIds[ i ] != -1 )
                {
                    if ( Level.slotIds[ i ] != 0 )
                        Level.finishOrder[ Level.finishedCount++ ] = Level.slotIds[ i ];
                    else
                        Level.finishOrder[ 3 ] = Level.slotIds[ i ];
                }
            }
            // The reward count advances here only when quitting during the race.
            if ( gameState == STATE_RACE )
                Level.rewardCount++;
        }
        // bonusScores is indexed by slot and cupPoints by place.
        for ( i = 0; i < Level.bonusScores.length; i++ )
            Level.bonusScores[ Level.finishOrder[ i ] ] = Level.cupPoints[ i ];
    }

    // TIPS
    // ==============================================================
    public static void showTip()
    {
        // One of four random tips for 60 frames, only when no tip is up.
        if ( tipState == TIP_NONE )
        {
            if ( tipText != null )
                tipText = null;
            tipText = GameUtil.encodeTextWrapped( Language.getString( 197 + ( Main.random.nextInt() & 3 ) ), 0, 340 );
            tipName = null;
            tipTimer = 60;
            tipState = TIP_SHOWN;
        }
    }

    public static void showRemark()
    {
        // Like showTip, drawing from a different block of four strings.
        if ( tipState == TIP_NONE )
        {
            if ( tipText != null )
                tipText = null;
            tipText = GameUtil.encodeTextWrapped( Language.getString( 193 + ( Main.random.nextInt() & 3 ) ), 0, 340 );
            tipName = null;
            tipTimer = 60;
            tipState = TIP_SHOWN;
        }
    }

    public static void showRankRemark( int rank )
    {
        // Two strings per rank picked at random, with ranks 1 and 2 sharing a pair; out-of-range
        // ranks show nothing.
        int[] ids =
        {
                201, 203, 203, 205
        };
        if ( tipState == TIP_NONE && rank < ids.length && rank >= 0 )
        {
            if ( tipText != null )
                tipText = null;
            int add = Main.random.nextInt() & 1;
            tipText = GameUtil.encodeTextWrapped( Language.getString( ids[ rank ] + add ), 0, 340 );
            tipName = null;
            tipTimer = 60;
            tipState = TIP_SHOWN;
        }
    }

    public static void showBestLapTip()
    {
        // One of two strings, only when no tip is up.
        if ( tipState == TIP_NONE )
        {
            if ( tipText != null )
                tipText = null;
            tipText = GameUtil.encodeTextWrapped( Language.getString( 207 + ( Main.random.nextInt() & 1 ) ), 0, 340 );
            tipName = null;
            tipTimer = 60;
            tipState = TIP_SHOWN;
        }
    }

    public static void showFalseStartTip()
    {
        // Always replaces the current tip.
        if ( tipText != null )
            tipText = null;
        tipText = GameUtil.encodeTextWrapped( Language.getString( 211 ), 0, 340 );
        tipName = null;
        tipTimer = 60;
        tipState = TIP_SHOWN;
    }

    public static void showCountdownWarning()
    {
        // Persistent 100-frame warning; tipName keeps the plain text so paintHud can append the
        // seconds. It may replace a normal tip but not another persistent one.
        if ( tipState < TIP_MAX )
        {
            if ( tipText != null )
                tipText = null;
            tipText = GameUtil.encodeTextWrapped( Language.getString( 209 ), 0, 340 );
            tipName = Language.getString( 209 );
            tipTimer = 100;
            tipState = TIP_PERSIST;
        }
    }

    public static void clearTip()
    {
        // Drops any tip and returns to TIP_NONE; paintHud draws nothing without tipText, whatever
        // the timer holds.
        tipText = null;
        tipTimer = 100;
        tipState = TIP_NONE;
        tipText = null;
        tipName = null;
    }

    public static void setLapStart( long lapStart )
    {
        // The time-attack deadline is one lap bonus after the lap start; each later player lap
        // adds another in lapCompleted.
        deadlineMs = lapStart + lapBonusMs;
    }

    private static void loadSet()
    {
        // Loads a sound set during the progress display and advances the progress bar by its size.
        // Campaign loads none; demo or settingsInts[12] of 2 loads the music track set, otherwise
        // set 5. A failure is printed and loading goes on.
        try
        {
            if ( gameMode != MODE_CAMPAIGN && Setup.settingsBools[ 13 ] )
            {
                if ( gameMode != MODE_DEMO && Setup.settingsInts[ 12 ] != 2 )
                {
                    Resources.addProgress( SoundManager.countInSet( 5 ) );
                    SoundManager.playSet( 5 );
                } else
                {
                    Resources.addProgress( 1 );
                    SoundManager.playSet( 1 + Level.musicTrack );
                }
            }
        } catch ( Exception e )
        {
            System.out.println( "loadSet exception: " + e.toString() );
        }
    }

    private static void startMusic()
    {
        // Looping music plays in demo, or with settingsInts[12] of 2 outside FLAG_64 modes; both
        // need settingsBools[13].
        if ( ( gameMode == MODE_DEMO || ( gameMode & FLAG_64 ) == 0 && Setup.settingsInts[ 12 ] == 2 )
                && Setup.settingsBools[ 13 ] )
            SoundManager.requestPlayTrack( 1 + Level.musicTrack, true );
    }

    public static void playEvent( int id, int[] pos )
    {
        // Event sounds play only during the race outside FLAG_32 modes, and only with
        // settingsBools[13] and settingsInts[12] of 1.
        if ( ( gameMode & FLAG_32 ) == 0 && gameState == STATE_RACE && Setup.settingsBools[ 13 ]
                && Setup.settingsInts[ 12 ] == 1 )
        {
            int vol = 256;
            // DISTANCE ATTENUATION
            if ( pos != null && ( id & 0x8000 ) != 0 )
            {
                long[] tone =
                        {
                                cameraPos[ 0 ] - pos[ 0 ],
                                cameraPos[ 1 ] - pos[ 1 ],
                                cameraPos[ 2 ] - pos[ 2 ]
                        };
                // Squared distance in fixed point; shifting right by 32 gives squared units, so
                // attenuation applies within 100 units of the camera and other cases keep volume
                // 256.
                long dist = tone[ 0 ] * tone[ 0 ] +
                        tone[ 1 ] * tone[ 1 ] +
                        tone[ 2 ] * tone[ 2 ];
                if ( dist >> 32 < 10000L )
                    vol = ( 100 - GameUtil.isqrt( dist ) << 8 ) / 100;
            }
            // Events without 0x8000 map to plain tracks; positional ones play at the computed
            // volume, halved for all but the hit.
            switch ( id )
            {
                case EVENT_CLEAR:
                    SoundManager.requestPlayTrack( 5, false );
                    break;
                case EVENT_TWO:
                    SoundManager.requestPlayTrack( 7, false );
                    break;
                case EVENT_THREE:
                    SoundManager.requestPlayTrack( 8, false );
                    break;
                case EVENT_FIVE:
                    SoundManager.requestPlayTrack( 10, false );
                    break;
                case EVENT_HIT:
                    SoundManager.requestPlay( 6, vol, false );
                    break;
                case EVENT_SPIN:
                    SoundManager.requestPlay( 9, vol >> 1, false );
                    break;
                case EVENT_BOOST:
                    SoundManager.requestPlay( 12, vol >> 1, false );
                    break;
                case EVENT_SHOT:
                    SoundManager.requestPlay( 11, vol >> 1, false );
                    break;
                case EVENT_SHIELD:
                    SoundManager.requestPlay( 13, vol >> 1, false );
                    break;
                default:
                    break;
            }
        }
    }
}
