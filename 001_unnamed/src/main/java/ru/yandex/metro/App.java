/*
 * Runs the application lifecycle as a MIDP MIDlet. The first startApp builds and initializes the
 * MetroCanvas, shows it, loads settings and starts a thread that runs the frame loop; later calls
 * only resume the canvas. The loop calls canvas.update about every 100 ms and repaints when it
 * returns false. Exit goes through the volatile exiting flag, which also ends the route planner's
 * loop, and destroyed tells the loop's exit path whether destroyApp has already saved settings.
 */
package ru.yandex.metro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Formatter;
import unnamed.MetroCanvas;

public class App extends MIDlet implements Runnable {
    public static App instance;
    public static MetroCanvas canvas;
    /**
     * Separates the first startApp, which builds everything, from later calls after pauseApp,
     * which only call showNotify.
     */
    private static boolean started;
    public static volatile boolean exiting;

    public static int frameCount;

    public static boolean installExpired;

    public static String version;

    public static boolean firstRun;

    /**
     * Set only when destroyApp runs before any exit request; the loop then skips its own save and
     * notifyDestroyed.
     */
    private static volatile boolean destroyed;

    public App() {
        instance = this;
        destroyed = false;
        started = false;
        exiting = false;
    }

    protected void startApp() {
        if (started) {
            canvas.showNotify();
        } else {
            started = true;
            canvas = new MetroCanvas();
            canvas.initialize();
            Display.getDisplay(this).setCurrent(canvas);
            Formatter.loadSettings();
            try {
                Thread runner = new Thread(instance);
                runner.start();
            } catch (Error e) {
                notifyDestroyed();
            }
        }
    }

    public void run() {
        while (!App.exiting) {
            long start = System.currentTimeMillis();
            // Repaint and the frameCount increment happen only on ticks where update returns
            // false.
            if (!canvas.update()) {
                canvas.repaint();
                frameCount++;
            }
            if (!App.exiting) {
                long elapsed = System.currentTimeMillis() - start;
                Thread.yield();
                try {
                    // Keeps a tick near 100 ms: a 30 ms tick sleeps 70 ms, and a 130 ms tick still
                    // sleeps 1 ms.
                    Thread.sleep(Math.max(1L, 100L - elapsed));
                } catch (Exception e) {
                }
            }
        }
        if (!App.destroyed) {
            Formatter.saveSettings(false);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // When exiting is already set, the frame loop does the saving, so this branch saves only
        // for an exit the app did not start itself.
        if (!exiting) {
            destroyed = true;
            Formatter.saveSettings(false);
        }

        exiting = true;
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * Passes a key code through the canvas as a real key press would, so a screen sees its
     * translated command on the next tick.
     */
    public void pressKey(int keyCode) {
        canvas.handleKey(keyCode);
    }

}
