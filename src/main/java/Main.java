/*
 * Each start or resume clears the pause flag; only the first builds and shows the canvas and
 * starts the loop thread, while later ones just show the existing canvas again. Pausing also stops
 * the current sound, and destroyApp asks the loop to exit and then waits for it.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet: starts MainCanvas and runs its loop on a thread of its own
public class Main extends MIDlet implements Runnable {
    public static Random random = new Random();

    public static Random randomAlt = new Random();

    public static String currentStep;

    public static String appVersion;

    private Thread loopThread;

    public void startApp() {
        MainCanvas.paused = false;
        // run() reads MainCanvas.instance, so the canvas must be registered by the time the loop
        // thread starts.
        if (MainCanvas.instance == null) {
            appVersion = getAppProperty("MIDlet-Version");
            MainCanvas canvas = new MainCanvas();
            canvas.initialize();
            Display.getDisplay(this).setCurrent(canvas);
            loopThread = new Thread(this);
            loopThread.start();
        } else {
            Display.getDisplay(this).setCurrent(MainCanvas.instance);
        }
    }

    public void pauseApp() {
        MainCanvas.paused = true;
        MainCanvas.pause();
        SoundManager.stopCurrent();
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.state = MainCanvas.STATE_EXIT;
        // Joining from the loop thread itself would wait forever, so in that case only the exit
        // state is set.
        if (loopThread != null && loopThread != Thread.currentThread()) {
            try {
                loopThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        try {
            MainCanvas.instance.runLoop();
        } finally {
            notifyDestroyed();
        }
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static void logError(String text) {
        log(text);
    }

    public static void reportError(String text) {
        log(text);
    }

}
