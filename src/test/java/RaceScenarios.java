import java.util.Random;

/**
 * Race scenarios, played in the emulator: each mode from its menu entry to its end, and the weapons on a race held
 * still. What is only waiting is shortened (no frame delay while nothing is checked, the last lap set, the arena
 * clock moved on); the finish, the results, the records and the way back to the menu run through the game's code.
 */
public class RaceScenarios extends GameDriver {
    /**
     * The values of GameMenu.screenState that the scenarios wait for.
     */
    static final int MAIN = 1, DEBUG = 9, TRACKS = 8, MODES = 12, CUPS = 14, STANDINGS = 15, POINTS = 17,
            NEXT_TRACK = 18, QUIT_CUP = 19, CUP_RESULT = 20, UNLOCK = 22, MESSAGE = 26, PROFILES = 23, PROFILE = 24,
            NAME = 25, RESUME_CUP = 28, ARENAS = 33, HELP = 38;

    /**
     * ActorItem.type values that the scenarios search for and count.
     */
    static final int ROCKET = 58627, MINE = 30980, PICKUP = 513, PAD = 2, DEBRIS = 30726, SPARK = 71687;

    // ---- menus, keys

    // a key press the game sees: held for two of its frames, then up for two
    static void press(int key) {
        MainCanvas.instance.keyPressed(key);
        // Held two frames so that at least one frame reads the key down; two frames up so that the
        // next press is a fresh one.
        frames(2);
        MainCanvas.instance.keyReleased(key);
        frames(2);
    }

    // the menu on the screen, its slide-in over and taking keys
    static void expectScreen(int screen, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Waits until the menu is both shown and targeted, its slide-in has reached gridWidth and
        // no fade is running; keys sent earlier can reach the wrong screen.
        while (!(MainCanvas.state == MainCanvas.STATE_MENU && MainCanvas.nextState == MainCanvas.STATE_MENU
                && GameMenu.screenState == screen && GameMenu.nextScreen == screen
                && GameMenu.transitionStep == GameMenu.gridWidth && !MainCanvas.isFading())) {
            check(System.currentTimeMillis() < end, "screen " + screen + " not reached");
            sleep(10);
        }
        // Some more time before keys follow, shorter when frames run undelayed.
        sleep(GameScene.recording ? 20 : 80);
    }

    // from the first start: Play with no profile, a profile named ACE made and used, on to the mode screen
    static void newPlayer() {
        start();
        press(FIRE);
        expectScreen(MESSAGE, 8000);
        press(FIRE);
        expectScreen(PROFILES, 8000);
        // First profile slot, then the entry below it, which opens the name screen.
        press(FIRE);
        expectScreen(PROFILE, 8000);
        press(DOWN);
        press(FIRE);
        expectScreen(NAME, 8000);
        // The keys up to the next screen type the name ACE; changing them changes the name the
        // results expect.
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(UP);
        press(FIRE);
        expectScreen(PROFILE, 8000);
        // FIRE uses the new profile and goes on from Play.
        press(FIRE);
        expectScreen(MODES, 8000);
    }

    // the start up to the main menu with no frame delay: the logos skipped (1, 1, 2), the language (first start
    // only) and the sound question answered with FIRE
    static void start() {
        // The logos and loading run without a frame delay until the loader state is reached.
        fast(true);
        long end = System.currentTimeMillis() + 30000;
        while (MainCanvas.state != MainCanvas.STATE_LOAD_ASSETS) {
            check(System.currentTimeMillis() < end, "no start");
            sleep(10);
        }
        press('1');
        press('1');
        press('2');
        while (!(MainCanvas.state == MainCanvas.STATE_MENU && GameMenu.screenState == MAIN)) {
            check(System.currentTimeMillis() < end, "no main menu");
            // Screens 35 and 13 are the two start questions; either may come or not, so each one
            // is answered only when it shows.
            if (MainCanvas.state == MainCanvas.STATE_MENU && (GameMenu.screenState == 35 || GameMenu.screenState == 13)) {
                expectScreen(GameMenu.screenState, 8000);
                press(FIRE);
            }
            sleep(10);
        }
        expectScreen(MAIN, 8000);
    }

    static void down(int n) {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
    }

    // ---- the race

    static AiKart kart(int i) {
        return (AiKart) GameScene.sprites[i];
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            // The race state, race time, canvas state and menu screen are added to show where a
            // scenario stood.
            throw new IllegalStateException(what + "; race state " + GameScene.gameState + ", time " + GameScene.getRaceTime()
                    + ", state " + MainCanvas.state + ", screen " + GameMenu.screenState);
        }
    }

    // no frame delay (the benchmark's switch; the race loader clears it): the game runs thousands of frames a
    // second while it is only waited for
    static void fast(boolean on) {
        GameScene.recording = on;
    }

    // the race loaded (its loader done)
    static void raceLoaded() {
        long end = System.currentTimeMillis() + 30000;
        while (MainCanvas.state != MainCanvas.STATE_GAME || GameScene.sprites == null) {
            check(System.currentTimeMillis() < end, "no race");
            sleep(10);
        }
    }

    // the race loaded and running (GO): the instruction boxes closed with FIRE as a player does, the intro sweep
    // skipped with FIRE, the countdown
    static void untilGo() {
        raceLoaded();
        // With the frame delay back, the boxes and the countdown run at game speed.
        fast(false);
        long end = System.currentTimeMillis() + 60000;
        while (GameScene.gameState != GameScene.STATE_RACE) {
            check(System.currentTimeMillis() < end, "no GO");
            // FIRE only when a box has fully faded in (alpha 256), or in the intro (state 0) with
            // no box and the hint faded out; earlier presses may be lost.
            if (GameScene.messageActive && GameScene.hintAlpha == 256
                    || GameScene.gameState == 0 && !GameScene.messageActive && GameScene.hintAlpha == 0) {
                press(FIRE);
            }
            sleep(5);
        }
        fast(false);
    }

    static void waitRace(int gameState, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameScene.gameState != gameState) {
            check(System.currentTimeMillis() < end, "race state " + gameState + " not reached");
            sleep(5);
        }
    }

    // the race held (the pause the pause key gives, its fade-in skipped) and let go again (its fade-out one frame)
    static void freeze() {
        GameScene.setPaused(true);
        // 256 is a fully faded-in pause, so the race is held from the next frame.
        GameScene.pauseFade = 256;
        frames(1);
    }

    static void thaw() {
        GameScene.setPaused(false);
        GameScene.pauseFade = 32;
        long end = System.currentTimeMillis() + 5000;
        // The fade-out counts down to 0; until then the race has not gone on.
        while (GameScene.pauseFade != 0) {
            check(System.currentTimeMillis() < end, "no resume");
            sleep(1);
        }
    }

    static void frames(int n) {
        int start = MainCanvas.frameCounter;
        long end = System.currentTimeMillis() + 20000;
        // Counted in game frames, not time; no new frame for 20 seconds means the loop has
        // stopped.
        while (MainCanvas.frameCounter - start < n) {
            check(System.currentTimeMillis() < end, "the game loop stands");
            sleep(1);
        }
    }

    // n frames of the running race, then held again
    static void run(int n) {
        thaw();
        frames(n);
        freeze();
    }

    // the pause key: the race held, the pause menu up
    static void openPause() {
        press(SOFT_RIGHT);
        long end = System.currentTimeMillis() + 5000;
        // Both paused and fully faded in, so the menu keys that follow reach the pause menu.
        while (!GameScene.paused || GameScene.pauseFade < 256) {
            check(System.currentTimeMillis() < end, "no pause menu");
            sleep(5);
        }
    }

    // an item of the pause menu: 0 Continue, 1 Quit (Retire in a cup)
    static void pauseMenu(int item) {
        openPause();
        if (item == 1) {
            press(DOWN);
        }
        press(FIRE);
    }

    // FIRE on the results (or a pause-menu choice made): back to the menu's screen
    static void leave(int screen) {
        press(FIRE);
        fast(true);
        expectScreen(screen, 20000);
    }

    static void holdKey(int key, int n) {
        thaw();
        MainCanvas.instance.keyPressed(key);
        frames(n);
        MainCanvas.instance.keyReleased(key);
        freeze();
    }

    // the player drives on the AI's own driving, as the game does after the finish
    static void autopilot(AiKart k) {
        // The AI's driving starts from the segment ahead and lane 1, where the pod is, and kind
        // 2050 hands the pod to it.
        k.nextSegment = k.segmentAhead;
        k.lane = 1;
        k.kind = 2050;
    }

    // after every racer's first crossing of the line: each of them 'laps' crossings from the finish
    static void lapsToGo(int[] laps) {
        long end = System.currentTimeMillis() + 60000;
        for (int i = 0; i < laps.length; i++) {
            // The lap counts below assume that each racer has crossed the line once.
            while (kart(i).lapCount < 1) {
                check(System.currentTimeMillis() < end, "racer " + i + " did not start");
                sleep(5);
            }
        }
        freeze();
        // the HUD and the live ranking, against the order of laps and the way along the track, sampled where no two
        // racers run level: there the game's measure, the way to the next segment's start, may order them either way
        while (racersLevel() && System.currentTimeMillis() < end) {
            run(1);
        }
        int[] expected = {0, 1, 2, 3};
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                // A swap sort by progress, highest first; the ranking should show this order.
                if (progress(kart(expected[j])) > progress(kart(expected[i]))) {
                    int t = expected[i];
                    expected[i] = expected[j];
                    expected[j] = t;
                }
            }
        }
        result("hud", decode(GameScene.lapCounterText) + " " + decode(GameScene.positionText) + " ranking "
                + list(Level.slotIds) + " expected " + list(expected) + " time " + decode(GameScene.timeText) + " lap "
                + (GameScene.getRaceTime() - kart(0).lapStartTime));
        for (int i = 0; i < laps.length; i++) {
            // For example, lapsTotal 4 and laps 1 give lapCount 3: one crossing to go.
            kart(i).lapCount = Level.lapsTotal - laps[i];
        }
        thaw();
    }

    // two racers within 3 units of each other's progress
    static boolean racersLevel() {
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                // 3 units of progress; on a lap boundary the 100000 per lap keeps the difference
                // large.
                if (Math.abs(progress(kart(i)) - progress(kart(j))) < 3) {
                    return true;
                }
            }
        }
        return false;
    }

    static int progress(AiKart k) {
        // Laps weigh 100000; with at most 64 segments, along stays far below that, so a lap always
        // outranks any distance within it.
        return k.lapCount * 100000 + along(k);
    }

    // a racer placed still on a lane of a segment, facing along the track
    static void park(AiKart k, int segment, int lane) {
        // 3 units above the segment, the height the racers are placed at.
        k.placeOnSegment(segment, new int[]{0, GameUtil.toFixed(3f), 0}, lane);
        k.heading = GameUtil.getAngleOfIndex(segment);
        k.turnRate = 0f;
        for (int i = 0; i < 3; i++) {
            k.velocity[i] = 0;
        }
        // Timers from earlier hits, boosts, shields and items are cleared, so a check sees only
        // its own effect.
        k.slideTimer = 0;
        k.spinTimer = 0;
        k.boostTimer = 0;
        k.driftTimer = 0;
        k.turboTimer = 0;
        k.pendingAction = 0;
    }

    // no items on the track but the boost pads and the gate, and none placed while the checks run
    static void clearItems() {
        // Sprites 0..3 are the racers; items start at 4.
        for (int i = 4; i < GameScene.sprites.length; i++) {
            Actor a = GameScene.sprites[i];
            // Only PAD and type 131080 stay.
            if (a instanceof ActorItem && ((ActorItem) a).type != PAD && ((ActorItem) a).type != 131080) {
                ((ActorItem) a).setActive(false);
            }
        }
        GameScene.announceTimer = 1 << 30;
    }

    static int active(int type) {
        int n = 0;
        for (int i = 4; i < GameScene.sprites.length; i++) {
            Actor a = GameScene.sprites[i];
            if (a instanceof ActorItem && ((ActorItem) a).type == type && a.enabled) {
                n++;
            }
        }
        return n;
    }

    // frames until the item is gone (hit, exploded or timed out)
    static int flight(ActorItem item, int max) {
        thaw();
        int start = MainCanvas.frameCounter;
        // It stops at max frames even if the item is still there; the count returned can pass max
        // by the frames of one sleep.
        while (item.enabled && MainCanvas.frameCounter - start < max) {
            sleep(1);
        }
        freeze();
        return MainCanvas.frameCounter - start;
    }

    // GameUtil.encodeTextWrapped: from [2] a glyph per entry (index << 8 | advance); 0x80000 marks spaces and
    // line breaks, 0x40000 blinking text, CODE_END the end
    static String decode(int[] encoded) {
        String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"/?!'()";
        StringBuffer s = new StringBuffer();
        for (int i = 2; encoded != null && i < encoded.length && encoded[i] != GameUtil.CODE_END; i++) {
            // The blink bit is dropped first, so blinking text reads like plain text.
            int c = encoded[i] & ~0x40000;
            // The glyph index is bits 8..15; the table's order must be the font's order, and an
            // index past its 46 characters throws.
            s.append((c & 0x80000) == 0 ? glyphs.charAt(c >> 8 & 0xFF) : ' ');
        }
        return s.toString();
    }

    static String results() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < GameScene.resultLines.length; i++) {
            if (GameScene.resultLines[i] != null) {
                s.append(i > 0 ? "|" : "").append(decode(GameScene.resultLines[i]));
            }
        }
        return s.toString();
    }

    static String list(int[] values) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            s.append(i > 0 ? "," : "").append(values[i]);
        }
        return s.toString();
    }

    static int distance(Actor a, Actor b) {
        int[] d = new int[3];
        GameUtil.subtractFixed(a.position, b.position, d);
        // Whole units, truncated: 1.9 units reads 1.
        return GameUtil.lengthFixed(d) >> 16;
    }

    // progress along the track in units: segment base distance plus the way into the segment
    static int along(Actor a) {
        Segment s = LevelLoader.segments[a.segment];
        int[] d = new int[3];
        GameUtil.subtractFixed(a.position, s.base, d);
        // Ten per segment index plus the way along the segment in whole units; for example,
        // segment 30 at its base gives 300.
        return a.segment * 10 + (GameUtil.dotFixed(d, s.direction) >> 16);
    }

    // how far the camera stands ahead of the pod
    static float cameraAhead(Actor pod) {
        float[] camera = new float[3];
        SceneRenderer.getCamera().getTranslation(camera);
        // The camera offset projected on the pod's facing: positive ahead, negative behind.
        return (camera[0] - GameUtil.fixedToFloat(pod.position[0])) * GameUtil.fixedToFloat(pod.facing[0])
                + (camera[2] - GameUtil.fixedToFloat(pod.position[2])) * GameUtil.fixedToFloat(pod.facing[2]);
    }

    // ---- the modes

    // Play, single race, a locked track refused, the first track: intro, countdown, controls, pause, the laps, the
    // finish, results and records, the unlock notice, the main menu
    public static void singleRace() {
        newPlayer();
        press(FIRE);
        expectScreen(TRACKS, 8000);
        // The second track is locked: FIRE there must leave the menu where it was.
        press(RIGHT);
        press(FIRE);
        // Time for a transition to start if FIRE had been taken.
        sleep(800);
        result("lockedTrackStays", Boolean.valueOf(GameMenu.screenState == TRACKS && GameMenu.nextScreen == TRACKS
                && MainCanvas.nextState == MainCanvas.STATE_MENU));
        press(LEFT);
        press(FIRE);
        raceLoaded();
        int intro = GameScene.gameState;
        long end = System.currentTimeMillis() + 30000;
        while (GameScene.gameState != 1) {
            check(System.currentTimeMillis() < end, "no countdown");
            if (GameScene.messageActive && GameScene.hintAlpha == 256) {
                press(FIRE);
            }
            sleep(10);
        }
        // Read while the countdown runs, in hundredths, to show that the intro sweep has moved the
        // camera.
        int sweep = (int) (GameScene.cameraAngle * 100);
        // FIRE held 300 ms in the countdown fills the start bar; it is read before the release.
        MainCanvas.instance.keyPressed(FIRE);
        sleep(300);
        int bar = GameScene.barProgress;
        MainCanvas.instance.keyReleased(FIRE);
        untilGo();
        result("mode", GameScene.gameMode + " intro " + intro + " sweep " + sweep + " bar " + bar + " racers " + kart(1).kind
                + kart(2).kind + kart(3).kind);
        AiKart me = kart(0);
        // accelerate ('8'), steer (arrows), look back ('9') as the default control settings map them
        freeze();
        int[] from = {me.position[0], me.position[1], me.position[2]};
        int[] forward = {me.facing[0], me.facing[1], me.facing[2]};
        holdKey('8', 15);
        int[] moved = new int[3];
        GameUtil.subtractFixed(me.position, from, moved);
        // More than one unit along the starting facing, and bouncing.
        result("accelerates", Boolean.valueOf(GameUtil.dotFixed(moved, forward) > GameUtil.toFixed(1f) && me.bounce > 0));
        float heading = me.heading;
        holdKey(LEFT, 5);
        float left = me.heading - heading;
        heading = me.heading;
        holdKey(RIGHT, 5);
        float right = me.heading - heading;
        result("steers", ((left > 0f ? "left+" : "left-") + (right < 0f ? " right-" : " right+")));
        float behind = cameraAhead(me);
        thaw();
        MainCanvas.instance.keyPressed('9');
        frames(3);
        // Two samples a frame apart and the larger kept, since the camera may still be swinging
        // round.
        float looking = cameraAhead(me);
        frames(1);
        looking = Math.max(looking, cameraAhead(me));
        MainCanvas.instance.keyReleased('9');
        result("lookBack", "camera behind " + (behind < 0f) + ", looking back ahead " + (looking > 0f));
        // the pause key holds the race; Continue lets it go on
        press(SOFT_RIGHT);
        // The pause fades in first; the race time must then stand still over the next 400 ms.
        sleep(600);
        long held = GameScene.getRaceTime();
        sleep(400);
        result("pauseHolds", GameScene.paused + " " + (GameScene.getRaceTime() == held));
        // DOWN and UP return the cursor to Continue, so the menu is shown to take keys.
        press(DOWN);
        press(UP);
        press(FIRE);
        sleep(800);
        result("continues", GameScene.paused + " " + (GameScene.getRaceTime() > held));
        // the rest of the race on the AI's driving: the player one crossing from the finish, the others two
        autopilot(me);
        // The player is one crossing out and the rest two, so the player finishes first and
        // unlocks.
        lapsToGo(new int[]{1, 2, 2, 2});
        fast(true);
        waitRace(GameScene.STATE_FINISH, 60000);
        result("finish", "first " + Level.finishOrder[0] + " unlocked " + Level.unlocked + " autopilot " + me.kind
                + " record " + GameScene.newRecord + " best " + Level.roundBestMs + " highscore "
                + Setup.highscoreScores1[0] + " " + Setup.highscoreNames1[0]);
        end = System.currentTimeMillis() + 60000;
        // After the player finishes, the others still drive until the fourth crossing.
        while (!Level.completed && System.currentTimeMillis() < end) {
            sleep(20);
        }
        fast(false);
        result("order", list(Level.finishOrder) + " " + results());
        leave(UNLOCK);
        press(FIRE);
        expectScreen(MAIN, 8000);
        // Flags 0, 3 and 9: the championship, the bronze cup and the jukebox.
        boolean[] flags = Setup.profileFlags[Level.currentLevel];
        result("unlocks", flags[0] + " " + flags[3] + " " + flags[9]);
    }

    // the racers placed still before the line, in the order given, each one crossing from the finish; let go
    static void finishInOrder(int[] order) {
        freeze();
        clearItems();
        int last = LevelLoader.segments.length - 1;
        for (int place = 0; place < 4; place++) {
            AiKart k = kart(order[place]);
            // Three segments apart, counted back from the last segment: the first place is nearest
            // the line and crosses first.
            park(k, last - 3 * place, 1);
            autopilot(k);
            k.lapCount = Level.lapsTotal - 1;
        }
        thaw();
        fast(true);
        long end = System.currentTimeMillis() + 60000;
        while (!Level.completed) {
            check(System.currentTimeMillis() < end, "race not over");
            sleep(10);
        }
        fast(false);
    }

    static String cup() {
        return "count " + Level.rewardCount + " points " + list(Level.bonusScores) + " scores " + list(Level.scores);
    }

    // championship, first part: cup select, the first race, its points and standings, quit with the save
    public static void cupStart() {
        newPlayer();
        // what a won single race on a bronze track unlocks: the championship, the bronze cup, the jukebox
        Setup.profileFlags[Level.currentLevel][0] = true;
        Setup.profileFlags[Level.currentLevel][3] = true;
        Setup.profileFlags[Level.currentLevel][9] = true;
        // The mode screen is left and entered again after the flags change.
        press(SOFT_RIGHT);
        expectScreen(MAIN, 8000);
        press(FIRE);
        expectScreen(MODES, 8000);
        press(DOWN);
        press(FIRE);
        expectScreen(CUPS, 8000);
        press(FIRE);
        expectScreen(STANDINGS, 8000);
        press(FIRE);
        expectScreen(NEXT_TRACK, 8000);
        press(FIRE);
        untilGo();
        result("mode", Integer.valueOf(GameScene.gameMode));
        finishInOrder(new int[]{0, 2, 1, 3});
        result("race1", "order " + list(Level.finishOrder) + " " + cup());
        leave(POINTS);
        result("points1", cup());
        press(FIRE);
        expectScreen(STANDINGS, 8000);
        press(SOFT_RIGHT);
        expectScreen(QUIT_CUP, 8000);
        press(FIRE);
        expectScreen(MAIN, 8000);
        int[] saved = Setup.profileScores[Level.currentLevel];
        result("saved", saved[5] + " " + saved[6] + " " + saved[7] + " " + saved[8] + "," + saved[9] + "," + saved[10]
                + "," + saved[11]);
    }

    // championship, after a restart: Play offers the saved cup, resumed; a race retired from the pause menu, two
    // won; the cup result, the unlocks, the main menu
    public static void cupResume() {
        start();
        press(FIRE);
        expectScreen(RESUME_CUP, 8000);
        press(FIRE);
        expectScreen(STANDINGS, 8000);
        result("resumed", GameMenu.pendingAction + " " + cup());
        press(FIRE);
        expectScreen(NEXT_TRACK, 8000);
        press(FIRE);
        untilGo();
        openPause();
        int[] live = new int[4];
        // The live ranking as it stood before retiring, to compare with the finish order that
        // retiring gives.
        System.arraycopy(Level.slotIds, 0, live, 0, 4);
        press(DOWN);
        press(FIRE);
        fast(true);
        expectScreen(POINTS, 20000);
        result("retired", "live " + list(live) + " order " + list(Level.finishOrder) + " " + cup());
        // Races 3 and 4; race 2 was the one retired.
        for (int race = 3; race <= 4; race++) {
            press(FIRE);
            expectScreen(STANDINGS, 8000);
            press(FIRE);
            expectScreen(NEXT_TRACK, 8000);
            press(FIRE);
            untilGo();
            finishInOrder(new int[]{0, 3, 2, 1});
            leave(POINTS);
            result("race" + race, "track " + MainCanvas.currentLevelIndex + " " + cup());
        }
        press(FIRE);
        expectScreen(STANDINGS, 8000);
        press(FIRE);
        expectScreen(CUP_RESULT, 8000);
        result("champion", Level.sortOrder[0] + " " + list(Level.sortedScores) + " record " + Setup.highscoreScores2[0]
                + " " + Setup.highscoreNames2[0]);
        press(FIRE);
        expectScreen(UNLOCK, 8000);
        press(FIRE);
        expectScreen(MAIN, 8000);
        boolean[] flags = Setup.profileFlags[Level.currentLevel];
        result("unlocks", flags[1] + " " + flags[4] + " " + flags[10] + " saved " + Setup.profileScores[Level.currentLevel][5]);
    }

    // time attack: the start sets the deadline, the lap to the finish extends it, sets the record and unlocks; a
    // second run runs out of time
    public static void timeAttack() {
        newPlayer();
        Setup.profileFlags[Level.currentLevel][1] = true;
        press(SOFT_RIGHT);
        expectScreen(MAIN, 8000);
        for (int run = 1; run <= 2; run++) {
            press(FIRE);
            expectScreen(MODES, 8000);
            down(2);
            press(FIRE);
            expectScreen(TRACKS, 8000);
            press(FIRE);
            untilGo();
            AiKart me = kart(0);
            // In time attack, rival slots 1 and 3 stay empty.
            result("racers" + run, GameScene.gameMode + " " + (GameScene.sprites[1] == null) + (GameScene.sprites[3] == null));
            autopilot(me);
            long end = System.currentTimeMillis() + 30000;
            while (!me.lapStarted) {
                check(System.currentTimeMillis() < end, "no start");
                sleep(5);
            }
            freeze();
            long start = me.lapStartTime;
            result("deadline" + run, (GameScene.deadlineMs - start) + " bonus " + GameScene.lapBonusMs);
            if (run == 1) {
                // Run 1 goes to the last lap and finishes; run 2 has its deadline cut to 500 ms,
                // so it runs out.
                me.lapCount = Level.lapsTotal - 1;
            } else {
                GameScene.deadlineMs = GameScene.getRaceTime() + 500;
            }
            thaw();
            fast(true);
            waitRace(GameScene.STATE_FINISH, 60000);
            fast(false);
            result("extended" + run, (GameScene.deadlineMs - start) + " lap " + me.lapCount);
            // Time for the results to be written before they are read.
            sleep(300);
            result("end" + run, "unlocked " + Level.unlocked + " completed " + Level.completed + " record "
                    + GameScene.newRecord + " best " + Level.roundBestMs + " highscore " + Setup.highscoreScores1[0]
                    + " " + results());
            if (run == 1) {
                leave(UNLOCK);
                result("unlocks", Setup.profileFlags[Level.currentLevel][7] + " " + Setup.profileFlags[Level.currentLevel][12]);
                press(FIRE);
                expectScreen(MAIN, 8000);
            } else {
                leave(MAIN);
            }
        }
    }

    // arena: arena select, the hunters, two minutes (the clock moved on), a kill scored, the arena record
    public static void arena() {
        newPlayer();
        Setup.profileFlags[Level.currentLevel][2] = true;
        down(3);
        press(FIRE);
        expectScreen(ARENAS, 8000);
        press(FIRE);
        untilGo();
        AiKart me = kart(0);
        freeze();
        result("arena", GameScene.gameMode + " hunters " + kart(1).kind + kart(2).kind + kart(3).kind + " clock "
                + (GameScene.deadlineEndMs - GameScene.getRaceTime()) + " segments " + LevelLoader.segments.length);
        autopilot(me);
        thaw();
        sleep(1000);
        freeze();
        // a rocket of the player's: a hunter on its last energy destroyed
        AiKart prey = kart(1);
        // Energy 1 so the hit destroys it, no shield (spinTimer 0), and score 2 so the lost point
        // shows.
        prey.energy = 1;
        prey.spinTimer = 0;
        prey.score = 2;
        int before = me.score;
        GameScene.fireProjectile(ROCKET, 0, me);
        ActorItem rocket = GameScene.findActive(ROCKET);
        rocket.triggered = true;
        rocket.marked = true;
        prey.onCollide(rocket);
        result("kill", (me.score - before) + " prey " + prey.score + " dead " + prey.dead);
        // The two-minute clock cut to one second from now.
        GameScene.deadlineEndMs = GameScene.getRaceTime() + 1000;
        thaw();
        waitRace(GameScene.STATE_FINISH, 30000);
        sleep(300);
        int[] scores = new int[4];
        for (int i = 0; i < 4; i++) {
            scores[i] = kart(i).score;
        }
        result("end", "completed " + Level.completed + " scores " + list(scores) + " record " + GameScene.newRecord
                + " highscore " + Setup.highscoreScores3[Level.trackClass] + " " + Setup.highscoreNames3[Level.trackClass]
                + " lines " + results());
        leave(MAIN);
    }

    // the tutorial from Help: its steps one after another with FIRE, back to Help
    public static void tutorial() {
        start();
        down(2);
        press(FIRE);
        expectScreen(HELP, 8000);
        down(3);
        press(FIRE);
        untilGo();
        result("mode", GameScene.gameMode + " racers " + (GameScene.sprites[1] == null) + " player " + kart(0).kind);
        StringBuffer steps = new StringBuffer();
        long end = System.currentTimeMillis() + 60000;
        int step = 0;
        while (MainCanvas.nextState == MainCanvas.STATE_GAME && System.currentTimeMillis() < end) {
            sleep(100);
            if (GameScene.helpStep != step && MainCanvas.nextState == MainCanvas.STATE_GAME) {
                step = GameScene.helpStep;
                Actor focus = GameScene.sprites[GameScene.focusIndex];
                steps.append(step).append(':').append(decode(GameScene.message2)).append(':')
                        .append(focus instanceof ActorItem ? ((ActorItem) focus).type + "/" + ((ActorItem) focus).tier : "pod")
                        .append(' ');
            }
            press(FIRE);
        }
        result("steps", steps.toString().trim());
        fast(true);
        expectScreen(HELP, 20000);
        result("assistRestored", Boolean.valueOf(Setup.settingsBools[8] == GameScene.savedAssist));
    }

    // the main menu left idle: the demo race drives itself; a key ends it
    public static void demo() {
        start();
        // The idle clock moved 89 seconds back, so the main menu starts the demo without the real
        // wait.
        GameUtil.sequenceTimestamp -= 89000;
        raceLoaded();
        fast(true);
        long end = System.currentTimeMillis() + 30000;
        // past the start, and not caught in a knocked-out pod's respawn wait
        while (GameScene.getRaceTime() < 3000 || kart(0).dead) {
            check(System.currentTimeMillis() < end, "demo does not run");
            sleep(20);
        }
        result("demo", GameScene.gameMode + " drivers " + kart(0).kind + kart(1).kind + kart(2).kind + kart(3).kind
                + " moving " + (kart(0).bounce > 0));
        // Any key ends the demo; '7' is used here.
        press('7');
        fast(true);
        expectScreen(MAIN, 20000);
        result("back", Boolean.valueOf(MainCanvas.randomLevel));
    }

    // the benchmark of the debug settings: Play goes to the tracks, the race runs its frames, the score is shown
    public static void benchmark() {
        start();
        for (int run = 0; run < 2; run++) {
            // Flag 9 turns the benchmark on; flag 10 is off in the first run and on in the second.
            Setup.settingsBools[9] = true;
            Setup.settingsBools[10] = run == 1;
            press(FIRE);
            expectScreen(TRACKS, 8000);
            press(FIRE);
            raceLoaded();
            int mode = GameScene.gameMode;
            expectScreen(DEBUG, 60000);
            String shown = "";
            for (int i = 0; GameMenu.wrappedLines != null && i < GameMenu.wrappedLines.length; i++) {
                shown += decode(GameMenu.wrappedLines[i]) + "|";
            }
            result("bench" + run, mode + " score " + GameScene.recordScore + " countdown " + GameScene.countdown
                    + " shown " + shown);
            fast(true);
            press(FIRE);
            expectScreen(MAIN, 8000);
        }
        // Both are left off for any scenario that follows.
        Setup.settingsBools[9] = false;
        Setup.settingsBools[10] = false;
    }

    // ---- the weapons, on a single race held still; the racers but the player made inert (kind 2048 reads no key
    // and drives no lane), the player standing until a key is held

    public static void weapons() {
        start();
        // The profile is set straight in the tables, without the menus.
        Setup.profileNames[0] = "ACE";
        Setup.profileScores[0][0] = 1;
        Level.currentLevel = 0;
        GameMenu.pendingAction = 1024;
        MainCanvas.currentLevelIndex = 0;
        MainCanvas.setNextState(MainCanvas.STATE_GAME);
        untilGo();
        freeze();
        clearItems();
        AiKart me = kart(0), b = kart(1), c = kart(2), d = kart(3);
        b.kind = c.kind = d.kind = 2048;
        // b three segments ahead in the same lane; c and d far enough away to stay out of the
        // checks.
        park(me, 10, 1);
        park(b, 13, 1);
        park(c, 30, 0);
        park(d, 60, 2);
        run(2);

        // pickups: what each tier gives, and the pickup gone
        StringBuffer got = new StringBuffer();
        for (int tier = 1; tier <= 6; tier++) {
            // Placed on segment 20 but collected with onCollide directly, so where the pickup lies
            // does not matter.
            GameScene.placeItem(PICKUP, tier, 20, false, false);
            ActorItem item = GameScene.findActive(PICKUP);
            b.pendingAction = 0;
            b.onCollide(item);
            // "+" marks a pickup still enabled after it was collected.
            got.append(tier).append('>').append(b.pendingAction).append(item.enabled ? "+" : "").append(' ');
        }
        b.pendingAction = 0;
        result("pickups", got.toString().trim());

        // the mystery box: on class 0 the lights go out; on class 2 also reversed steering or upside down
        GameScene.placeItem(PICKUP, 7, 20, false, false);
        me.onCollide(GameScene.findActive(PICKUP));
        result("mystery0", GameScene.flashTimer + " " + Integer.toHexString(GameScene.targetLightColor) + " "
                + GameScene.lightFlashRed + " " + me.turboTimer + " " + me.pendingAction);
        Level.pickups = 2;
        for (int choice = 1; choice <= 2; choice++) {
            GameScene.resetLight();
            GameScene.flashTimer = 0;
            GameScene.tiltTimer = 0f;
            GameScene.lightFlashRed = false;
            GameScene.clearTip();
            GameScene.tipTimer = 0;
            me.turboTimer = 0;
            long seed = 0;
            // The first seed whose first nextInt() & 3 equals choice; seeded into Main.random, it
            // should make the box draw that choice.
            while ((new Random(seed).nextInt() & 3) != choice) {
                seed++;
            }
            GameScene.placeItem(PICKUP, 7, 20, false, false);
            ActorItem box = GameScene.findActive(PICKUP);
            Main.random.setSeed(seed);
            me.onCollide(box);
            result("mystery" + choice, GameScene.flashTimer + " " + Integer.toHexString(GameScene.targetLightColor) + " "
                    + GameScene.lightFlashRed + " tilt " + (int) GameScene.tiltTarget + " turbo " + me.turboTimer
                    + " tip " + decode(GameScene.tipText));
        }
        Level.pickups = 0;
        // reversed steering: LEFT turns the other way while it lasts
        GameScene.resetLight();
        GameScene.flashTimer = 0;
        GameScene.tiltTimer = 0f;
        GameScene.lightFlashRed = false;
        // A running turboTimer is what reverses the steering here; with 0 the same LEFT turns the
        // normal way.
        me.turboTimer = 100;
        float heading = me.heading;
        holdKey(LEFT, 4);
        float reversed = me.heading - heading;
        me.turboTimer = 0;
        GameScene.clearTip();
        heading = me.heading;
        holdKey(LEFT, 4);
        result("reversedSteering", (reversed < 0f) + " " + (me.heading - heading > 0f));
        park(me, 10, 1);

        // radar and rocket warning: a rival beside the player; a rocket after the player
        park(b, 11, 0);
        run(2);
        String radar = GameScene.rivalInSight + " " + GameScene.missileIncoming;
        // Then b moves behind the player, so its rocket chases the player.
        park(b, 8, 1);
        GameScene.fireProjectile(ROCKET, 0, b);
        ActorItem chaser = GameScene.findActive(ROCKET);
        boolean warned = false, chased = false;
        thaw();
        int from = MainCanvas.frameCounter;
        while (chaser.enabled && MainCanvas.frameCounter - from < 60) {
            chased |= chaser.chaseTarget == me;
            // It counts as a warning only when the rocket is flagged with no rival in sight, so
            // the radar cannot stand in for it.
            warned |= GameScene.missileIncoming && !GameScene.rivalInSight;
            sleep(1);
        }
        freeze();
        result("warnings", radar + " / " + warned + " chasing " + chased);
        clearItems();
        park(me, 10, 1);
        me.energy = me.maxEnergy;

        // rocket: leaves its shooter harmless, hunts the pod ahead, takes 192 energy, slides it, scores a hit
        park(b, 12, 1);
        b.energy = 250;
        b.score = 0;
        me.score = 0;
        GameScene.fireProjectile(ROCKET, 0, me);
        ActorItem rocket = GameScene.findActive(ROCKET);
        result("launch", (rocket.target == me) + " " + rocket.armed + " " + rocket.triggered + " " + rocket.marked + " "
                + (rocket.heading == me.heading));
        int took = flight(rocket, 80);
        result("rocketHit", b.energy + " slide " + (b.slideTimer > 0) + " score " + me.score + " frames " + took
                + " sparks " + active(SPARK));
        // a second one destroys it: debris, five points, the victim's point lost; back after 40 frames, shielded
        b.energy = 100;
        b.slideTimer = 0;
        b.score = 3;
        park(me, 10, 1);
        GameScene.fireProjectile(ROCKET, 0, me);
        flight(GameScene.findActive(ROCKET), 80);
        result("kill", b.dead + " " + b.enabled + " " + b.energy + " score " + me.score + " victim " + b.score
                + " debris " + active(DEBRIS) + " respawn " + b.respawnTimer);
        // 44 frames covers the 40-frame respawn.
        run(44);
        result("respawn", b.dead + " " + b.enabled + " " + (b.energy == b.maxEnergy) + " shield " + (b.spinTimer > 0));
        // shielded: a hit takes nothing
        int energy = b.energy;
        park(me, 10, 1);
        GameScene.fireProjectile(ROCKET, 0, me);
        ActorItem third = GameScene.findActive(ROCKET);
        flight(third, 80);
        result("shielded", (b.energy == energy) + " slide " + b.slideTimer + " gone " + !third.enabled);
        clearItems();

        // the player's items, used with the fire key (default: FIRE)
        park(b, 16, 1);
        b.energy = 250;
        b.spinTimer = 0;
        me.score = 0;
        park(me, 20, 1);
        me.energy = 200;
        // pendingAction 3 is thrown as a grenade, which is found as a MINE item.
        me.pendingAction = 3;
        holdKey(FIRE, 3);
        ActorItem grenade = GameScene.findActive(MINE);
        // 1 means dropped behind the thrower, 0 ahead of it, and -1 that nothing was dropped.
        int dropped = grenade == null ? -1 : (along(grenade) < along(me) ? 1 : 0);
        int fuse = grenade == null ? 0 : flight(grenade, 80);
        result("grenade", "behind " + dropped + " fuse " + fuse + " victim " + (250 - b.energy) + " thrower " + me.energy
                + " score " + me.score + " slide " + b.slideTimer);
        clearItems();

        park(me, 40, 1);
        park(b, 40, 0);
        b.energy = 250;
        me.pendingAction = 4;
        holdKey(FIRE, 3);
        ActorItem mine = GameScene.findActive(MINE);
        int homing = 0;
        // Start distance in whole units, to compare with how long the mine then lasted.
        int start = distance(mine, b);
        thaw();
        from = MainCanvas.frameCounter;
        while (mine.enabled && MainCanvas.frameCounter - from < 80) {
            if (mine.chaseTarget == b) {
                homing = 1;
            }
            sleep(1);
        }
        freeze();
        result("homingMine", "chases " + homing + " from " + start + " lasted " + (MainCanvas.frameCounter - from)
                + " victim " + (b.dead ? "destroyed" : "" + (250 - b.energy)));
        clearItems();
        run(45);
        park(b, 13, 1);

        // nitro against the plain accelerator: ten frames from a standstill
        park(me, 30, 1);
        holdKey('8', 10);
        // Segment 30 starts at 300, so this is the distance covered in ten frames.
        int plain = along(me) - 300;
        park(me, 30, 1);
        me.pendingAction = 1;
        thaw();
        press(FIRE);
        freeze();
        int boost = me.boostTimer;
        float fov = GameScene.fovTarget;
        park(me, 30, 1);
        // A boost timer of 70 set directly, so the ten frames start from a standstill with the
        // boost running.
        me.boostTimer = 70;
        run(10);
        int nitro = along(me) - 300;
        run(70);
        result("nitro", "timer " + boost + " fov " + (int) fov + " plain " + plain + " nitro " + nitro + " after "
                + (int) GameScene.fovTarget);

        // autopilot: no key held, the pod follows the track
        park(me, 44, 1);
        me.energy = me.maxEnergy;
        me.pendingAction = 5;
        thaw();
        press(FIRE);
        freeze();
        int drift = me.driftTimer;
        int seg = me.segment;
        run(60);
        // Taken modulo the segment count, so passing the line still counts forward.
        int segments = (me.segment - seg + LevelLoader.segments.length) % LevelLoader.segments.length;
        result("autopilot", "timer " + drift + " segments " + segments + " energy " + (me.maxEnergy - me.energy));

        // shield: hits take nothing while it lasts
        park(me, 30, 1);
        me.pendingAction = 6;
        thaw();
        press(FIRE);
        freeze();
        energy = me.energy;
        // takeDamage reports whether it hurt; with the shield up it must report no hurt and leave
        // energy as it was.
        boolean hurt = me.takeDamage(50);
        result("shield", me.spinTimer + " " + hurt + " " + (me.energy == energy));
        me.spinTimer = 0;

        // boost pad: a boost; the AI's lane choice finds it
        ActorItem pad = GameScene.findActive(PAD);
        me.boostTimer = 0;
        me.onCollide(pad);
        // The lane that the AI's lane choice finds on the pad's segment.
        int padLane = GameScene.itemAt(pad.segment);
        result("pad", me.boostTimer + " lane " + padLane + " " + pad.spareCounter);
        me.boostTimer = 0;

        // a pod driven into the wall: pushed back, energy lost; two pods overlapping: pushed apart, unhurt
        park(me, 50, 1);
        me.energy = me.maxEnergy;
        int[] side = LevelLoader.segments[50].lateral;
        for (int i = 0; i < 3; i++) {
            // Four units a frame along the segment's lateral axis, straight into the side wall.
            me.velocity[i] = GameUtil.mulFixed(side[i], GameUtil.toFixed(4f));
        }
        run(40);
        int[] off = new int[3];
        GameUtil.subtractFixed(me.position, LevelLoader.segments[me.segment].base, off);
        // Back on the road means inside the segment width sideways and less than 4 units above its
        // surface.
        result("wall", "energy " + (me.maxEnergy - me.energy) + " back on the road "
                + (Math.abs(GameUtil.dotFixed(off, LevelLoader.segments[me.segment].lateral)) < LevelLoader.segments[me.segment].width
                && GameUtil.dotFixed(off, LevelLoader.segments[me.segment].normal) < GameUtil.toFixed(4f)));
        park(me, 30, 1);
        park(b, 30, 1);
        me.energy = me.maxEnergy;
        b.energy = 250;
        // One unit apart in x from the same spot: overlapping pods.
        b.position[0] += GameUtil.toFixed(1f);
        run(2);
        result("bump", distance(me, b) + " " + (me.energy == me.maxEnergy) + " " + (b.energy == 250));
        thaw();
        // Item 1 of the pause menu quits to the main menu.
        pauseMenu(1);
        expectScreen(MAIN, 20000);
    }
}
