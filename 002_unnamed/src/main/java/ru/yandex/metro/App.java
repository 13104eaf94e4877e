/*
 * A MIDlet that, on its first start, makes a MapCanvas current and runs a frame loop on its own
 * thread until exiting is set. The loop and destroyApp share the static flags: whichever ends the
 * app first saves settings, and destroyed tells the loop whether it must still call
 * notifyDestroyed.
 */
package ru.yandex.metro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MapCanvas;
import unnamed.MetroUtils;
import unnamed.ImageCache;

public final class App extends MIDlet implements Runnable {
    public static MapCanvas screen;


    private static boolean started;
    public static volatile boolean exiting;
    private static volatile boolean destroyed;
    public static int frameCount;
    public static boolean syncExpired = false;
    public static String version;
    public static boolean firstLaunch = false;
    public static App instance;

    public App() {
        destroyed = false;
        started = false;
        exiting = false;
    }

    protected final void startApp() {
        // Later starts, such as resuming from pause, only notify the canvas, because the loop
        // thread is still running.
        if (started) {
            screen.showNotify();
            return;
        }
        instance = this;
        started = true;
        screen = new MapCanvas();
        Display.getDisplay(this).setCurrent(screen);
        try {
            new Thread(this).start();
        } catch (Error e) {
            notifyDestroyed();
        }
    }

    public final void run() {
        while (!exiting) {
            long currentTimeMillis = System.currentTimeMillis();
            try {
                // Only a false result from processFrame marks rendering ready, repaints and counts
                // a frame.
                if (!screen.processFrame()) {
                    MapCanvas.renderReady = true;
                    screen.repaint();
                    frameCount++;
                }
            } catch (OutOfMemoryError e) {
                // When memory runs out, both caches are cleared and the loop carries on.
                MetroUtils.clearResourceCache();
                ImageCache.evictEntries();
                screen.repaint();
            } catch (Exception | Error e) {
                screen.repaint();
            }
            if (!exiting) {
                long currentTimeMillis1 = System.currentTimeMillis();
                try {
                    // Aims at 100 ms per pass and always sleeps at least 15 ms. For example, 30 ms
                    // of work sleeps 70 ms, and 95 ms of work sleeps 15 ms.
                    Thread.sleep(Math.max(15L, 100L - (currentTimeMillis1 - currentTimeMillis)));
                } catch (Exception e) {
                }
            }
        }
        if (!App.destroyed) {
            MetroUtils.saveSettings(false);
            notifyDestroyed();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (!exiting) {
            destroyed = true;
            MetroUtils.saveSettings(false);
        }
        exiting = true;
    }

    protected final void pauseApp() {
        screen.hideNotify();
    }
}
