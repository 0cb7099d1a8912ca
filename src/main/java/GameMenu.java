/*
 * Runs the front-end menu as a static state machine: screenState is the screen on show and
 * nextScreen the one requested through handleInput and its wrappers. Each frame update() advances
 * the slide transition; when the panel has closed, updateTransition flushes pending writes,
 * switches screenState and calls setupScreen, which builds that screen's row texts and layout
 * metrics. Once the panel is fully open, update() sends keys to onSelect, onBack and the value
 * editors. paint() draws the band sprites, paint3D renders the drifting cubes or a pod model, and
 * paintContent draws heading, rows, cursor and scroll bar. load() must run before update or paint,
 * and unload() releases what load and the screens built.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class GameMenu
{
	/**
	 * Chooses which of the two riddle model resources load() reads; the key sequence matched
	 * against rowSizesJ in update() flips it and reloads the model at once.
	 */
	public static boolean useAltQuestion = false;

	/**
	 * While set, handleInput swaps every request for screen 35; selecting a row on screen 35
	 * clears it again.
	 */
	public static boolean forceMenu;

	/**
	 * Ninety seconds without a request on a screen whose layout flags carry bit 0x40 makes
	 * update() request 32810, which leaves the menu with MainCanvas.randomLevel set.
	 */
	public static final int idleTimeoutMillis = 90 * 1000;

	public static final int maxRows = 8;

	/**
	 * Deferred persistence flags: screens only set them, and updateTransition does the matching
	 * Setup writes at the start of the next screen change, then clears them; load() handles
	 * savePending and saveRequested in the same way.
	 */
	public static boolean settingsDirty;
	public static boolean resetPending;
	public static boolean savePending;
	public static boolean highscoreDirty;
	public static boolean saveRequested;
	public static boolean loadRequested;
	public static boolean settingsChanged;

	/**
	 * Sound set index queued by the jukebox screen or a key sequence, -1 meaning none;
	 * updateTransition starts that set and track at the next screen change and resets it to -1.
	 */
	public static int pendingDifficulty;

	/**
	 * camera orbits the origin and views the drifting cubes; menuCamera sits on the Z axis and is
	 * used for the single-model views on screens 8, 10 and 11.
	 */
	public static Camera camera, menuCamera;
	/**
	 * Scratch transform shared by paint3D for both cameras, refilled before each use.
	 */
	public static Transform transform;
	public static Light light;
	public static Background background;
	public static Fog fog;
	/**
	 * Menu textures read from menu.dat, reached through the Resources.*Index constants and
	 * released in unload().
	 */
	public static Texture[] sprites;

	/**
	 * Recomputed every frame by update() from spinAngle and cameraDistance, then written into the
	 * translation column of the camera matrix by paint3D.
	 */
	public static float[] cameraOffset = { 0.0f, 0.0f, 0.0f };
	/**
	 * Only the Z entry changes: update() sets it to cameraDistance plus menuCameraZ on screens 8,
	 * 10 and 11.
	 */
	public static float[] menuCameraOffset = { 0.0f, 0.0f, 0.0f };
	public static final float[] origin = { 0.0f, 0.0f, 0.0f };
	/**
	 * cameraDistance eases toward targetDistance by easeRate of the gap each frame; going from 15
	 * toward 7 it moves 0.8 on the first frame, then 0.72, and so on.
	 */
	public static float cameraDistance;
	public static float targetDistance;
	/**
	 * The two values targetDistance switches between; every screen change resets both distances to
	 * farDistance, so each screen starts zoomed out.
	 */
	public static final float farDistance = 15.0f;
	public static final float nearDistance = 7.0f;
	/**
	 * Scale of the sideways model shift: update() multiplies it by (nearDistance - cameraDistance)
	 * / 8, giving 0 at distance 7 and 3.4 at distance 15.
	 */
	public static final float modelOffsetX = -3.4f;
	public static final float modelOffsetXAlt = -4.7f;
	public static final float menuCameraZ = 4.0f;
	public static final float cameraHeight = 8.0f;
	public static final float easeRate = 0.1f;
	/**
	 * Grows by 2.5 degrees a frame with no wrap; update() turns it into radians for the camera
	 * orbit, the vertical bob and the model spin.
	 */
	public static float spinAngle;

	/**
	 * Full length of a stat bar on screen 10, a quarter of the screen width; a 240-pixel screen
	 * gives 240 * 64 >> 8 = 60.
	 */
	public static int barMaxWidth;

	public static final int slotCount = 8;

	/**
	 * Model shown in place of a locked pod or track, read with a scale of 0.0005 and given the
	 * shared fog.
	 */
	public static SceneMesh riddleModel;
	/**
	 * Eight cubes drifting behind the menu; slot 0 comes from createCardModel and the rest are
	 * copies of it, all moved by updateCards.
	 */
	public static SceneMesh[] cardModels = null;

	/**
	 * Three floats per cube at index idx * 3 (x, y, z): the start and target points updateCards
	 * moves each cube between.
	 */
	public static float[] cardTargets = new float[24];
	public static float[] cardStarts = new float[24];
	/**
	 * Per-cube countdown that starts a little above 3 and drops 0.02 a frame; the range it is in
	 * picks the motion phase in updateCards, and going below 0 picks new points.
	 */
	public static float[] cardProgress = new float[8];

	/**
	 * Encoded heading of the current screen, drawn above or with the rows; null means the screen
	 * has no heading.
	 */
	public static int[] textBlock;
	/**
	 * Encoded row texts of the current screen, one entry per selectable row; cursor indexes it and
	 * lineOffsets in step.
	 */
	public static int[][] wrappedLines;
	/**
	 * Each row's position along the layout axis: x distance in a carousel layout, y distance in a
	 * vertical list.
	 */
	public static int[] lineOffsets;

	/**
	 * Gap added after each row in a carousel layout; smallGap plays that part in a vertical list.
	 */
	public static final int lineHeight = 20;
	public static final int smallGap = 4;
	/**
	 * Space between the heading or logo and the row area; tinyGap is the inset of the heading from
	 * the panel top.
	 */
	public static final int tallGap = 12;
	public static final int tinyGap = 2;

	/**
	 * Index of the highlighted row; every screen change resets it to 0 before setupScreen, which
	 * may then move it.
	 */
	public static int cursor;
	/**
	 * Eased horizontal scroll of carousel layouts, following the centre of the cursor row.
	 */
	public static int scrollPos;
	/**
	 * Open amounts in 0..256 derived from transitionStep by updateTransition: fadeInverse grows
	 * over the first half of the slide and fadeAlpha over the second.
	 */
	public static int fadeAlpha;
	public static int fadeInverse;
	/**
	 * Slide progress from 0 (closed) to gridWidth (fully open), moved by gridHeight a frame; keys
	 * are read only when it equals gridWidth.
	 */
	public static int transitionStep;

	/**
	 * Sizes of the top and bottom band sprites, measured in load() and used to place the band
	 * pieces.
	 */
	public static int headerHeight, headerWidth, footerHeight;
	/**
	 * Left edge of the centred black band sprite and the number of side tiles needed to fill the
	 * space beside it, both computed in load().
	 */
	public static int columnX, columnCount;
	public static final int cursorIconId = 8;
	public static final int selectIconId = 3;
	public static final int pointerIconId = 7;
	public static final int colorBackground = 16448250;
	public static final int accentColor = 16730112;
	public static final int colorNone = 0;
	public static final int colorClear = 0;
	public static final int colorRed = 16734224;
	public static final int colorWhite = 16777215;
	public static final int colorDarkGray = 4210752;
	public static final int colorAccent2 = 16730112;
	public static final int colorDim = 13645824;
	public static final int colorLight = 16738320;

	/**
	 * Width passed to LevelLoader.readPreview; paintContent centres the preview at screenWidth -
	 * (textWidthLimit / 2 + 7), so it fills a box this wide near the right edge.
	 */
	public static int textWidthLimit = 140;
	/**
	 * Preview polyline as x, y pairs around the preview centre, reloaded whenever the highlighted
	 * track or arena changes.
	 */
	public static int[] pathPoints;
	/**
	 * One fade counter per preview point, started at a random value in -15..0 and raised by one
	 * per paint up to 4, so segments appear in a staggered order.
	 */
	public static int[] pathWobble;

	/**
	 * Captions and values of the track info panel on screens 8, 18 and 33; Primary, Secondary and
	 * Third are fixed captions, Fourth, Fifth and Sixth follow the highlighted entry.
	 */
	public static int[] labelsPrimary;
	public static int[] labelsFourth;
	public static int[] labelsSecondary;
	public static int[] labelsFifth;
	public static int[] labelsThird;
	public static int[] labelsSixth;
	/**
	 * Captions of the three stat bars on screen 10, encoded by loadStrings.
	 */
	public static int[] statLabelsA, statLabelsB, statLabelsC;

	// key sequences entered while the cheat prompt is active
	public static int[] rowSizesA = { 9, 1, 1 };
	/**
	 * Each array is handed to GameUtil.matchKeySequence in update(); rowSizesA opens the prompt,
	 * and the others are only tested while holdingKey is set.
	 */
	public static int[] rowSizesB = { 8, 5, 2, 5, 5 };
	public static int[] rowSizesC = { 8, 5, 4, 6, 6, 3, 3, 7 };
	public static int[] rowSizesD = { 8, 5, 5, 3, 8, 3, 5, 7 };
	public static int[] rowSizesE = { 8, 5, 7, 6, 3, 7 };
	public static int[] rowSizesF = { 8, 5, 6, 8, 7, 4, 2 };
	public static int[] rowSizesG = { 7, 3, 7, 3, 8, 7, 6, 7 };
	public static int[] rowSizesH = { 7, 5, 2, 9, 16, 16 };
	public static int[] rowSizesI = { 4, 6, 3, 3, 2, 8, 4 };
	public static int[] rowSizesJ = { 3, 6, 4, 4, 6, 2 };

	/**
	 * Set by updateTransition when the request carries bit 0x8000; update() then skips all menu
	 * logic and hands control back to MainCanvas.
	 */
	public static boolean leavingMenu;
	/**
	 * True while the key-sequence prompt is open; update() then only matches sequences, and
	 * paint() draws the typed digits in place of the soft key icons.
	 */
	public static boolean holdingKey;
	/**
	 * Set while screen 31 waits for a key to bind; update() then skips normal navigation until
	 * GameUtil.lastKeyGroup reports a key.
	 */
	public static boolean cursorLocked;

	/**
	 * nextScreen differs from screenState while a change is pending; values with bit 0x8000 set,
	 * such as 32809, leave the menu instead of naming a screen.
	 */
	public static int screenState;
	public static int nextScreen;
	/**
	 * Screen that screen 22 returns to and the bit set of unlocks it applies, both stored by
	 * showUnlockMessage.
	 */
	public static int nextTarget;
	public static int nextFlags;
	/**
	 * Drives the cursor blink: its low five bits form a triangle wave 0..16..0 that blends dark
	 * gray toward white.
	 */
	public static int frameCounter;
	public static int blinkColor;
	/**
	 * Number of cursor bar tiles across the screen, their step and their height, measured in
	 * load().
	 */
	public static int headerRepeat, headerRepeatWidth, headerRepeatStep;
	/**
	 * selectedIndex is the pod shown on screens 10 and 11; loadedIndex is the track or arena whose
	 * preview is loaded, with -1 forcing a reload.
	 */
	public static int selectedIndex, loadedIndex;
	/**
	 * Last highlighted track, restored as the cursor when screen 8 is built again.
	 */
	public static int lastIndex;
	/**
	 * Pod highlight fade in 0..256, moved 20 a frame on screen 10 and used for glow, bar length
	 * and fog range.
	 */
	public static int highlight;
	public static boolean confirmed;
	/**
	 * Destinations of the music question on screen 13: the first answer goes to returnScreenA, the
	 * second to returnScreenB.
	 */
	public static int returnScreenA, returnScreenB;
	public static int centerY;
	/**
	 * bandHeight is the open height of the centre band; contentTop the panel top; contentHeight
	 * the total height of rows (and heading when it scrolls); viewTop and viewHeight the visible
	 * row area; scrollOffset how far the rows are scrolled.
	 */
	public static int bandHeight, contentTop, contentHeight, viewHeight, viewTop, scrollOffset;
	/**
	 * Which of the three ranking tables screen 7 builds, set from the cursor on screen 16.
	 */
	public static int selectedMode;

	/**
	 * Tab stops put into GameUtil.tabStops before laying out the ranking texts of screen 7.
	 */
	public static final int[] tabStops = { 0, 100 };
	public static final int alignLeft = 0;
	public static final int alignCenter = 1;
	public static final int alignRight = 2;

	public static final int alignNone = -1;
	public static final int menuKindNone = 0;
	public static final int menuKindFirst = 1;
	public static final int menuKindSecond = 2;
	public static final int menuKindThird = 3;
	public static final int menuKindFourth = 4;
	public static final int menuKindFifth = 5;

	public static final int flagBit1 = 0x1;
	public static final int flagBit2 = 0x2;
	public static final int flagBit4 = 0x4;
	public static final int flagBit8 = 0x8;
	public static final int flagBit16 = 0x10;
	public static final int flagBit32 = 0x20;
	public static final int flagBit64 = 0x40;
	public static final int flagBit128 = 0x80;
	public static final int flagBit256 = 0x100;
	public static final int flagBit512 = 0x200;
	public static final int flagBit1024 = 0x400;
	public static final int flagBit2048 = 0x800;
	public static final int flagBit4096 = 0x1000;

	/**
	 * Three stops for ranked lines "rank. \t name \t score", two for "name \t score" lines without
	 * a rank.
	 */
	public static final int[] tabStopsTitle = { 0, 20, 100 };
	public static final int[] tabStopsPlain = { 0, 100 };

	/**
	 * String ids of row labels, turned into text by the layout methods; row order matches the
	 * cursor cases in onSelect.
	 */
	public static final int[] menuMain = { 17, 18, 23, 20, 21, 22 };
	public static final int[] menuModes = { 33, 34, 35, 36 };
	public static final int[] menuCups = { 42, 43, 44, 45 };
	public static final int[] menuYesNo = { 2, 3 };
	/**
	 * For each row of menuModes, the profile flag that unlocks it, -1 meaning always open; read by
	 * layoutItemsEnabled and by onSelect on screen 12.
	 */
	public static final int[] menuTopLevel = { -1, 0, 1, 2 };
	/**
	 * Same role for the rows of menuCups on screen 14.
	 */
	public static final int[] menuSubLevel = { 3, 4, 5, 6 };
	public static final int[] menuHelp = { 264, 265, 266, 267, 268, 269 };
	public static final int[] menuGraphics = { 69, 70, 73, 77, 75 };
	/**
	 * Screen 3 shows menuGameDebug with its row arrays when MainCanvas.showDebug is set, and
	 * menuGame otherwise.
	 */
	public static final int[] menuGameDebug = { 82, 71, 72, 78, 79, 80, 81 };
	public static final int[] menuGame = { 82, 80, 81 };
	public static final int[] menuSound = { 83, 84, 183, 85 };
	public static final int[] menuOptions = { 27, 26, 28, 29, 25, 31 };
	public static final int[] menuPaint = { 99, 100, 101, 102 };
	public static final int[] menuHighscores = { 111, 112, 113 };
	public static final int[] menuProfile = { 136, 137, 138, 139, 140 };
	public static final int[] menuControls = { 170, 171, 172, 175, 176 };
	public static final int[] menuJukebox = { 258, 259, 260, 261, 262 };
	/**
	 * Unlock flag per row of menuJukebox on screen 34, -1 meaning always open.
	 */
	public static final int[] menuExtrasDisabled = { -1, 9, 10, 11, 12 };

	/**
	 * Parallel per-row arrays for the value screens 3, 4 and 5, chosen in setupScreen: settings
	 * key, edited value, row type, upper and lower wrap bounds and step.
	 */
	public static int[] activeMenu = null;
	public static int[] activeRowKeys = null;
	public static int[] activeRowValues = null;
	public static int[] activeRowTypes = null;
	public static int[] activeRowMax = null;
	public static int[] activeRowMin = null;
	public static int[] activeRowStep = null;

	/**
	 * Working values of the editable rows, sized to their menus and filled from the settings by
	 * syncRowValues(true).
	 */
	public static final int[] rowValuesA = new int[ menuSound.length ];
	public static final int[] rowValuesB = new int[ menuGraphics.length ];
	public static final int[] rowValuesC = new int[ menuGameDebug.length ];
	public static final int[] rowValuesD = new int[ menuGame.length ];
	/**
	 * Index into Setup.settingsInts or Setup.settingsBools for each row, -1 for a row that has no
	 * setting.
	 */
	public static final int[] rowKeysA = { 5, 0, 7, 8, 2 };
	public static final int[] rowKeysB = { 11, 4, 6, 9, 10, 12, -1 };
	public static final int[] rowKeysC = { 11, 12, -1 };
	public static final int[] rowKeysD = { 13, 9, 12, 9 };
	/**
	 * Row kinds read by refreshItems and the editors: 0 on/off toggle, 1 plain number, 2 to 4
	 * three-way choices with their own labels, 5 a link row greyed while its profile flag is
	 * clear, -1 an action row.
	 */
	public static final int[] rowTypesA = { 0, 0, 0, 0, 3 };
	public static final int[] rowTypesB = { 0, 0, 0, 0, 0, 0, -1 };
	public static final int[] rowTypesC = { 0, 0, -1 };
	public static final int[] rowTypesD = { 0, 1, 4, 5 };
	/**
	 * Bounds the editors wrap at: a value stepped above max wraps to min, and one stepped below
	 * min wraps to max.
	 */
	public static final int[] rowMaxA = { 1, 1, 1, 1, 2 };
	public static final int[] rowMaxB = { 1, 1, 0 };
	public static final int[] rowMaxC = { 1, 1, 1, 1, 1, 1, 0 };
	public static final int[] rowMaxD = { 1, 5, 2, 0 };
	public static int[] rowMinE = { 0, 0, 0, 0, 0 };
	public static int[] rowMinF = { 0, 0, 0, 0, 0, 0, 0 };
	public static int[] rowMinG = { 0, 0, 0 };
	public static final int[] rowMinA = { 1, 1, 0, 0 };
	public static int[] rowStepA = { 1, 1, 1, 1, 1 };
	public static int[] rowStepB = { 1, 1, 1, 1, 1, 1, 0 };
	public static int[] rowStepC = { 1, 1, 0 };
	public static final int[] rowStepD = { 1, 1, 1, 0 };

	public static final int gridCols = 10;
	public static final int gridRows = 64;
	public static final int gridStart = 0 * gridRows;
	/**
	 * gridWidth is the fully open transitionStep and gridHeight its per-frame change, so opening
	 * from 0 takes 9 frames (45 * 9 = 405, clamped to 384).
	 */
	public static final int gridWidth = 384;
	public static final int gridHeight = 45;

	public static final int actionNone = 0;
	public static final int actionUp = 1;
	public static final int actionDown = 2;
	public static final int actionLeft = 3;
	public static final int actionRight = 4;
	public static final int actionFire = 5;
	public static final int actionSoft1 = 6;
	public static final int actionSoft2 = 7;
	public static final int actionStart = 8;
	public static final int actionPause = 9;
	public static final int actionMenu = 10;
	public static final int actionBack = 11;
	public static final int actionOk = 12;
	public static final int actionCancel = 13;
	public static final int actionHelp = 14;
	public static final int actionSave = 15;
	public static final int actionLoad = 16;
	public static final int actionBuy = 17;
	public static final int actionSell = 18;
	public static final int actionUse = 19;
	public static final int actionEquip = 20;
	public static final int actionDrop = 21;
	public static final int actionTalk = 22;
	public static final int actionLook = 23;
	public static final int actionWait = 24;
	public static final int actionSearch = 25;
	public static final int actionOpen = 26;
	public static final int actionClose = 27;
	public static final int actionTake = 28;
	public static final int actionGive = 29;
	public static final int actionCraft = 30;
	public static final int actionRest = 31;
	public static final int actionQuit = 32;
	public static final int actionScreen1 = 33;
	public static final int actionScreen2 = 34;
	public static final int actionScreen3 = 35;
	public static final int actionScreen4 = 36;
	public static final int actionScreen5 = 37;
	public static final int actionScreen6 = 38;
	public static final int actionScreen7 = 39;

	public static final int keyFire = 0x8028;
	public static final int keyUp = 0x8029;
	public static final int keyDown = 0x802a;
	public static final int keyNone = 0x0;
	public static final int keyLeft = 0x1;
	public static final int keyRight = 0x2;
	public static final int keyHold = 0x4;
	public static final int keyTap = 0x8;
	public static final int keyRepeat = 0x10;
	public static final int keyLong = 0x20;
	public static final int keySoft = 0x40;
	public static final int keyMenu = 0x80;
	public static final int keyMaskHigh = 0xf000;
	public static final int keyMaskA = 0x1000;
	public static final int keyMaskB = 0x2000;
	public static final int keyMaskC = 0x4000;
	public static final int keyMaskAll = 0xf0000;
	public static final int keyMaskD = 0x10000;
	public static final int keyMaskE = 0x20000;
	public static final int keyMaskF = 0x40000;

	public static final int stateIdle = 0;
	public static final int stateActive = 1;

	// per screen: panel height and layout flags
	public static final int[][] screenTable = { { 0, 0 }, { 240, 82164 }, { 200, 73778 }, { 200, 73778 }, { 200, 73778 }, { 200, 73778 },
			{ 200, 73778 }, { 200, 8226 }, { 200, 73731 }, { 200, 65570 }, { 200, 73739 }, { 200, 73739 }, { 200, 73778 },
			{ 200, 65584 }, { 200, 73778 }, { 200, 81954 }, { 200, 73778 }, { 200, 65570 }, { 200, 73730 }, { 200, 65584 },
			{ 200, 73762 }, { 200, 65584 }, { 200, 65570 }, { 200, 73778 }, { 200, 73778 }, { 200, 73731 }, { 200, 69666 },
			{ 200, 73776 }, { 200, 65584 }, { 200, 65586 }, { 200, 8226 }, { 200, 73778 }, { 200, 73778 }, { 200, 73731 },
			{ 200, 73778 }, { 200, 65586 }, { 200, 73776 }, { 200, 73776 }, { 200, 73778 }, { 200, 8226 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

	/**
	 * Cube of side 20 centred on the origin: four vertices per face for six faces, each face one
	 * four-vertex triangle strip; createCardModel scales it by 0.1.
	 */
	public static final short[] vertexPositions = {
		10, 10, 10, -10, 10, 10, 10, -10, 10, -10, -10, 10,

		-10, 10, -10, 10, 10, -10, -10, -10, -10, 10, -10, -10,

		-10, 10, 10, -10, 10, -10, -10, -10, 10, -10, -10, -10,

		10, 10, -10, 10, 10, 10, 10, -10, -10, 10, -10, 10,

		10, 10, -10, -10, 10, -10, 10, 10, 10, -10, 10, 10,

		10, -10, 10, -10, -10, 10, 10, -10, -10, -10, -10, -10
	};

	/**
	 * One outward normal per vertex in byte form, 127 standing for 1.0, in the same face order as
	 * vertexPositions.
	 */
	public static final byte[] vertexNormals = {
		0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127,

		0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0, -127,

		-127, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0,

		127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0,

		0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0,

		0, -127, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0
	};

	/**
	 * Six strips of four vertices each, one per cube face, consumed by the TriangleStripArray in
	 * createCardModel.
	 */
	public static final int[] stripLengths = { 4, 4, 4, 4, 4, 4 };

	/**
	 * Scratch 4x4 row-major matrix that paint3D uses to overwrite a camera transform's translation
	 * at indexes 3, 7 and 11.
	 */
	public static float[] matrixBuffer = new float[16];
	/**
	 * Counts down 16 a frame from 256 and wraps, giving the pulsing blend factor for the pod glow
	 * on screens 10 and 11.
	 */
	public static int wobbleTimer;
	/**
	 * Copies of the pod meshes used on screen 11, so colour edits there touch the copy rather than
	 * MainCanvas.podMeshes.
	 */
	public static SceneMesh[] modelsSecondary;

	/**
	 * Profile score columns edited by the three colour rows of screen 11.
	 */
	public static int[] slotIndexes = { 2, 3, 4 };
	/**
	 * pickedA to C are the palette indexes currently applied to the model; fillA to C are 0..256
	 * white flashes that rise while the applied colour lags the profile value and fall back after
	 * it is applied.
	 */
	public static int pickedA, pickedB, pickedC;
	public static int fillA, fillB, fillC;
	/**
	 * Palette swatch size on screen 11: 16/256 of the screen width, so 15 pixels on a 240-pixel
	 * screen.
	 */
	public static int barHeight;

	public static final int textureStages = 2;
	/**
	 * scrollBarY is the eased vertical shift of the palette column; selectedBar the palette index
	 * of the row under the cursor.
	 */
	public static int scrollBarY, selectedBar;

	/**
	 * Pod index per row of screen 10 and whether it can be chosen; entries 2 and 3 are refreshed
	 * from profile flags 7 and 8 each time that screen is built.
	 */
	public static final int[] slotIds = { 0, 1, 2, 3 };
	public static boolean[] slotEnabled = { true, true, false, false };

	/**
	 * Game mode chosen on screen 12 or the help screen; onReturnFromGame reads it after the game,
	 * and update() reads it when leaving the menu.
	 */
	public static int pendingAction;
	/**
	 * Screen the profile list returns to; 12 means the list was opened to start a game and needs a
	 * profile in use before it lets the player go on.
	 */
	public static int returnAction;
	/**
	 * Profile slot being edited on screens 10, 11, 24, 25, 27 and 29.
	 */
	public static int selectedSlot;
	/**
	 * Characters of the name keyboard plus one sentinel slot at the end; loadStrings turns each
	 * into a one-character row.
	 */
	public static char[] titleChars;
	public static int[] titleLines;
	public static String[] titleStrings;
	/**
	 * Name being typed on screen 25, limited to 8 characters by onSelect.
	 */
	public static String titleInput;
	/**
	 * Text and return screen for the generic message screen 26, filled by showMessage.
	 */
	public static String messageTitle;
	public static String messageBody;
	public static int messageReturn;
	public static int[] hintLines, hintLines2;
	/**
	 * Heading and body for help page screen 39, set by onSelect on screen 38.
	 */
	public static String promptTitle;
	public static String promptBody;

	/**
	 * Key masks tested through GameUtil.isKeyMaskPressed and isKeyMaskHeld in update().
	 */
	public static final int keysSelect = 4144;
	public static final int keysBack = 64;
	public static final int keysLeft = 2049;
	public static final int keysRight = 8194;
	public static final int keysUp = 516;
	public static final int keysDown = 32776;

	/**
	 * Puts the machine on screen 0 with nothing pending and the panel closed; centerY is the line
	 * the band opens around.
	 */
	public static void initState()
	{
		centerY = MainCanvas.screenHeight >> 1;
		screenState = 0;
		nextScreen = 0;
		transitionStep = 0;

		GameUtil.initEaseCurves();
	}

	public static void load()
	{
		// Starting from 0 means no screen is built until a request changes nextScreen and the
		// transition runs.
		screenState = 0;
		pendingDifficulty = -1;
		// Drawing stays suppressed while resources load; the catch below falls through, so the
		// flag is cleared even when loading fails.
		MainCanvas.suppressDraw = true;
		GameUtil.sequenceTimestamp = MainCanvas.currentTimeMs;

		try
		{
			// The progress count starts at 2 and grows by one for each pending write done below.
			int loadSteps = 2;
			if (savePending)
				loadSteps++;
			// A profile write needs an active profile, so without one (currentLevel -1) the
			// request is dropped rather than counted.
			if (saveRequested && Level.currentLevel != -1)
				loadSteps++;
			else
				saveRequested = false;

			Resources.beginLoading(loadSteps, true, false, null);

			if (Language.isStringsLoaded())
			{
				// The preview text is placed 14 pixels above the screen centre.
				Resources.previewY = (MainCanvas.screenHeight >> 1) - 14;
				Resources.loadPreview(Language.getString(0));
			}

			if (savePending)
			{
				savePending = false;
				Setup.writeHighscore();
			}

			if (saveRequested)
			{
				saveRequested = false;
				Setup.writeProfile(Level.currentLevel);
			}

			sprites = Resources.loadTextures("menu.dat", Resources.menuNames);

			DataInputStream stream = null;
			if (useAltQuestion)
				stream = Resources.openResource("questionE.m3g");
			else
				stream = Resources.openResource("question.m3g");

			// The model is scaled by 0.0005 on reading; the key sequence in update() reloads it
			// with the same scale.
			riddleModel = SceneMesh.load(stream, 0.0005f);
			Resources.closeResource(stream);

			Resources.endLoading();

			camera = new Camera();
			// Both cameras use a 60 degree field of view with the screen's aspect ratio and a near
			// plane of 1 and far plane of 200; the scale of -1 on X and Z mirrors those axes.
			camera.setPerspective(60.0f, (float) MainCanvas.screenWidth / MainCanvas.screenHeight, 1.0f, 200.0f);
			camera.setScale(-1.0f, 1.0f, -1.0f);
			menuCamera = new Camera();
			menuCamera.setPerspective(60.0f, (float) MainCanvas.screenWidth / MainCanvas.screenHeight, 1.0f, 200.0f);
			menuCamera.setScale(-1.0f, 1.0f, -1.0f);

			transform = new Transform();
			light = new Light();
			light.setColor(colorWhite);
			light.setIntensity(1.0f);
			light.setMode(Light.DIRECTIONAL);

			background = new Background();
			// Only depth is cleared, so the band sprites paint() draws before paint3D stay under
			// the 3D scene.
			background.setColorClearEnable(false);
			background.setDepthClearEnable(true);

			fog = new Fog();
			// Linear fog from 1 to 200 here, but setFogDensity rewrites the range on every
			// transition update.
			fog.setColor(accentColor);
			fog.setMode(Fog.LINEAR);
			fog.setLinear(1.0f, 200.0f);

			cardModels = new SceneMesh[8];
			// Fog is set on the first cube before the seven others are made from it with
			// copy(false).
			cardModels[0] = createCardModel();
			cardModels[0].setFog2(fog);
			for (int idx = 1; idx < cardModels.length; idx++)
				cardModels[idx] = cardModels[0].copy(false);
			riddleModel.setFog2(fog);

			// A quarter of the screen width: 240 * 64 >> 8 = 60.
			barMaxWidth = MainCanvas.screenWidth * 64 >> 8;
			leavingMenu = false;
			fadeAlpha = 0;

			headerHeight = sprites[Resources.menuBarTIndex].getHeight2();
			headerWidth = sprites[Resources.menuBarTIndex].getWidth2();
			footerHeight = sprites[Resources.menuBarBIndex].getHeight2();
			// Enough cursor bar tiles to cover the width plus 10 pixels: a 240-pixel screen with
			// 32-pixel tiles needs 1 + 250 / 32 = 8.
			headerRepeat = 1 + (MainCanvas.screenWidth + 10) / sprites[Resources.cursorBarTopIndex].getWidth2();
			headerRepeatStep = sprites[Resources.cursorBarTopIndex].getWidth2();
			headerRepeatWidth = sprites[Resources.cursorBarTopIndex].getHeight2();
			// Subtraction binds tighter than the shift, so this is (screenWidth - spriteWidth) >>
			// 1, the left edge that centres the band sprite; 240 and 200 give 20.
			columnX = MainCanvas.screenWidth - sprites[Resources.menuBarBlackTIndex].getWidth2() >> 1;
			columnCount = 1 + (columnX + 10) / sprites[Resources.menuBarBlackTLIndex].getWidth2();

			modelsSecondary = new SceneMesh[MainCanvas.podMeshes.length];
			for (int idx = 0; idx < MainCanvas.podMeshes.length; idx++)
			{
				// Each pod is reset to the origin and given its menu colours before being copied,
				// so the copies start from the same state.
				MainCanvas.podMeshes[idx].offset[0] = 0.0f;
				MainCanvas.podMeshes[idx].offset[1] = 0.0f;
				MainCanvas.podMeshes[idx].offset[2] = 0.0f;
				// Material.setColor takes M3G target bits; the copies made next are what screen 11
				// recolours.
				MainCanvas.podMeshes[idx].materials[5].setColor(11264, 0);
				MainCanvas.podMeshes[idx].materials[4].setColor(15360, 0);
				MainCanvas.podMeshes[idx].updateTransform();
				modelsSecondary[idx] = MainCanvas.podMeshes[idx].copy(true);
			}

			// Swatch size, 16/256 of the width: 15 pixels on a 240-pixel screen.
			barHeight = 16 * MainCanvas.screenWidth >> 8;

			// settingsInts[9] is the volume row that syncRowValues also feeds to
			// SoundManager.setMasterVolume.
			SoundManager.setMasterVolume(Setup.settingsInts[9]);
			if (!SoundManager.isSetPlaying(0))
				SoundManager.playSet(0);
			// settingsBools[13] is the music switch, the same one syncRowValues starts and fades
			// the track on.
			if (!MainCanvas.paused && Setup.settingsBools[13])
				SoundManager.requestPlayTrack(0, true);

			if (Language.isStringsLoaded())
				loadStrings();
		}
		catch (Exception err)
		{
			// Any failure is only logged; the rest of load is skipped and the menu runs with
			// whatever was set up.
			Main.logError(err.toString());
		}

		MainCanvas.suppressDraw = false;
	}

	/**
	 * Encodes the language-dependent captions used by the track panel, stat bars, name keyboard
	 * and hints; load() calls it, and updateTransition calls it again after a language change.
	 */
	public static void loadStrings()
	{
		try
		{
			labelsPrimary = GameUtil.encodeText(Language.getString(38), 2);
			labelsSecondary = GameUtil.encodeText(Language.getString(39), 2);
			labelsThird = GameUtil.encodeText(Language.getString(40), 2);

			statLabelsA = GameUtil.encodeText(Language.getString(190), 0);
			statLabelsB = GameUtil.encodeText(Language.getString(191), 0);
			statLabelsC = GameUtil.encodeText(Language.getString(192), 0);

			char[] sourceChars = Language.getString(131).toCharArray();
			titleChars = new char[ sourceChars.length + 1 ];
			// The extra slot holds a sentinel; its row is replaced by the confirm label below, so
			// the sentinel character never shows.
			titleChars[ titleChars.length - 1 ] = '\u00ff';
			titleLines = GameUtil.encodeText(Language.getString(133), 0);

			for (int idx = 0; idx < sourceChars.length; idx++)
				titleChars[idx] = sourceChars[idx];

			titleStrings = new String[titleChars.length];
			// Each keyboard character becomes its own one-character row for layoutTextList on
			// screen 25.
			for (int idx = 0; idx < titleChars.length - 1; idx++)
				titleStrings[idx] = new String(titleChars, idx, 1);
			titleStrings[titleChars.length - 1] = Language.getString(132);

			hintLines = GameUtil.encodeText(Language.getString(15), 2);
			hintLines2 = GameUtil.encodeText(Language.getString(1), 0);
		}
		catch (Exception err)
		{
			Main.logError(err.toString());
		}
	}

	/**
	 * Releases what load() and the screens built, detaching fog from each model before destroying
	 * it; the shared pod meshes are kept and only lose their fog.
	 */
	public static void unload()
	{
		SoundManager.stopPlayers();

		promptTitle = null;
		promptBody = null;
		camera = null;
		menuCamera = null;
		transform = null;
		light = null;
		background = null;

		if (cardModels != null)
		{
			for (int idx = 0; idx < cardModels.length; idx++)
			{
				if (cardModels[idx] != null)
				{
					// Fog is detached before destroy, here and for the other models below.
					cardModels[idx].setFog2(null);
					cardModels[idx].destroy();
					cardModels[idx] = null;
				}
			}
			cardModels = null;
		}

		if (riddleModel != null)
		{
			riddleModel.setFog2(null);
			riddleModel.destroy();
			riddleModel = null;
		}

		if (wrappedLines != null)
		{
			for (int idx = 0; idx < wrappedLines.length; idx++)
				wrappedLines[idx] = null;
			wrappedLines = null;
		}

		lineOffsets = null;
		pathPoints = null;
		pathWobble = null;

		if (modelsSecondary != null)
		{
			for (int idx = 0; idx < modelsSecondary.length; idx++)
			{
				if (modelsSecondary[idx] != null)
				{
					modelsSecondary[idx].setFog2(null);
					modelsSecondary[idx].destroy();
				}
			}
		}

		if (MainCanvas.podMeshes != null)
		{
			for (int idx = 0; idx < MainCanvas.podMeshes.length; idx++)
			{
				if (MainCanvas.podMeshes[idx] != null)
					MainCanvas.podMeshes[idx].setFog2(null);
			}
		}

		fog = null;
		modelsSecondary = null;
		activeMenu = null;
		activeRowKeys = null;
		activeRowValues = null;
		activeRowTypes = null;
		activeRowMax = null;
		activeRowMin = null;
		activeRowStep = null;

		statLabelsC = null;
		statLabelsB = null;
		statLabelsA = null;
		labelsPrimary = null;
		labelsFourth = null;
		labelsSecondary = null;
		labelsFifth = null;

		if (titleStrings != null)
		{
			for (int idx = 0; idx < titleStrings.length; idx++)
				titleStrings[idx] = null;
		}

		titleStrings = null;
		titleInput = null;
		titleLines = null;
		hintLines = null;
		hintLines2 = null;
		messageTitle = null;
		messageBody = null;
		pathWobble = null;

		Resources.unloadTextures(sprites);
		sprites = null;
		titleChars = null;

		// Ends with a collect-and-sleep of 500 milliseconds through GameUtil.
		GameUtil.collectAndSleep(500);
	}

	/**
	 * Only queues a change: nextScreen is set here, and updateTransition performs the switch on a
	 * later frame.
	 */
	public static void handleInput(int input)
	{
		// Any request counts as activity, restarting the idle timer that update() compares with
		// idleTimeoutMillis.
		GameUtil.sequenceTimestamp = MainCanvas.currentTimeMs;

		if (forceMenu)
			input = 35;

		// A request for the screen already shown or already queued leaves nextScreen as it is.
		if ((input != screenState) && (input != nextScreen))
		{
			switch (input)
			{
			case 12:
				// Entering the mode screen while the profile holds a saved cup (column 5 nonzero)
				// restores that cup from columns 6 to 11, where onSelect on screen 19 stored it,
				// and goes to the resume question, screen 28, instead.
				if ((Setup.profileScores[Level.currentLevel][5] != 0) && (screenState != 28))
				{
					Level.rewardPending = true;
					Level.rewardLevel = Setup.profileScores[Level.currentLevel][6];
					Level.rewardCount = Setup.profileScores[Level.currentLevel][7];
					Level.scores[0] = Setup.profileScores[Level.currentLevel][8];
					Level.scores[1] = Setup.profileScores[Level.currentLevel][9];
					Level.scores[2] = Setup.profileScores[Level.currentLevel][10];
					Level.scores[3] = Setup.profileScores[Level.currentLevel][11];

					input = 28;
				}

				break;

			default:
				break;
			}

			nextScreen = input;
		}
	}

	/**
	 * Shows screen 26 with this title and body; select or back there goes to returnScreen.
	 */
	public static void showMessage(String title, String body, int returnScreen)
	{
		messageTitle = title;
		messageBody = body;
		messageReturn = returnScreen;
		handleInput(26);
	}

	/**
	 * Queues screen 22, which marks and lists each unlock in flags and then goes to screen. Unlike
	 * handleInput it ignores forceMenu and does no redirect, and it does nothing while 22 is shown
	 * or queued.
	 */
	public static void showUnlockMessage(int screen, int flags)
	{
		GameUtil.sequenceTimestamp = MainCanvas.currentTimeMs;

		if (22 != screenState && 22 != nextScreen)
		{
			nextScreen = 22;
			nextTarget = screen;
			nextFlags = flags;
		}
	}

	/**
	 * Picks the screen after a game: an idle-started game returns to the main menu, the help game
	 * to the help list, an open cup to its race result (screen 17), and a finished single race or
	 * mode 771 may first show unlocks.
	 */
	public static void onReturnFromGame()
	{
		if (MainCanvas.randomLevel)
		{
			handleInput(1);
			MainCanvas.randomLevel = false;
		}
		else if (pendingAction == 292)
		{
			handleInput(38);
			MainCanvas.randomLevel = false;
		}
		else if (Level.rewardPending)
			handleInput(17);
		else
		{
			boolean handled = false;

			// Unlock checks are skipped when settingsBools[9] is set, the same flag that lets the
			// main menu go straight to the track list without a profile.
			if (!Setup.settingsBools[9])
			{
				if (pendingAction == 1024)
				{
					// loadedIndex still names the track just played; the unlock fires only the
					// first time, while the matching profile flag is clear and Level.unlocked is
					// set.
					if (MainCanvas.levelTypes[loadedIndex] == 0 && !Setup.profileFlags[Level.currentLevel][0] && Level.unlocked)
					{
						showUnlockMessage(1, 521);
						handled = true;
					}

					if (MainCanvas.levelTypes[loadedIndex] >= 2 && !Setup.profileFlags[Level.currentLevel][8] && Level.unlocked)
					{
						showUnlockMessage(1, 256);
						handled = true;
					}
				}
				else if (pendingAction == 771 && !Setup.profileFlags[Level.currentLevel][7] && Level.unlocked)
				{
					showUnlockMessage(1, 4224);
					handled = true;
				}
			}

			// With no unlock to show, the player returns to the main menu.
			if (!handled)
				handleInput(1);
		}
	}

	/**
	 * Builds the screen updateTransition just switched to: sets textBlock and the row texts
	 * through a layout method, then derives contentHeight, viewHeight and viewTop from the panel
	 * height and layout flags in screenTable.
	 */
	public static void setupScreen()
	{
		// Centres the panel: a 480-pixel screen with a 200-pixel panel gives 240 - 100 = 140.
		contentTop = (MainCanvas.screenHeight >> 1) - (screenTable[screenState][0] >> 1);
		scrollOffset = 0;

		// Layout flag 0x80 turns on GameUtil.sequenceActive for this screen.
		if ((screenTable[screenState][1] & 0x80) != 0)
			GameUtil.sequenceActive = true;
		else
			GameUtil.sequenceActive = false;

		switch (screenState)
		{
		case 1:
			textBlock = null;
			// Flag bit 1 selects a carousel layout, where row offsets advance by text width and
			// left and right move the cursor in update().
			layoutItemIds(menuMain, (screenTable[screenState][1] & 1) == 1);
			break;

		case 2:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(20), 1, MainCanvas.screenWidth);
			layoutItemIds(menuOptions, (screenTable[screenState][1] & 1) == 1);
			break;

		case 3:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(27), 1, MainCanvas.screenWidth);
			if (!MainCanvas.showDebug)
			{
				activeMenu = menuGame;
				activeRowKeys = rowKeysC;
				activeRowValues = rowValuesD;
				activeRowTypes = rowTypesC;
				activeRowMax = rowMaxC;
				activeRowMin = rowMinG;
				activeRowStep = rowStepC;
			}
			else
			{
				activeMenu = menuGameDebug;
				activeRowKeys = rowKeysB;
				activeRowValues = rowValuesC;
				activeRowTypes = rowTypesB;
				activeRowMax = rowMaxB;
				activeRowMin = rowMinF;
				activeRowStep = rowStepB;
			}

			// Current settings are read into the rows before refreshItems builds labels, so the
			// labels show saved values.
			syncRowValues(true);
			refreshItems(activeMenu, false, -1);
			break;

		case 4:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(26), 1, MainCanvas.screenWidth);
			activeMenu = menuGraphics;
			activeRowKeys = rowKeysA;
			activeRowValues = rowValuesB;
			activeRowTypes = rowTypesA;
			activeRowMax = rowMaxA;
			activeRowMin = rowMinE;
			activeRowStep = rowStepA;

			syncRowValues(true);
			refreshItems(activeMenu, false, -1);
			break;

		case 5:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(28), 1, MainCanvas.screenWidth);
			activeMenu = menuSound;
			activeRowKeys = rowKeysD;
			activeRowValues = rowValuesA;
			activeRowTypes = rowTypesD;
			activeRowMax = rowMaxD;
			activeRowMin = rowMinA;
			activeRowStep = rowStepD;

			syncRowValues(true);
			refreshItems(activeMenu, false, -1);
			break;

		case 7:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(21), 1, MainCanvas.screenWidth);
			switch (selectedMode)
			{

			case 0:
			{
				// Each entry is the name, a newline, the level name, a tab and the three parts
				// from GameUtil.splitTime joined by dots with 1, 2 and 2 digits; entries are
				// separated by a blank line.
				String rankingZero = "";
				for (int idx = 0; idx < Setup.highscoreNames1.length; idx++)
				{
					if (idx != 0)
						rankingZero += "\n" + "\n";

					int timeValues[] = { 0, 0, 0 };
					GameUtil.splitTime(Setup.highscoreScores1[idx], timeValues);
					String playerName = Setup.highscoreNames1[idx];

					// "_NN" marks an unnamed entry and is shown as string 114.
					if (playerName.equals("_NN"))
						playerName = Language.getString(114);

					rankingZero += playerName + "\n" + MainCanvas.levelNames[idx] + "\t" + GameUtil.formatDigits(timeValues[0], 1) + "." + GameUtil.formatDigits(timeValues[1], 2) + "." +
							GameUtil.formatDigits(timeValues[2], 2);
				}

				GameUtil.tabStops = tabStops;
				layoutText(rankingZero);
				break;
			}

			case 1:
			{
				String rankingOne = "";
				for (int idx = 0; idx < Setup.highscoreNames2.length; idx++)
				{
					// Table 1 and 2 rows are titled by strings 42 onward, the same ids used as cup
					// names elsewhere.
					String title = Language.getString(42 + idx);
					if (idx != 0)
						rankingOne += "\n" + "\n";

					String playerName = Setup.highscoreNames2[idx];
					if (playerName.equals("_NN"))
						playerName = Language.getString(114);

					rankingOne += playerName + "\n" + title + "\t" + Setup.highscoreScores2[idx];
				}

				GameUtil.tabStops = tabStops;
				layoutText(rankingOne);
				break;
			}

			case 2:
			{
				String rankingTwo = "";
				for (int idx = 0; idx < Setup.highscoreNames3.length; idx++)
				{
					String title = Language.getString(42 + idx);
					if (idx != 0)
						rankingTwo += "\n" + "\n";

					String playerName = Setup.highscoreNames3[idx];
					if (playerName.equals("_NN"))
						playerName = Language.getString(114);

					rankingTwo += playerName + "\n" + title + "\t" + Setup.highscoreScores3[idx];
				}

				GameUtil.tabStops = tabStops;
				layoutText(rankingTwo);
				break;
			}

			default:
				layoutText("foobar");
				break;
			}

			break;

		case 8:
			// The cursor returns to the last highlighted track, and loadedIndex -1 makes
			// updateScreen load its preview on the first frame.
			cursor = lastIndex;
			loadedIndex = -1;
			textBlock = GameUtil.encodeText(Language.getString(37), 1);
			layoutTracks((screenTable[screenState][1] & 1) == 1);
			break;

		case 9:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(103), 1, MainCanvas.screenWidth);
			// Shows GameScene.recordScore and GameUtil counters in one text block.
			layoutText(GameScene.recordScore + "\nnumUpdates: " + GameUtil.tickCounter + "\nnumComplex: " + GameUtil.callCount
					+ "\nnumResolves: " + GameUtil.collisionChecks);
			break;

		case 10:
			// Pods 2 and 3 can be chosen only once profile flags 7 and 8 are set.
			slotEnabled[2] = Setup.profileFlags[selectedSlot][7];
			slotEnabled[3] = Setup.profileFlags[selectedSlot][8];
			// The screen opens on the pod the profile already uses.
			selectedIndex = Setup.profileScores[selectedSlot][1];
			cursor = selectedIndex;
			highlight = 0;
			textBlock = GameUtil.encodeText(Language.getString(47), 1);
			layoutItemsEnabled(MainCanvas.podNameIds, (screenTable[screenState][1] & 1) == 1, slotIds, slotEnabled);

			for (int slotIx = 0; slotIx < MainCanvas.podMeshes.length; slotIx++)
			{
				for (int appearIx = 0; appearIx < MainCanvas.podMeshes[slotIx].getAppearanceCount(); appearIx++)
				{
					// settingsBools[5] picks polygon mode 1 or 0 for every appearance of both mesh
					// sets, and all get the shared fog.
					if (Setup.settingsBools[5])
						MainCanvas.podMeshes[slotIx].applyPolygonMode(appearIx, 1);
					else
						MainCanvas.podMeshes[slotIx].applyPolygonMode(appearIx, 0);
				}

				MainCanvas.podMeshes[slotIx].setFog2(fog);
			}

			for (int podIx = 0; podIx < modelsSecondary.length; podIx++)
			{
				for (int appearIx = 0; appearIx < modelsSecondary[podIx].getAppearanceCount(); appearIx++)
				{
					if (Setup.settingsBools[5])
						modelsSecondary[podIx].applyPolygonMode(appearIx, 1);
					else
						modelsSecondary[podIx].applyPolygonMode(appearIx, 0);

					modelsSecondary[podIx].setFog2(fog);
				}
			}

			break;

		case 11:
			selectedIndex = Setup.profileScores[selectedSlot][1];
			textBlock = GameUtil.encodeText(Language.getString(46), 1);
			layoutItemIds(menuPaint, (screenTable[screenState][1] & 1) == 1);

			fillA = 0;
			fillB = 0;
			fillC = 0;
			// Math.abs of the remainder keeps stored values inside the palette; with 8 colours, -3
			// % 8 is -3 and becomes 3. Fills restart at 0, so the colours apply without a flash.
			pickedA = Math.abs(Setup.profileScores[selectedSlot][2] % MainCanvas.paletteColors.length);
			pickedB = Math.abs(Setup.profileScores[selectedSlot][3] % MainCanvas.paletteColors.length);
			pickedC = Math.abs(Setup.profileScores[selectedSlot][4] % MainCanvas.paletteColors.length);
			// 3072 sets ambient and diffuse together in M3G Material terms.
			modelsSecondary[selectedIndex].materials[1].setColor(3072, MainCanvas.paletteColors[pickedA]);
			modelsSecondary[selectedIndex].materials[2].setColor(3072, MainCanvas.paletteColors[pickedB]);
			modelsSecondary[selectedIndex].materials[3].setColor(3072, MainCanvas.paletteColors[pickedC]);
			break;

		case 12:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(32), 1, MainCanvas.screenWidth);
			// Rows of menuModes are greyed while the profile flag named in menuTopLevel is clear.
			layoutItemsEnabled(menuModes, (screenTable[screenState][1] & 1) == 1, menuTopLevel, Setup.profileFlags[Level.currentLevel]);
			break;

		case 13:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(24), 0, MainCanvas.screenWidth);
			layoutItemIds(menuYesNo, (screenTable[screenState][1] & 1) == 1);
			// With music off, the cursor starts on the second answer.
			if (!Setup.settingsBools[13])
				cursor = 1;
			break;

		case 14:
			// Cup totals are cleared before a cup is picked.
			for (int idx = 0; idx < Level.scores.length; idx++)
				Level.scores[idx] = 0;
			textBlock = GameUtil.encodeTextWrapped(Language.getString(57), 1, MainCanvas.screenWidth);
			layoutItemsEnabled(menuCups, (screenTable[screenState][1] & 1) == 1, menuSubLevel, Setup.profileFlags[Level.currentLevel]);
			break;

		case 15:
		{
			startCup();

			textBlock = GameUtil.encodeTextWrapped(Language.getString(57), 1, MainCanvas.screenWidth);

			String prefix = "";
			String reward;
			// A positive rewardCount means races are done, so the text shows progress as done /
			// total for that cup type.
			if (Level.rewardCount > 0)
			{
				reward = prefix + Language.getString(58) + " " + Language.getString(42 + Level.rewardLevel) + "\n"
						+ Language.getString(62) + Level.rewardCount + "/" + Level.typeCounts[Level.rewardLevel] + "\n" + "\n"
						+ Language.getString(59) + "\n";
			}
			else
			{
				reward = prefix + Language.getString(58) + " " + Language.getString(42 + Level.rewardLevel) + "\n" + "\n"
						+ Language.getString(61) + "\n";
			}

			// Copies the scores with their racer indexes, then sorts both descending with an
			// exchange sort that swaps whole pairs.
			for (int idx = 0; idx < Level.scores.length; idx++)
			{
				Level.sortOrder[idx] = idx;
				Level.sortedScores[idx] = Level.scores[idx];
			}

			for (int row = 0; row < Level.sortedScores.length; row++)
			{
				for (int col = row + 1; col < Level.sortedScores.length; col++)
				{
					if (Level.sortedScores[row] < Level.sortedScores[col])
					{
						int tempScore = Level.sortedScores[row];
						Level.sortedScores[row] = Level.sortedScores[col];
						Level.sortedScores[col] = tempScore;

						int tempIndex = Level.sortOrder[row];
						Level.sortOrder[row] = Level.sortOrder[col];
						Level.sortOrder[col] = tempIndex;
					}
				}
			}

			// Ties share a rank and the next rank skips: scores 30, 30, 20 give ranks 1, 1, 3.
			// playerRank records where racer 0 ended up.
			int rank = 1;
			int previousScore = Level.sortedScores[0];
			for (int idx = 0; idx < Level.sortedScores.length; idx++)
			{
				if (Level.sortOrder[idx] == 0)
					Level.playerRank = idx;
				if (previousScore != Level.sortedScores[idx])
					rank = idx + 1;

				previousScore = Level.sortedScores[idx];

				if (Level.rewardCount != 0)
				{
					// The stops are reassigned on each pass; the last assignment is what
					// layoutText below uses.
					GameUtil.tabStops = tabStopsTitle;
					reward += "\n" + rank + ". " + "\t" + Level.racerNames[Level.sortOrder[idx]] + "\t" + Level.sortedScores[idx];
				}
				else
				{
					GameUtil.tabStops = tabStopsPlain;
					reward += "\n" + Level.racerNames[Level.sortOrder[idx]] + "\t" + Level.sortedScores[idx];
				}
			}

			layoutText(reward);
			break;
		}

		case 16:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(21), 1, MainCanvas.screenWidth);
			layoutItemIds(menuHighscores, (screenTable[screenState][1] & 1) == 1);
			break;

		case 17:
		{
			startCup();

			textBlock = GameUtil.encodeTextWrapped(Language.getString(57), 1, MainCanvas.screenWidth);

			String levelReward = Language.getString(58) + " " + Language.getString(42 + Level.rewardLevel);
			levelReward += "\n" + "track: " + MainCanvas.levelNames[MainCanvas.currentLevelIndex];
			levelReward += "\n" + "\n" + Language.getString(60) + "\n";
			// The last race's bonus scores are shown in order and added into the running cup
			// totals.
			for (int idx = 0; idx < Level.scores.length; idx++)
			{
				Level.sortOrder[idx] = idx;
				Level.sortedScores[idx] = Level.bonusScores[idx];
				Level.scores[idx] += Level.bonusScores[idx];
			}

			for (int row = 0; row < Level.sortedScores.length; row++)
			{
				for (int col = row + 1; col < Level.sortedScores.length; col++)
				{
					if (Level.sortedScores[row] < Level.sortedScores[col])
					{
						int tempScore = Level.sortedScores[row];
						Level.sortedScores[row] = Level.sortedScores[col];
						Level.sortedScores[col] = tempScore;

						int tempIndex = Level.sortOrder[row];
						Level.sortOrder[row] = Level.sortOrder[col];
						Level.sortOrder[col] = tempIndex;
					}
				}
			}

			// Here the rank is only the position, so tied scores still get different numbers.
			int scoreRank = 0;
			for (int idx = 0; idx < Level.sortedScores.length; idx++)
			{
				scoreRank++;
				levelReward += "\n" + scoreRank + ". " + "\t" + Level.racerNames[Level.sortOrder[idx]] + "\t" + Level.sortedScores[idx];
			}

			GameUtil.tabStops = tabStopsTitle;
			layoutText(levelReward);
			break;
		}

		case 18:
		{
			loadedIndex = MainCanvas.currentLevelIndex;

			// Screen 18 loads its preview at once, since updateScreen reloads previews only for
			// screens 8 and 33.
			DataInputStream stream = Resources.openResourceBytes(MainCanvas.levelData[MainCanvas.currentLevelIndex]);
			pathPoints = LevelLoader.readPreview(stream, textWidthLimit);
			Resources.closeResource(stream);

			pathWobble = new int[ pathPoints.length >> 1 ];
			for (int idx = 0; idx < pathWobble.length; idx++)
				pathWobble[idx] = -(Main.random.nextInt() & 15);

			labelsFourth = GameUtil.encodeText(MainCanvas.levelNames[MainCanvas.currentLevelIndex], 0);
			labelsFifth = GameUtil.encodeText(Language.getString(42 + MainCanvas.levelTypes[MainCanvas.currentLevelIndex]), 0);
			labelsSixth = GameUtil.encodeText(GameUtil.formatFloat(MainCanvas.levelDifficulties[MainCanvas.currentLevelIndex], 3) + Language.getString(41), 0);

			textBlock = GameUtil.encodeText(Language.getString(63), 1);
			// Screen 18 has no rows; clearing also removes activeRowTypes so no value arrows are
			// drawn.
			clearLines();
			break;
		}

		case 19:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(64), 0, MainCanvas.screenWidth);
			layoutItemIds(menuYesNo, (screenTable[screenState][1] & 1) == 1);
			break;

		case 20:
		{
			startCup();

			textBlock = GameUtil.encodeTextWrapped(Language.getString(57), 1, MainCanvas.screenWidth);

			// The winner is shown first; if the player (racer 0) did not win, the player's own
			// line follows.
			String result = Language.getString(65) + "\n\n" + Level.racerNames[Level.sortOrder[0]] + "\n" + Language.getString(66) + Level.sortedScores[0];

			if (Level.sortOrder[0] != 0)
			{
				for (int idx = 1; idx < 4; idx++)
				{
					if (Level.sortOrder[idx] == 0)
						result += "\n\n" + Setup.profileNames[Level.currentLevel] + "\n" + Language.getString(66) + Level.sortedScores[idx];
				}
			}

			for (int idx = 0; idx < 4; idx++)
			{
				// Beating the stored best for this cup type replaces it with the player's profile
				// name and queues a high-score write.
				if (Level.sortOrder[idx] == 0 && Level.sortedScores[idx] > Setup.highscoreScores2[Level.rewardLevel])
				{
					result += "\n" + Language.getString(148);
					Setup.highscoreScores2[Level.rewardLevel] = Level.sortedScores[idx];
					Setup.highscoreNames2[Level.rewardLevel] = Setup.profileNames[Level.currentLevel];
					highscoreDirty = true;
				}
			}

			layoutText(result);
			break;
		}

		case 22:
		{
			// Each set bit in nextFlags marks its profile flag and appends its text, with a blank
			// line between entries; the marks are saved because leaving screen 22 sets
			// saveRequested.
			boolean hasEntry = false;
			textBlock = GameUtil.encodeTextWrapped(Language.getString(48), 1, MainCanvas.screenWidth);
			String unlocked = "";

			if ((nextFlags & 0x1) != 0)
			{
				Setup.profileFlags[Level.currentLevel][0] = true;
				hasEntry = true;
				unlocked += Language.getString(49);
			}

			if ((nextFlags & 0x2) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][1] = true;
				unlocked += Language.getString(50);
			}

			if ((nextFlags & 0x4) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][2] = true;
				unlocked += Language.getString(51);
			}

			if ((nextFlags & 0x8) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][3] = true;
				unlocked += Language.getString(52) + " \b" + Language.getString(42) + "\b";
			}

			if ((nextFlags & 0x10) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][4] = true;
				unlocked += Language.getString(52) + " \b" + Language.getString(43) + "\b";
			}

			if ((nextFlags & 0x20) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][5] = true;
				unlocked += Language.getString(52) + " \b" + Language.getString(44) + "\b";
			}

			if ((nextFlags & 0x40) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][6] = true;
				unlocked += Language.getString(52) + " \b" + Language.getString(45) + "\b";
			}

			if ((nextFlags & 0x80) != 0)
			{
				Setup.profileFlags[Level.currentLevel][7] = true;
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				unlocked += Language.getString(54) + " \b" + Language.getString(97) + "\b";
			}

			if ((nextFlags & 0x100) != 0)
			{
				Setup.profileFlags[Level.currentLevel][8] = true;
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				unlocked += Language.getString(54) + " \b" + Language.getString(98) + "\b";
			}

			if ((nextFlags & 0x200) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][9] = true;
				unlocked += Language.getString(53) + " \b" + Language.getString(55) + "\b";
			}

			if ((nextFlags & 0x400) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][10] = true;
				unlocked += Language.getString(53) + " \b" + Language.getString(56) + "\b";
			}

			if ((nextFlags & 0x800) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][11] = true;
				unlocked += Language.getString(53) + " \b" + Language.getString(56) + "\b";
			}

			if ((nextFlags & 0x1000) != 0)
			{
				if (hasEntry)
					unlocked += "\n\n";
				else
					hasEntry = true;
				Setup.profileFlags[Level.currentLevel][12] = true;
				unlocked += Language.getString(53) + " \b" + Language.getString(56) + "\b";
			}

			layoutText(unlocked);
			break;
		}

		case 23:
		{
			// Four profile slots; "_Empty" is shown as string 130, and the active profile is
			// prefixed with "/ ".
			String[] profileNames = new String[4];

			for (int idx = 0; idx < Setup.profileNames.length; idx++)
			{
				String profileName = Setup.profileNames[idx];

				if (profileName.equals("_Empty"))
					profileName = Language.getString(130);

				if (idx != Level.currentLevel)
					profileNames[idx] = profileName;
				else
					profileNames[idx] = "/ " + profileName;
			}

			textBlock = GameUtil.encodeTextWrapped(Language.getString(18), 1, MainCanvas.screenWidth);
			layoutTextList(profileNames, (screenTable[screenState][1] & 1) == 1);
			break;
		}

		case 24:
		{
			// A single flag, whether the slot is in use, drives rows 0, 2, 3 and 4 through
			// linkIndexes; row 1, the name entry, stays open, so an empty slot only offers naming.
			boolean[] linkEnabled = { Setup.profileScores[selectedSlot][0] != 0 };
			int[] linkIndexes = { 0, -1, 0, 0, 0 };
			textBlock = GameUtil.encodeTextWrapped(Language.getString(18), 1, MainCanvas.screenWidth);
			layoutItemsEnabled(menuProfile, (screenTable[screenState][1] & 1) == 1, linkIndexes, linkEnabled);
			break;
		}

		case 25:
			// Editing starts from the existing name when the slot is in use, otherwise from an
			// empty name.
			if (Setup.profileScores[selectedSlot][0] != 0)
				titleInput = Setup.profileNames[selectedSlot];
			else
				titleInput = "";

			textBlock = GameUtil.encodeTextWrapped(Language.getString(18), 1, MainCanvas.screenWidth);
			layoutTextList(titleStrings, (screenTable[screenState][1] & 1) == 1);
			break;

		case 26:
			textBlock = GameUtil.encodeTextWrapped(messageTitle, 1, MainCanvas.screenWidth);
			layoutText(messageBody);
			break;

		case 27:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(134), 0, MainCanvas.screenWidth);
			layoutItemIds(menuYesNo, (screenTable[screenState][1] & 1) == 1);
			break;

		case 28:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(67), 0, MainCanvas.screenWidth);
			layoutItemIds(menuYesNo, (screenTable[screenState][1] & 1) == 1);
			break;

		case 29:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(135), 0, MainCanvas.screenWidth);
			layoutItemIds(menuYesNo, (screenTable[screenState][1] & 1) == 1);
			break;

		case 30:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(179), 1, MainCanvas.screenWidth);
			layoutText(Language.getString(177) + Main.appVersion + Language.getString(178));
			break;

		case 31:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(167), 1, MainCanvas.screenWidth);
			layoutKeyBindings(menuControls, (screenTable[screenState][1] & 1) == 1);
			break;

		case 32:
		case 35:
		{
			String[] languageNames = new String[ Language.getLanguageCount() ];

			for (int idx = 0; idx < languageNames.length; idx++)
				languageNames[idx] = Language.getLanguageName(idx);

			// Before any language strings are loaded, the screen has no heading.
			if (Language.isStringsLoaded())
				textBlock = GameUtil.encodeTextWrapped(Language.getString(109), 1, MainCanvas.screenWidth);
			else
				textBlock = null;

			layoutTextList(languageNames, (screenTable[screenState][1] & 1) == 1);
			break;
		}

		case 33:
			loadedIndex = -1;
			textBlock = GameUtil.encodeText(Language.getString(212), 1);
			layoutArenas((screenTable[screenState][1] & 1) == 1);
			break;

		case 34:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(252), 1, MainCanvas.screenWidth);
			layoutItemsEnabled(menuJukebox, (screenTable[screenState][1] & 1) == 1, menuExtrasDisabled, Setup.profileFlags[Level.currentLevel]);
			break;

		case 36:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(86), 0, MainCanvas.screenWidth);
			layoutItemIds(menuYesNo, (screenTable[screenState][1] & 1) == 1);
			// These confirmation screens start on the second answer, so an accidental select does
			// not confirm.
			cursor = 1;
			break;

		case 37:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(263), 0, MainCanvas.screenWidth);
			layoutItemIds(menuYesNo, (screenTable[screenState][1] & 1) == 1);
			cursor = 1;
			break;

		case 38:
			textBlock = GameUtil.encodeTextWrapped(Language.getString(23), 1, MainCanvas.screenWidth);
			layoutItemIds(menuHelp, (screenTable[screenState][1] & 1) == 1);
			break;

		case 39:
			textBlock = GameUtil.encodeTextWrapped(promptTitle, 1, MainCanvas.screenWidth);
			layoutText(promptBody);
			break;

		default:
			break;
		}

		contentHeight = 0;

		// A carousel counts as one 18-pixel strip; a vertical list sums the heights of its rows.
		if ((screenTable[screenState][1] & 1) != 0)
			contentHeight += 18;
		else if (wrappedLines != null)
		{
			for (int idx = 0; idx < wrappedLines.length; idx++)
				contentHeight += GameUtil.getTextHeight(wrappedLines[idx]);

			contentHeight += (wrappedLines.length - 1) * 0;
		}

		// Flag 2 keeps the heading fixed at the panel top with the rows below it. Flag 0x20
		// centres content that fits, but never above the first row line; a 200 panel with a
		// 16-pixel heading leaves 200 - 28 = 172.
		if ((screenTable[screenState][1] & 2) != 0)
		{
			viewHeight = screenTable[screenState][0] - (GameUtil.getLineHeight(textBlock) + tallGap);

			int listTop = contentTop + GameUtil.getLineHeight(textBlock) + tallGap;
			if (contentHeight <= viewHeight && (screenTable[screenState][1] & 0x20) != 0)
			{
				viewTop = contentTop + (screenTable[screenState][0] - contentHeight >> 1);
				if (viewTop < listTop)
					viewTop = listTop;
			}
			else
				viewTop = listTop;
		}
		else if ((screenTable[screenState][1] & 4) != 0)
		{
			// Flag 4 reserves the logo's height instead of a heading's.
			viewHeight = screenTable[screenState][0] - (sprites[Resources.menuLogoIndex].getHeight2() + tallGap);

			int listTop = contentTop + sprites[Resources.menuLogoIndex].getHeight2() + tallGap;
			if (contentHeight <= viewHeight && (screenTable[screenState][1] & 0x20) != 0)
			{
				viewTop = contentTop + (screenTable[screenState][0] - contentHeight >> 1);
				if (viewTop < listTop)
					viewTop = listTop;
			}
			else
				viewTop = listTop;
		}
		else
		{
			// Without flags 2 and 4 the heading scrolls with the rows, so its height and gap count
			// toward contentHeight and the whole panel is the view.
			contentHeight += GameUtil.getTextHeight(textBlock) + tallGap;
			viewHeight = screenTable[screenState][0];

			if (contentHeight <= viewHeight && (screenTable[screenState][1] & 0x20) != 0)
				viewTop = contentTop + (screenTable[screenState][0] - contentHeight >> 1);
			else
				viewTop = contentTop + GameUtil.getTextHeight(textBlock) + tallGap;
		}
	}

	/**
	 * Acts on the row under the cursor for the current screen, mostly by setting the state the
	 * next screen reads and then queuing that screen through handleInput.
	 */
	public static void onSelect()
	{
		switch (screenState)
		{
		case 1:
			switch (cursor)
			{

			case 0:
				Level.rewardCount = 0;
				Level.rewardPending = false;

				// Normally a game needs an active profile in use and goes to the mode screen;
				// otherwise a message leads to the profile list with returnAction 12.
				// settingsBools[9] skips this and opens the track list.
				if (!Setup.settingsBools[9])
				{
					if (Level.currentLevel != -1 && Setup.profileScores[Level.currentLevel][0] != 0)
						handleInput(12);
					else
					{
						returnAction = 12;
						showMessage(Language.getString(141), Language.getString(142), 23);
					}
				}
				else
					handleInput(8);
				break;

			case 1:
				returnAction = 1;
				handleInput(23);
				break;

			case 2:
				handleInput(38);
				break;

			case 3:
				handleInput(2);
				break;

			case 4:
				handleInput(16);
				break;

			case 5:
				handleInput(37);
				break;

			default:
				break;
			}

			break;

		case 2:
			switch (cursor)
			{

			case 0:
				handleInput(3);
				break;

			case 1:
				handleInput(4);
				break;

			case 2:
				handleInput(5);
				break;

			case 3:
				handleInput(32);
				break;

			case 4:
				handleInput(31);
				break;

			case 5:
				handleInput(30);
				break;

			case 6:
				Setup.resetSettings();
				Setup.setDefaultHighscore();
				for (int idx = 0; idx < 4; idx++)
					Setup.setDefaultProfile(idx);
				resetPending = true;
				handleInput(1);
				break;

			default:
				break;
			}

			break;

		case 3:
			// Action rows (type -1) open the confirmation on screen 36; all other rows step their
			// value up.
			if (activeRowTypes[cursor] != -1)
				increaseValue();
			else
				handleInput(36);
			break;

		case 4:
			increaseValue();
			break;

		case 5:
			// Link rows do not edit a value: row 3 opens the jukebox once its flag is set, first
			// asking on screen 13 to turn music on when it is off.
			if (activeRowTypes[cursor] == 5)
			{
				switch (cursor)
				{
				case 3:
					if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][activeRowKeys[cursor]])
					{
						if (Setup.settingsBools[13])
							handleInput(34);
						else
						{
							returnScreenA = 34;
							returnScreenB = screenState;
							handleInput(13);
						}
					}
					break;

				default:
					break;
				}
			}
			else
				increaseValue();
			break;

		case 8:
		{
			// Track access rule: track 0 is open, other tracks of type 0 to 3 need profile flags 3
			// to 6 in turn. layoutTracks, paintContent and paint3D repeat the same rule, so they
			// must change together.
			boolean accessible = false;
			switch (MainCanvas.levelTypes[cursor])
			{

			case 0:
				if (cursor == 0 || Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][3])
					accessible = true;
				break;

			case 1:
				if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][4])
					accessible = true;
				break;

			case 2:
				if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][5])
					accessible = true;
				break;

			case 3:
				if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][6])
					accessible = true;
				break;

			default:
				break;
			}

			if (accessible)
			{
				MainCanvas.currentLevelIndex = cursor;
				// 32809 carries bit 0x8000, so updateTransition leaves the menu and update()
				// starts the game.
				handleInput(32809);
			}

			break;
		}

		case 9:
			handleInput(1);
			break;

		case 10:
			// Locked pods cannot be picked; a chosen pod is written to profile column 1.
			if (slotEnabled[cursor])
			{
				Setup.profileScores[selectedSlot][1] = cursor;
				handleInput(24);
			}

			break;

		case 11:
			// The last row returns to the profile screen; the colour rows toggle the zoom between
			// far and near.
			if (cursor == lineOffsets.length - 1)
			{
				handleInput(24);
				break;
			}

			if (targetDistance == farDistance)
				targetDistance = nearDistance;
			else
				targetDistance = farDistance;
			break;

		case 12:
		{
			// A mode row whose flag in menuTopLevel is clear ignores select.
			boolean reqData = true;
			if (menuTopLevel[cursor] != -1)
				reqData = Setup.profileFlags[Level.currentLevel][ menuTopLevel[cursor] ];

			if (reqData)
			{
				switch (cursor)
				{
				// pendingAction tells onReturnFromGame and update() which mode was played; 1025
				// keeps rewardPending set when leaving the menu.
				case 0:
					pendingAction = 1024;
					handleInput(8);
					break;

				case 1:
					pendingAction = 1025;
					Level.rewardCount = 0;
					Level.rewardPending = true;
					handleInput(14);
					break;

				case 2:
					pendingAction = 771;
					handleInput(8);
					break;

				case 3:
					pendingAction = 514;
					handleInput(33);
					break;

				default:
					break;
				}
			}

			break;
		}

		case 13:
			switch (cursor)
			{

			// The answer sets the music switch and goes to the stored destination.
			case 0:
				Setup.settingsBools[13] = true;
				handleInput(returnScreenA);
				break;

			case 1:
				Setup.settingsBools[13] = false;
				handleInput(returnScreenB);
				break;

			default:
				break;
			}

			if (confirmed)
			{
				confirmed = false;
				if (Setup.settingsBools[13])
					SoundManager.requestPlayTrack(0, true);
			}

			break;

		case 14:
		{
			boolean requirement = true;
			if (menuSubLevel[cursor] != -1)
				requirement = Setup.profileFlags[Level.currentLevel][menuSubLevel[cursor]];

			if (requirement)
			{
				Level.rewardLevel = cursor;
				handleInput(15);
			}

			break;
		}

		// While races remain, finds the rewardCount-th track of this cup type in level order: with
		// types {0, 1, 0, 0}, cup 0 and rewardCount 1, it picks index 2. With all races done the
		// saved cup is cleared and the result shows.
		case 15:
			if (Level.rewardCount != Level.typeCounts[Level.rewardLevel])
			{
				int levelCount = 0;
				for (int idx = 0; idx < MainCanvas.levelTypes.length; idx++)
				{
					if (MainCanvas.levelTypes[idx] == Level.rewardLevel)
					{
						if (levelCount == Level.rewardCount)
						{
							MainCanvas.currentLevelIndex = idx;
							handleInput(18);
						}

						levelCount++;
					}
				}
			}
			else
			{
				Level.rewardPending = false;
				Setup.profileScores[Level.currentLevel][5] = 0;
				saveRequested = true;
				handleInput(20);
			}

			break;

		case 16:
			// The cursor row picks which ranking table screen 7 builds.
			selectedMode = cursor;
			handleInput(7);
			break;

		case 17:
			// Leaving the race result saves the profile and returns to the cup overview.
			saveRequested = true;
			handleInput(15);
			break;

		case 18:
			handleInput(32809);
			break;

		case 19:
			switch (cursor)
			{

			case 0:
				// Quitting a cup stores its progress in profile columns 5 to 11, where handleInput
				// restores it on the next entry to screen 12.
				if (Level.rewardPending)
				{
					Setup.profileScores[Level.currentLevel][5] = 1;
					Setup.profileScores[Level.currentLevel][6] = Level.rewardLevel;
					Setup.profileScores[Level.currentLevel][7] = Level.rewardCount;
					Setup.profileScores[Level.currentLevel][8] = Level.scores[0];
					Setup.profileScores[Level.currentLevel][9] = Level.scores[1];
					Setup.profileScores[Level.currentLevel][10] = Level.scores[2];
					Setup.profileScores[Level.currentLevel][11] = Level.scores[3];
				}
				else
					Setup.profileScores[Level.currentLevel][5] = 0;

				saveRequested = true;
				handleInput(1);
				break;

			case 1:
				handleInput(15);
				break;

			default:
				break;
			}

			break;

		case 20:
		{
			boolean handled = false;

			// Winning a cup (racer 0 first) unlocks what the cup type gives, once; the three type
			// tests cannot match together.
			if (MainCanvas.levelTypes[loadedIndex] == 0 && !Setup.profileFlags[Level.currentLevel][1] && Level.sortOrder[0] == 0)
			{
				showUnlockMessage(1, 1042);
				handled = true;
			}

			if (MainCanvas.levelTypes[loadedIndex] == 1 && !Setup.profileFlags[Level.currentLevel][5] && Level.sortOrder[0] == 0)
			{
				showUnlockMessage(1, 2080);
				handled = true;
			}

			if (MainCanvas.levelTypes[loadedIndex] == 2 && !Setup.profileFlags[Level.currentLevel][6] && Level.sortOrder[0] == 0)
			{
				showUnlockMessage(1, 68);
				handled = true;
			}

			if (!handled)
				handleInput(1);

			break;
		}

		case 22:
			// The flags marked on screen 22 are saved on the way out.
			saveRequested = true;
			handleInput(nextTarget);
			break;

		case 23:
			selectedSlot = cursor;
			handleInput(24);
			break;

		case 24:
			switch (cursor)
			{

			case 0:
				// Only a used slot can be loaded; it becomes Level.currentLevel, which indexes the
				// profile arrays, and settings and profile are written at the next change.
				if (Setup.profileScores[selectedSlot][0] != 0)
				{
					loadRequested = true;
					Level.currentLevel = selectedSlot;
					if (returnAction == 12)
					{
						settingsDirty = true;
						handleInput(returnAction);
					}
					else
					{
						settingsDirty = true;
						handleInput(1);
					}
				}
				break;

			case 1:
				handleInput(25);
				break;

			case 2:
				if (Setup.profileScores[selectedSlot][0] != 0)
				{
					// Changing pod is allowed directly only without a saved cup; otherwise screen
					// 29 asks to discard the cup first.
					if (Setup.profileScores[selectedSlot][5] == 0)
						handleInput(10);
					else
						handleInput(29);
				}
				break;

			case 3:
				if (Setup.profileScores[selectedSlot][0] != 0)
					handleInput(11);
				break;

			case 4:
				if (Setup.profileScores[selectedSlot][0] != 0)
					handleInput(27);
				break;

			default:
				break;
			}

			break;

		case 25:
			// The last key confirms: a non-empty name marks the slot used and returns to the
			// profile menu, an empty name marks it unused and stays. Other keys append a character
			// while the name is under 8.
			if (cursor == titleStrings.length - 1)
			{
				Setup.profileNames[selectedSlot] = titleInput;
				if (Setup.profileNames[selectedSlot].length() > 0)
				{
					Setup.profileScores[selectedSlot][0] = 1;
					handleInput(24);
				}
				else
					Setup.profileScores[selectedSlot][0] = 0;
			}
			else if (titleInput.length() < 8)
				titleInput += titleStrings[cursor];

			break;

		case 26:
			handleInput(messageReturn);
			break;

		case 27:
			switch (cursor)
			{

			case 0:
				loadRequested = true;
				// Deleting resets the slot and, if it was active, leaves no active profile.
				Setup.setDefaultProfile(selectedSlot);
				if (Level.currentLevel == selectedSlot)
					Level.currentLevel = -1;
				handleInput(23);
				break;

			case 1:
				handleInput(24);
				break;

			default:
				break;
			}

			break;

		case 28:
			switch (cursor)
			{

			// Resuming continues the cup in mode 1025; declining discards the saved cup and
			// returns to the mode screen.
			case 0:
				pendingAction = 1025;
				handleInput(15);
				break;

			case 1:
				Level.rewardPending = false;
				Setup.profileScores[Level.currentLevel][5] = 0;
				saveRequested = true;
				handleInput(12);
				break;

			default:
				break;
			}

			break;

		case 29:
			switch (cursor)
			{

			case 0:
				Setup.profileScores[selectedSlot][5] = 0;
				if (selectedSlot == Level.currentLevel)
					Level.rewardPending = false;
				loadRequested = true;
				handleInput(10);
				break;

			case 1:
				handleInput(24);
				break;

			default:
				break;
			}

			break;

		case 30:
			handleInput(2);
			break;

		case 31:
			// Locks the cursor and shows prompt 168 on the row until update() receives a key group
			// and rebuilds the labels.
			cursorLocked = true;
			GameUtil.lastKeyGroup = -1;
			GameUtil.pendingKeyCode = 0;
			wrappedLines[cursor] = GameUtil.encodeText(Language.getString(168), 2);
			break;

		case 32:
			// Only a different choice flags a language change; the reload happens at the next
			// transition.
			if (cursor != Setup.settingsInts[10])
			{
				Setup.settingsInts[10] = cursor;
				settingsChanged = true;
			}

			handleInput(2);
			break;

		case 33:
			MainCanvas.currentLevelIndex = cursor;
			handleInput(32809);
			break;

		case 34:
		{
			boolean requisite = true;
			if (menuExtrasDisabled[cursor] != -1)
				requisite = Setup.profileFlags[Level.currentLevel][menuExtrasDisabled[cursor]];

			if (requisite)
			{
				Level.rewardLevel = cursor;
				String levelState;

				if (cursor != 4)
					levelState = Language.getString(255);
				else
					levelState = Language.getString(256);

				// The music fades now; the chosen set starts at the next transition, after the
				// message screen returns here.
				SoundManager.startFade(16);
				pendingDifficulty = cursor;
				showMessage(Language.getString(258 + cursor), Language.getString(254) + "\n" + levelState + "\n" + "\n" + Language.getString(257), 34);
			}

			break;
		}

		case 35:
			if (cursor != Setup.settingsInts[10])
			{
				Setup.settingsInts[10] = cursor;
				settingsChanged = true;
			}

			// After the first language choice the menu is no longer forced, settings are marked
			// for writing, and the music question follows.
			forceMenu = false;
			settingsDirty = true;
			handleInput(13);
			break;

		case 36:
			switch (cursor)
			{

			case 0:
				Setup.setDefaultHighscore();
				highscoreDirty = true;
				break;

			default:
				break;
			}

			handleInput(3);
			break;

		case 37:
			switch (cursor)
			{

			case 0:
				// 32808 also carries bit 0x8000 but is neither 32809 nor 32810, so leaving the
				// menu goes to STATE_EXIT.
				handleInput(32808);
				break;

			case 1:
				handleInput(1);
				break;

			default:
				break;
			}

			break;

		case 38:
			switch (cursor)
			{
			case 0:
				promptTitle = Language.getString(264);
				promptBody = Language.getString(270);
				handleInput(39);
				break;
			case 1:
				promptTitle = Language.getString(265);
				promptBody = Language.getString(271);
				handleInput(39);
				break;
			case 2:
				promptTitle = Language.getString(266);
				promptBody = Language.getString(272);
				handleInput(39);
				break;
			case 3:
				// Starts a game on track 1 in mode 292, which onReturnFromGame sends back to the
				// help screen.
				MainCanvas.currentLevelIndex = 1;
				pendingAction = 292;
				handleInput(32809);
				break;
			case 4:
				promptTitle = Language.getString(268);
				promptBody = Language.getString(273);
				handleInput(39);
				break;
			case 5:
				promptTitle = Language.getString(269);
				promptBody = Language.getString(274);
				handleInput(39);
				break;
			default:
				break;
			}

			break;

		case 39:
			handleInput(38);
			break;

		default:
			break;

		}
	}

	/**
	 * Handles the back key for the current screen, mostly by queuing the screen it came from.
	 */
	public static void onBack()
	{
		switch (screenState)
		{

		case 1:
			// Back on the main menu only moves the cursor to the last row instead of leaving.
			cursor = lineOffsets.length - 1;
			break;

		case 2:
			// Leaving options marks settings for writing at the transition.
			settingsDirty = true;
			handleInput(1);
			break;

		case 3:
		case 4:
		case 5:
			handleInput(2);
			break;

		case 7:
			handleInput(16);
			break;

		case 8:
			if (!Setup.settingsBools[9])
				handleInput(12);
			else
				handleInput(1);

			break;

		case 10:
			handleInput(24);
			break;

		case 11:
			handleInput(24);
			break;

		// These questions must be answered, so back does nothing.
		case 13:
		case 28:
		case 35:
			break;

		case 14:
			handleInput(12);
			break;

		case 15:
			// Mid-cup, back asks whether to quit the cup (screen 19); once all races are done it
			// goes to the result.
			if (Level.rewardCount != Level.typeCounts[Level.rewardLevel])
				handleInput(19);
			else
			{
				Level.rewardPending = false;
				Setup.profileScores[Level.currentLevel][5] = 0;
				saveRequested = true;
				handleInput(20);
			}

			break;

		case 17:
			// Back from a race result saves the cup state as screen 19 does, then continues to the
			// cup overview.
			saveRequested = true;
			Setup.profileScores[Level.currentLevel][5] = 1;
			Setup.profileScores[Level.currentLevel][6] = Level.rewardLevel;
			Setup.profileScores[Level.currentLevel][7] = Level.rewardCount;
			Setup.profileScores[Level.currentLevel][8] = Level.scores[0];
			Setup.profileScores[Level.currentLevel][9] = Level.scores[1];
			Setup.profileScores[Level.currentLevel][10] = Level.scores[2];
			Setup.profileScores[Level.currentLevel][11] = Level.scores[3];

			handleInput(15);
			break;

		case 18:
			handleInput(15);
			break;

		case 19:
			handleInput(15);
			break;

		case 22:
			saveRequested = true;
			handleInput(nextTarget);
			break;

		case 23:
			// If the list was opened to start a game and still no profile is in use, the message
			// is shown again instead of returning.
			if (returnAction == 12 && (Level.currentLevel == -1 || Setup.profileScores[Level.currentLevel][0] == 0))
				showMessage(Language.getString(141), Language.getString(142), 23);
			else
			{
				settingsDirty = true;
				handleInput(returnAction);
			}

			break;

		case 24:
			if (Setup.profileScores[selectedSlot][0] != 0)
				loadRequested = true;

			if (returnAction == 12)
			{
				if (Level.currentLevel != -1 && Setup.profileScores[Level.currentLevel][0] != 0)
				{
					settingsDirty = true;
					handleInput(returnAction);
				}
				else
					showMessage(Language.getString(141), Language.getString(142), 23);
			}
			else
				handleInput(23);

			break;

		case 25:
			if (titleInput.length() > 0)
			{
				// Back deletes the last character; when the name becomes empty with the cursor on
				// the confirm key, the cursor moves left, because an empty name keeps the confirm
				// key out of reach.
				titleInput = titleInput.substring(0, titleInput.length() - 1);
				if (cursor >= lineOffsets.length - 1 && titleInput.length() == 0)
					cursor = lineOffsets.length - 2;
			}

			break;

		case 26:
			handleInput(messageReturn);
			break;

		case 27:
		case 29:
			handleInput(24);
			break;

		case 30:
			handleInput(2);
			break;

		case 31:
			handleInput(2);
			break;

		case 32:
			handleInput(2);
			break;

		case 33:
			handleInput(12);
			break;

		case 34:
			handleInput(5);
			break;

		case 36:
			handleInput(3);
			break;

		case 38:
			handleInput(1);
			break;

		case 39:
			handleInput(38);
			break;

		default:
			handleInput(1);
			break;
		}
	}

	/**
	 * Steps the cursor row's value down, wrapping below min to max; toggle rows flip bit 0 and
	 * link rows are left alone. The new value is written to the settings at once and only that
	 * row's label is rebuilt.
	 */
	public static void decreaseValue()
	{
		switch (screenState)
		{

		case 3:
		case 4:
		case 5:
			// Action rows pass this test, but their step in rowStepB and rowStepC is 0, so their
			// value does not move. With min 0, max 2 and step 1, a value of 0 wraps to 2.
			if (activeRowTypes[cursor] != 5 && activeRowTypes[cursor] != 0)
			{
				activeRowValues[cursor] -= activeRowStep[cursor];
				if (activeRowValues[cursor] < activeRowMin[cursor])
					activeRowValues[cursor] = activeRowMax[cursor];

				syncRowValues(false);
				refreshItems(activeMenu, false, cursor);
			}
			else if (activeRowTypes[cursor] == 0)
			{
				activeRowValues[cursor] ^= 0x1;
				syncRowValues(false);
				refreshItems(activeMenu, false, cursor);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Mirror of decreaseValue: steps up and wraps above max to min; onSelect also calls it to
	 * advance a row.
	 */
	public static void increaseValue()
	{
		switch (screenState)
		{

		case 3:
		case 4:
		case 5:
			if (activeRowTypes[cursor] != 5 && activeRowTypes[cursor] != 0)
			{
				activeRowValues[cursor] += activeRowStep[cursor];
				if (activeRowValues[cursor] > activeRowMax[cursor])
					activeRowValues[cursor] = activeRowMin[cursor];

				syncRowValues(false);
				refreshItems(activeMenu, false, cursor);
			}
			else if (activeRowTypes[cursor] == 0)
			{
				activeRowValues[cursor] ^= 0x1;
				syncRowValues(false);
				refreshItems(activeMenu, false, cursor);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Up key on screens using it: zoom in on the pod, cycle the colour forward, or jump to the
	 * confirm key when a name has been typed.
	 */
	public static void onUp()
	{
		switch (screenState)
		{

		case 10:
			targetDistance = nearDistance;
			break;

		case 11:
			if (cursor < lineOffsets.length - 1)
			{
				// The colour column for this row wraps past the palette end back to 0.
				Setup.profileScores[selectedSlot][slotIndexes[cursor]]++;
				if (Setup.profileScores[selectedSlot][slotIndexes[cursor]] >= MainCanvas.paletteColors.length)
					Setup.profileScores[selectedSlot][slotIndexes[cursor]] = 0;
			}

			break;

		case 25:
			if (titleInput.length() > 0)
				cursor = titleStrings.length - 1;
			break;

		default:
			break;
		}
	}

	/**
	 * Down key counterpart of onUp: zoom out, cycle the colour back, or jump to the confirm key.
	 */
	public static void onDown()
	{
		switch (screenState)
		{

		case 10:
			targetDistance = farDistance;
			break;

		case 11:
			if (cursor < lineOffsets.length - 1)
			{
				Setup.profileScores[selectedSlot][slotIndexes[cursor]]--;
				if (Setup.profileScores[selectedSlot][slotIndexes[cursor]] < 0)
					Setup.profileScores[selectedSlot][slotIndexes[cursor]] = MainCanvas.paletteColors.length - 1;
			}

			break;

		case 25:
			if (titleInput.length() > 0)
				cursor = titleStrings.length - 1;
			break;

		default:
			break;
		}
	}

	/**
	 * Also clears activeRowTypes, so paintContent draws no value arrows on screens that are not
	 * value editors; those editors set it again in setupScreen.
	 */
	public static void clearLines()
	{
		activeRowTypes = null;
		if (wrappedLines != null)
		{
			for (int idx = 0; idx < wrappedLines.length; idx++)
				wrappedLines[idx] = null;
			wrappedLines = null;
		}
	}

	/**
	 * Lays out one text block, wrapped to the screen width less 10, as a single row at offset 0.
	 */
	public static void layoutText(String text)
	{
		clearLines();
		wrappedLines = new int[1][];
		lineOffsets = new int[1];
		lineOffsets[0] = 0;
		wrappedLines[0] = GameUtil.encodeTextWrapped(text, 0, MainCanvas.screenWidth - 10);
	}

	public static void layoutSingleItem(String content, boolean offsetFlag)
	{
		layoutTextList(new String[] { content }, offsetFlag);
	}

	/**
	 * Offsets grow per row: a carousel adds lineHeight plus the row's text width, a vertical list
	 * adds smallGap plus its line height, so rows 14 high sit at 0, 18 and 36.
	 */
	public static void layoutTextList(String[] lines, boolean offsetFlag)
	{
		clearLines();
		wrappedLines = new int[lines.length][];
		lineOffsets = new int[lines.length];

		int currentOffset = 0;

		for (int idx = 0; idx < lines.length; idx++)
		{
			wrappedLines[idx] = GameUtil.encodeText(lines[idx], 0);
			lineOffsets[idx] = currentOffset;
			if (offsetFlag)
				currentOffset += lineHeight + GameUtil.getTextLength(wrappedLines[idx]);
			else
				currentOffset += smallGap + GameUtil.getLineHeight(wrappedLines[idx]);
		}
	}

	public static void layoutTracks(boolean offsetFlag)
	{
		clearLines();

		String[] levelNames = MainCanvas.levelNames;
		int[] levelTypes = MainCanvas.levelTypes;
		wrappedLines = new int[levelNames.length][];
		lineOffsets = new int[levelNames.length];

		int currentOffset = 0;

		for (int idx = 0; idx < levelNames.length; idx++)
		{
			boolean accessible = false;
			switch (levelTypes[idx])
			{

			case 0:
				if (idx == 0 || Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][3])
					accessible = true;
				break;

			case 1:
				if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][4])
					accessible = true;
				break;

			case 2:
				if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][5])
					accessible = true;
				break;

			case 3:
				if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][6])
					accessible = true;
				break;

			default:
				break;
			}

			// Locked tracks use text style 2, the same style layoutItemsEnabled uses for disabled
			// rows.
			if (accessible)
				wrappedLines[idx] = GameUtil.encodeText(levelNames[idx], 0);
			else
				wrappedLines[idx] = GameUtil.encodeText(levelNames[idx], 2);

			lineOffsets[idx] = currentOffset;
			if (offsetFlag)
				currentOffset += lineHeight + GameUtil.getTextLength(wrappedLines[idx]);
			else
				currentOffset += smallGap + GameUtil.getLineHeight(wrappedLines[idx]);
		}
	}

	public static void layoutArenas(boolean offsetFlag)
	{
		clearLines();

		String[] arenaNames = MainCanvas.arenaNames;
		wrappedLines = new int[arenaNames.length][];
		lineOffsets = new int[arenaNames.length];

		int currentOffset = 0;

		for (int idx = 0; idx < arenaNames.length; idx++)
		{
			wrappedLines[idx] = GameUtil.encodeText(arenaNames[idx], 0);
			lineOffsets[idx] = currentOffset;
			if (offsetFlag)
				currentOffset += lineHeight + GameUtil.getTextLength(wrappedLines[idx]);
			else
				currentOffset += smallGap + GameUtil.getLineHeight(wrappedLines[idx]);
		}
	}

	public static void layoutItemIds(int[] lineIds, boolean offsetFlag)
	{
		clearLines();
		wrappedLines = new int[lineIds.length][];
		lineOffsets = new int[lineIds.length];

		int currentOffset = 0;

		for (int idx = 0; idx < lineIds.length; idx++)
		{
			wrappedLines[idx] = GameUtil.encodeText(Language.getString(lineIds[idx]), 0);
			lineOffsets[idx] = currentOffset;
			if (offsetFlag)
				currentOffset += lineHeight + GameUtil.getTextLength(wrappedLines[idx]);
			else
				currentOffset += smallGap + GameUtil.getLineHeight(wrappedLines[idx]);
		}
	}

	public static void layoutKeyBindings(int[] lineIds, boolean offsetFlag)
	{
		clearLines();
		wrappedLines = new int[lineIds.length][];
		lineOffsets = new int[lineIds.length];

		int currentOffset = 0;

		for (int idx = 0; idx < lineIds.length; idx++)
		{
			// Each label ends with the name of the key stored at settingsInts[3 + row], the slot
			// update() writes when a key is bound.
			wrappedLines[idx] = GameUtil.encodeText(Language.getString(lineIds[idx]) + GameUtil.getString(Setup.settingsInts[3 + idx]), 0);
			lineOffsets[idx] = currentOffset;
			if (offsetFlag)
				currentOffset += lineHeight + GameUtil.getTextLength(wrappedLines[idx]);
			else
				currentOffset += smallGap + GameUtil.getLineHeight(wrappedLines[idx]);
		}
	}

	public static void layoutItemsEnabled(int[] lineIds, boolean offsetFlag, int[] indices, boolean[] enableFlags)
	{
		clearLines();
		wrappedLines = new int[lineIds.length][];
		lineOffsets = new int[lineIds.length];

		int currentOffset = 0;

		for (int idx = 0; idx < lineIds.length; idx++)
		{
			boolean enabled = true;
			// A row is enabled when enableFlags is null, its entry in indices is -1, or the flag
			// it points to is set.
			if (enableFlags != null && indices[idx] != -1)
				enabled = enableFlags[indices[idx]];

			wrappedLines[idx] = GameUtil.encodeText(Language.getString(lineIds[idx]), enabled ? 0 : 2);
			lineOffsets[idx] = currentOffset;
			if (offsetFlag)
				currentOffset += lineHeight + GameUtil.getTextLength(wrappedLines[idx]);
			else
				currentOffset += smallGap + GameUtil.getLineHeight(wrappedLines[idx]);
		}
	}

	// rebuilds all rows when dataSource is -1, otherwise only the given row
	public static void refreshItems(int[] lineIds, boolean offsetFlag, int dataSource)
	{
		int currentOffset = 0;

		int rangeStart;
		int rangeEnd;

		// A full rebuild lays out every row and recomputes lineOffsets.
		if (dataSource == -1)
		{
			if (wrappedLines != null)
			{
				for (int idx = 0; idx < wrappedLines.length; idx++)
					wrappedLines[idx] = null;
				wrappedLines = null;
			}

			wrappedLines = new int[lineIds.length][];
			lineOffsets = new int[lineIds.length];
			rangeStart = 0;
			rangeEnd = lineIds.length;
		}
		else
		{
			// A single-row rebuild replaces only that row's text and keeps lineOffsets;
			// out-of-range rows return unchanged.
			rangeStart = dataSource;
			rangeEnd = dataSource + 1;
			if (rangeStart > wrappedLines.length - 1)
				return;
			if (rangeEnd > wrappedLines.length)
				return;

			if (wrappedLines != null)
			{
				for (int idx = rangeStart; idx < rangeEnd; idx++)
					wrappedLines[idx] = null;
			}
		}

		for (int idx = rangeStart; idx < rangeEnd; idx++)
		{
			String menuText = Language.getString(lineIds[idx]);
			int fontType = 0;

			// The label gets a suffix from the row type: on or off for toggles, the number, or one
			// of three choice strings.
			switch (activeRowTypes[idx])
			{

			case 0:
				if (activeRowValues[idx] != 0)
					menuText += " " + Language.getString(87);
				else
					menuText += " " + Language.getString(88);
				break;

			case 1:
				menuText += " " + activeRowValues[idx];
				break;

			case 2:
				if (activeRowValues[idx] == 0)
					menuText += " " + Language.getString(89);
				else if (activeRowValues[idx] == 1)
					menuText += " " + Language.getString(90);
				else
					menuText += " " + Language.getString(91);
				break;

			case 3:
				if (activeRowValues[idx] == 0)
					menuText += " " + Language.getString(92);
				else if (activeRowValues[idx] == 1)
					menuText += " " + Language.getString(93);
				else
					menuText += " " + Language.getString(94);
				break;

			case 4:
				if (activeRowValues[idx] == 0)
					menuText += " " + Language.getString(180);
				else if (activeRowValues[idx] == 1)
					menuText += " " + Language.getString(181);
				else
					menuText += " " + Language.getString(182);
				break;

			case 5:
				// Link rows get no suffix and use style 2 while the profile flag they name is
				// clear or no profile is active.
				boolean enabled = Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][activeRowKeys[idx]];
				if (!enabled)
					fontType = 2;
				break;

			default:
				break;
			}

			wrappedLines[idx] = GameUtil.encodeText(menuText, fontType);

			if (dataSource == -1)
				lineOffsets[idx] = currentOffset;

			if (offsetFlag)
				currentOffset += lineHeight + GameUtil.getTextLength(wrappedLines[idx]);
			else
				currentOffset += smallGap + GameUtil.getLineHeight(wrappedLines[idx]);
		}
	}

	/**
	 * Per-frame menu logic: while in the menu it runs the transition, reads keys when open, moves
	 * the models and cameras, sets the blink colour and does screen work; once leavingMenu is set
	 * it fades the music and picks the next MainCanvas state.
	 */
	public static void update()
	{
		if (!leavingMenu)
		{
			// Steps 16 down and wraps below 0 back to 256.
			wobbleTimer -= 16;
			if (wobbleTimer < 0)
				wobbleTimer = 256;

			updateTransition();

			if (transitionStep == gridWidth)
			{
				if (!holdingKey)
				{
					if (!cursorLocked)
					{
						// The idle check only fires on screens with flag 0x40 and only when no
						// request came in for idleTimeoutMillis.
						if ((screenTable[screenState][1] & 0x40) != 0 && MainCanvas.currentTimeMs - GameUtil.sequenceTimestamp > idleTimeoutMillis)
							handleInput(32810);

						// Select takes priority over back, and both over navigation, so one frame
						// handles at most one of them.
						if (GameUtil.isKeyMaskPressed(keysSelect))
							onSelect();
						else if (GameUtil.isKeyMaskPressed(keysBack))
							onBack();
						else if ((screenTable[screenState][1] & 1) == 1)
						{
							if (GameUtil.isKeyMaskPressed(keysLeft))
							{
								// On the name keyboard with an empty name, the last (confirm) key
								// is skipped: left wraps to length - 2 and right wraps to 0 from
								// length - 1.
								cursor--;
								if (screenState != 25)
								{
									if (cursor < 0)
										cursor = lineOffsets.length - 1;
								}
								else if (titleInput.length() > 0)
								{
									if (cursor < 0)
										cursor = lineOffsets.length - 1;
								}
								else if (cursor < 0)
									cursor = lineOffsets.length - 2;
							}
							else if (GameUtil.isKeyMaskPressed(keysRight))
							{
								cursor++;
								if (screenState != 25)
								{
									if (cursor >= lineOffsets.length)
										cursor = 0;
								}
								else if (titleInput.length() > 0)
								{
									if (cursor >= lineOffsets.length)
										cursor = 0;
								}
								else if (cursor >= lineOffsets.length - 1)
									cursor = 0;
							}
							else if (GameUtil.isKeyMaskPressed(keysUp))
								onUp();
							else if (GameUtil.isKeyMaskPressed(keysDown))
								onDown();

							// The carousel scroll moves 160/256 of the way to the centre of the
							// cursor row each frame: from 0 toward 100 it moves to 62.
							scrollPos += (lineOffsets[cursor] + (GameUtil.getTextLength(wrappedLines[cursor]) >> 1) - scrollPos) * 160 >> 8;
						}
						else if ((screenTable[screenState][1] & 0x10) != 0)
						{
							// Flag 0x10 marks a vertical list where left and right edit values and
							// up and down move the cursor with wrap.
							if (GameUtil.isKeyMaskPressed(keysLeft))
								decreaseValue();
							else if (GameUtil.isKeyMaskPressed(keysRight))
								increaseValue();
							else if (GameUtil.isKeyMaskPressed(keysUp))
							{
								cursor--;
								if (cursor < 0)
									cursor = lineOffsets.length - 1;
							}
							else if (GameUtil.isKeyMaskPressed(keysDown))
							{
								cursor++;
								if (cursor >= lineOffsets.length)
									cursor = 0;
							}
						}
						else if (contentHeight > viewHeight)
						{
							// Free text scrolls 2 pixels a frame while held, between 0 and
							// contentHeight - viewHeight + 18.
							int scrollLimit = contentHeight - viewHeight + 18;

							if (GameUtil.isKeyMaskHeld(keysUp))
								scrollOffset -= 2;
							else if (GameUtil.isKeyMaskHeld(keysDown))
								scrollOffset += 2;

							if (scrollOffset < 0)
								scrollOffset = 0;
							if (scrollOffset > scrollLimit)
								scrollOffset = scrollLimit;
						}

						// Matching the opening sequence clears the digit buffer and opens the
						// prompt.
						if (GameUtil.matchKeySequence(rowSizesA))
						{
							GameUtil.sequenceLength = 0;
							holdingKey = true;
						}
					}
					else
					{
						switch (screenState)
						{

						case 31:
							// Key groups 5 and 6 cannot be bound and a key already used by another
							// row is refused; either way the lock ends, labels are rebuilt and
							// bindings reloaded.
							if (GameUtil.lastKeyGroup != -1)
							{
								if (GameUtil.lastKeyGroup != 5 && GameUtil.lastKeyGroup != 6)
								{
									boolean unique = true;
									for (int idx = 0; idx < lineOffsets.length; idx++)
									{
										if (idx != cursor && Setup.settingsInts[3 + idx] == GameUtil.lastKeyGroup)
										{
											unique = false;
											break;
										}
									}

									if (unique)
										Setup.settingsInts[3 + cursor] = GameUtil.lastKeyGroup;
								}

								GameUtil.lastKeyGroup = -1;
								cursorLocked = false;
								layoutKeyBindings(menuControls, (screenTable[screenState][1] & 1) == 1);
								GameUtil.loadKeyBindings();
								GameUtil.resetKeyStates();
							}

							break;

						default:
							break;
						}
					}
				}
				else if (GameUtil.isKeyPressed(6))
				{
					// Key 6 deletes a digit, or closes the prompt when no digits are left.
					if (GameUtil.sequenceLength == 0)
						holdingKey = false;
					else
						GameUtil.sequenceLength--;
				}
				else if (GameUtil.matchKeySequence(rowSizesB))
				{
					// Each of these sequences sets a group of flags on the active profile and
					// queues a save; with no active profile only message 244 shows. Each closes
					// the prompt.
					if (Level.currentLevel != -1)
					{
						Setup.profileFlags[Level.currentLevel][0] = true;
						Setup.profileFlags[Level.currentLevel][2] = true;
						Setup.profileFlags[Level.currentLevel][1] = true;
						Setup.profileFlags[Level.currentLevel][3] = true;
						Setup.profileFlags[Level.currentLevel][4] = true;
						Setup.profileFlags[Level.currentLevel][5] = true;
						Setup.profileFlags[Level.currentLevel][6] = true;
						Setup.profileFlags[Level.currentLevel][7] = true;
						Setup.profileFlags[Level.currentLevel][8] = true;
						Setup.profileFlags[Level.currentLevel][9] = true;
						Setup.profileFlags[Level.currentLevel][10] = true;
						Setup.profileFlags[Level.currentLevel][11] = true;
						Setup.profileFlags[Level.currentLevel][12] = true;

						saveRequested = true;
						showMessage(Language.getString(243), Language.getString(245), 1);
					}
					else
						showMessage(Language.getString(243), Language.getString(244), 1);

					GameUtil.sequenceLength = 0;
					holdingKey = false;
				}
				else if (GameUtil.matchKeySequence(rowSizesC))
				{
					if (Level.currentLevel != -1)
					{
						Setup.profileFlags[Level.currentLevel][0] = true;
						Setup.profileFlags[Level.currentLevel][2] = true;
						Setup.profileFlags[Level.currentLevel][1] = true;

						saveRequested = true;
						showMessage(Language.getString(243), Language.getString(246), 1);
					}
					else
						showMessage(Language.getString(243), Language.getString(244), 1);

					GameUtil.sequenceLength = 0;
					holdingKey = false;
				}
				else if (GameUtil.matchKeySequence(rowSizesD))
				{
					if (Level.currentLevel != -1)
					{
						Setup.profileFlags[Level.currentLevel][3] = true;
						Setup.profileFlags[Level.currentLevel][4] = true;
						Setup.profileFlags[Level.currentLevel][5] = true;
						Setup.profileFlags[Level.currentLevel][6] = true;

						saveRequested = true;
						showMessage(Language.getString(243), Language.getString(247), 1);
					}
					else
						showMessage(Language.getString(243), Language.getString(244), 1);

					GameUtil.sequenceLength = 0;
					holdingKey = false;
				}
				else if (GameUtil.matchKeySequence(rowSizesE))
				{
					if (Level.currentLevel != -1)
					{
						Setup.profileFlags[Level.currentLevel][7] = true;
						Setup.profileFlags[Level.currentLevel][8] = true;

						saveRequested = true;
						showMessage(Language.getString(243), Language.getString(248), 1);
					}
					else
						showMessage(Language.getString(243), Language.getString(244), 1);

					GameUtil.sequenceLength = 0;
					holdingKey = false;
				}
				else if (GameUtil.matchKeySequence(rowSizesF))
				{
					if (Level.currentLevel != -1)
					{
						Setup.profileFlags[Level.currentLevel][9] = true;
						Setup.profileFlags[Level.currentLevel][10] = true;
						Setup.profileFlags[Level.currentLevel][11] = true;
						Setup.profileFlags[Level.currentLevel][12] = true;

						saveRequested = true;
						showMessage(Language.getString(243), Language.getString(249), 1);
					}
					else
						showMessage(Language.getString(243), Language.getString(244), 1);

					GameUtil.sequenceLength = 0;
					holdingKey = false;
				}
				else if (GameUtil.matchKeySequence(rowSizesH))
				{
					// A value under 5 queues that sound set, but only while music is on; any
					// larger value only fades the music.
					if (GameUtil.readSequenceValue() < 5)
					{
						if (Setup.settingsBools[13])
						{
							pendingDifficulty = GameUtil.readSequenceValue();

							String description;
							if (pendingDifficulty != 4)
								description = Language.getString(255);
							else
								description = Language.getString(256);
							SoundManager.startFade(16);
							showMessage(Language.getString(258 + pendingDifficulty), Language.getString(254) + "\n" + description + "\n" + "\n" + Language.getString(257), 1);
						}
					}
					else
						SoundManager.startFade(16);

					GameUtil.sequenceLength = 0;
					holdingKey = false;
				}
				else if (GameUtil.matchKeySequence(rowSizesI))
				{
					GameUtil.sequenceLength = 0;
					holdingKey = false;
					if (!MainCanvas.showDebug)
					{
						MainCanvas.showDebug = true;
						showMessage("Debug", "debug mode enabled!", 1);
					}
					else
					{
						MainCanvas.showDebug = false;
						showMessage("Debug", "debug mode disabled!", 1);
					}
				}
				else if (GameUtil.matchKeySequence(rowSizesG))
				{
					// Resets settings, high scores and all four profiles, then takes the active
					// profile from the reset settings and queues a full write at the next
					// transition.
					Setup.resetSettings();
					Setup.setDefaultHighscore();

					GameUtil.sequenceLength = 0;
					holdingKey = false;

					for (int idx = 0; idx < 4; idx++)
						Setup.setDefaultProfile(idx);

					Level.currentLevel = Setup.settingsInts[11];
					resetPending = true;
					showMessage(Language.getString(243), Language.getString(250), 1);
				}
				else if (GameUtil.matchKeySequence(rowSizesJ))
				{
					GameUtil.sequenceLength = 0;
					holdingKey = false;
					// Swaps to the other riddle model and reloads it at once, reattaching fog.
					if (useAltQuestion)
						useAltQuestion = false;
					else
						useAltQuestion = true;

					if (riddleModel != null)
					{
						riddleModel.setFog2(null);
						riddleModel.destroy();
						riddleModel = null;
					}

					DataInputStream stream = null;
					if (useAltQuestion)
						stream = Resources.openResource("questionE.m3g");
					else
						stream = Resources.openResource("question.m3g");

					riddleModel = SceneMesh.load(stream, 0.0005f);
					Resources.closeResource(stream);
					riddleModel.setFog2(fog);

					if (useAltQuestion)
						showMessage("?", "riddle \bme\b this!", 1);
					else
						showMessage("?", "\bfree me\b from the riddle!", 1);
				}
			}

			// Background motion runs every frame, whether or not keys were read.
			updateCards();

			cameraDistance += (targetDistance - cameraDistance) * easeRate;
			spinAngle += 2.5f;

			// The camera circles the origin at cameraDistance, bobbing on Y at 0.34 of the spin
			// rate with half the radius as amplitude; setNodeFrame aims it at the origin.
			float rot = spinAngle * 3.1415927f / 180.0f;
			cameraOffset[0] = (float) Math.sin(rot) * cameraDistance;
			cameraOffset[1] = (float) Math.sin(rot * 0.34f) * 0.5f * cameraDistance;
			cameraOffset[2] = (float) Math.cos(rot) * cameraDistance;
			GameUtil.setNodeFrame(camera, cameraOffset, origin, GameUtil.UNIT_Y, null);

			if (screenState == 10 || screenState == 11 || screenState == 8)
			{
				// 0 when zoomed in at 7, -1 when out at 15; multiplied by modelOffsetX it moves
				// the pod aside when zoomed out.
				float dist = (nearDistance - cameraDistance) / 8.0f;

				if (screenState != 10 && screenState != 8)
				{
					// The colour copy turns in place at the centre without the sideways shift.
					if (modelsSecondary != null && selectedIndex < modelsSecondary.length && modelsSecondary[selectedIndex] != null)
					{
						modelsSecondary[selectedIndex].transform.setIdentity();
						modelsSecondary[selectedIndex].transform.postRotate((1.0f + (float) Math.sin(rot * 0.34f)) * 25.0f, 1.0f, 0.0f, 0.0f);
						modelsSecondary[selectedIndex].transform.postRotate(rot * 100.0f, 0.0f, 1.0f, 0.0f);
						modelsSecondary[selectedIndex].offset[0] = 0.0f;
						modelsSecondary[selectedIndex].offset[1] = 0.0f;
						modelsSecondary[selectedIndex].offset[2] = 0.0f;
					}
				}
				else
				{
					if (selectedIndex < MainCanvas.podMeshes.length && slotEnabled[selectedIndex])
					{
						MainCanvas.podMeshes[selectedIndex].transform.setIdentity();
						MainCanvas.podMeshes[selectedIndex].transform.postRotate((1.0f + (float) Math.sin(rot * 0.34f)) * 25.0f, 1.0f, 0.0f, 0.0f);
						MainCanvas.podMeshes[selectedIndex].transform.postRotate(rot * 100.0f, 0.0f, 1.0f, 0.0f);
						MainCanvas.podMeshes[selectedIndex].offset[0] = dist * modelOffsetX;
						MainCanvas.podMeshes[selectedIndex].offset[1] = 0.0f;
						MainCanvas.podMeshes[selectedIndex].offset[2] = 0.0f;
						MainCanvas.podMeshes[selectedIndex].updateTransform();
					}

					riddleModel.transform.setIdentity();
					riddleModel.transform.postRotate((1.0f + (float) Math.sin(rot * 0.34f)) * 25.0f, 1.0f, 0.0f, 0.0f);
					riddleModel.transform.postRotate(rot * 100.0f, 0.0f, 1.0f, 0.0f);

					// On the track list the riddle model sits at a fixed x of 4.7; on screen 10 it
					// shares the pod's shift.
					if (screenState != 8)
						riddleModel.offset[0] = dist * modelOffsetX;
					else
						riddleModel.offset[0] = 4.7f;
					riddleModel.offset[1] = 0.0f;
					riddleModel.offset[2] = 0.0f;
					riddleModel.updateTransform();
				}

				menuCameraOffset[0] = 0.0f;
				menuCameraOffset[1] = 0.0f;
				menuCameraOffset[2] = cameraDistance + menuCameraZ;
				GameUtil.setNodeFrame(menuCamera, menuCameraOffset, origin, GameUtil.UNIT_Y, null);
			}

			frameCounter++;
			// A triangle wave: frame 20 gives 20 & 31 = 20, folded to 12, and a blend factor of 12
			// << 4 = 192.
			int blinkStep = frameCounter & 0x1f;
			if (blinkStep > 15)
				blinkStep = 32 - blinkStep;

			blinkColor = GameUtil.blendColor(colorDarkGray, colorWhite, blinkStep << 4);
			updateScreen();
			return;
		}

		// Leaving: the music fades and the request picks the state.
		SoundManager.startFade(16);

		if (nextScreen == 32809)
		{
			MainCanvas.randomLevel = false;
			// Only the cup mode keeps rewardPending into the game.
			if (pendingAction != 1025)
				Level.rewardPending = false;
			MainCanvas.setNextState(MainCanvas.STATE_GAME);
		}
		else if (nextScreen == 32810)
		{
			MainCanvas.randomLevel = true;
			MainCanvas.setNextState(MainCanvas.STATE_GAME);
		}
		else
			MainCanvas.setNextState(MainCanvas.STATE_EXIT);
	}

	/**
	 * Per-screen work each frame: preview reloads, pod glow and selection fade, colour flashes,
	 * and keeping the cursor row visible in vertical lists.
	 */
	private static void updateScreen()
	{
		switch (screenState)
		{

		case 8:
			// The preview and labels reload only when the cursor moves to another track.
			if (cursor != loadedIndex)
			{
				loadedIndex = cursor;
				lastIndex = cursor;

				DataInputStream stream = Resources.openResourceBytes(MainCanvas.levelData[cursor]);
				pathPoints = LevelLoader.readPreview(stream, textWidthLimit);
				Resources.closeResource(stream);

				pathWobble = new int[ pathPoints.length >> 1 ];
				for (int idx = 0; idx < pathWobble.length; idx++)
					pathWobble[idx] = -(Main.random.nextInt() & 15);

				labelsFourth = GameUtil.encodeText(MainCanvas.levelNames[cursor], 0);
				labelsFifth = GameUtil.encodeText(Language.getString(42 + MainCanvas.levelTypes[cursor]), 0);
				labelsSixth = GameUtil.encodeText(GameUtil.formatFloat(MainCanvas.levelDifficulties[cursor], 3) + Language.getString(41), 0);
			}

			break;

		case 10:
			if (cursor < MainCanvas.podMeshes.length)
				MainCanvas.podMeshes[cursor].materials[5].setColor(4096, GameUtil.blendColor(0, 16724016, wobbleTimer * highlight >> 8));

			// The highlight fades out before selectedIndex follows the cursor and then fades back
			// in, so the pod swaps while dark.
			if (cursor != selectedIndex)
			{
				highlight -= 20;
				if (highlight < 0)
				{
					highlight = 0;
					selectedIndex = cursor;
				}
			}
			else
			{
				highlight += 20;
				if (highlight > 256)
					highlight = 256;
			}

			break;

		case 11:
		{
			switch (cursor)
			{

			case 0:
				selectedBar = Setup.profileScores[selectedSlot][2];
				break;

			case 1:
				selectedBar = Setup.profileScores[selectedSlot][3];
				break;

			case 2:
				selectedBar = Setup.profileScores[selectedSlot][4];
				break;

			default:
				break;
			}

			// The palette column eases 96/256 of the way toward selectedBar * (barHeight + 2) each
			// frame.
			int barGoal = selectedBar * (barHeight + 2);
			scrollBarY += (barGoal - scrollBarY) * 96 >> 8;

			// A changed colour makes the fill rise 64 a frame; at 256, after four frames, the new
			// colour is applied and the fill then falls back to 0.
			if (pickedA != Setup.profileScores[selectedSlot][2])
			{
				fillA += 64;
				if (fillA >= 256)
				{
					fillA = 256;
					pickedA = Setup.profileScores[selectedSlot][2];
					modelsSecondary[selectedIndex].materials[1].setColor(3072, MainCanvas.paletteColors[pickedA]);
				}
			}
			else if (fillA > 0)
			{
				fillA -= 64;
				if (fillA < 0)
					fillA = 0;
			}

			if (pickedB != Setup.profileScores[selectedSlot][3])
			{
				fillB += 64;
				if (fillB >= 256)
				{
					fillB = 256;
					pickedB = Setup.profileScores[selectedSlot][3];
					modelsSecondary[selectedIndex].materials[2].setColor(3072, MainCanvas.paletteColors[pickedB]);
				}
			}
			else if (fillB > 0)
			{
				fillB -= 64;
				if (fillB < 0)
					fillB = 0;
			}

			if (pickedC != Setup.profileScores[selectedSlot][4])
			{
				fillC += 64;
				if (fillC >= 256)
				{
					fillC = 256;
					pickedC = Setup.profileScores[selectedSlot][4];
					modelsSecondary[selectedIndex].materials[3].setColor(3072, MainCanvas.paletteColors[pickedC]);
				}
			}
			else if (fillC > 0)
			{
				fillC -= 64;
				if (fillC < 0)
					fillC = 0;
			}

			// The emissive part of each colour material blends toward white by its fill, which
			// makes the flash.
			modelsSecondary[selectedIndex].materials[5].setColor(4096, GameUtil.blendColor(0, 16724016, wobbleTimer));
			modelsSecondary[selectedIndex].materials[1].setColor(4096, GameUtil.blendColor(0, colorWhite, fillA));
			modelsSecondary[selectedIndex].materials[2].setColor(4096, GameUtil.blendColor(0, colorWhite, fillB));
			modelsSecondary[selectedIndex].materials[3].setColor(4096, GameUtil.blendColor(0, colorWhite, fillC));

			break;
		}

		case 33:
			if (cursor != loadedIndex)
			{
				loadedIndex = cursor;

				DataInputStream stream = Resources.openResourceBytes(MainCanvas.arenaData[cursor]);
				pathPoints = LevelLoader.readPreview(stream, textWidthLimit);
				Resources.closeResource(stream);

				pathWobble = new int[ pathPoints.length >> 1 ];
				for (int idx = 0; idx < pathWobble.length; idx++)
					pathWobble[idx] = -(Main.random.nextInt() & 15);

				labelsFourth = GameUtil.encodeText(MainCanvas.arenaNames[cursor], 0);
				labelsFifth = GameUtil.encodeText(Language.getString(42 + MainCanvas.arenaTypes[cursor]), 0);
				labelsSixth = GameUtil.encodeText(GameUtil.formatFloat(MainCanvas.arenaDifficulties[cursor], 3) + Language.getString(41), 0);
			}

			break;

		default:
			break;
		}

		if (contentHeight > viewHeight && (screenTable[screenState][1] & 0x10) != 0)
		{
			// Keeps the cursor row visible. Addition binds before the shift, so each step moves
			// 96/256 of the gap: scroll 40 toward row 0 gives (10240 - 3840) >> 8 = 25.
			int scrollLimit = contentHeight - (viewHeight - 14 - 2);

			if (lineOffsets[cursor] < scrollOffset)
				scrollOffset = (scrollOffset << 8) + (lineOffsets[cursor] - scrollOffset) * 96 >> 8;
			else if (lineOffsets[cursor] - (viewHeight - 14 - 2) > scrollOffset)
				scrollOffset = (scrollOffset << 8) + (lineOffsets[cursor] - (viewHeight - 14 - 2) - scrollOffset) * 96 >> 8;

			if (scrollOffset < 0)
				scrollOffset = 0;
			if (scrollOffset > scrollLimit)
				scrollOffset = scrollLimit;
		}
	}

	/**
	 * Draws the heading or logo, the cursor bar, the screen's rows or panels and, for scrolling
	 * text, the scroll bar.
	 */
	private static void paintContent(Graphics graphics)
	{
		int listTop = viewTop;

		if (textBlock != null)
		{
			// The shift applies to the whole difference, centring the heading horizontally.
			int drawX = MainCanvas.screenWidth - GameUtil.getTextLength(textBlock) >> 1;
			int drawY;
			// Without flag 2 the heading sits at viewTop and scrolls with the rows; with it the
			// heading stays at the panel top and only the rows scroll.
			if ((screenTable[screenState][1] & 2) == 0)
			{
				drawY = listTop;
				listTop += tallGap + GameUtil.getLineHeight(textBlock) - scrollOffset;
			}
			else
			{
				drawY = contentTop + tinyGap;
				listTop -= scrollOffset;
			}

			GameUtil.drawEncodedText(graphics, textBlock, drawX, drawY);
		}
		else if ((screenTable[screenState][1] & 4) != 0)
		{
			sprites[Resources.menuLogoIndex].setPosition(MainCanvas.screenWidth - sprites[Resources.menuLogoIndex].getWidth2() >> 1, contentTop + tinyGap);
			sprites[Resources.menuLogoIndex].paintUnchecked(graphics);
		}

		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// The cursor bar is drawn only when the panel is fully open and the screen is a vertical
		// list.
		if (transitionStep == gridWidth && (screenTable[screenState][1] & 0x10) != 0)
		{
			graphics.setClip(0, viewTop - 6, MainCanvas.screenWidth, viewHeight + 12);
			int cursorY = listTop + lineOffsets[cursor] - 1;

			int drawX = 0;
			for (int idx = 0; idx < headerRepeat; idx++)
			{
				sprites[Resources.cursorBarTopIndex].setPosition(drawX, cursorY - headerRepeatWidth);
				sprites[Resources.cursorBarBottomIndex].setPosition(drawX, cursorY + GameUtil.getLineHeight(wrappedLines[cursor]) + 2);

				sprites[Resources.cursorBarTopIndex].paintUnchecked(graphics);
				sprites[Resources.cursorBarBottomIndex].paintUnchecked(graphics);
				drawX += headerRepeatStep;
			}

			graphics.setColor(blinkColor);
			graphics.fillRect(0, cursorY, MainCanvas.screenWidth, GameUtil.getLineHeight(wrappedLines[cursor]) + 2);

			// Row types 1 to 4 get left and right arrows that nudge one pixel as the frame counter
			// blinks.
			if (activeRowTypes != null && activeRowTypes[cursor] >= 1 && activeRowTypes[cursor] <= 4)
			{
				int blinkStep = (MainCanvas.frameCounter & 4) >> 2;
				sprites[Resources.arrowRightIndex].setPosition(MainCanvas.screenWidth - (sprites[Resources.arrowRightIndex].getWidth2() + blinkStep), cursorY + 4);
				sprites[Resources.arrowLeftIndex].setPosition(blinkStep, cursorY + 4);
				sprites[Resources.arrowRightIndex].paintUnchecked(graphics);
				sprites[Resources.arrowLeftIndex].paintUnchecked(graphics);
			}
		}

		if (!leavingMenu)
		{
			switch (screenState)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 9:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 22:
			case 23:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				// Vertical rows are centred and clipped to the view area.
				if (wrappedLines != null && lineOffsets != null)
				{
					for (int idx = 0; idx < wrappedLines.length; idx++)
						GameUtil.drawEncodedTextClipped(graphics, wrappedLines[idx], MainCanvas.screenWidth - GameUtil.getTextLength(wrappedLines[idx]) >> 1,
								listTop + lineOffsets[idx], viewTop, viewTop + viewHeight);
				}

				break;

			case 8:
			case 18:
			case 33:
			{
				// Arenas are open; tracks use the same access rule as onSelect.
				boolean accessible = false;
				if (screenState == 33)
					accessible = true;
				else
				{
					switch (MainCanvas.levelTypes[cursor])
					{

					case 0:
						if (cursor == 0 || Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][3])
							accessible = true;
						break;

					case 1:
						if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][4])
							accessible = true;
						break;

					case 2:
						if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][5])
							accessible = true;
						break;

					case 3:
						if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][6])
							accessible = true;
						break;

					default:
						break;
					}
				}

				if (accessible)
				{
					if (pathPoints != null)
					{
						// Drawing starts from the last point, so the polyline closes into a loop.
						int prevX = pathPoints[pathPoints.length - 2] + (MainCanvas.screenWidth - ((textWidthLimit >> 1) + 7));
						int prevY = pathPoints[pathPoints.length - 1] + (MainCanvas.screenHeight >> 1);
						for (int idx = 0; idx < pathPoints.length; idx += 2)
						{
							int pointX = pathPoints[idx] + (MainCanvas.screenWidth - ((textWidthLimit >> 1) + 7));
							int pointY = pathPoints[idx + 1] + (MainCanvas.screenHeight >> 1);
							if (pathWobble[idx >> 1] < 4)
								pathWobble[idx >> 1]++;

							int fade = pathWobble[idx >> 1];
							if (fade > 0)
							{
								if (fade > 4)
									fade = 4;

								// Shade grows with the point counter and the open amount: counter
								// 4 fully open gives 255 * 4 * 256 >> 10 = 255; counter 2 half
								// open gives 63.
								int shade = 255 * fade * fadeAlpha >> 10;
								graphics.setColor(GameUtil.blendColor(accentColor, 0, shade));
								// A dark line one pixel down and right, then the light line over
								// it.
								graphics.drawLine(prevX + 1, prevY + 1, pointX + 1, pointY + 1);
								graphics.setColor(GameUtil.blendColor(accentColor, colorWhite, shade));
								graphics.drawLine(prevX, prevY, pointX, pointY);
							}

							prevX = pointX;
							prevY = pointY;
						}
					}
				}
				else if ((MainCanvas.frameCounter & 4) == 0)
				{
					// A locked entry shows a blinking hint centred in the preview box instead of
					// the path.
					int hintX = MainCanvas.screenWidth - (textWidthLimit + 7) + (textWidthLimit - GameUtil.getTextLength(hintLines) >> 1);
					int hintY = MainCanvas.screenHeight >> 1;
					GameUtil.drawEncodedText(graphics, hintLines, hintX, hintY);
				}

				// Each caption is followed by its value 15 pixels lower and indented; locked
				// entries show hintLines2 instead of type and difficulty.
				int labelY = viewTop + 2;
				if (labelsFourth != null && labelsPrimary != null)
				{
					GameUtil.drawEncodedText(graphics, labelsPrimary, 6, labelY);
					labelY += 15;
					GameUtil.drawEncodedText(graphics, labelsFourth, 13, labelY);
					labelY += 16;
				}

				if (labelsFifth != null && labelsSecondary != null)
				{
					GameUtil.drawEncodedText(graphics, labelsSecondary, 6, labelY);
					labelY += 15;
					if (accessible)
						GameUtil.drawEncodedText(graphics, labelsFifth, 13, labelY);
					else
						GameUtil.drawEncodedText(graphics, hintLines2, 13, labelY);
					labelY += 16;
				}

				if (labelsSixth != null && labelsThird != null)
				{
					GameUtil.drawEncodedText(graphics, labelsThird, 6, labelY);
					labelY += 15;
					if (accessible)
						GameUtil.drawEncodedText(graphics, labelsSixth, 13, labelY);
					else
						GameUtil.drawEncodedText(graphics, hintLines2, 13, labelY);
				}

				// Screen 18 has no carousel of rows to draw.
				if (screenState == 18 || wrappedLines == null || lineOffsets == null)
					break;

				int rowY = viewTop + viewHeight - 16;
				// Carousel rows sit at their offset minus scrollPos from the screen centre, on one
				// line near the bottom of the view.
				for (int idx = 0; idx < wrappedLines.length; idx++)
					GameUtil.drawEncodedTextAligned(graphics, wrappedLines[idx], lineOffsets[idx] - scrollPos + (MainCanvas.screenWidth >> 1), rowY, sprites[Resources.arrowRightIndex].getWidth2() + 2);

				int blinkStep = (MainCanvas.frameCounter & 4) >> 2;
				sprites[Resources.arrowRightIndex].setPosition(MainCanvas.screenWidth - (sprites[Resources.arrowRightIndex].getWidth2() + blinkStep), rowY + 3);
				sprites[Resources.arrowLeftIndex].setPosition(blinkStep, rowY + 3);
				graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				sprites[Resources.arrowRightIndex].paintUnchecked(graphics);
				sprites[Resources.arrowLeftIndex].paintUnchecked(graphics);
				break;
			}

			case 10:
			{
				if (statLabelsA != null)
				{
					graphics.setColor(GameUtil.blendColor(accentColor, colorWhite, highlight));
					// barScale eases the bars in with highlight; width is stat * (barMaxWidth *
					// barScale >> 8) >> 8, so a stat of 128 with a full scale of 256 on a 60-pixel
					// bar gives 30.
					int barScale = GameUtil.evalPolynomial(highlight);
					int barY = MainCanvas.screenHeight - 70 >> 1;

					GameUtil.drawEncodedText(graphics, statLabelsA, 4, barY);
					barY += 15;
					if (slotEnabled[selectedIndex])
					{
						graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
						graphics.fillRect(8, barY, MainCanvas.podSpeedStats[selectedIndex] * (barMaxWidth * barScale >> 8) >> 8, 6);
					}
					barY += 9;

					GameUtil.drawEncodedText(graphics, statLabelsB, 4, barY);
					barY += 15;
					if (slotEnabled[selectedIndex])
					{
						graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
						graphics.fillRect(8, barY, MainCanvas.podHandlingStats[selectedIndex] * (barMaxWidth * barScale >> 8) >> 8, 6);
					}
					barY += 9;

					GameUtil.drawEncodedText(graphics, statLabelsC, 4, barY);
					barY += 15;
					if (slotEnabled[selectedIndex])
					{
						graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
						graphics.fillRect(8, barY, MainCanvas.podArmourStats[selectedIndex] * (barMaxWidth * barScale >> 8) >> 8, 6);
					}
				}

				if (wrappedLines != null && lineOffsets != null)
				{
					int rowY = viewTop + viewHeight - 16;
					for (int idx = 0; idx < wrappedLines.length; idx++)
						GameUtil.drawEncodedTextAligned(graphics, wrappedLines[idx], lineOffsets[idx] - scrollPos + (MainCanvas.screenWidth >> 1), rowY, sprites[Resources.arrowRightIndex].getWidth2() + 2);

					int blinkStep = (MainCanvas.frameCounter & 4) >> 2;
					sprites[Resources.arrowRightIndex].setPosition(MainCanvas.screenWidth - (sprites[Resources.arrowRightIndex].getWidth2() + blinkStep), rowY + 3);
					sprites[Resources.arrowLeftIndex].setPosition(blinkStep, rowY + 3);
					graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					sprites[Resources.arrowRightIndex].paintUnchecked(graphics);
					sprites[Resources.arrowLeftIndex].paintUnchecked(graphics);
				}

				if (!slotEnabled[selectedIndex] && (MainCanvas.frameCounter & 4) != 0)
					GameUtil.drawEncodedText(graphics, hintLines, (MainCanvas.screenWidth >> 1) + ((MainCanvas.screenWidth >> 1) - GameUtil.getTextLength(hintLines) >> 1) - 10,
							MainCanvas.screenHeight - GameUtil.getLineHeight(hintLines) >> 1);

				break;
			}

			case 11:
			{
				// The three current colours are shown as swatches down the right edge.
				int swatchesHeight = 3 * barHeight + 4;
				int swatchY = contentTop + (viewHeight - swatchesHeight >> 1);
				for (int idx = 0; idx < 3; idx++)
				{
					graphics.setColor(MainCanvas.paletteColors[Setup.profileScores[selectedSlot][slotIndexes[idx]]]);
					graphics.fillRect(MainCanvas.screenWidth - barHeight - 2, swatchY, barHeight, barHeight);
					swatchY += barHeight + 2;
				}

				// pulse runs as a triangle from 32 to 96, and the outline colour is built from it.
				int pulse = MainCanvas.frameCounter << 2 & 0x7f;
				if (pulse > 64)
					pulse = 128 - pulse;
				pulse += 32;

				int pulseColor = pulse << 1 | pulse << 8 | pulse << 16;
				// Palette entries go up the left side, barHeight + 2 apart, shifted by scrollBarY
				// so the selected one lands at the starting row.
				int paletteY = (MainCanvas.screenHeight - barHeight >> 1) - (barHeight >> 1);
				graphics.setClip(0, MainCanvas.screenHeight - (viewHeight - 32) >> 1, MainCanvas.screenWidth, viewHeight - 32);
				for (int idx = 0; idx < MainCanvas.paletteColors.length; idx++)
				{
					graphics.setColor(MainCanvas.paletteColors[idx]);
					graphics.fillRect(2, paletteY + scrollBarY, barHeight, barHeight);
					if (idx == selectedBar)
					{
						graphics.setColor(pulseColor);
						graphics.drawRect(1, paletteY + scrollBarY - 1, barHeight + 1, barHeight + 1);
					}

					paletteY -= barHeight + 2;
				}

				if (wrappedLines != null && lineOffsets != null)
				{
					int rowY = viewTop + viewHeight - 16;
					for (int idx = 0; idx < wrappedLines.length; idx++)
						GameUtil.drawEncodedTextAligned(graphics, wrappedLines[idx], lineOffsets[idx] - scrollPos + (MainCanvas.screenWidth >> 1), rowY, sprites[Resources.arrowRightIndex].getWidth2() + 2);

					int blinkStep = (MainCanvas.frameCounter & 4) >> 2;
					sprites[Resources.arrowRightIndex].setPosition(MainCanvas.screenWidth - (sprites[Resources.arrowRightIndex].getWidth2() + blinkStep), rowY + 3);
					sprites[Resources.arrowLeftIndex].setPosition(blinkStep, rowY + 3);
					graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					sprites[Resources.arrowRightIndex].paintUnchecked(graphics);
					sprites[Resources.arrowLeftIndex].paintUnchecked(graphics);
				}

				break;
			}

			case 25:
			{
				// the selected character is drawn highlighted
				wrappedLines[cursor][1] = 2;
				if (wrappedLines != null && lineOffsets != null)
				{
					int rowY = viewTop + viewHeight - 16;
					for (int idx = 0; idx < wrappedLines.length; idx++)
						GameUtil.drawEncodedTextAligned(graphics, wrappedLines[idx], lineOffsets[idx] - scrollPos + (MainCanvas.screenWidth >> 1), rowY, sprites[Resources.arrowRightIndex].getWidth2() + 2);

					int blinkStep = (MainCanvas.frameCounter & 4) >> 2;
					sprites[Resources.arrowRightIndex].setPosition(MainCanvas.screenWidth - (sprites[Resources.arrowRightIndex].getWidth2() + blinkStep), rowY + 3);
					sprites[Resources.arrowLeftIndex].setPosition(blinkStep, rowY + 3);
					graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					sprites[Resources.arrowRightIndex].paintUnchecked(graphics);
					sprites[Resources.arrowLeftIndex].paintUnchecked(graphics);
				}
				wrappedLines[cursor][1] = 0;

				// The name keyboard's prompt is drawn above the typed name near the view centre.
				int inputY = contentTop + ((viewHeight >> 1) - 14 + 1);
				if (titleLines != null)
				{
					GameUtil.drawEncodedText(graphics, titleLines, MainCanvas.screenWidth - GameUtil.getTextLength(titleLines) >> 1, inputY);
					inputY += 16;
				}

				if (titleInput != null)
				{
					int[] inputText = GameUtil.encodeText(titleInput, 0);
					if (inputText != null)
						GameUtil.drawEncodedText(graphics, inputText, MainCanvas.screenWidth - GameUtil.getTextLength(inputText) >> 1, inputY);
				}

				break;
			}

			default:
				break;
			}

			// Free text gets a scroll bar whose notch is sized by view over content: a 172 view
			// over 344 of content gives (170 * 172) / 344 = 85.
			if (contentHeight > viewHeight && (screenTable[screenState][1] & 0x10) == 0)
			{
				graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

				int scrollArea = viewHeight;
				int notchSize = (scrollArea - 2) * viewHeight / contentHeight;
				int viewOffset = (scrollArea - 2 - notchSize) * scrollOffset / (contentHeight - viewHeight + 14);

				graphics.setColor(0);
				graphics.fillRect(MainCanvas.screenWidth - 4, viewTop, 3, scrollArea);

				graphics.setColor(colorRed);
				if (viewOffset + 1 + notchSize >= scrollArea)
					notchSize -= 1 + (viewOffset + 1 + notchSize - scrollArea);
				graphics.fillRect(MainCanvas.screenWidth - 3, viewTop + viewOffset + 1, 1, notchSize);
			}
		}
	}

	/**
	 * Draws a frame: the orange band and its gradient tiles, the 3D layer, the content, then masks
	 * above and below the band and draws the band's edge tiles; last come the prompt or the soft
	 * key icons.
	 */
	public static void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		int bandTop = centerY - (bandHeight >> 1);
		int bandBottom = centerY + (bandHeight >> 1);
		// Edge width grows from 0 to 7 pixels as fadeAlpha opens.
		int edgeSize = 7 * fadeAlpha >> 8;
		int innerTop = centerY - (bandHeight >> 1) - edgeSize + 3;
		int innerBottom = centerY + (bandHeight >> 1) + edgeSize - 3;
		// Top pieces shift left and bottom pieces right by up to 10 pixels as fadeInverse grows.
		int slide = fadeInverse * 10 >> 8;

		graphics.setColor(accentColor);
		graphics.fillRect(0, bandTop, MainCanvas.screenWidth, bandBottom - bandTop);

		int tileWidth = sprites[Resources.menuBarBlackTLIndex].getWidth2();
		int shadowTop = bandTop - headerHeight;
		int shadowBottom = bandBottom - sprites[Resources.menuBarGraBIndex].getHeight2() + footerHeight;
		int tileOffset = 0;
		for (int idx = 0; idx < columnCount; idx++)
		{
			sprites[Resources.menuBarGraTLIndex].setPosition(columnX - tileWidth - tileOffset - slide, shadowTop);
			sprites[Resources.menuBarGraTRIndex].setPosition(columnX + headerWidth + tileOffset - slide, shadowTop);
			sprites[Resources.menuBarGraBLIndex].setPosition(columnX - tileWidth - tileOffset + slide, shadowBottom);
			sprites[Resources.menuBarGraBRIndex].setPosition(columnX + headerWidth + tileOffset + slide, shadowBottom);
			sprites[Resources.menuBarGraTLIndex].paintUnchecked(graphics);
			sprites[Resources.menuBarGraTRIndex].paintUnchecked(graphics);
			sprites[Resources.menuBarGraBLIndex].paintUnchecked(graphics);
			sprites[Resources.menuBarGraBRIndex].paintUnchecked(graphics);
			tileOffset += tileWidth;
		}

		sprites[Resources.menuBarGraTIndex].setPosition(columnX - slide, shadowTop);
		sprites[Resources.menuBarGraBIndex].setPosition(columnX + slide, shadowBottom);
		sprites[Resources.menuBarGraTIndex].paintUnchecked(graphics);
		sprites[Resources.menuBarGraBIndex].paintUnchecked(graphics);

		paint3D(graphics);
		paintContent(graphics);

		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.setColor(colorBackground);
		// Background colour fills above and below the band, covering any 3D drawing outside it.
		graphics.fillRect(0, 0, MainCanvas.screenWidth, bandTop - sprites[Resources.menuBarTIndex].getHeight2());
		graphics.fillRect(0, bandBottom + sprites[Resources.menuBarBIndex].getHeight2(), MainCanvas.screenWidth, MainCanvas.screenHeight - bandTop - sprites[Resources.menuBarBIndex].getHeight2());
		graphics.setColor(0);
		graphics.fillRect(0, bandTop - sprites[Resources.menuBarTIndex].getHeight2() - edgeSize, MainCanvas.screenWidth, edgeSize);
		graphics.fillRect(0, bandBottom + sprites[Resources.menuBarBIndex].getHeight2(), MainCanvas.screenWidth, edgeSize);

		int barTop = bandTop - sprites[Resources.menuBarTIndex].getHeight2();
		int barBottom = bandBottom;
		tileOffset = 0;
		for (int idx = 0; idx < columnCount; idx++)
		{
			sprites[Resources.menuBarTLIndex].setPosition(columnX - tileWidth - tileOffset - slide, barTop);
			sprites[Resources.menuBarTRIndex].setPosition(columnX + headerWidth + tileOffset - slide, barTop);
			sprites[Resources.menuBarBLIndex].setPosition(columnX - tileWidth - tileOffset + slide, barBottom);
			sprites[Resources.menuBarBRIndex].setPosition(columnX + headerWidth + tileOffset + slide, barBottom);
			sprites[Resources.menuBarTLIndex].paintUnchecked(graphics);
			sprites[Resources.menuBarTRIndex].paintUnchecked(graphics);
			sprites[Resources.menuBarBLIndex].paintUnchecked(graphics);
			sprites[Resources.menuBarBRIndex].paintUnchecked(graphics);
			tileOffset += tileWidth;
		}

		sprites[Resources.menuBarTIndex].setPosition(columnX - slide, barTop);
		sprites[Resources.menuBarTIndex].paintUnchecked(graphics);
		sprites[Resources.menuBarBIndex].setPosition(columnX + slide, barBottom);
		sprites[Resources.menuBarBIndex].paintUnchecked(graphics);

		int blackTop = innerTop - sprites[Resources.menuBarBlackTIndex].getHeight2();
		int blackBottom = innerBottom;
		tileOffset = 0;
		for (int idx = 0; idx < columnCount; idx++)
		{
			sprites[Resources.menuBarBlackTLIndex].setPosition(columnX - tileWidth - tileOffset - slide, blackTop);
			sprites[Resources.menuBarBlackTRIndex].setPosition(columnX + headerWidth + tileOffset - slide, blackTop);
			sprites[Resources.menuBarBlackBLIndex].setPosition(columnX - tileWidth - tileOffset + slide, blackBottom);
			sprites[Resources.menuBarBlackBRIndex].setPosition(columnX + headerWidth + tileOffset + slide, blackBottom);
			sprites[Resources.menuBarBlackTLIndex].paintUnchecked(graphics);
			sprites[Resources.menuBarBlackTRIndex].paintUnchecked(graphics);
			sprites[Resources.menuBarBlackBLIndex].paintUnchecked(graphics);
			sprites[Resources.menuBarBlackBRIndex].paintUnchecked(graphics);
			tileOffset += tileWidth;
		}

		sprites[Resources.menuBarBlackTIndex].setPosition(columnX - slide, blackTop);
		sprites[Resources.menuBarBlackBIndex].setPosition(columnX + slide, blackBottom);
		sprites[Resources.menuBarBlackTIndex].paintUnchecked(graphics);
		sprites[Resources.menuBarBlackBIndex].paintUnchecked(graphics);

		// The open prompt draws its typed digits with a blinking dot and hides the soft key icons.
		if (holdingKey)
		{
			graphics.setColor(0);
			graphics.fillRect(0, MainCanvas.screenHeight - 16 - 2, MainCanvas.screenWidth, 16);

			String code = "//";
			for (int idx = 0; idx < GameUtil.sequenceLength; idx++)
				code += GameUtil.sequenceDigits[idx];

			if ((MainCanvas.frameCounter & 4) != 0)
				code += ".";

			GameUtil.drawText(graphics, code, 2, 2, MainCanvas.screenHeight - 17);
			return;
		}

		// The flag word's top nibble picks the left soft key icon and the next one the right;
		// 65536, 131072 and 262144 and their right-hand partners 4096, 8192 and 16384 select
		// select, back and exit.
		int leftKey = screenTable[screenState][1] & 0xf0000;
		int rightKey = screenTable[screenState][1] & 0xf000;
		int keyMargin = 3;
		// The icons rise from below the screen as fadeAlpha grows.
		int keyY = fadeAlpha * (2 + sprites[Resources.iconSelectIndex].getHeight2()) >> 8;

		if (leftKey != 0)
		{
			int spriteIndex = 0;
			switch (leftKey)
			{
			case 65536:
				spriteIndex = Resources.iconSelectIndex;
				break;
			case 131072:
				spriteIndex = Resources.iconBackIndex;
				break;
			case 262144:
				spriteIndex = Resources.iconExitMenuIndex;
				break;
			default:
				break;
			}

			if (spriteIndex != 0)
			{
				sprites[spriteIndex].setPosition(keyMargin, MainCanvas.screenHeight - keyY);
				sprites[spriteIndex].paintUnchecked(graphics);
			}
		}

		if (rightKey != 0)
		{
			int spriteIndex = 0;
			switch (rightKey)
			{
			case 4096:
				spriteIndex = Resources.iconSelectIndex;
				break;
			case 8192:
				spriteIndex = Resources.iconBackIndex;
				break;
			case 16384:
				spriteIndex = Resources.iconExitMenuIndex;
				break;
			default:
				break;
			}

			if (spriteIndex != 0)
			{
				sprites[spriteIndex].setPosition(MainCanvas.screenWidth - (keyMargin + sprites[spriteIndex].getWidth2()), MainCanvas.screenHeight - keyY);
				sprites[spriteIndex].paintUnchecked(graphics);
			}
		}
	}

	/**
	 * Renders the 3D layer and times it in MainCanvas.renderTimeMs by subtracting the start from
	 * the end time.
	 */
	private static void paint3D(Graphics graphics)
	{
		MainCanvas.renderTimeMs = -System.currentTimeMillis();

		if (MainCanvas.graphics3D != null)
		{
			Graphics3D g3d = MainCanvas.graphics3D;

			try
			{
				g3d.setViewport(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				g3d.bindTarget(graphics, true, Graphics3D.TRUE_COLOR);

				camera.getTransform(transform);
				transform.get(matrixBuffer);
				// The translation is overwritten with cameraOffset, keeping the rotation
				// setNodeFrame computed.
				matrixBuffer[3] = cameraOffset[0];
				matrixBuffer[7] = cameraOffset[1];
				matrixBuffer[11] = cameraOffset[2];
				transform.set(matrixBuffer);

				g3d.clear(background);
				g3d.resetLights();

				// Screen 10 shows the selected pod, or the riddle model while that pod is locked.
				if (screenState == 10)
				{
					menuCamera.getTransform(transform);
					transform.get(matrixBuffer);
					matrixBuffer[3] = menuCameraOffset[0];
					matrixBuffer[7] = menuCameraOffset[1];
					matrixBuffer[11] = menuCameraOffset[2];
					transform.set(matrixBuffer);

					g3d.setCamera(menuCamera, transform);
					g3d.addLight(light, transform);

					if (selectedIndex < MainCanvas.podMeshes.length)
					{
						if (slotEnabled[selectedIndex])
							MainCanvas.podMeshes[selectedIndex].render(g3d, true);
						else
							riddleModel.render(g3d, true);
					}
				}
				else if (screenState == 11)
				{
					menuCamera.getTransform(transform);
					transform.get(matrixBuffer);
					matrixBuffer[3] = menuCameraOffset[0];
					matrixBuffer[7] = menuCameraOffset[1];
					matrixBuffer[11] = menuCameraOffset[2];
					transform.set(matrixBuffer);

					g3d.setCamera(menuCamera, transform);
					g3d.addLight(light, transform);

					if (modelsSecondary != null && selectedIndex < modelsSecondary.length && modelsSecondary[selectedIndex] != null)
						modelsSecondary[selectedIndex].render(g3d, true);
				}
				else
				{
					g3d.setCamera(camera, transform);
					g3d.addLight(light, transform);

					// Every other screen shows the drifting cubes.
					if (cardModels != null)
					{
						for (int idx = 0; idx < cardModels.length; idx++)
							cardModels[idx].render(g3d, true);
					}

					if (screenState == 8)
					{
						boolean accessible = false;
						switch (MainCanvas.levelTypes[cursor])
						{

						case 0:
							if (cursor == 0 || Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][3])
								accessible = true;
							break;

						case 1:
							if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][4])
								accessible = true;
							break;

						case 2:
							if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][5])
								accessible = true;
							break;

						case 3:
							if (Level.currentLevel != -1 && Setup.profileFlags[Level.currentLevel][6])
								accessible = true;
							break;

						default:
							break;
						}

						// For a locked track the depth buffer is cleared again so the riddle model
						// draws over the cubes.
						if (!accessible)
						{
							g3d.clear(background);

							menuCamera.getTransform(transform);
							transform.get(matrixBuffer);
							matrixBuffer[3] = menuCameraOffset[0];
							matrixBuffer[7] = menuCameraOffset[1];
							matrixBuffer[11] = menuCameraOffset[2];
							transform.set(matrixBuffer);

							g3d.setCamera(menuCamera, transform);
							riddleModel.render(g3d, true);
						}
					}
				}
			}
			catch (Exception err)
			{
			}
			finally
			{
				// The target is released even after a failure, which the empty catch otherwise
				// hides.
				g3d.releaseTarget();
			}
		}

		MainCanvas.renderTimeMs += System.currentTimeMillis();
	}

	/**
	 * Closes the panel toward 0 while a change is pending, then does the pending writes and
	 * switches screens, or sets leavingMenu for a request with bit 0x8000. With no change pending
	 * it opens the panel to gridWidth, then recomputes fades, band height and fog.
	 */
	private static void updateTransition()
	{
		if (screenState != nextScreen)
		{
			if (transitionStep == 0)
			{
				if ((nextScreen & 0x8000) == 0)
				{
					// A full reset writes settings, high scores and all four profiles in one
					// loading pass, skipping the other writes this time.
					if (resetPending)
					{
						resetPending = false;
						Resources.beginLoading(6, true, false, null);
						Setup.writeSettings();
						Setup.writeHighscore();
						for (int idx = 0; idx < 4; idx++)
							Setup.writeProfile(idx);
						Resources.endLoading();
					}
					else
					{
						if (pendingDifficulty != -1)
						{
							if (!SoundManager.isSetPlaying(pendingDifficulty))
							{
								Resources.beginLoading(1, true, false, null);

								try
								{
									SoundManager.stopPlayers();
									SoundManager.playSet(pendingDifficulty);
								}
								catch (Exception err)
								{
								}

								Resources.endLoading();
							}

							SoundManager.requestPlayTrack(pendingDifficulty, true);
							pendingDifficulty = -1;
						}

						// A language change with settings to write does both; the plain language
						// check below then finds settingsChanged cleared.
						if (settingsChanged && settingsDirty)
						{
							Resources.beginLoading(1, true, false, null);
							Setup.settingsInts[11] = Level.currentLevel;
							Setup.writeSettings();
							Language.selectLanguage(Setup.settingsInts[10]);
							GameUtil.initStrings();
							loadStrings();

							Resources.endLoading();
							settingsDirty = false;
							settingsChanged = false;
						}

						if (settingsChanged)
						{
							Resources.beginLoading(1, true, false, null);
							Language.selectLanguage(Setup.settingsInts[10]);
							GameUtil.initStrings();
							loadStrings();
							Resources.endLoading();
							settingsChanged = false;
						}

						if (settingsDirty && loadRequested)
						{
							Resources.beginLoading(2, true, false, null);
							Setup.settingsInts[11] = Level.currentLevel;
							Setup.writeSettings();
							Setup.writeProfile(selectedSlot);
							Resources.endLoading();
							settingsDirty = false;
							loadRequested = false;
						}

						if (settingsDirty)
						{
							Resources.beginLoading(1, true, false, null);
							Setup.settingsInts[11] = Level.currentLevel;
							Setup.writeSettings();
							Resources.endLoading();
							settingsDirty = false;
						}

						if (saveRequested)
						{
							Resources.beginLoading(1, true, false, null);
							Setup.writeProfile(Level.currentLevel);
							Resources.endLoading();
							saveRequested = false;
						}

						if (loadRequested)
						{
							Resources.beginLoading(1, true, false, null);
							Setup.writeProfile(selectedSlot);
							Resources.endLoading();
							loadRequested = false;
						}

						if (highscoreDirty)
						{
							Resources.beginLoading(1, true, false, null);
							Setup.writeHighscore();
							Resources.endLoading();
							highscoreDirty = false;
						}
					}

					// The new screen starts on row 0, zoomed out, and is built at once.
					cursor = 0;
					screenState = nextScreen;
					cameraDistance = farDistance;
					targetDistance = farDistance;

					setupScreen();
				}
				else
					leavingMenu = true;
			}
			else
			{
				// Closing moves 45 per frame down to 0.
				transitionStep -= gridHeight;
				if (transitionStep < 0)
					transitionStep = 0;
			}
		}
		else if (transitionStep != gridWidth)
		{
			if (transitionStep < gridWidth)
				transitionStep += gridHeight;
			if (transitionStep > gridWidth)
				transitionStep = gridWidth;
		}

		// The first half of the slide drives fadeInverse and the second fadeAlpha, both through
		// GameUtil.evalPolynomial.
		if (transitionStep > 128)
		{
			fadeInverse = 256;
			fadeAlpha = GameUtil.evalPolynomial(transitionStep - 128);
		}
		else
		{
			fadeAlpha = 0;
			fadeInverse = GameUtil.evalPolynomial(transitionStep << 1);
		}

		// A fully open 200 panel gives a band of 256 * 216 >> 8 = 216.
		bandHeight = fadeAlpha * (screenTable[screenState][0] + 16) >> 8;

		// Flag 8 ties the fog range to highlight; other screens use the full range.
		if ((screenTable[screenState][1] & 8) != 0)
			setFogDensity(highlight / 256.0f);
		else
			setFogDensity(1.0f);
	}

	/**
	 * Fraction 1 gives fog from 21 to 31, 0.5 gives 11 to 16.
	 */
	private static void setFogDensity(float fraction)
	{
		fog.setLinear(1.0f + 20.0f * fraction, 1.0f + 30.0f * fraction);
	}

	private static void startCup()
	{
		Level.startCup(Level.rewardLevel);
	}

	/**
	 * With true, copies the current settings into the row values; with false, writes the row
	 * values back, applying volume and music changes at once.
	 */
	private static void syncRowValues(boolean toScreenValues)
	{
		if (toScreenValues)
		{
			for (int idx = 0; idx < activeRowValues.length; idx++)
			{
				if (activeRowTypes[idx] != -1)
				{
					if (activeRowTypes[idx] != 0)
					{
						if (activeRowKeys[idx] != -1)
							activeRowValues[idx] = Setup.settingsInts[activeRowKeys[idx]];
					}
					else if (activeRowKeys[idx] != -1)
					{
						if (Setup.settingsBools[activeRowKeys[idx]])
							activeRowValues[idx] = 1;
						else
							activeRowValues[idx] = 0;
					}
				}
			}
		}
		else
		{
			for (int idx = 0; idx < activeRowValues.length; idx++)
			{
				if (activeRowTypes[idx] != -1 && activeRowTypes[idx] != 5)
				{
					if (activeRowTypes[idx] != 0)
					{
						Setup.settingsInts[activeRowKeys[idx]] = activeRowValues[idx];

						if (activeRowTypes[idx] == 1)
						{
							switch (activeRowKeys[idx])
							{
							case 9:
								SoundManager.setMasterVolume(activeRowValues[idx]);
								break;

							default:
								break;
							}
						}
					}
					else
					{
						// The music reacts only when the toggle actually changed.
						boolean wasEnabled = Setup.settingsBools[activeRowKeys[idx]];
						if (activeRowValues[idx] != 0)
							Setup.settingsBools[activeRowKeys[idx]] = true;
						else
							Setup.settingsBools[activeRowKeys[idx]] = false;

						if (Setup.settingsBools[activeRowKeys[idx]] != wasEnabled)
						{
							switch (activeRowKeys[idx])
							{
							case 13:
								if (Setup.settingsBools[activeRowKeys[idx]])
									SoundManager.requestPlayTrack(0, true);
								else
									SoundManager.startFade(16);
								break;

							default:
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Moves each cube by phase: above 3 it sits at the target, from 3 to 2 it eases from target to
	 * start, from 2 to 1 it rests at the start, and below 1 it eases back out; below 0 it picks
	 * new points.
	 */
	private static void updateCards()
	{
		if (cardModels != null)
		{
			for (int idx = 0; idx < cardModels.length; idx++)
			{
				int target = idx * 3;

				if (cardProgress[idx] > 3.0f)
				{
					cardModels[idx].offset[0] = cardTargets[target + 0];
					cardModels[idx].offset[1] = cardTargets[target + 1];
					cardModels[idx].offset[2] = cardTargets[target + 2];
				}
				else if (cardProgress[idx] > 2.0f)
				{
					// The ease argument runs from 1 down to 0 as progress drops from 3 to 2.
					float alpha = GameUtil.cubicEase(cardProgress[idx] - 2.0f);
					cardModels[idx].offset[0] = cardStarts[target + 0] + (cardTargets[target + 0] - cardStarts[target + 0]) * alpha;
					cardModels[idx].offset[1] = cardStarts[target + 1] + (cardTargets[target + 1] - cardStarts[target + 1]) * alpha;
					cardModels[idx].offset[2] = cardStarts[target + 2] + (cardTargets[target + 2] - cardStarts[target + 2]) * alpha;
				}
				else if (cardProgress[idx] > 1.0f)
				{
					cardModels[idx].offset[0] = cardStarts[target + 0];
					cardModels[idx].offset[1] = cardStarts[target + 1];
					cardModels[idx].offset[2] = cardStarts[target + 2];
				}
				else
				{
					// The argument rises from 0 to 1 as progress drops from 1 to 0.
					float alpha = GameUtil.cubicEase(1.0f - cardProgress[idx]);
					cardModels[idx].offset[0] = cardStarts[target + 0] + (cardTargets[target + 0] - cardStarts[target + 0]) * alpha;
					cardModels[idx].offset[1] = cardStarts[target + 1] + (cardTargets[target + 1] - cardStarts[target + 1]) * alpha;
					cardModels[idx].offset[2] = cardStarts[target + 2] + (cardTargets[target + 2] - cardStarts[target + 2]) * alpha;
				}

				cardProgress[idx] -= 0.02f;
				if (cardProgress[idx] < 0.0f)
				{
					float radius = 200.0f;
					// A new target lies 200 out on a random bearing with a random height, near the
					// far end of the fog.
					float azimuth = GameUtil.randomSignedFloat() * 3.1415927f * 2.0f;
					float polar = GameUtil.randomSignedFloat() * 3.1415927f;

					int offsetA = Main.random.nextInt() & 3;
					int offsetB = Main.random.nextInt() & 3;
					int offsetC = Main.random.nextInt() & 3;

					cardTargets[target + 0] = (float) Math.sin(azimuth) * radius;
					cardTargets[target + 1] = (float) Math.sin(polar) * radius;
					cardTargets[target + 2] = (float) Math.cos(azimuth) * radius;

					// Starts snap to a grid: nextInt() & 3 gives 0..3, mapped by (n - 1.5) * 2 to
					// -3, -1, 1 or 3.
					cardStarts[target + 0] = (offsetA - 1.5f) * 2.0f;
					cardStarts[target + 1] = (offsetB - 1.5f) * 2.0f;
					cardStarts[target + 2] = (offsetC - 1.5f) * 2.0f;

					// The next cycle starts at 3 plus a quarter of GameUtil.randomUnitFloat, about
					// 150 frames at 0.02 per frame.
					cardProgress[idx] = 3.0f + GameUtil.randomUnitFloat() * 0.25f;
				}

				cardModels[idx].updateTransform();
			}
		}
	}

	/**
	 * Builds the cube model from the static arrays: 16-bit positions scaled by 0.1 to a 2-unit
	 * cube, 8-bit normals, one strip per face and an orange shiny material.
	 */
	private static SceneMesh createCardModel()
	{
		SceneMesh model = new SceneMesh(1);
		model.scale = 0.1f;
		// A component size of 2 stores positions as shorts and 1 stores normals as bytes, matching
		// the array types.
		model.positionArray = new VertexArray(vertexPositions.length / 3, 3, 2);
		model.positionArray.set(0, vertexPositions.length / 3, vertexPositions);
		model.normalArray = new VertexArray(vertexNormals.length / 3, 3, 1);
		model.normalArray.set(0, vertexNormals.length / 3, vertexNormals);
		model.vertexBuffer = new VertexBuffer();
		model.vertexBuffer.setPositions(model.positionArray, model.scale, null);
		model.vertexBuffer.setNormals(model.normalArray);
		// Index 0 makes the strips take vertices in order from the start.
		model.indexBuffers[0] = new TriangleStripArray(0, stripLengths);

		model.materials[0] = new Material();
		model.materials[0].setColor(Material.AMBIENT, accentColor);
		model.materials[0].setColor(Material.DIFFUSE, accentColor);
		model.materials[0].setColor(Material.SPECULAR, colorLight);
		model.materials[0].setColor(Material.EMISSIVE, colorDim);
		model.materials[0].setShininess(100.0f);

		model.appearances[0] = new Appearance();
		if (model.materials[0] != null)
			model.appearances[0].setMaterial(model.materials[0]);

		model.mesh = new Mesh(model.vertexBuffer, model.indexBuffers, model.appearances);
		model.computeBoundingRadius(vertexPositions, vertexPositions.length / 3);

		return model;
	}
}
