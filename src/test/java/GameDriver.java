/**
 * A MIDlet for the tests: starts the game through Main exactly as the host does, then plays the scenario
 * that the JAD names (Driver-Scenario: Class.method) with key presses on the canvas, and prints what it finds as
 * "RESULT name value" lines, then "DRIVER DONE".
 */
public class GameDriver extends Main {
    /**
     * Negative codes stand for the direction, fire and soft keys. Digit and symbol keys are passed
     * as their characters.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean playing;

    public void startApp() {
        super.startApp();
        // startApp runs again after a pause, so the static flag starts the scenario only once per
        // process.
        if (!playing) {
            playing = true;
            final String scenario = getAppProperty("Driver-Scenario");
            // On its own thread so startApp returns and the host can show the canvas while the
            // scenario presses keys.
            new Thread() {
                public void run() {
                    play(scenario);
                }
            }.start();
        }
    }

    static void play(String scenario) {
        try {
            int dot = scenario.indexOf('.');
            // "MenuScenarios.profiles" calls the public static no-argument method profiles. A name
            // without a dot fails here and is reported as the error result.
            Class.forName(scenario.substring(0, dot)).getMethod(scenario.substring(dot + 1)).invoke(null);
        } catch (Throwable t) {
            // A throw inside the scenario arrives wrapped by invoke, so its cause is the one
            // reported.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            result("error", cause.toString());
            cause.printStackTrace();
        }
        // Printed after errors too, so Emulator always stops reading.
        System.out.println("DRIVER DONE");
    }

    static void result(String name, Object value) {
        System.out.println("RESULT " + name + " " + value);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void press(int keyCode) {
        MainCanvas.instance.keyPressed(keyCode);
        sleep(120);
        MainCanvas.instance.keyReleased(keyCode);
        sleep(120);
    }

    static void hold(int keyCode, long ms) {
        MainCanvas.instance.keyPressed(keyCode);
        sleep(ms);
        MainCanvas.instance.keyReleased(keyCode);
        sleep(120);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // A char widens to its code, so '7' presses key 55.
            press(digits.charAt(i));
        }
    }

    // waits until the menu shows the screen and its transition is over
    static boolean waitScreen(int screen, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // nextState must match too, or a screen about to be left would count as reached. The
            // extra 400 ms lets it settle.
            if (MainCanvas.state == MainCanvas.STATE_MENU && MainCanvas.nextState == MainCanvas.STATE_MENU
                    && GameMenu.screenState == screen && GameMenu.nextScreen == screen && !MainCanvas.isFading()) {
                sleep(400);
                return true;
            }
            sleep(40);
        }
        return false;
    }

    static boolean waitState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (MainCanvas.state == state && MainCanvas.nextState == state && !MainCanvas.isFading()) {
                sleep(200);
                return true;
            }
            sleep(40);
        }
        return false;
    }

    static void expectScreen(int screen, long ms) {
        if (!waitScreen(screen, ms)) {
            throw new IllegalStateException("screen " + screen + " not reached; state " + MainCanvas.state
                    + ", screen " + GameMenu.screenState);
        }
    }

    // from a fresh start: skips the logos and answers the first-run questions, up to the main menu
    static void toMainMenu() {
        waitState(MainCanvas.STATE_LOAD_ASSETS, 20000);
        type("112");
        // Screen 35 is shown only on a first start. Otherwise this wait runs out after 30 s and
        // the main menu check follows.
        if (waitScreen(35, 30000)) {
            press(FIRE);
            expectScreen(13, 10000);
            press(FIRE);
        }
        expectScreen(1, 20000);
    }
}
