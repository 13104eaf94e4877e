/*
 * Starts MicroEmulator without a window, recording every platformRequest URL and the last painted
 * frame, and lets tests start a MIDlet, press keys and wait. boot must run before start. Both
 * start and pressKey end in settle, so queued LCDUI events have run before a test reads app state.
 * waitFor polls any condition, such as the app exiting on another thread.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Boots MicroEmulator 2.0.4 inside the test JVM (no display): the phone that both parts' tests run on. */
public final class MidpHarness {

    /** URLs passed to MIDlet.platformRequest since boot(). */
    public static final List<String> platformRequests = new ArrayList<String>();
    /** The last frame the emulator painted (whole device display). */
    public static volatile Image lastFrame;

    private MidpHarness() {
    }

    /** Boots the 240x320 test device with fresh in-memory RecordStores; appProperties are the jar's manifest attributes. */
    public static void boot(final Properties appProperties) {
        // Set before any AWT class loads, so the J2SE device classes run without a display.
        System.setProperty("java.awt.headless", "true");
        org.microemu.log.Logger.setLocationEnabled(false);
        // These are static and shared across boots; clearing them keeps one test from seeing the
        // previous test's requests or frame.
        platformRequests.clear();
        lastFrame = null;
        // The context supplies a windowless display component, the J2SE input, display and font
        // implementations, resources from this class's loader, and a platformRequest that only
        // records the URL.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }

            public InputStream getResourceAsStream(String name) {
                return MidpHarness.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        // Attributes passed in take precedence; any key they lack, or any call with null
        // properties, falls back to Common's own lookup.
        Common common = new Common(context) {
            public String getAppProperty(String key) {
                String v = appProperties == null ? null : appProperties.getProperty(key);
                return v != null ? v : super.getAppProperty(key);
            }
        };
        // --rms memory keeps record stores in memory rather than in files; --device names the skin
        // file the device is built from.
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--device");
        args.add("skin/device240.xml");
        // Every repaint replaces lastFrame, so it holds the newest frame.
        context.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                lastFrame = image;
            }
        });
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    /** Constructs the MIDlet in a fresh MIDletContext and calls startApp(), as the emulator does. */
    public static MIDlet start(Class<?> midletClass) throws Exception {
        MIDlet m;
        // The MIDlet constructor finds its context through the current thread, so one is set
        // around newInstance. Clearing it in finally detaches it even if the constructor throws.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            m = (MIDlet) midletClass.newInstance();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        // MIDlet.startApp is protected, so the call goes through the emulator's MIDletAccess.
        MIDletBridge.getMIDletAccess(m).startApp();
        settle(m);
        return m;
    }

    /** Waits until the LCDUI event queue has run everything queued so far. */
    public static void settle(MIDlet m) throws InterruptedException {
        Display d = Display.getDisplay(m);
        // Each round queues a marker behind whatever is pending and waits for it to run. Repeating
        // this lets events queued by those events run too.
        for (int round = 0; round < 3; round++) {
            final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            d.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            // If a marker has not run within 5 seconds, the event thread is blocked; throwing
            // stops the test from hanging.
            if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new IllegalStateException("LCDUI event thread is stuck");
            }
        }
    }

    /** Presses and releases a key through the emulator's event thread, as a user does. */
    public static void pressKey(MIDlet m, int keyCode) throws InterruptedException {
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        settle(m);
    }

    /** Polls until cond holds or timeoutMs passes; returns whether it holds. */
    public static boolean waitFor(Condition cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Checks every 10 ms. After the deadline one last check decides, so a condition that turns
        // true right at the end still counts.
        while (System.currentTimeMillis() < end) {
            if (cond.ok()) {
                return true;
            }
            Thread.sleep(10);
        }
        return cond.ok();
    }

    public interface Condition {
        boolean ok();
    }
}
