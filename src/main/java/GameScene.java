import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;

public class GameScene
{

    public static final int    ROUND_FRAMES          = 32, HINT_FRAMES = 8;
    public static boolean      messageActive;
    public static int          hintAlpha             = 0;
    public static int          messageY, messageBaseY, messageScroll, messageScrollMax, messageHeight,
            messageLimitY;
    //
    public static boolean      paused                = false;
    public static int          pauseFade             = 0, pauseIndex = 0;
    public static int          pulseCounter          = 0;

    public static final float  ANGLE_SCALE           = 0.2455f;
    public static int          angleFixed            = Util.toFixed( ANGLE_SCALE );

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

    public static final int[]  TAB_STOPS             = {
            0, 15, 80
    };
    public static final int    TIME_SCALE            = 128;
    // GAMEMODE AND GAMESTATE
    public static final int    MODE_NORMAL           = 0, MODE_ALT = 1;
    public static final int    STATE_RACE            = 130, STATE_FINISH = 131;

    public static final int    FLAG_16               = 0x0010, FLAG_32 = 0x0020, FLAG_64 = 0x0040, FLAG_128 = 0x0080,
            FLAG_256 = 0x0100, FLAG_512 = 0x0200, FLAG_1024 = 0x0400;

    public static final int    MODE_ELIM             = FLAG_1024, MODE_KNOCKOUT = FLAG_1024 | MODE_NORMAL + 1,
            MODE_TIME_TRIAL = FLAG_512 | MODE_NORMAL + 2, MODE_LAP_RACE = FLAG_512 | FLAG_256 | MODE_NORMAL + 3,
            MODE_TUTORIAL = FLAG_256 | FLAG_32 | MODE_NORMAL + 4, MODE_DEMO = FLAG_16 | FLAG_32 | MODE_NORMAL,
            MODE_CAMPAIGN = FLAG_16 | FLAG_32 | FLAG_64 | MODE_NORMAL, MODE_BONUS = FLAG_16 | FLAG_32 | FLAG_64 | FLAG_128;
    public static boolean      leadersOnly           = false;
    public static int          gameMode              = MODE_NORMAL;
    public static int          gameState;
    public static boolean      aiEnabled             = false;
    public static int          aiTimer               = 0;
    public static int          stateTimer            = 0;
    public static int          stateStep             = 0;
    public static float        cameraAngle;
    public static boolean      freshStart;

    public static int          barProgress           = 0;

    public static int[]        spawnOrder            = new int[ 4 ];
    public static Track        levelLoader;
    public static float        startAngle;
    public static long         sectorMask;
    public static Model[]      shotMeshes, boostMeshes, seekerMeshes, fuseMeshes, sparkMeshes, debrisMeshes;

    public static Model        gateMesh;
    public static int          shotStart, boostStart, seekerStart, sparkStart, debrisStart;
    public static int          flashAlpha, flashColor;
    // CAMERA
    public static Camera       camera;

    public static float        fovCurrent, fovTarget;
    public static int[]        cameraPos             = { 1000, 1000, 0 }, cameraTarget =
            { -1000, -1000, 0 },
            aimPos = { 500, 500, 0 }, shakeOffset = { 0, 0, 0 };
    public static int          shakeTimer            = 0;
    public static float        cameraTilt, tiltTarget, tiltTimer;
    public static float        farClip;
    public static final int    HEIGHT_OFFSET         = 262144,
            LOOK_AHEAD = 655360;
    public static boolean      dirtyFlag;
    public static final int    PUSH_DISTANCE         = 655360;
    public static final float  CAMERA_SPEED          = 10f;
    // NAV
    public static boolean      trackReady;
    public static int          seekDistance, focusIndex, focusMode;
    public static int          seekSegment;
    public static int          bestDist;
    public static int[]        seekPosA              = new int[ 3 ], seekPosB = new int[ 3 ];
    public static int          FOCUS_NONE            = 0, FOCUS_SIDE = 1, FOCUS_FOLLOW = 2;
    // LIGHT
    public static Light        light;
    public static float        lightIntensity;
    public static int          lightColor, targetLightColor;
    public static boolean      lightFlashRed;
    public static int          flashTimer;
    // BG
    public static Sprite[]     backgroundLayers;
    public static float        fpsSmooth;
    public static int          tipTimer, tipState,
            TIP_NONE = 0, TIP_SHOWN = 1, TIP_MAX = 2, TIP_PERSIST = 3;
    public static int          announceTimer;

    public static int[]        rankSlots             = new int[ PLAYER_SLOTS ];
    public static int          activeCount;
    public static int[]        slotSprites           = new int[ BOOST_SLOTS ],
            slotKeys = new int[ BOOST_SLOTS ];
    public static boolean      timerRunning;
    public static long         timerStart;
    public static long         elapsedMs;

    public static Entity[]     sprites               = null;
    public static boolean      recording;
    public static long         recordStart, recordEnd;
    public static int          countdown, recordScore;
    public static boolean      recordSaved;
    public static final int    COUNTDOWN_FRAMES      = 1200;
    public static int          loadPercent;

    public static int[]
            readyText             = null, goText               = null,
            laneHeaderText        = null,
            lapCounterText        = null, timeHeaderText       = null,
            positionText          = null, timeHeaderTextB      = null,
            scoreText             = null, timeText             = null,
            bestTimeText          = null, statusText           = null,
            lapTimeText           = null,
            resultTitle           = null;
    public static int[][]      resultLines           = new int[ 4 ][];
    public static int[]        resultFooter = null, resultLabelA         = null, resultLabelB = null,
            resultLabelC          = null,
            titleA                = null,
            titleB                = null, titleC               = null, titleD = null,
            resultHint            = null, bannerText           = null, resultMessage = null,
            tipText               = null;
    public static String       tipName               = null;
    public static int[]        message1              = null, messageText = null, message2 = null,
            introText             = null, bonusText            = null;
    // HUD
    public static int          hudX, hudTop, hudBottom, iconWidth,
            gaugeX, gaugeY, gaugeLeft, gaugeInner, gaugeBarHeight, gaugeBarY;
    public static Sprite[]     hudIcons;
    public static boolean      playerRace;
    public static int          lastAction, actionFlash, speedReading;
    public static boolean      warnLeft, warnRight;
    public static int          msgTimer;
    public static boolean      newRecord;
    // TIMING
    public static int          lapFlashTimer, textTimer;
    public static long         baseTimeMs, lapBonusMs, deadlineMs;
    public static long[]       levelTimes            = {
            224L, 212L, 200L, 188L
    };
    public static long         deadlineEndMs;
    public static int          playerRank;

    // EVENT
    public static final int    EVENT_CLEAR           = 0x0, EVENT_HIT = 0x8001, EVENT_TWO = 0x2,
            EVENT_THREE           = 0x3,
            EVENT_SPIN            = 0x8004, EVENT_FIVE = 0x5, EVENT_BOOST = 0x8006, EVENT_SHOT = 0x8007,
            EVENT_SHIELD          = 0x8008;
    public static boolean      savedAssist;
    // HELP
    public static int          helpStep,
            helpTimer, helpLimit;
    public static boolean      helpShown, helpFirst, helpBlink,
            helpOff, helpAlt;
    public static Projectile   helpTarget;
    public static int[]        helpMsgIds            = {
            229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 240, 241, 242
    };
    public static int[]        helpHintIds           = {
            214, 215, 216, 217, 218, 219, 221, 222, 223, 224, 226, 225, 227
    };
    public static int[]        helpHeadIds           = {
            213, 213, 213, 213, 213, 213, 220, 220, 220, 220, 228, 228, 228
    };

    public static void startRace( boolean demoMode )
    {
        int i;

        baseTimeMs = ( long ) ( GameCanvas.levelDifficulties[ Race.levelIndex ] * 200f );
        lapBonusMs = ( ( levelTimes[ Race.difficulty ] * baseTimeMs ) >> 8 ) * 1000L / 20L;
        if ( GameMenu.pendingAction != 1025 )
        {
            for ( i = 0; i < 4; i++ )
                spawnOrder[ i ] = -1;
            for ( i = 0; i < 4; i++ )
            {
                int dummy = 0;
                int max = ( Main.random.nextInt() & 3 ) + 1;
                while ( max-- > 0 )
                    do
                        dummy++;
                    while ( spawnOrder[ dummy & 0x3 ] != -1 );
                spawnOrder[ dummy & 0x3 ] = i;
            }
        } else
        {
            if ( Race.roundNumber == 0 )
                Race.playerStart = 3;
            for ( i = 0; i < 4; i++ )
                spawnOrder[ i ] = -1;
            try
            {
                Thread.sleep( 1000L );
            } catch ( Exception e )
            {}
            spawnOrder[ 0 ] = 3 - Race.playerStart;
            for ( i = 0; i < 4; i++ )
                if ( i != ( 3 - Race.playerStart ) )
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
        loadRace( demoMode, GameCanvas.levelData[ Race.levelIndex ], GameCanvas.levelNames[ Race.levelIndex ] );
    }

    public static void loadRace( boolean demoMode, byte[] levelNameData, String levelName )
    {
        int i;
        Race.raceFinished = false;
        paused = false;
        pauseFade = 0;
        pauseIndex = 0;
        GameCanvas.suppressDraw = true;
        leadersOnly = false;
        Util.lastKeyGroup = 0;
        Race.reset();
        resetCameraPath();
        Main.random.setSeed( 12345678L );
        Main.randomAlt.setSeed( 12341234L );
        if ( gameMode != MODE_TIME_TRIAL && Race.difficulty >= 2 )
        {
            aiEnabled = true;
            aiTimer = 200;
        } else
            aiEnabled = false;
        try
        {
            if ( !demoMode )
            {
                if ( Settings.settingsBools[ 9 ] )
                {
                    if ( !Settings.settingsBools[ 10 ] )
                        gameMode = MODE_CAMPAIGN;
                    else
                        gameMode = MODE_BONUS;
                } else
                {
                    gameMode = GameMenu.pendingAction;
                    if ( gameMode != MODE_TUTORIAL )
                        Race.applyDifficulty( Race.difficulty );
                }
                messageActive = prepareMessage();
            } else
                gameMode = MODE_DEMO;
            farClip = 100f + 50f * Settings.settingsInts[ 2 ];
            sprites = new Entity[ 45 ];
            // LEVEL
            if ( Settings.settingsBools[ 0 ] )
                Resources.beginLoading( 6, true, false, null );
            else
                Resources.beginLoading( 5, true, false, null );
            Resources.barX = ( GameCanvas.screenHeight >> 1 ) - 14;
            Resources.loadPreview( Language.getString( 0 ) );
            loadSet();
            Settings.writeSettings();
            if ( gameMode == MODE_TUTORIAL )
            {
                savedAssist = Settings.settingsBools[ 8 ];
                Settings.settingsBools[ 8 ] = false;
                GameCanvas.viewHeight = GameCanvas.screenHeight * 192 >> 8;
            }
            Renderer.init( GameCanvas.tintColorsA[ Race.difficulty ] );
            if ( Settings.settingsBools[ 0 ] )
            {
                backgroundLayers = Resources.loadModels( Resources.backgroundFiles[ Race.difficulty ],
                        Resources.backgroundNames );
                Renderer.setBackgroundLayers(
                        backgroundLayers,
                        GameCanvas.tintColorsB[ Race.difficulty ],
                        GameCanvas.tintColorsC[ Race.difficulty ],
                        Race.difficulty );
            } else
                Renderer.setBackgroundLayers( null, 0, 0, 0 );
            hudIcons = Resources.loadModels( "osd.dat", Resources.iconNames );
            DataInputStream dis = Resources.openResourceBytes( levelNameData );
            Track.readLevel( dis );
            Resources.closeResource( dis );
            Track.init();
            Track.buildLevel( GameCanvas.themePalettes[ Race.difficulty ] );
            Track.isLoaded();
            startAngle = Util.segmentAngle( 0 );
            dis = Resources.openResource( "gate02.m3g" );
            gateMesh = Model.load( dis, Util.toFloat( Track.segments[ 0 ].width ) * 7e-05f );
            Resources.closeResource( dis );
            Resources.endLoading();
            // CAMERA
            camera = new Camera();
            fovCurrent = 60f;
            fovTarget = fovCurrent;
            camera.setPerspective( fovCurrent, ( float ) GameCanvas.viewWidth / GameCanvas.viewHeight,
                    1.0f,
                    farClip );
            shakeTimer = 0;
            Renderer.setCamera( camera );
            // LIGHT
            lightColor = 0xffffff;
            targetLightColor = 0xffffff;
            lightIntensity = 1.0f;
            flashTimer = 0;
            light = new Light();
            light.setColor( lightColor );
            light.setIntensity( lightIntensity );
            light.setMode( Light.DIRECTIONAL );
            Renderer.setLight( light, -45.0f, 1.0f, 1.0f, 1.0f );
            // ITEM MODELS
            for ( i = 0; i < GameCanvas.debrisMeshes.length; i++ )
            {
                for ( int j = 0; j < GameCanvas.debrisMeshes[ i ].getPartCount(); j++ )
                {
                    if ( Settings.settingsBools[ 5 ] )
                        GameCanvas.debrisMeshes[ i ].setPartMode( j, 1 );
                    else
                        GameCanvas.debrisMeshes[ i ].setPartMode( j, 0 );
                }
                if ( Settings.settingsBools[ 7 ] )
                    GameCanvas.debrisMeshes[ i ].setFog( Renderer.getFog() );
                else
                    GameCanvas.debrisMeshes[ i ].setFog( null );
            }
            if ( gateMesh != null )
            {
                for ( int j = 0; j < gateMesh.getPartCount(); j++ )
                {
                    if ( Settings.settingsBools[ 5 ] )
                        gateMesh.setPartMode( j, 1 );
                    else
                        gateMesh.setPartMode( j, 0 );
                }
                if ( Settings.settingsBools[ 7 ] )
                    gateMesh.setFog( Renderer.getFog() );
                else
                    gateMesh.setFog( null );
            }
            boostMeshes = new Model[ 4 ];
            for ( i = 0; i < boostMeshes.length; i++ )
            {
                boostMeshes[ i ] = GameCanvas.debrisMeshes[ 0 ].duplicate( true );
            }
            shotMeshes = new Model[ 8 ];
            for ( i = 0; i < shotMeshes.length; i++ )
            {
                shotMeshes[ i ] = GameCanvas.debrisMeshes[ 1 ].duplicate( true );
            }
            seekerMeshes = new Model[ 4 ];
            for ( i = 0; i < seekerMeshes.length; i++ )
            {
                seekerMeshes[ i ] = GameCanvas.debrisMeshes[ 2 ].duplicate( true );
            }
            fuseMeshes = new Model[ 4 ];
            for ( i = 0; i < fuseMeshes.length; i++ )
            {
                fuseMeshes[ i ] = GameCanvas.debrisMeshes[ 3 ].duplicate( true );
            }
            sparkMeshes = new Model[ 10 ];
            for ( i = 0; i < sparkMeshes.length; i++ )
            {
                sparkMeshes[ i ] = GameCanvas.debrisMeshes[ 4 ].duplicate( false );
            }
            debrisMeshes = new Model[ 8 ];
            for ( i = 0; i < debrisMeshes.length; i++ )
            {
                debrisMeshes[ i ] = GameCanvas.debrisMeshes[ 5 + ( i & 1 ) ].duplicate( false );
            }
            // PODS
            for ( i = 0; i < GameCanvas.podMeshes.length; i++ )
            {
                if ( Settings.settingsBools[ 7 ] )
                    GameCanvas.podMeshes[ i ].setFog( Renderer.getFog() );
                else
                    GameCanvas.podMeshes[ i ].setFog( null );
            }

            // RACERS
            int[] startPos =
            {
                    Util.toFixed( 0.0f ), Util.toFixed( 3.0f ), Util.toFixed( 0.0f )
            };
            if ( ( gameMode & FLAG_32 ) == 0 )
            {
                playerRace = true;
                sprites[ 0 ] = new Racer( 2.5f, startAngle, 1, 50f );
                sprites[ 0 ].setModel( GameCanvas.podMeshes[ Settings.profileScores[ Race.profileIndex ][ 1 ] ].duplicate( true ) );
                ( ( Racer ) sprites[ 0 ] ).setVehicle( Settings.profileScores[ Race.profileIndex ][ 1 ], false );
                if ( gameMode == MODE_LAP_RACE )
                {
                    ( ( Racer ) sprites[ 0 ] ).placeOnTrack( Track.segments.length - 1, startPos, 1 );
                } else
                {
                    startPos[ 2 ] = Util.toFixed( 8.0f * spawnOrder[ 0 ] );
                    ( ( Racer ) sprites[ 0 ] ).placeOnTrack
                    (
                            Track.segments.length - 1,
                            startPos, ( ( spawnOrder[ 0 ] & 1 ) == 0 ) ? 0 : 2 );
                }
                sprites[ 0 ].name = Settings.profileNames[ Race.profileIndex ];
                ( ( Racer ) sprites[ 0 ] ).setColors( GameCanvas.paletteColors[ Settings.profileScores[ Race.profileIndex ][ 2 ] ],
                        GameCanvas.paletteColors[ Settings.profileScores[ Race.profileIndex ][ 3 ] ],
                        GameCanvas.paletteColors[ Settings.profileScores[ Race.profileIndex ][ 4 ] ]
                );

            } else  // DEMO / HELP
            {
                playerRace = false;
                sprites[ 0 ] = new Racer( 2.5f, startAngle, 2050, 50f );
                ( ( Racer ) sprites[ 0 ] ).setSkill( 3 );
                sprites[ 0 ].setModel( GameCanvas.podMeshes[ 0 ].duplicate( true ) );
                ( ( Racer ) sprites[ 0 ] ).placeOnTrack( Track.segments.length - 1, startPos, 0 );
                sprites[ 0 ].name = "";
            }
            sprites[ 0 ].attach();
            if ( ( gameMode & FLAG_256 ) == 0 )
            {
                for ( i = 1; i < PLAYER_SLOTS; i++ )
                {
                    if ( ( gameMode & FLAG_32 ) != 0 )
                        startPos[ 2 ] = Util.toFixed( 8f * i );
                    else
                        startPos[ 2 ] = Util.toFixed( 8f * spawnOrder[ i ] );
                    if ( gameMode == MODE_TIME_TRIAL )
                        sprites[ i ] = new Racer( 2.5f, startAngle, 2051, 50f );
                    else
                        sprites[ i ] = new Racer( 2.5f, startAngle, 2050, 50f );
                    sprites[ i ].setModel( GameCanvas.podMeshes[ GameCanvas.levelLayouts[ Race.difficulty ][ i - 1 ][ 0 ] ]
                            .duplicate( true ) );
                    ( ( Racer ) sprites[ i ] ).setVehicle( GameCanvas.levelLayouts[ Race.difficulty ][ i - 1 ][ 0 ], true );
                    sprites[ i ].name = Race.cpuNames[ i ];
                    if ( ( gameMode & FLAG_32 ) != 0 )
                    {
                        ( ( Racer ) sprites[ i ] ).setSkill( 3 );
                        ( ( Racer ) sprites[ i ] ).placeOnTrack
                        (
                                Track.segments.length - 1,
                                startPos,
                                ( ( i & 1 ) == 0 ) ? 0 : 2 );
                    } else
                    {
                        ( ( Racer ) sprites[ i ] ).setSkill( GameCanvas.levelLayouts[ Race.difficulty ][ i - 1 ][ 4 ] );
                        if ( gameMode != MODE_TIME_TRIAL )
                            ( ( Racer ) sprites[ i ] ).placeOnTrack
                            (
                                    Track.segments.length - 1,
                                    startPos,
                                    ( ( spawnOrder[ i ] & 1 ) == 0 ) ? 0 : 2 );
                        else
                        {
                            int tmp = ( Track.segments.length - 1 ) >> 2;
                            ( ( Racer ) sprites[ i ] ).placeOnTrack( tmp * i, startPos, 1 );
                        }
                    }
                    ( ( Racer ) sprites[ i ] ).setColors( GameCanvas.paletteColors[ GameCanvas.levelLayouts[ Race.difficulty ][ i
                                    - 1 ][ 1 ] ],
                            GameCanvas.paletteColors[ GameCanvas.levelLayouts[ Race.difficulty ][ i - 1 ][ 2 ] ],
                            GameCanvas.paletteColors[ GameCanvas.levelLayouts[ Race.difficulty ][ i - 1 ][ 3 ] ]
                    );
                    sprites[ i ].attach();
                    ( ( Racer ) sprites[ i ] ).aggressive = ( GameCanvas.levelLayouts[ Race.difficulty ][ i - 1 ][ 5 ] != 0 );
                }
                for ( i = 1; i < 4; i++ )
                {
                    for ( int j = 0; j < sprites[ i ].mesh.getPartCount(); j++ )
                    {
                        if ( Settings.settingsBools[ 5 ] )
                            sprites[ i ].mesh.setPartMode( j, 1 );
                        else
                            sprites[ i ].mesh.setPartMode( j, 0 );
                    }
                    if ( Settings.settingsBools[ 7 ] )
                        sprites[ i ].mesh.setFog( Renderer.getFog() );
                    else
                        sprites[ i ].mesh.setFog( null );
                }
            }
            // BOOSTS
            int offset = PLAYER_SLOTS;
            boostStart = offset;
            for ( i = 0; i < boostMeshes.length; i++ )
            {
                sprites[ offset + i ] = new Projectile( 30980, boostMeshes[ i ].radius, 10f );
                sprites[ offset + i ].setModel( boostMeshes[ i ] );
                ( ( Projectile ) sprites[ offset + i ] ).setActive( false );
                sprites[ offset + i ].attach();
            }
            offset += boostMeshes.length;
            // SHOTS
            shotStart = offset;
            for ( i = 0; i < shotMeshes.length; i++ )
            {
                sprites[ offset + i ] = new Projectile( 513, shotMeshes[ i ].radius * 1.9f, 10f );
                sprites[ offset + i ].setModel( shotMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( Projectile ) sprites[ offset + i ] ).setActive( false );
            }
            offset += shotMeshes.length;
            // SEEKER
            seekerStart = offset;
            for ( i = 0; i < seekerMeshes.length; i++ )
            {
                sprites[ offset + i ] = new Projectile( 58627, seekerMeshes[ i ].radius, 10f );
                sprites[ offset + i ].setModel( seekerMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( Projectile ) sprites[ offset + i ] ).setActive( false );
            }
            offset += seekerMeshes.length;
            // FUSE
            for ( i = 0; i < fuseMeshes.length; i++ )
            {
                sprites[ offset + i ] = new Projectile( 2, fuseMeshes[ i ].radius * 0.7f, 10f );
                sprites[ offset + i ].setModel( fuseMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( Projectile ) sprites[ offset + i ] ).setActive( false );
            }
            offset += fuseMeshes.length;
            // SPARKS
            sparkStart = offset;
            for ( i = 0; i < sparkMeshes.length; i++ )
            {
                sprites[ offset + i ] = new Projectile( 71687, sparkMeshes[ i ].radius, 10f );
                sprites[ offset + i ].setModel( sparkMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( Projectile ) sprites[ offset + i ] ).setActive( false );
            }
            offset += sparkMeshes.length;
            // DEBRIS
            debrisStart = offset;
            for ( i = 0; i < debrisMeshes.length; i++ )
            {
                sprites[ offset + i ] = new Projectile( 30726, debrisMeshes[ i ].radius, 10f );
                sprites[ offset + i ].setModel( debrisMeshes[ i ] );
                sprites[ offset + i ].attach();
                ( ( Projectile ) sprites[ offset + i ] ).setActive( false );
            }
            offset += debrisMeshes.length;
            // GATE
            sprites[ offset ] = new Projectile( 131080, gateMesh.radius, 1.0f );
            sprites[ offset ].setModel( gateMesh );
            sprites[ offset ].attach();
            ( ( Projectile ) sprites[ offset ] ).setActive( false );
            if ( gameMode != MODE_TIME_TRIAL )
                placeItem( 131080, 0, 0, false, false );
            offset++;
            //
            focusIndex = 1;
            if ( sprites[ focusIndex ] == null )
                focusIndex = 0;
            trackReady = true;
            recording = false;
            countdown = COUNTDOWN_FRAMES;
            if ( ( gameMode & FLAG_32 ) != 0 )
            {
                seekSegment = Track.segments.length - 2;
                updateFlyby( true );
            }
            if ( gameMode != MODE_TIME_TRIAL )
            {
                int tmpSlot = Track.segments.length / ( fuseMeshes.length + 1 ) >> 1;
                for ( i = 0; i < fuseMeshes.length; i++ )
                {
                    rankSlots[ i ] =
                            ( ( placeItem( 2, 0, tmpSlot, true, false ) & 0xff ) << 8 ) | ( tmpSlot & 0xff );
                    tmpSlot += Track.segments.length / ( fuseMeshes.length + 1 );
                }
            }
            readyText = Util.encodeText( Language.getString( 8 ), 1 );
            goText = Util.encodeText( Language.getString( 7 ), 0 );
            laneHeaderText = Util.encodeText( Language.getString( 4 ), 2 );
            timeHeaderText = Util.encodeText( Language.getString( 5 ), 2 );
            timeHeaderTextB = Util.encodeText( Language.getString( 6 ), 2 );
            titleA = Util.encodeText( Language.getString( 105 ), 1 );
            titleB = Util.encodeText( Language.getString( 106 ), 0 );
            titleC = Util.encodeText( Language.getString( 107 ), 0 );
            titleD = Util.encodeText( Language.getString( 108 ), 0 );
            //
            resultTitle = Util.encodeText( Language.getString( 143 ), 1 );
            resultFooter = Util.encodeText( Language.getString( 144 ), 0 );
            resultLabelA = Util.encodeText( Language.getString( 145 ), 1 );
            resultLabelB = Util.encodeText( Language.getString( 146 ), 0 );
            resultLabelC = Util.encodeText( Language.getString( 147 ), 0 );
            resultHint = Util.encodeText( Language.getString( 148 ), 0 );
            //
            bannerText = Util.encodeText( Language.getString( 12 ), 0 );
            resultMessage = Util.encodeText( Language.getString( 13 ), 1 );
            message1 = Util.encodeText( Language.getString( 189 ), 1 );
            introText = Util.encodeText( levelName, 1 );
            bonusText = Util.encodeText( Language.getString( 210 ), 1 );
            //
            layoutHud();
            //
            lastAction = 0;
            actionFlash = 0;
            lapFlashTimer = 0;
            announceTimer = 0;
            tipTimer = 0;
            freshStart = true;
            gameState = -1;
            setState( 0 );
            Race.bestTimeMs = 3600000L;
            Race.roundBestMs = Race.bestTimeMs;
            newRecord = false;
            Race.newBest = false;
            Util.tabStops = TAB_STOPS;
            //
            Race.finishedCount = 0;
            Race.lapsTotal = 4;
            for ( i = 0; i < Race.finishOrder.length; i++ )
                Race.finishOrder[ i ] = -1;
            for ( i = 0; i < Race.bestOrder.length; i++ )
                Race.bestOrder[ i ] = -1;
            //
            resetTimer();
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
                focusMode = FOCUS_FOLLOW;
            }
        } catch ( Exception e )
        {
            Main.fail( e.toString() );
        }
        GameCanvas.suppressDraw = false;
        flashAlpha = 0;
        Util.keysHeld = 0;
        Util.keysPressed = 0;
        Util.keysReleased = 0;
    }

    public static void unload()
    {
        helpTarget = null;
        Sound.stop();
        Util.tabStops = null;
        Renderer.clear();
        Renderer.setLight( null, 0f, 0f, 0f, 0f );
        Renderer.release();
        Track.reset();
        if ( sprites != null )
        {
            for ( int i = sprites.length - 1; i >= 0; i-- )
            {
                if ( sprites[ i ] != null )
                {
                    sprites[ i ].detach();
                    sprites[ i ].destroy();
                    sprites[ i ] = null;
                }
            }
            sprites = null;
        }
        if ( backgroundLayers != null )
        {
            Resources.unloadModels( backgroundLayers );
            backgroundLayers = null;
        }
        if ( debrisMeshes != null )
        {
            for ( int i = 0; i < debrisMeshes.length; i++ )
            {
                if ( debrisMeshes[ i ] != null )
                    debrisMeshes[ i ].release();
                debrisMeshes[ i ] = null;
            }
        }
        if ( sparkMeshes != null )
        {
            for ( int i = 0; i < sparkMeshes.length; i++ )
            {
                if ( sparkMeshes[ i ] != null )
                    sparkMeshes[ i ].release();
                sparkMeshes[ i ] = null;
            }
        }
        if ( fuseMeshes != null )
        {
            for ( int i = 0; i < fuseMeshes.length; i++ )
            {
                if ( fuseMeshes[ i ] != null )
                    fuseMeshes[ i ].release();
                fuseMeshes[ i ] = null;
            }
        }
        if ( seekerMeshes != null )
        {
            for ( int i = 0; i < seekerMeshes.length; i++ )
            {
                if ( seekerMeshes[ i ] != null )
                    seekerMeshes[ i ].release();
                seekerMeshes[ i ] = null;
            }
        }
        if ( shotMeshes != null )
        {
            for ( int i = 0; i < shotMeshes.length; i++ )
            {
                if ( shotMeshes[ i ] != null )
                    shotMeshes[ i ].release();
                shotMeshes[ i ] = null;
            }
        }
        if ( boostMeshes != null )
        {
            for ( int i = 0; i < boostMeshes.length; i++ )
            {
                if ( boostMeshes[ i ] != null )
                    boostMeshes[ i ].release();
                boostMeshes[ i ] = null;
            }
        }
        camera = null;
        light = null;
        if ( gateMesh != null )
        {
            gateMesh.release();
            gateMesh = null;
        }
        Resources.unloadModels( hudIcons );
        hudIcons = null;
        Track.unload();
        Renderer.dispose();
        introText = null;
        message1 = null;
        for ( int i = 0; i < resultLines.length; i++ )
            resultLines[ i ] = null;
        tipName = null;
        tipText = null;
        resultMessage = null;
        bannerText = null;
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
        goText = null;
        readyText = null;
        laneHeaderText = null;
        lapCounterText = null;
        timeHeaderText = null;
        positionText = null;
        timeHeaderTextB = null;
        scoreText = null;
        timeText = null;
        statusText = null;
        lapTimeText = null;
        bestTimeText = null;
        message2 = null;
        messageText = null;
        message1 = null;
        if ( gameMode == MODE_TUTORIAL )
            Settings.settingsBools[ 8 ] = savedAssist;
        Util.delay( 500 );
    }


    // UPDATE
    // ==============================================================
    public static void update()
    {
        int i, j;
        // COUNTDOWN
        if ( gameMode == MODE_TIME_TRIAL )
        {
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
            updateTimer();
            if ( gameMode != MODE_TUTORIAL && ( gameMode & 0x60 ) != 0 )
            {
                recording = false;
                Sound.stopSounds( 16 );
                GameCanvas.changeState( 1 );
            } else if ( paused )
            {
                if ( pauseFade < 256 )
                {
                    pauseFade += 32;
                    if ( pauseFade > 256 )
                        pauseFade = 256;
                } else
                    updatePauseMenu();
            } else
            {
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
            recording = true;
            Main.random.setSeed( 12345678L );
            recordStart = System.currentTimeMillis();
        }
        // SPRITES
        GameCanvas.minUpdateMs = -System.currentTimeMillis();
        warnLeft = false;
        warnRight = false;
        for ( i = 0; i < sprites.length; i++ )
        {
            if ( sprites[ i ] == null )
                continue;
            if ( leadersOnly && sprites[ i ].kind != 2 )
                continue;
            sprites[ i ].update();
        }
        // COLLIDABILITY
        if ( ( gameMode & FLAG_32 ) == 0 )
        {
            sectorMask = sprites[ 0 ].layerMask;
            int seg = sprites[ 0 ].trackSegment;
            for ( i = 0; i < 3; i++ )
            {
                seg += 1;
                if ( seg >= Track.segments.length )
                    seg -= Track.segments.length;
                sectorMask |= ( long ) ( 1 << seg );
            }
        } else
            sectorMask = -1L;
        GameCanvas.minUpdateMs += System.currentTimeMillis();
        // COLLISIONS
        GameCanvas.maxUpdateMs = -System.currentTimeMillis();
        for ( i = 0; i < sprites.length; i++ )
        {
            if ( sprites[ i ] != null && sprites[ i ].active )
            {
                for ( j = i + 1; j < sprites.length; j++ )
                {
                    if ( sprites[ j ] != null && sprites[ j ].active
                            && ( sprites[ i ].layerMask & sprites[ j ].layerMask ) != 0L )
                    {
                        GameCanvas.sectorCount++;
                        if ( Util.collideBodies( sprites[ i ], sprites[ j ] ) )
                        {
                            if ( sprites[ i ].kind == 2 )
                            {
                                if ( sprites[ j ].kind == 1 && ( ( Projectile ) sprites[ i ] ).triggered )
                                    ( ( Racer ) sprites[ j ] ).hitBy( ( Projectile ) sprites[ i ] );
                            } else if ( sprites[ j ].kind == 2 )
                            {
                                if ( sprites[ i ].kind == 1 && ( ( Projectile ) sprites[ j ] ).triggered )
                                    ( ( Racer ) sprites[ i ] ).hitBy( ( Projectile ) sprites[ j ] );
                            } else
                                playEvent( EVENT_SHOT, sprites[ i ].position );
                        }
                        if ( i == 0 && j < 4 )
                            warnRight = true;
                    }
                }
            }
        }
        GameCanvas.maxUpdateMs += System.currentTimeMillis();
        // CAMERA
        int[] cameraEnd =
        {
                0, 0, 0
        };
        int[] cameraEye =
        {
                0, 0, 0
        };
        cameraEnd[ 0 ] = sprites[ 0 ].position[ 0 ];
        cameraEnd[ 1 ] = sprites[ 0 ].position[ 1 ] + HEIGHT_OFFSET;
        cameraEnd[ 2 ] = sprites[ 0 ].position[ 2 ];
        ( ( Racer ) sprites[ 0 ] ).getViewPoint
        (
                LOOK_AHEAD,
                cameraEye,
                HEIGHT_OFFSET );
        if ( ( gameMode & FLAG_32 ) == 0 && gameState != STATE_FINISH )
            moveCamera( cameraEye, cameraEnd );
        else
            updateFlyby( false );
        //
        if ( shakeTimer > 0 )
        {
            shakeTimer--;
            shakeOffset[ 0 ] +=
                    ( ( Main.random.nextInt() & 0x01ffff ) - 0x10000 ) *
                            shakeTimer >> 4;
            shakeOffset[ 1 ] +=
                    ( ( Main.random.nextInt() & 0x01ffff ) - 0x10000 ) *
                            shakeTimer >> 4;
            shakeOffset[ 2 ] +=
                    ( ( Main.random.nextInt() & 0x01ffff ) - 0x10000 ) *
                            shakeTimer >> 4;
            Util.scaleFixed( shakeOffset, Util.toFixed( 0.4f ), shakeOffset );
        }
        cameraPos[ 0 ] += shakeOffset[ 0 ];
        cameraPos[ 1 ] += shakeOffset[ 1 ];
        cameraPos[ 2 ] += shakeOffset[ 2 ];
        if ( gameState == 0 )
        {
            float pp = Util.smoothStep( cameraAngle );
            float ma = ( startAngle - 180f * pp ) * 3.1415927f / 180f;
            // zoom from front to side
            float mul = 70.0f - pp * 60.0f;
            int[] cameraStart =
            {
                    Util.toFixed( ( float ) Math.sin( ma ) * mul ),
                    Util.toFixed( 5.0f ),
                    Util.toFixed( ( float ) Math.cos( ma ) * mul )
            };
            Util.addFixed( cameraStart, cameraTarget, cameraStart );
            Util.scaleFixed( cameraStart, Util.toFixed( 1f - pp ), cameraStart );
            Util.addScaledFixed( cameraStart, cameraPos, Util.toFixed( pp ), cameraStart );
            Util.setNodeFrameMixed( Renderer.getCameraNode(),
                    cameraStart,
                    cameraTarget, Util.upAxis, Renderer.viewTilt, 0f );
            if ( messageActive )
            {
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
                cameraTilt += ( tiltTarget - cameraTilt ) * 0.3f;
                if ( Math.abs( tiltTarget - cameraTilt ) < 1.0f )
                    cameraTilt = tiltTarget;
            }
            if ( ( gameMode & FLAG_32 ) == 0 && gameState == STATE_RACE && !paused &&
                    Util.isGameKeyDown( 4 ) )
            {
                int[] cameraBack =
                        {
                                0, 0, 0
                        };
                ( ( Racer ) sprites[ 0 ] ).getViewPoint
                (
                        -LOOK_AHEAD,
                        cameraBack,
                        HEIGHT_OFFSET );
                Util.setNodeFrameMixed( Renderer.getCameraNode(),
                        cameraBack,
                        cameraTarget, Util.upAxis, Renderer.viewTilt, cameraTilt );
            } else
                Util.setNodeFrameMixed( Renderer.getCameraNode(),
                        cameraPos,
                        cameraTarget, Util.upAxis, Renderer.viewTilt, cameraTilt );
        }
        Renderer.update();
        // RANKING
        if ( ( gameMode & FLAG_256 ) == 0 )
        {
            if ( gameMode != MODE_TIME_TRIAL )
            {
                for ( i = 0; i < PLAYER_SLOTS; i++ )
                {
                    Racer pl = ( Racer ) sprites[ i ];
                    int lps = pl.laps;
                    if ( lps > 5 )
                        lps = 5;
                    Race.sortKeys[ i ] = ( lps & 0xf ) << 28;
                    Race.sortKeys[ i ] |= ( pl.segment & 0x3f ) << 22;
                    Race.sortKeys[ i ] |= 4194303 - ( pl.alignment >> 10 & 0x3fffff );
                    Race.slotIds[ i ] = i;
                }
                if ( gameState != STATE_FINISH )
                    Race.sortRanking();
            } else
                collectShots();
            if ( Race.rankIndex < 3 && aiEnabled )
            {
                aiTimer--;
                if ( aiTimer < 0 )
                {
                    int slot = Race.slotIds[ Race.rankIndex + 1 ];
                    if ( sprites[ slot ].kind == 1 )
                    {
                        ( ( Racer ) sprites[ slot ] ).fireWeapon();
                        aiTimer = 100 + ( Main.randomAlt.nextInt() & 0x7f );
                    }
                }
            }
        }
        // GAMEPLAY TIMERS
        if ( ( gameMode & 0x60 ) != 0 && gameMode != MODE_TUTORIAL )
        {
            if ( countdown < 0 )
            {
                if ( ( gameMode & FLAG_64 ) != 0 )
                {
                    recordEnd = System.currentTimeMillis();
                    recordScore =
                            ( int ) ( 10000.0f *
                                    ( ( float ) COUNTDOWN_FRAMES /
                                            ( ( recordEnd - recordStart ) / 1000f ) ) /
                                    20f );
                    recordSaved = true;
                    recording = false;
                }
                Sound.stopSounds( 16 );
                GameCanvas.changeState( 1 );
            }
        } else if ( playerRace )
        {
            positionText = null;
            lapCounterText = null;
            if ( gameMode != MODE_TIME_TRIAL )
                lapCounterText = Util.encodeText( "" + ( ( Racer ) sprites[ 0 ] ).laps + "/" + ( Race.lapsTotal - 1 ), 0 );
            if ( gameMode != MODE_TIME_TRIAL && gameMode != MODE_LAP_RACE )
                positionText = Util.encodeText( "" + ( rankOf( 0 ) + 1 ) + "/4", 0 );
            if ( gameMode == MODE_TIME_TRIAL )
                scoreText = Util.encodeText( "" + ( ( Racer ) sprites[ 0 ] ).score, 0 );
            speedReading = ( ( Racer ) sprites[ 0 ] ).speed;
        }
        if ( gameMode == MODE_DEMO && Util.lastKeyGroup != 0 )
        {
            Sound.stopSounds( 16 );
            GameCanvas.changeState( 1 );
        }
        // USER
        if ( Util.isGameKeyPressed( 6 ) )
        {
            if ( ( gameMode & 0x60 ) != 0 )
            {
                recording = false;
                Sound.stopSounds( 16 );
                GameCanvas.changeState( 1 );
            } else if ( !Race.raceFinished )
                setPaused( true );
            else
            {
                recording = false;
                Sound.stopSounds( 16 );
                GameCanvas.changeState( 1 );
            }
        }
        if ( Race.raceFinished && Util.isKeyPressed( 4144 ) )
        {
            recording = false;
            Sound.stopSounds( 16 );
            GameCanvas.changeState( 1 );
        }
        // LIGHT
        lightColor = Util.blendColor( lightColor, targetLightColor, 64 );
        light.setColor( lightColor );
        light.setIntensity( lightIntensity );
        if ( flashTimer > 0 )
        {
            lightIntensity += ( 0.7f - lightIntensity ) * 0.4f;
            flashTimer--;
            if ( flashTimer == 0 )
            {
                targetLightColor = 0xffffff;
                lightIntensity = 1.0f;
            }
        } else
            lightIntensity += ( 1.0f - lightIntensity ) * 0.4f;
        Track.setFadeColor( lightIntensity < 1.0f ? 1.42857f * lightIntensity - 1.0f : 1.0f, lightFlashRed );
        if ( tiltTimer > 0.0f )
            tiltTimer -= 1.0f;
        else
            tiltTarget = 0.0f;
        // ZOOM
        if ( fovCurrent != fovTarget )
        {
            fovCurrent += ( fovTarget - fovCurrent ) * 0.05f;
            camera.setPerspective( fovCurrent, ( float ) GameCanvas.viewWidth
                    / GameCanvas.viewHeight, 1.0f, farClip );
        }
        // ITEM PLACEMENT
        if ( gameState == STATE_RACE && gameMode != MODE_TUTORIAL )
        {
            announceTimer--;
            if ( announceTimer < 0 )
            {
                announceTimer = 10;
                if ( ( gameMode & FLAG_512 ) == 0 )
                {
                    int sel = Main.randomAlt.nextInt() & 0xff;
                    int wpn = 1;
                    if ( sel > 96 )
                        if ( sel < 160 )
                            wpn = sel > 144 ? 2 : 3;
                        else
                            wpn = sel < 176 ? 4 : ( sel < 192 ? 6 : ( sel < 248 ? 7 : 5 ) );
                    int leader = Race.slotIds[ 0 ];
                    if ( leader >= 0 && leader < PLAYER_SLOTS )
                    {
                        int seg = sprites[ leader ].segment + 5;
                        if ( seg >= Track.segments.length )
                            seg -= Track.segments.length;
                        placeItem( 513, wpn, seg, true, true );
                    }
                } else
                {
                    int sel = Main.randomAlt.nextInt() & 0xff;
                    int tier = -1;
                    int rnd = Math.abs( Main.random.nextInt() % Track.segments.length );
                    if ( gameMode == MODE_LAP_RACE )
                    {
                        announceTimer = 10;
                        if ( sel > 240 )
                            tier = 4;
                        else if ( sel > 248 )
                            tier = 7;
                        if ( tier != -1 )
                            placeItemInLane( 513, tier, rnd, -1 );
                    } else
                    {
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
            case MODE_TUTORIAL:
                if ( gameState != STATE_RACE )
                    break;
                helpShown = true;
                if ( !Util.isKeyDown( 8194 ) )
                {
                    if ( Util.isKeyDown( 2049 ) )
                        helpTimer += 20;
                    else
                        helpTimer += 10;
                }
                if ( helpTimer <= helpLimit && !Util.isKeyPressed( 4144 ) )
                    break;
                if ( helpStep < helpMsgIds.length )
                {
                    showHelpStep( helpStep );
                    helpStep++;
                    helpTimer = 0;
                    if ( messageText != null )
                        helpLimit = Util.textWidth( messageText ) + GameCanvas.screenWidth;
                    else
                    {
                        recording = false;
                        Sound.stopSounds( 16 );
                        GameCanvas.changeState( 1 );
                    }
                } else
                {
                    recording = false;
                    Sound.stopSounds( 16 );
                    GameCanvas.changeState( 1 );
                }
                break;
            case MODE_TIME_TRIAL:
                long durationA = deadlineEndMs - getRaceTime();
                if ( durationA > 0L )
                    Util.splitTime( durationA, tmp );
                else if ( gameState != STATE_FINISH )
                {
                    setState( STATE_FINISH );
                    Race.newBest = false;
                    Race.raceFinished = true;
                    ( ( Racer ) sprites[ 0 ] ).control = 2050;
                    ( ( Racer ) sprites[ 0 ] ).autoSegment = sprites[ 0 ].trackSegment;
                    ( ( Racer ) sprites[ 0 ] ).autoMode = 1;
                    int rank = 0;
                    int oldScore = -1;
                    for ( i = 0; i < PLAYER_SLOTS; i++ )
                    {
                        Racer pl = ( Racer ) sprites[ i ];
                        Race.sortKeys[ i ] = pl.score;
                        Race.slotIds[ i ] = i;
                    }
                    Race.sortRanking();
                    for ( i = 0; i < PLAYER_SLOTS; i++ )
                    {
                        if ( oldScore != Race.sortKeys[ i ] )
                        {
                            rank++;
                            oldScore = Race.sortKeys[ i ];
                        }
                        if ( Race.slotIds[ i ] == 0 )
                            playerRank = i;
                        resultLines[ i ] =
                                Util.encodeText(
                                        "" + rank +
                                        ".\t" + sprites[ Race.slotIds[ i ] ].name +
                                        "\t" + Race.sortKeys[ i ], 2 );
                    }
                    // HIGH CHECK
                    if ( ( ( Racer ) sprites[ 0 ] ).score > Settings.highscoreScores3[ Race.difficulty ] )
                    {
                        Settings.highscoreScores3[ Race.difficulty ] = ( ( Racer ) sprites[ 0 ] ).score;
                        Settings.highscoreNames3[ Race.difficulty ] = sprites[ 0 ].name;
                        newRecord = true;
                        GameMenu.savePending = true;
                    }
                }
                break;
            case MODE_LAP_RACE:
                if ( ( ( Racer ) sprites[ 0 ] ).started )
                {
                    durationA = deadlineMs - getRaceTime();
                    if ( durationA > 0L )
                        Util.splitTime( durationA, tmp );
                    else if ( gameState != STATE_FINISH )
                    {
                        setState( STATE_FINISH );
                        Race.newBest = false;
                        Race.raceFinished = true;
                        ( ( Racer ) sprites[ 0 ] ).control = 2050;
                        ( ( Racer ) sprites[ 0 ] ).autoSegment = sprites[ 0 ].trackSegment;
                        ( ( Racer ) sprites[ 0 ] ).autoMode = 1;
                    }
                }
                break;
            default:
                if ( ( ( Racer ) sprites[ 0 ] ).started )
                {
                    long durationB = getRaceTime() - ( ( Racer ) sprites[ 0 ] ).startTime;
                    if ( durationB >= 600000L )
                        durationB = 599999L;
                    Util.splitTime( durationB, tmp );
                }
                break;
        }
        timeText = null;
        timeText = Util.encodeText( "" + Util.getString( tmp[ 0 ], 1 ) + "."
                + Util.getString( tmp[ 1 ], 2 ) + "."
                + Util.getString( tmp[ 2 ], 2 ), 1 );
        updateTimer();
        updateState();
        fpsSmooth = Util.frameRate();
        freshStart = false;
    }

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
            Util.subtractFixed( eye, cameraPos, eyeDelta );
            Util.subtractFixed( target, cameraTarget, targetDelta );
            Util.addScaledFixed( cameraTarget, targetDelta, Util.toFixed( 0.8f ), cameraTarget );
            Util.addScaledFixed( cameraPos, eyeDelta, Util.toFixed( 0.4f ), cameraPos );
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
        focusIndex = 0;
        seekSegment = 0;
        focusMode = 0;
        seekDistance = 0;
        bestDist = 0;
        Util.setFixedVector( seekPosB, 0, 0, 0 );
        Util.setFixedVector( seekPosA, 0, 0, 0 );
    }

    // NAVIGATION
    // ==============================================================
    public static void updateFlyby( boolean restart )
    {
        int[] seekVec =
        {
                0, 0, 0
        };
        if ( trackReady )
        {
            if ( focusMode != FOCUS_FOLLOW )
            {
                Util.subtractFixed( seekPosB, sprites[ focusIndex ].position, seekVec );
                int distance = Util.lengthFixed( seekVec );
                if ( seekSegment == sprites[ focusIndex ].segment || restart )
                {
                    seekSegment += 3;
                    if ( seekSegment >= Track.segments.length )
                        seekSegment -= Track.segments.length;
                    focusMode = Main.random.nextInt() & 0x1;
                    // START POINT
                    if ( ( Main.random.nextInt() & 0x1 ) == 0 )
                        Util.addScaledFixed( Track.segments[ seekSegment ].leftPoint,
                                Track.segments[ seekSegment ].upVector, 655360, seekPosA );
                    else
                        Util.addScaledFixed( Track.segments[ seekSegment ].rightPoint,
                                Track.segments[ seekSegment ].upVector, 655360, seekPosA );
                    if ( focusMode == FOCUS_SIDE )
                    {
                        seekSegment += 5;
                        if ( seekSegment >= Track.segments.length )
                            seekSegment -= Track.segments.length;
                    }
                    // END POINT
                    if ( ( Main.random.nextInt() & 0x1 ) == 0 )
                        Util.addScaledFixed( Track.segments[ seekSegment ].leftPoint,
                                Track.segments[ seekSegment ].upVector, 655360, seekPosB );
                    else
                        Util.addScaledFixed( Track.segments[ seekSegment ].rightPoint,
                                Track.segments[ seekSegment ].upVector, 655360, seekPosB );
                    Util.subtractFixed( seekPosB, sprites[ focusIndex ].position, seekVec );
                    seekDistance = Util.lengthFixed( seekVec );
                    distance = seekDistance;
                    bestDist = 65536;
                    seekSegment += 2;
                    if ( seekSegment >= Track.segments.length )
                        seekSegment -= Track.segments.length;
                }
                if ( seekDistance > 0 )
                {
                    int value = Util.divFixed( distance, seekDistance );
                    if ( value <= bestDist )
                    {
                        bestDist = value;
                        int fac = ( int ) ( 65536.0f * Util.smoothStep( value / 65536.0f ) );
                        Util.subtractFixed( seekPosB, seekPosA, seekVec );
                        Util.addScaledFixed( seekPosA, seekVec, 65536 - fac, cameraPos );
                    }
                }
            }
            cameraTarget[ 0 ] = sprites[ focusIndex ].position[ 0 ];
            cameraTarget[ 1 ] = sprites[ focusIndex ].position[ 1 ];
            cameraTarget[ 2 ] = sprites[ focusIndex ].position[ 2 ];
            if ( focusMode == FOCUS_FOLLOW )
            {
                cameraPos[ 0 ] = cameraTarget[ 0 ] + Util.toFixed( 10f * ( float ) Math.sin( cameraAngle ) );
                cameraPos[ 1 ] = cameraTarget[ 1 ] + HEIGHT_OFFSET;
                cameraPos[ 2 ] = cameraTarget[ 2 ] + Util.toFixed( 10f * ( float ) Math.cos( cameraAngle ) );
            }
        }
    }

    // MISSILES
    // ==============================================================
    public static boolean fireProjectile( int kind, int tier, Racer source )
    {
        Projectile shot = findFree( kind );
        if ( shot != null )
        {
            shot.position[ 0 ] = source.position[ 0 ];
            shot.position[ 1 ] = source.position[ 1 ];
            shot.position[ 2 ] = source.position[ 2 ];
            if ( kind == 30980 )
            {
                shot.velocity[ 0 ] = source.velocity[ 0 ] -
                        Util.mulFixed( source.acceleration[ 0 ], Racer.launchSpeed );
                shot.velocity[ 1 ] = source.velocity[ 1 ] + Racer.launchLift;
                shot.velocity[ 2 ] = source.velocity[ 2 ] -
                        Util.mulFixed( source.acceleration[ 2 ], Racer.launchSpeed );
            } else if ( kind == 58627 )
            {
                shot.angle = source.angle;
                shot.acceleration[ 0 ] = source.acceleration[ 0 ];
                shot.acceleration[ 1 ] = source.acceleration[ 1 ];
                shot.acceleration[ 2 ] = source.acceleration[ 2 ];
                shot.velocity[ 0 ] = source.velocity[ 0 ];
                shot.velocity[ 1 ] = source.velocity[ 1 ] + Racer.launchLift;
                shot.velocity[ 2 ] = source.velocity[ 2 ];
            }
            shot.tier = tier;
            shot.setActive( true );
            shot.armed = true;
            shot.triggered = false;
            shot.isParticle = false;
            shot.target = source;
            shot.chaseTarget = null;
            shot.setRotation( 0.4f, 0.0f, 1.0f, 0.0f );
            shot.setSegment( source.segment );
            shot.layerMask = source.layerMask;
            return true;
        }
        return false;
    }

    // WEAPONRY
    // ==============================================================
    public static boolean placeProjectile( int kind, int tier, int segment )
    {
        Projectile shot = findFree( kind );
        if ( shot != null )
        {
            int[] projVel =
            {
                    0, 0, 0
            };
            shot.position[ 0 ] = Track.segments[ segment ].centerPos[ 0 ];
            shot.position[ 1 ] = Track.segments[ segment ].centerPos[ 1 ] + 131072;
            shot.position[ 2 ] = Track.segments[ segment ].centerPos[ 2 ];
            if ( kind == 30980 )
            {
                shot.velocity[ 0 ] = Util.mulFixed( Track.segments[ segment ].normal[ 0 ], 196608 );
                shot.velocity[ 1 ] = Util.mulFixed( Track.segments[ segment ].normal[ 1 ], 65536 );
                shot.velocity[ 2 ] = Util.mulFixed( Track.segments[ segment ].normal[ 2 ], 196608 );
            } else if ( kind == 58627 )
            {
                shot.angle = Util.segmentAngle( segment );
                shot.acceleration[ 0 ] = Track.segments[ segment ].normal[ 0 ];
                shot.acceleration[ 1 ] = Track.segments[ segment ].normal[ 1 ];
                shot.acceleration[ 2 ] = Track.segments[ segment ].normal[ 2 ];
                shot.velocity[ 0 ] = 0;
                shot.velocity[ 1 ] = 65536;
                shot.velocity[ 2 ] = 0;
            }
            shot.tier = tier;
            shot.setActive( true );
            if ( shot.duration == 5 )
                shot.duration <<= 2;
            shot.armed = true;
            shot.triggered = false;
            shot.isParticle = false;
            shot.target = null;
            shot.chaseTarget = null;
            shot.setRotation( 0.4f, 0.0f, 1.0f, 0.0f );
            shot.setSegment( segment );
            return true;
        }
        return false;
    }

    // EXPLODE
    // ===============================================================
    public static void explode( Racer source )
    {
        int i;
        Projectile expl;
        if ( ( source.layerMask & sectorMask ) != 0L )
        {
            for ( i = 0; i < 2; i++ )
            {
                expl = findFree( 30726 );
                if ( expl == null )
                    break;
                expl.velocity[ 0 ] = source.velocity[ 0 ] + Util.randomFixed() * 1;
                expl.velocity[ 1 ] = source.velocity[ 1 ];
                expl.velocity[ 2 ] = source.velocity[ 2 ] + Util.randomFixed() * 1;
                expl.position[ 0 ] = source.position[ 0 ] + expl.velocity[ 0 ];
                expl.position[ 1 ] = source.position[ 1 ] + expl.velocity[ 1 ];
                expl.position[ 2 ] = source.position[ 2 ] + expl.velocity[ 2 ];
                expl.setActive( true );
                expl.armed = false;
                expl.triggered = true;
                expl.isParticle = true;
                expl.setSegment( source.segment );
            }
            for ( i = 0; i < 3; i++ )
            {
                expl = findFree( 71687 );
                if ( expl == null )
                    break;
                expl.velocity[ 0 ] = source.velocity[ 0 ] + Util.randomFixed() * 2;
                expl.velocity[ 1 ] = source.velocity[ 1 ];
                expl.velocity[ 2 ] = source.velocity[ 2 ] + Util.randomFixed() * 2;
                expl.position[ 0 ] = source.position[ 0 ] + expl.velocity[ 0 ];
                expl.position[ 1 ] = source.position[ 1 ] + expl.velocity[ 1 ];
                expl.position[ 2 ] = source.position[ 2 ] + expl.velocity[ 2 ];
                expl.setActive( true );
                expl.armed = false;
                expl.triggered = true;
                expl.isParticle = true;
                expl.setSegment( source.segment );
            }
        }
        shakeTimer = 32;
        lightIntensity = 10f;
        playEvent( EVENT_HIT, source.position );
    }

    public static Projectile findFree( int kind )
    {
        return findItem( kind, false );
    }

    public static Projectile findActive( int kind )
    {
        return findItem( kind, true );
    }

    public static Projectile findActiveShot( int tier )
    {
        int i = shotStart;
        int max = i + 8;
        Projectile r;
        while ( i < max )
        {
            if ( sprites[ i ] != null && sprites[ i ].kind == 2 )
            {
                r = ( Projectile ) sprites[ i ];
                if ( r.type == 513 && r.tier == tier && r.active )
                    return r;
            }
            i++;
        }
        return null;
    }

    private static Projectile findItem( int kind, boolean active )
    {
        int i = 4;
        int max = sprites.length;
        Projectile r;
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
            if ( sprites[ i ] != null && sprites[ i ].kind == 2 )
            {
                r = ( Projectile ) sprites[ i ];
                if ( r.type == kind && r.active == active )
                    return r;
            }
            i++;
        }
        return null;
    }

    public static int placeItemInLane( int kind, int tier, int segment, int slot )
    {
        Projectile shot = findFree( kind );
        if ( shot != null )
        {
            int[] start;
            if ( segment == -1 )
                segment = Math.abs( Main.randomAlt.nextInt() ) % Track.segments.length;
            // LANE ALREADY TAKEN
            for ( int i = 4; i < sprites.length; i++ )
            {
                if ( sprites[ i ] != null && sprites[ i ].active && sprites[ i ].kind == 2
                        && sprites[ i ].segment == segment
                        && ( ( Projectile ) sprites[ i ] ).spareCounter == slot )
                    return -1;
            }
            shot.tier = tier;
            if ( slot == 1 )
                start = Track.segments[ segment ].centerPos;
            else if ( slot == 2 )
                start = Track.segments[ segment ].sidePosB;
            else
                start = Track.segments[ segment ].sidePosA;
            if ( start != null )
            {
                shot.position[ 0 ] = start[ 0 ];
                shot.position[ 1 ] = start[ 1 ];
                shot.position[ 2 ] = start[ 2 ];
                Util.setTransformFixed(
                        shot.mesh.transform,
                        Track.segments[ segment ].heading,
                        Track.segments[ segment ].tangent,
                        Track.segments[ segment ].normal,
                        start );
                shot.mesh.offset[ 0 ] = Util.toFloat( start[ 0 ] );
                shot.mesh.offset[ 1 ] = Util.toFloat( start[ 1 ] );
                shot.mesh.offset[ 2 ] = Util.toFloat( start[ 2 ] );
                shot.setSegment( segment );
                shot.setActive( true );
                shot.triggered = true;
                shot.spareCounter = slot;
            }
            return slot;
        }
        return -1;
    }

    public static int placeItem( int kind, int tier, int segment, boolean randomLane, boolean checkOccupied )
    {
        Projectile shot = findFree( kind );
        if ( shot != null )
        {
            int[] start;
            if ( segment == -1 )
                segment = Math.abs( Main.randomAlt.nextInt() ) % Track.segments.length;
            int lane = 1;
            if ( randomLane )
                lane = Math.abs( Main.randomAlt.nextInt() ) % 3;
            // LANE ALREADY TAKEN
            if ( checkOccupied )
                for ( int i = 4; i < sprites.length; i++ )
                {
                    if ( sprites[ i ] != null && sprites[ i ].active && sprites[ i ].kind == 2
                            && sprites[ i ].segment == segment
                            && ( ( Projectile ) sprites[ i ] ).spareCounter == lane )
                        return -1;
                }
            shot.tier = tier;
            if ( lane == 1 )
                start = Track.segments[ segment ].centerPos;
            else if ( lane == 2 )
                start = Track.segments[ segment ].sidePosB;
            else
                start = Track.segments[ segment ].sidePosA;
            if ( start != null )
            {
                shot.position[ 0 ] = start[ 0 ];
                shot.position[ 1 ] = start[ 1 ];
                shot.position[ 2 ] = start[ 2 ];
                Util.setTransformFixed(
                        shot.mesh.transform,
                        Track.segments[ segment ].heading,
                        Track.segments[ segment ].tangent,
                        Track.segments[ segment ].normal,
                        start );
                shot.mesh.offset[ 0 ] = Util.toFloat( start[ 0 ] );
                shot.mesh.offset[ 1 ] = Util.toFloat( start[ 1 ] );
                shot.mesh.offset[ 2 ] = Util.toFloat( start[ 2 ] );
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
    public static void flashLight( boolean boosting )
    {
        if ( boosting )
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
        tiltTarget = 0f;
        targetLightColor = 0xffffff;
        lightIntensity = 1.0f;
    }

    public static int indexOf( Entity osc )
    {
        for ( int i = 0; i < sprites.length; i++ )
            if ( osc == sprites[ i ] )
                return i;
        return -1;
    }

    public static int rankOf( int slot )
    {
        for ( int i = 0; i < Race.slotIds.length; i++ )
            if ( Race.slotIds[ i ] == slot )
                return i;
        return -1;
    }

    public static Racer racerAhead( Racer source )
    {
        for ( int i = 0; i < PLAYER_SLOTS; i++ )
            if ( sprites[ i ] == source )
            {
                int rank = rankOf( i );
                if ( rank > 0 )
                    return ( Racer ) sprites[ Race.slotIds[ rank - 1 ] ];
            }
        return null;
    }

    public static int itemAt( int segment )
    {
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
    public static void lapCompleted( long duration, Racer player )
    {
        switch ( gameMode )
        {
            case MODE_LAP_RACE:
                if ( !Race.raceFinished )
                {
                    if ( player.laps <= Race.lapsTotal )
                    {
                        if ( player == sprites[ 0 ] )
                        {
                            deadlineMs += lapBonusMs;
                            lapFlashTimer = 30;
                        }
                        if ( duration < Race.bestTimeMs )
                        {
                            Race.leaderName = player.name;
                            Race.bestTimeMs = duration;
                            msgTimer = 60;
                            int[] temp =
                            {
                                    0, 0, 0
                            };
                            Util.splitTime( Race.bestTimeMs, temp );
                            String cur = Util.getString( temp[ 0 ], 1 ) + "." +
                                    Util.getString( temp[ 1 ], 2 ) + "." +
                                    Util.getString( temp[ 2 ], 2 );
                            if ( player == sprites[ 0 ] )
                            {
                                lapTimeText = Util.encodeText( cur, 0 );
                                Race.roundBestMs = duration;
                                bestTimeText = Util.encodeText( cur, 0 );
                            } else
                                lapTimeText = Util.encodeText( cur + " " + player.name, 0 );
                        } else if ( player == sprites[ 0 ] && duration < Race.roundBestMs )
                        {
                            int[] temp =
                            {
                                    0, 0, 0
                            };
                            Util.splitTime( duration, temp );
                            String cur2 = Util.getString( temp[ 0 ], 1 ) + "." +
                                    Util.getString( temp[ 1 ], 2 ) + "." +
                                    Util.getString( temp[ 2 ], 2 );
                            Race.roundBestMs = duration;
                            bestTimeText = Util.encodeText( cur2, 2 );
                        }
                        if ( ( gameMode & FLAG_32 ) == 0 && player.laps == Race.lapsTotal )
                        {
                            int[] temp =
                            {
                                    0, 0, 0
                            };
                            Util.splitTime( getRaceTime(), temp );
                            String cur3 = Util.getString( temp[ 0 ], 1 ) + "." +
                                    Util.getString( temp[ 1 ], 2 ) + "." +
                                    Util.getString( temp[ 2 ], 2 );
                            resultLines[ 0 ] = Util.encodeText( "" + ( Race.finishedCount + 1 ) +
                                    ".\t" + player.name + "\t" + cur3, 2 );
                            if ( player == sprites[ 0 ] )
                            {
                                Race.newBest = true;
                                setState( STATE_FINISH );
                                player.control = 2050;
                                player.autoSegment = 1;
                                player.autoMode = 1;
                                if ( ( int ) Race.roundBestMs < Settings.highscoreScores1[ Race.levelIndex ] )
                                {
                                    Settings.highscoreScores1[ Race.levelIndex ] = ( int ) Race.roundBestMs;
                                    Settings.highscoreNames1[ Race.levelIndex ] = player.name;
                                    newRecord = true;
                                    GameMenu.savePending = true;
                                }
                            }
                            Race.finishedCount++;
                        }
                    }
                    if ( Race.finishedCount > 0 )
                        Race.raceFinished = true;
                }
                break;
            case MODE_ELIM:
            case MODE_KNOCKOUT:
                if ( player.laps <= Race.lapsTotal )
                {
                    if ( duration < Race.bestTimeMs )
                    {
                        Race.leaderName = player.name;
                        Race.bestTimeMs = duration;
                        msgTimer = 60;
                        int[] temp =
                        {
                                0, 0, 0
                        };
                        Util.splitTime( Race.bestTimeMs, temp );
                        String cur = Util.getString( temp[ 0 ], 1 ) + "." +
                                Util.getString( temp[ 1 ], 2 ) + "." +
                                Util.getString( temp[ 2 ], 2 );
                        if ( player == sprites[ 0 ] )
                        {
                            showBestLapTip();
                            lapTimeText = null;
                            lapTimeText = Util.encodeText( cur, 0 );
                            Race.roundBestMs = duration;
                            bestTimeText = null;
                            bestTimeText = Util.encodeText( cur, 0 );
                        } else
                        {
                            lapTimeText = null;
                            lapTimeText = Util.encodeText( cur + " " + player.name, 0 );
                        }
                    } else if ( player == sprites[ 0 ] )
                    {
                        if ( duration < Race.roundBestMs )
                        {
                            int[] temp =
                            {
                                    0, 0, 0
                            };
                            Util.splitTime( duration, temp );
                            String cur2 = Util.getString( temp[ 0 ], 1 ) + "." +
                                    Util.getString( temp[ 1 ], 2 ) + "." +
                                    Util.getString( temp[ 2 ], 2 );
                            Race.roundBestMs = duration;
                            bestTimeText = null;
                            bestTimeText = Util.encodeText( cur2, 2 );
                        } else
                            showRankRemark( Race.rankIndex );
                    }
                    if ( ( gameMode & FLAG_32 ) == 0 && player.laps == Race.lapsTotal )
                    {
                        Race.finishOrder[ Race.finishedCount ] = indexOf( player );
                        int[] temp =
                        {
                                0, 0, 0
                        };
                        long total = getRaceTime();
                        if ( total >= 600000L )
                            total = 599999L;
                        Util.splitTime( total, temp );
                        String cur3 = Util.getString( temp[ 0 ], 1 ) + "." +
                                Util.getString( temp[ 1 ], 2 ) + "." +
                                Util.getString( temp[ 2 ], 2 );
                        resultLines[ Race.finishedCount ] = Util.encodeText( "" + ( Race.finishedCount + 1 ) +
                                ".\t" + player.name + "\t" + cur3, 2 );
                        int slot = indexOf( player );
                        if ( slot < 4 && gameMode == MODE_KNOCKOUT )
                            Race.bestOrder[ slot ] = Race.hitOrder[ Race.finishedCount ];
                        if ( player == sprites[ 0 ] )
                        {
                            if ( Race.finishedCount == 0 )
                                Race.newBest = true;
                            setState( STATE_FINISH );
                            player.control = 2050;
                            player.autoSegment = 1;
                            player.autoMode = 1;
                            if ( ( int ) Race.roundBestMs < Settings.highscoreScores1[ Race.levelIndex ] )
                            {
                                Settings.highscoreScores1[ Race.levelIndex ] = ( int ) Race.roundBestMs;
                                Settings.highscoreNames1[ Race.levelIndex ] = player.name;
                                newRecord = true;
                                GameMenu.savePending = true;
                            }
                            if ( gameMode == MODE_KNOCKOUT )
                                Race.roundNumber++;
                        }
                        Race.finishedCount++;
                    }
                }
                if ( Race.finishedCount >= 4 )
                    Race.raceFinished = true;
                break;
            default:
                break;
        }
    }

    // TIMER
    // ==============================================================
    private static void setTimerRunning( boolean running )
    {
        if ( timerRunning == running )
            return;
        timerRunning = running;
        if ( running )
            timerStart = GameCanvas.getGameTime();
    }

    private static void resetTimer()
    {
        timerRunning = false;
        elapsedMs = 0L;
    }

    public static long getRaceTime()
    {
        return elapsedMs;
    }

    private static void updateTimer()
    {
        if ( timerRunning )
        {
            long cur = GameCanvas.getGameTime();
            elapsedMs += cur - timerStart;
            timerStart = cur;
        } else
            timerStart = GameCanvas.getGameTime();
    }

    public static void setState( int state )
    {
        if ( state == gameState )
            return;
        switch ( state )
        {
            case 0:
                textTimer = 0;
                gameState = state;
                stateTimer = 120;
                cameraAngle = 0f;
                stateStep = 0;
                break;
            case 1:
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
                    int fac = barProgress << 1;
                    if ( fac > 256 )
                        fac = 512 - fac;
                    // start bar held too long
                    if ( fac > 224 )
                    {
                        showFalseStartTip();
                        ( ( Racer ) sprites[ 0 ] ).overheat();
                    }
                }
                gameState = state;
                messageText = null;
                setTimerRunning( true );
                break;
            case STATE_FINISH:
                gameState = state;
                messageText = null;
                focusIndex = 0;
                seekSegment = sprites[ focusIndex ].segment + 1;
                if ( seekSegment >= Track.segments.length )
                    seekSegment -= Track.segments.length;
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
        switch ( gameState )
        {
            case 0:
                cameraAngle += 0.008333334f;
                if ( cameraAngle > 1.0f )
                    cameraAngle = 1.0f;
                stateTimer--;
                if ( !messageActive && hintAlpha == 0
                        && ( stateTimer < 0 || Util.isKeyPressed( 4144 ) && ( gameMode & FLAG_64 ) == 0 ) )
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
                    stateStep--;
                    flashAlpha = 256;
                    if ( stateStep < 0 )
                    {
                        playEvent( EVENT_TWO, null );
                        setState( STATE_RACE );
                        statusText = null;
                        statusText = Util.encodeText( Language.getString( 251 ), 1 );
                        textTimer = 20;
                        flashColor = 0x70ff70;
                    } else
                    {
                        playEvent( EVENT_THREE, null );
                        statusText = null;
                        statusText = Util.encodeText( "" + ( stateStep + 1 ), 1 );
                        textTimer = 10;
                        stateTimer = 10;
                        flashColor = 0xff7070;
                    }
                }
                if ( ( gameMode & FLAG_1024 ) != 0 )
                {
                    if ( Util.isGameKeyDown( 2 ) )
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
        int i;
        for ( i = 0; i < 8; i++ )
            slotKeys[ i ] = -1;
        // COLLECT SHOTS
        activeCount = 0;
        for ( i = 0; i < 8; i++ )
        {
            Projectile shot = ( Projectile ) sprites[ shotStart + i ];
            if ( shot.tier == 1 && shot.active )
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

    public static Projectile nearestShot( int segment )
    {
        int rivalIndex = -1,
                fewestDist = 255;
        for ( int p = 0; p < activeCount; p++ )
        {
            int dist = Util.wrapDistance( segment, slotKeys[ p ], Track.segments.length );
            if ( dist < fewestDist )
            {
                fewestDist = dist;
                rivalIndex = slotSprites[ p ];
            }
        }
        if ( rivalIndex == -1 )
            return null;
        else
            return ( Projectile ) sprites[ rivalIndex ];
    }

    // RENDER
    // ==============================================================
    public static void paint( Graphics g )
    {
        GameCanvas.renderTimeMs = -System.currentTimeMillis();
        // 3D FRAMEBUFFER
        if ( ( gameMode & FLAG_128 ) == 0 )
        {
            if ( GameCanvas.graphics3D != null )
            {
                Graphics3D dc = GameCanvas.graphics3D;
                try
                {
                    Renderer.prepare( g );
                    dc.bindTarget( g, true, Graphics3D.TRUE_COLOR );
                    dc.setViewport( 0,
                            ( GameCanvas.screenHeight - GameCanvas.viewHeight ) >> 1,
                            GameCanvas.viewWidth, GameCanvas.viewHeight );
                    Renderer.render( dc );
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
            int encoded = ( 100 * ( COUNTDOWN_FRAMES - countdown ) ) / COUNTDOWN_FRAMES;
            if ( encoded != loadPercent || GameCanvas.isFading() )
            {
                loadPercent = encoded;
                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
                g.setColor( 0x0 );
                g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
                int[] text = Util.encodeText( "Please wait.. " + encoded, 0 );
                Util.drawEncodedText( g, text,
                        GameCanvas.screenWidth - Util.textWidth( text ) >> 1,
                        GameCanvas.screenHeight >> 1 );
                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            }
        }
        GameCanvas.renderTimeMs += System.currentTimeMillis();
        Main.currentStep = "paint()";
        // LETTERBOX
        if ( !Settings.settingsBools[ 8 ] )
        {
            int y = ( GameCanvas.screenHeight - GameCanvas.viewHeight ) >> 1;
            int ey = y + GameCanvas.viewHeight;
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, y );
            g.fillRect( 0, ey, GameCanvas.screenWidth, GameCanvas.screenHeight - ey );
        } else if ( gameState == 0 )
        {
            int fac = 0;
            if ( cameraAngle > 0.75f )
                fac = Util.easeInt( ( int ) ( ( cameraAngle - 0.75f ) * 4f * 256f ) );
            int height = GameCanvas.screenHeight * ( 192 + ( 64 * fac >> 8 ) ) >> 8;
            int y = ( GameCanvas.screenHeight - height ) >> 1;
            int ey = y + height;
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, y );
            g.fillRect( 0, ey, GameCanvas.screenWidth, GameCanvas.screenHeight - ey );
            int margin = 3;
            int iconY = ( ( 256 - fac ) * ( 2 + hudIcons[ Resources.iconExitIndex ].getHeight() ) ) >> 8;
            hudIcons[ Resources.iconExitIndex ].setPosition( GameCanvas.screenWidth -
                            ( margin + hudIcons[ Resources.iconExitIndex ].getWidth() ),
                    GameCanvas.screenHeight - iconY );
            hudIcons[ Resources.iconExitIndex ].paint( g );
        }
        countdown--;
        if ( gameState == 0 )
        {
            if ( introText != null && ( gameMode & FLAG_32 ) == 0 )
            {
                Util.drawEncodedText( g, introText,
                        ( GameCanvas.screenWidth - Util.textWidth( introText ) ) >> 1,
                        ( GameCanvas.screenHeight - RESULT_HEIGHT ) >> 1 );
                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            }
            Main.currentStep = "paintGameModeInstructions(g)";
            paintGameModeInstructions( g );
            Main.currentStep = null;
        } else if ( playerRace )
            paintHud( g );
        if ( gameState == STATE_FINISH && !GameCanvas.isFading() )
            paintResults( g );
        // BOTTOM
        if ( gameMode == MODE_DEMO )
        {
            if ( statusText == null )
                statusText = Util.encodeText( Language.getString( 129 ), 0 );
            if ( ( GameCanvas.frameCounter & 4 ) != 0 )
                Util.drawEncodedText( g, statusText,
                        ( GameCanvas.screenWidth - Util.textWidth( statusText ) ) >> 1,
                        GameCanvas.screenHeight - ( Util.textHeight( statusText ) + 2 ) );
            g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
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
        hudX = ( GameCanvas.screenWidth - HUD_WIDTH ) >> 1;
        hudTop = 0;
        hudBottom = GameCanvas.screenHeight - HUD_BAND_HEIGHT;
        hudIcons[ Resources.iconTurnRightIndex ].setPosition( GameCanvas.screenWidth -
                        hudIcons[ Resources.iconTurnRightIndex ].getWidth() >> 1,
                hudTop + HUD_BAND_HEIGHT + 16 );
        hudIcons[ Resources.iconTurnLeftIndex ].setPosition( GameCanvas.screenWidth -
                        hudIcons[ Resources.iconTurnLeftIndex ].getWidth() >> 1,
                hudTop + HUD_BAND_HEIGHT + 16 );
        if ( !Settings.settingsBools[ 8 ] )
        {
            iconWidth = hudIcons[ Resources.iconBlankIndex ].getWidth();
            gaugeX = HUD_WIDTH - ( iconWidth * 3 + 6 );
            gaugeY = HUD_BAND_HEIGHT - ( hudIcons[ Resources.iconBlankIndex ].getWidth() + 4 );
            gaugeLeft = ( GameCanvas.screenWidth - HUD_WIDTH ) >> 1;
            gaugeInner = gaugeX - gaugeLeft - 8;
            gaugeBarHeight = 6;
            gaugeBarY = gaugeY + 2;
        } else
        {
            iconWidth = hudIcons[ Resources.iconBlankIndex ].getWidth();
            gaugeX = HUD_WIDTH - ( iconWidth * 3 + 4 ) >> 1;
            gaugeY = 46;
        }
    }

    // HUD RENDER
    // ==============================================================
    private static void paintHud( Graphics g )
    {
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        Racer sp = ( Racer ) sprites[ 0 ];
        int action = sp.pendingAction;
        if ( lastAction != action )
        {
            lastAction = action;
            actionFlash = 0;
        }
        g.translate( hudX, hudBottom );
        if ( !Settings.settingsBools[ 8 ] )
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
            if ( speed > 256 )
                speed = 256;
            int speedBar;
            if ( ( gameMode & FLAG_1024 ) != 0 && gameState == 1 )
                speedBar = barProgress * ( gaugeInner - 2 ) >> 8;
            else
                speedBar = speed * ( gaugeInner - 2 ) >> 8;
            int energyBar;
            if ( sp.maxHealth != 0 )
                energyBar = sprites[ 0 ].energy * ( gaugeInner - 2 ) / sp.maxHealth;
            else
                energyBar = sprites[ 0 ].energy * ( gaugeInner - 2 ) >> 8;
            g.setColor( 0 );
            g.fillRect( gaugeLeft + 2, gaugeBarY + 1, speedBar, gaugeBarHeight - 2 );
            if ( sprites[ 0 ].energy >= 64 || ( GameCanvas.frameCounter & 2 ) != 0 )
            {
                g.setColor( Util.blendColor( 0xff4800, 0x20af20, sprites[ 0 ].energy ) );
                g.fillRect( gaugeLeft + 2, gaugeBarY + 9, energyBar, gaugeBarHeight - 2 );
            }
        }
        g.translate( 0, hudTop - hudBottom );
        if ( timeText != null )
            Util.drawEncodedTextCentered( g, timeText, 26, 103, 4 );
        if ( msgTimer > 0 )
        {
            if ( ( msgTimer & 4 ) != 0 && lapTimeText != null )
                Util.drawEncodedText( g, lapTimeText,
                        ( HUD_WIDTH - Util.textWidth( lapTimeText ) ) >> 1, 28 );
            msgTimer--;
        } else if ( bestTimeText != null )
            Util.drawEncodedText( g, bestTimeText,
                    ( HUD_WIDTH - Util.textWidth( bestTimeText ) ) >> 1, 28 );
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        if ( Settings.settingsBools[ 8 ] )
            paintIcons( g, gaugeX, gaugeY, iconWidth, action );
        if ( gameMode == MODE_TIME_TRIAL )
        {
            // RIVAL MARKERS
            int reversed = sp.reverseTimer > 10 ? 1 : 0;
            int x = 10;
            for ( int i = 1; i < 4; i++ )
            {
                int armed = ( ( Racer ) sprites[ i ] ).pendingAction == 2 ? 2 : 0;
                int behind = Util.isAheadOnTrack( sprites[ i ].segment, sp.segment, Track.segments.length ) ? 0 : 1;
                if ( reversed != 0 )
                    behind ^= 1;
                hudIcons[ Resources.iconRivalIndex + behind + armed ].setPosition( x, 6 );
                hudIcons[ Resources.iconRivalIndex + behind + armed ].paint( g );
                x += 9;
            }
        } else
        {
            if ( laneHeaderText != null )
                Util.drawEncodedText( g, laneHeaderText, 10, 6 );
            if ( lapCounterText != null )
                Util.drawEncodedText( g, lapCounterText,
                        10 + ( Util.textWidth( laneHeaderText ) - Util.textWidth( lapCounterText ) >> 1 ), 20 );
        }
        if ( gameMode != MODE_LAP_RACE && gameMode != MODE_TIME_TRIAL )
        {
            if ( timeHeaderText != null )
                Util.drawEncodedText( g, timeHeaderText, 330 - Util.textWidth( timeHeaderText ), 6 );
            if ( positionText != null )
                Util.drawEncodedText( g, positionText,
                        330 - ( Util.textWidth( timeHeaderText ) - Util.textWidth( positionText ) >> 1 )
                                - Util.textWidth( positionText ), 20 );
        } else if ( gameMode == MODE_TIME_TRIAL )
        {
            if ( timeHeaderTextB != null )
                Util.drawEncodedText( g, timeHeaderTextB, 330 - Util.textWidth( timeHeaderTextB ), 6 );
            if ( scoreText != null )
                Util.drawEncodedText( g, scoreText,
                        330 - ( Util.textWidth( timeHeaderTextB ) - Util.textWidth( scoreText ) >> 1 )
                                - Util.textWidth( scoreText ), 20 );
        }
        g.translate( -hudX, -hudTop );
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        if ( tiltTimer == 0.0f )
        {
            if ( Settings.settingsBools[ 8 ] )
            {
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
                if ( sp.maxHealth != 0 )
                    energyBar = sprites[ 0 ].energy * ( gaugeOffset - 2 ) / sp.maxHealth;
                else
                    energyBar = sprites[ 0 ].energy * ( gaugeOffset - 2 ) >> 8;
                int leftX = 3;
                int rightX = GameCanvas.screenWidth - 9;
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
                if ( sprites[ 0 ].energy >= 64 || ( GameCanvas.frameCounter & 2 ) != 0 )
                {
                    g.setColor( Util.blendColor( 0xff4800, 0x20af20, sprites[ 0 ].energy ) );
                    g.fillRect( rightX + 1, topY + 1 + ( gaugeOffset - energyBar ), barWidth - 2, energyBar );
                }
            }
            // CURVE ARROWS
            if ( gameMode != MODE_TIME_TRIAL )
            {
                int ax = Util.toFixed( 0.2f );
                int curve = Track.segments[ sp.trackSegment ].curve;
                if ( curve < -ax )
                    hudIcons[ Resources.iconTurnRightIndex ].paint( g );
                else if ( curve > ax )
                    hudIcons[ Resources.iconTurnLeftIndex ].paint( g );
            }
            if ( sp.lapFlash > 0 && ( sp.lapFlash > 32 || ( sp.lapFlash & 4 ) == 0 ) )
                Util.drawEncodedText( g, readyText,
                        GameCanvas.screenWidth - Util.textWidth( readyText ) >> 1,
                        ( GameCanvas.screenHeight >> 1 ) - Util.textHeight( readyText ) );
            if ( lapFlashTimer > 0 )
            {
                lapFlashTimer--;
                if ( ( GameCanvas.frameCounter & 4 ) != 0 )
                    Util.drawEncodedText( g, bannerText,
                            GameCanvas.screenWidth - Util.textWidth( bannerText ) >> 1,
                            ( GameCanvas.screenHeight >> 1 ) - Util.textHeight( bannerText ) );
            }
            if ( gameMode != MODE_TIME_TRIAL && sp.reverseTimer > 10 && tipState < TIP_MAX )
            {
                Util.drawEncodedText( g, goText,
                        GameCanvas.screenWidth - Util.textWidth( goText ) >> 1,
                        ( GameCanvas.screenHeight >> 1 ) + Util.textHeight( goText ) );
            } else if ( tipTimer > 0 && tipText != null )
            {
                tipTimer--;
                if ( tipState == TIP_PERSIST && tipName != null )
                {
                    int seconds = tipTimer >> 4;
                    if ( seconds < 4 )
                    {
                        int tipY = hudTop + HUD_BAND_HEIGHT + 20 + hudIcons[ Resources.iconTurnRightIndex ].getHeight();
                        tipText = Util.encodeText( tipName + ".. " + seconds, 0 );
                    }
                }
                if ( ( tipTimer & 4 ) != 0 )
                {
                    int tipY = hudTop + HUD_BAND_HEIGHT + 20 + hudIcons[ Resources.iconTurnRightIndex ].getHeight();
                    Util.drawEncodedText( g, tipText,
                            GameCanvas.screenWidth - Util.textWidth( tipText ) >> 1, tipY );
                }
                if ( tipTimer == 0 )
                {
                    tipState = TIP_NONE;
                    tipText = null;
                }
            }
        } else if ( bonusText != null && ( GameCanvas.frameCounter & 4 ) != 0 )
        {
            Util.drawEncodedText( g, bonusText,
                    GameCanvas.screenWidth - Util.textWidth( bonusText ) >> 1,
                    GameCanvas.screenHeight - 14 >> 1 );
        }
        if ( textTimer > 0 )
        {
            textTimer--;
            if ( statusText != null )
                Util.drawEncodedText( g, statusText,
                        GameCanvas.screenWidth - Util.textWidth( statusText ) >> 1,
                        ( GameCanvas.screenHeight >> 1 ) - Util.textHeight( statusText ) );
        }
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
    }

    private static void paintIcons( Graphics g, int x, int y, int r, int steer )
    {
        // RADAR
        if ( warnLeft && ( GameCanvas.frameCounter & 4 ) != 0 )
        {
            hudIcons[ Resources.iconPlayerInSightOnIndex ].setPosition( x, y );
            hudIcons[ Resources.iconPlayerInSightOnIndex ].paint( g );
        } else
        {
            hudIcons[ Resources.iconPlayerInSightOffIndex ].setPosition( x, y );
            hudIcons[ Resources.iconPlayerInSightOffIndex ].paint( g );
        }
        x += r + 2;
        int ruck = Resources.iconBlankIndex;
        // WEAPON
        switch ( steer )
        {
            case 1:
                ruck = Resources.iconMissileIndex;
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
        if ( warnRight && ( GameCanvas.frameCounter & 4 ) == 0 )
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
        if ( Util.isKeyPressed( 32776 ) )
        {
            pauseIndex++;
            if ( pauseIndex > 1 )
                pauseIndex = 1;
        } else if ( Util.isKeyPressed( 516 ) )
        {
            pauseIndex--;
            if ( pauseIndex < 0 )
                pauseIndex = 0;
        } else if ( Util.isKeyPressed( 4144 ) )
        {
            switch ( pauseIndex )
            {
                case 0:
                    if ( Settings.settingsInts[ 12 ] == 2 && Settings.settingsBools[ 13 ]
                            && Settings.settingsInts[ 12 ] == 2 && !Sound.isPlaying() )
                        Sound.play( 1 + Race.menuLevel, true );
                    setPaused( false );
                    break;
                case 1:
                    if ( gameMode == MODE_KNOCKOUT && ( gameState == STATE_FINISH || Race.finishedCount != 4 ) )
                        recordKnockoutOrder();
                    setPaused( false );
                    recording = false;
                    Sound.stopSounds( 16 );
                    GameCanvas.changeState( 1 );
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean prepareMessage()
    {
        boolean ret = false;
        messageBaseY = GameCanvas.screenHeight * 160 >> 8;
        messageLimitY = messageBaseY - 24 - 26;
        if ( gameMode != MODE_TUTORIAL )
        {
            if ( Race.profileIndex != -1 )
            {
                if ( ( Settings.profileScores[ Race.profileIndex ][ 12 ] & 1 ) == 0 )
                {
                    Settings.profileScores[ Race.profileIndex ][ 12 ] |= 1;
                    GameMenu.saveRequested = true;
                    String tmp = Language.getString( 184 );
                    tmp += Language.getString( 170 ) + Util.numberText( Settings.settingsInts[ 3 ] ) + "\n";
                    tmp += Language.getString( 171 ) + Util.numberText( Settings.settingsInts[ 4 ] ) + "\n";
                    tmp += Language.getString( 172 ) + Util.numberText( Settings.settingsInts[ 5 ] );
                    if ( !Settings.settingsBools[ 11 ] )
                        tmp += "\n" + Language.getString( 173 ) + Util.numberText( Settings.settingsInts[ 6 ] );
                    else
                        tmp += "\n" + Language.getString( 174 ) + Util.numberText( Settings.settingsInts[ 6 ] );
                    tmp += "\n" + Language.getString( 176 ) + Util.numberText( Settings.settingsInts[ 7 ] );
                    messageText = Util.encodeWrappedText( tmp, 0, GameCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                } else if ( gameMode == MODE_LAP_RACE && ( Settings.profileScores[ Race.profileIndex ][ 12 ] & 2 ) == 0 )
                {
                    Settings.profileScores[ Race.profileIndex ][ 12 ] |= 2;
                    GameMenu.saveRequested = true;
                    messageText = Util.encodeWrappedText( Language.getString( 185 ), 0,
                            GameCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                } else if ( gameMode == MODE_ELIM && ( Settings.profileScores[ Race.profileIndex ][ 12 ] & 4 ) == 0 )
                {
                    Settings.profileScores[ Race.profileIndex ][ 12 ] |= 4;
                    GameMenu.saveRequested = true;
                    messageText = Util.encodeWrappedText( Language.getString( 186 ), 0,
                            GameCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                } else if ( gameMode == MODE_KNOCKOUT && ( Settings.profileScores[ Race.profileIndex ][ 12 ] & 8 ) == 0 )
                {
                    Settings.profileScores[ Race.profileIndex ][ 12 ] |= 8;
                    GameMenu.saveRequested = true;
                    messageText = Util.encodeWrappedText( Language.getString( 187 ), 0,
                            GameCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                } else if ( gameMode == MODE_TIME_TRIAL && ( Settings.profileScores[ Race.profileIndex ][ 12 ] & 0x10 ) == 0 )
                {
                    Settings.profileScores[ Race.profileIndex ][ 12 ] |= 0x10;
                    GameMenu.saveRequested = true;
                    messageText = Util.encodeWrappedText( Language.getString( 188 ), 0,
                            GameCanvas.screenWidth * 252 >> 8 );
                    ret = true;
                }
            }
        } else
        {
            messageText = Util.encodeWrappedText( Language.getString( 239 ), 0, GameCanvas.screenWidth * 252 >> 8 );
            ret = true;
        }
        if ( ret )
        {
            messageHeight = Util.textHeight( messageText );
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
        if ( messageActive )
        {
            if ( Util.isKeyPressed( 4208 ) )
            {
                if ( gameMode != MODE_TUTORIAL )
                    messageActive = prepareMessage();
                else
                    messageActive = false;
            }
            if ( messageScrollMax != 0 )
            {
                if ( Util.isKeyDown( 32776 ) )
                {
                    messageScroll += 4;
                    if ( messageScroll > messageScrollMax )
                        messageScroll = messageScrollMax;
                }
                if ( Util.isKeyDown( 516 ) )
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
        if ( hintAlpha > 0 )
        {
            if ( messageText != null )
            {
                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
                int fac = Util.easeInt( hintAlpha );
                int boxHeight = messageY;
                int bandHeight = ( boxHeight * fac ) >> 8;
                int clipTop = ( GameCanvas.screenHeight - boxHeight ) >> 1;
                int cy1 = clipTop + 16 + 20 + 6;
                int cy2 = ( GameCanvas.screenHeight - bandHeight ) >> 1;
                int cy3 = cy2 + bandHeight;
                int entry = cy1;
                if ( cy2 > entry )
                    entry = cy2;
                int abex = cy1 + messageLimitY;
                if ( cy3 < abex )
                    abex = cy3;
                g.setColor( Util.blendColor( 0, GameCanvas.shadeColorsA[ Race.difficulty ], fac ) );
                g.fillRect( 0, ( GameCanvas.screenHeight - bandHeight ) >> 1,
                        GameCanvas.screenWidth, bandHeight );
                int headerY = clipTop + 8;
                if ( message1 != null )
                    Util.drawEncodedTextClipped( g, message1,
                            ( GameCanvas.screenWidth - Util.textWidth( message1 ) ) >> 1,
                            headerY, cy2, cy3 );
                Util.drawEncodedTextClipped( g, messageText,
                        ( GameCanvas.screenWidth - Util.textWidth( messageText ) ) >> 1,
                        cy1 - messageScroll, entry, abex );
                g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
                g.setColor( Util.blendColor( 0, GameCanvas.tintColorsD[ Race.difficulty ], fac ) );
                g.drawLine( 0, cy2, GameCanvas.screenWidth, cy2 );
                g.drawLine( 0, cy3, GameCanvas.screenWidth, cy3 );
                // SCROLL ARROWS
                if ( messageScrollMax != 0 && hintAlpha == 256 )
                {
                    if ( messageScroll != messageScrollMax && ( GameCanvas.frameCounter & 4 ) != 0 )
                    {
                        hudIcons[ Resources.arrowDownIndex ].setPosition(
                                GameCanvas.screenWidth - hudIcons[ Resources.arrowDownIndex ].getWidth() >> 1,
                                cy3 - ( hudIcons[ Resources.arrowDownIndex ].getHeight() + 1 ) );
                        hudIcons[ Resources.arrowDownIndex ].paint( g );
                    }
                    if ( messageScroll != 0 && ( GameCanvas.frameCounter & 4 ) != 0 )
                    {
                        hudIcons[ Resources.arrowUpIndex ].setPosition(
                                GameCanvas.screenWidth - hudIcons[ Resources.arrowUpIndex ].getWidth() >> 1,
                                cy1 - ( hudIcons[ Resources.arrowUpIndex ].getHeight() + 1 ) );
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
        message1 = Util.encodeText( Language.getString( helpHeadIds[ h ] ), 1 );
        message2 = Util.encodeText( Language.getString( helpMsgIds[ h ] ), 0 );
        messageText = Util.encodeText( Language.getString( helpHintIds[ h ] ), 0 );
        if ( helpTarget != null )
            helpTarget.active = false;
        Projectile shot = null;
        int selTier = -1;
        int wpnRnd = Math.abs( Main.random.nextInt() % Track.segments.length );
        switch ( h )
        {
            case 0:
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
                helpTarget = ( Projectile ) sprites[ seekerStart ];
                break;
            case 7:
                placeProjectile( 30980, 2, wpnRnd );
                focusIndex = boostStart;
                helpTarget = ( Projectile ) sprites[ boostStart ];
                break;
            case 8:
                placeProjectile( 30980, 3, wpnRnd );
                focusIndex = boostStart;
                helpTarget = ( Projectile ) sprites[ boostStart ];
                break;
            case 9:
                for ( int i = 0; i < sprites.length; i++ )
                    if ( findItem( 2, true ) == sprites[ i ] )
                    {
                        focusIndex = i;
                        break;
                    }
                break;
            case 10:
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
        if ( shot != null )
        {
            helpTarget = shot;
            shot.tier = selTier;
            shot.position[ 0 ] = Track.segments[ wpnRnd ].centerPos[ 0 ];
            shot.position[ 1 ] = Track.segments[ wpnRnd ].centerPos[ 1 ];
            shot.position[ 2 ] = Track.segments[ wpnRnd ].centerPos[ 2 ];
            Util.setTransformFixed(
                    shot.mesh.transform,
                    Track.segments[ wpnRnd ].heading,
                    Track.segments[ wpnRnd ].tangent,
                    Track.segments[ wpnRnd ].normal,
                    Track.segments[ wpnRnd ].centerPos );
            shot.mesh.offset[ 0 ] = Util.toFloat( Track.segments[ wpnRnd ].centerPos[ 0 ] );
            shot.mesh.offset[ 1 ] = Util.toFloat( Track.segments[ wpnRnd ].centerPos[ 1 ] );
            shot.mesh.offset[ 2 ] = Util.toFloat( Track.segments[ wpnRnd ].centerPos[ 2 ] );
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
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        int header = ( GameCanvas.screenHeight - 20 ) >> 2;
        int content = 3 * ( ( GameCanvas.screenHeight - 14 ) >> 2 );
        int helpHintY = GameCanvas.screenHeight - 24;
        if ( message1 != null )
            Util.drawEncodedText( g, message1,
                    ( GameCanvas.screenWidth - Util.textWidth( message1 ) ) >> 1,
                    header );
        if ( message2 != null )
            Util.drawEncodedText( g, message2,
                    ( GameCanvas.screenWidth - Util.textWidth( message2 ) ) >> 1,
                    content );
        // scrolling hint
        if ( messageText != null )
            Util.drawEncodedText( g, messageText,
                    GameCanvas.screenWidth - helpTimer,
                    helpHintY );
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        if ( helpFirst )
        {
            int width = hudIcons[ Resources.iconBlankIndex ].getWidth();
            int x = ( GameCanvas.screenWidth - ( iconWidth * 3 + 4 ) ) >> 1;
            int y = ( GameCanvas.screenHeight - hudIcons[ Resources.iconBlankIndex ].getHeight() ) >> 1;
            warnLeft = helpBlink;
            warnRight = helpOff;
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
        if ( gameMode != MODE_LAP_RACE || Race.newBest )
        {
            if ( gameMode == MODE_TIME_TRIAL && Race.raceFinished )
            {
                int y = ( GameCanvas.screenHeight - 85 ) >> 2;
                Util.drawEncodedText( g, resultTitle,
                        ( GameCanvas.screenWidth - Util.textWidth( resultTitle ) ) >> 1, y );
                y += 26;
                for ( int i = 0; i < resultLines.length; i++ )
                {
                    if ( resultLines[ i ] != null )
                    {
                        // FLASH OUR MAN
                        if ( i != playerRank || ( GameCanvas.frameCounter & 4 ) == 0 )
                            Util.drawEncodedText( g, resultLines[ i ], ( GameCanvas.screenWidth - 115 ) >> 1, y );
                        y += 16;
                    }
                }
                if ( newRecord && ( GameCanvas.frameCounter & 2 ) == 0 )
                    Util.drawEncodedText( g, resultHint,
                            ( GameCanvas.screenWidth - Util.textWidth( resultHint ) ) >> 1, y + 14 );
            } else
            {
                int y = ( GameCanvas.screenHeight - 85 ) >> 2;
                Util.drawEncodedText( g, resultTitle,
                        ( GameCanvas.screenWidth - Util.textWidth( resultTitle ) ) >> 1, y );
                y += 26;
                for ( int i = 0; i < resultLines.length; i++ )
                {
                    if ( resultLines[ i ] != null )
                    {
                        if ( Race.finishOrder[ i ] != 0 || ( GameCanvas.frameCounter & 4 ) == 0 )
                            Util.drawEncodedText( g, resultLines[ i ], ( GameCanvas.screenWidth - 115 ) >> 1, y );
                        y += 16;
                    }
                }
                if ( Race.raceFinished )
                {
                    y += 10;
                    Util.drawEncodedText( g, resultLabelA,
                            ( GameCanvas.screenWidth - Util.textWidth( resultLabelA ) ) >> 1, y );
                    y += 26;
                    if ( resultLabelB != null )
                    {
                        Util.drawEncodedText( g, resultLabelB,
                                ( GameCanvas.screenWidth - Util.textWidth( resultLabelB ) ) >> 1, y );
                        y += 16;
                        if ( lapTimeText != null )
                        {
                            Util.drawEncodedText( g, lapTimeText,
                                    ( GameCanvas.screenWidth - Util.textWidth( lapTimeText ) ) >> 1, y );
                            y += 16;
                        }
                    }
                    if ( resultLabelC != null )
                    {
                        y += 2;
                        Util.drawEncodedText( g, resultLabelC,
                                ( GameCanvas.screenWidth - Util.textWidth( resultLabelC ) ) >> 1, y );
                        y += 16;
                        if ( bestTimeText != null )
                        {
                            Util.drawEncodedText( g, bestTimeText,
                                    ( GameCanvas.screenWidth - Util.textWidth( bestTimeText ) ) >> 1, y );
                            y += 16;
                        }
                        if ( newRecord && ( GameCanvas.frameCounter & 2 ) == 0 )
                            Util.drawEncodedText( g, resultHint,
                                    ( GameCanvas.screenWidth - Util.textWidth( resultHint ) ) >> 1, y + 14 );
                    }
                    if ( ( GameCanvas.frameCounter & 4 ) != 0 && resultFooter != null )
                        Util.drawEncodedText( g, resultFooter,
                                ( GameCanvas.screenWidth - Util.textWidth( resultFooter ) ) >> 1,
                                GameCanvas.screenHeight - 18 );
                }
            }
        } else
            Util.drawEncodedText( g, resultMessage,
                    ( GameCanvas.screenWidth - Util.textWidth( resultMessage ) ) >> 1,
                    ( GameCanvas.screenHeight - Util.textHeight( resultMessage ) ) >> 1 );
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
    }

    private static void paintPauseMenu( Graphics g )
    {
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        int fac = Util.easeInt( pauseFade );
        int height = 62;
        int bandHeight = ( height * fac ) >> 8;
        int clipTop = ( GameCanvas.screenHeight - height ) >> 1;
        int cy2 = ( GameCanvas.screenHeight - bandHeight ) >> 1;
        int cy3 = cy2 + bandHeight;
        g.setColor( Util.blendColor( 0, GameCanvas.shadeColorsA[ Race.difficulty ], fac ) );
        g.fillRect( 0, ( GameCanvas.screenHeight - bandHeight ) >> 1, GameCanvas.screenWidth, bandHeight );
        int y = clipTop + 4;
        pulseCounter++;
        int cycle = pulseCounter & 31;
        if ( cycle > 15 )
            cycle = 32 - cycle;
        g.setColor( Util.blendColor( 0,
                Util.blendColor( GameCanvas.shadeColorsB[ Race.difficulty ],
                        GameCanvas.shadeColorsC[ Race.difficulty ], cycle << 4 ),
                fac ) );
        if ( titleA != null )
            Util.drawEncodedTextClipped( g, titleA,
                    ( GameCanvas.screenWidth - Util.textWidth( titleA ) ) >> 1, y, cy2, cy3 );
        y += 24;
        if ( titleB != null )
        {
            if ( pauseIndex == 0 )
            {
                g.setClip( 0, cy2, GameCanvas.screenWidth, bandHeight );
                g.fillRect( 0, y - 1, GameCanvas.screenWidth, 16 );
            }
            Util.drawEncodedTextClipped( g, titleB,
                    ( GameCanvas.screenWidth - Util.textWidth( titleB ) ) >> 1, y, cy2, cy3 );
        }
        y += 16;
        if ( titleC != null )
        {
            if ( pauseIndex == 1 )
            {
                g.setClip( 0, cy2, GameCanvas.screenWidth, bandHeight );
                g.fillRect( 0, y - 1, GameCanvas.screenWidth, 16 );
            }
            if ( gameMode != MODE_KNOCKOUT )
                Util.drawEncodedTextClipped( g, titleC,
                        ( GameCanvas.screenWidth - Util.textWidth( titleC ) ) >> 1, y, cy2, cy3 );
            else if ( gameState != STATE_FINISH )
                Util.drawEncodedTextClipped( g, titleD,
                        ( GameCanvas.screenWidth - Util.textWidth( titleD ) ) >> 1, y, cy2, cy3 );
            else
                Util.drawEncodedTextClipped( g, titleC,
                        ( GameCanvas.screenWidth - Util.textWidth( titleC ) ) >> 1, y, cy2, cy3 );
        }
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        g.setColor( Util.blendColor( 0, GameCanvas.tintColorsD[ Race.difficulty ], fac ) );
        g.drawLine( 0, cy2, GameCanvas.screenWidth, cy2 );
        g.drawLine( 0, cy3, GameCanvas.screenWidth, cy3 );
    }

    public static void setPaused( boolean nu )
    {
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
        int i;
        if ( Race.finishedCount == 0 )
        {
            int bb = 0;
            for ( i = 0; i < Race.slotIds.length; i++ )
                if ( Race.slotIds[ i ] != 0 )
                    Race.finishOrder[ bb++ ] = Race.slotIds[ i ];
            Race.finishOrder[ bb ] = 0;
            Race.roundNumber++;
        } else
        {
            for ( i = 0; i < Race.finishOrder.length; i++ )
            {
                for ( int p = 0; p < Race.slotIds.length; p++ )
                    if ( Race.finishOrder[ i ] == Race.slotIds[ p ] )
                        Race.slotIds[ p ] = -1;
            }
            for ( i = 0; i < Race.slotIds.length; i++ )
            {
                if ( Race.slotIds[ i ] != -1 )
                {
                    if ( Race.slotIds[ i ] != 0 )
                        Race.finishOrder[ Race.finishedCount++ ] = Race.slotIds[ i ];
                    else
                        Race.finishOrder[ 3 ] = Race.slotIds[ i ];
                }
            }
            if ( gameState == STATE_RACE )
                Race.roundNumber++;
        }
        for ( i = 0; i < Race.bestOrder.length; i++ )
            Race.bestOrder[ Race.finishOrder[ i ] ] = Race.hitOrder[ i ];
    }

    // TIPS
    // ==============================================================
    public static void showTip()
    {
        if ( tipState == TIP_NONE )
        {
            if ( tipText != null )
                tipText = null;
            tipText = Util.encodeWrappedText( Language.getString( 197 + ( Main.random.nextInt() & 3 ) ), 0, 340 );
            tipName = null;
            tipTimer = 60;
            tipState = TIP_SHOWN;
        }
    }

    public static void showRemark()
    {
        if ( tipState == TIP_NONE )
        {
            if ( tipText != null )
                tipText = null;
            tipText = Util.encodeWrappedText( Language.getString( 193 + ( Main.random.nextInt() & 3 ) ), 0, 340 );
            tipName = null;
            tipTimer = 60;
            tipState = TIP_SHOWN;
        }
    }

    public static void showRankRemark( int rank )
    {
        int[] ids =
        {
                201, 203, 203, 205
        };
        if ( tipState == TIP_NONE && rank < ids.length && rank >= 0 )
        {
            if ( tipText != null )
                tipText = null;
            int add = Main.random.nextInt() & 1;
            tipText = Util.encodeWrappedText( Language.getString( ids[ rank ] + add ), 0, 340 );
            tipName = null;
            tipTimer = 60;
            tipState = TIP_SHOWN;
        }
    }

    public static void showBestLapTip()
    {
        if ( tipState == TIP_NONE )
        {
            if ( tipText != null )
                tipText = null;
            tipText = Util.encodeWrappedText( Language.getString( 207 + ( Main.random.nextInt() & 1 ) ), 0, 340 );
            tipName = null;
            tipTimer = 60;
            tipState = TIP_SHOWN;
        }
    }

    public static void showFalseStartTip()
    {
        if ( tipText != null )
            tipText = null;
        tipText = Util.encodeWrappedText( Language.getString( 211 ), 0, 340 );
        tipName = null;
        tipTimer = 60;
        tipState = TIP_SHOWN;
    }

    public static void showCountdownWarning()
    {
        if ( tipState < TIP_MAX )
        {
            if ( tipText != null )
                tipText = null;
            tipText = Util.encodeWrappedText( Language.getString( 209 ), 0, 340 );
            tipName = Language.getString( 209 );
            tipTimer = 100;
            tipState = TIP_PERSIST;
        }
    }

    public static void clearTip()
    {
        tipText = null;
        tipTimer = 100;
        tipState = TIP_NONE;
        tipText = null;
        tipName = null;
    }

    public static void setLapStart( long lapStart )
    {
        deadlineMs = lapStart + lapBonusMs;
    }

    private static void loadSet()
    {
        try
        {
            if ( gameMode != MODE_CAMPAIGN && Settings.settingsBools[ 13 ] )
            {
                if ( gameMode != MODE_DEMO && Settings.settingsInts[ 12 ] != 2 )
                {
                    Resources.addProgress( Sound.getLoadSize( 5 ) );
                    Sound.load( 5 );
                } else
                {
                    Resources.addProgress( 1 );
                    Sound.load( 1 + Race.menuLevel );
                }
            }
        } catch ( Exception e )
        {
            System.out.println( "loadSet exception: " + e.toString() );
        }
    }

    private static void startMusic()
    {
        if ( ( gameMode == MODE_DEMO || ( gameMode & FLAG_64 ) == 0 && Settings.settingsInts[ 12 ] == 2 )
                && Settings.settingsBools[ 13 ] )
            Sound.play( 1 + Race.menuLevel, true );
    }

    public static void playEvent( int id, int[] pos )
    {
        if ( ( gameMode & FLAG_32 ) == 0 && gameState == STATE_RACE && Settings.settingsBools[ 13 ]
                && Settings.settingsInts[ 12 ] == 1 )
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
                long dist = tone[ 0 ] * tone[ 0 ] +
                        tone[ 1 ] * tone[ 1 ] +
                        tone[ 2 ] * tone[ 2 ];
                if ( dist >> 32 < 10000L )
                    vol = ( 100 - Util.isqrt( dist ) << 8 ) / 100;
            }
            switch ( id )
            {
                case EVENT_CLEAR:
                    Sound.play( 5, false );
                    break;
                case EVENT_TWO:
                    Sound.play( 7, false );
                    break;
                case EVENT_THREE:
                    Sound.play( 8, false );
                    break;
                case EVENT_FIVE:
                    Sound.play( 10, false );
                    break;
                case EVENT_HIT:
                    Sound.playVolume( 6, vol, false );
                    break;
                case EVENT_SPIN:
                    Sound.playVolume( 9, vol >> 1, false );
                    break;
                case EVENT_BOOST:
                    Sound.playVolume( 12, vol >> 1, false );
                    break;
                case EVENT_SHOT:
                    Sound.playVolume( 11, vol >> 1, false );
                    break;
                case EVENT_SHIELD:
                    Sound.playVolume( 13, vol >> 1, false );
                    break;
                default:
                    break;
            }
        }
    }
}
