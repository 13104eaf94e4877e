package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import ru.yandex.metro.App;

/** Part 001 on the in-process phone, used as a user does: keys, taps, and the screen state it shows. */
final class Phone {
    /**
     * Soft and navigation keys use negative codes; digits, '*' and '#' use their character codes.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = '*', POUND = '#';
    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86 400 000.
     */
    static final long DAY = 86400000L;
    static MIDlet app;

    private Phone() {
    }

    /** A fresh phone with empty storage; the statics a new process would start with are reset. */
    static void boot() throws Exception {
        Properties p = new Properties();
        p.setProperty("MIDlet-Version", "1.02");
        MidpHarness.boot(p);
        // These statics outlive MidpHarness.boot, so they are reset here; otherwise an expiry
        // flag, install time or planner would leak into the next test.
        App.installExpired = false;
        InstallInfo.installTime = 0;
        // With the singleton cleared, getInstance builds a new planner.
        field(RoutePlanner.class, "instance").set(null, null);
    }

    /** Writes the settings record of an earlier run: city, routes shown, install time. */
    static void seed(int city, int slots, long installTime) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is one byte city, one byte slots and an eight-byte long: 10 bytes, the count
        // given to addRecord.
        out.writeByte(city);
        out.writeByte(slots);
        out.writeLong(installTime);
        RecordStore rs = RecordStore.openRecordStore("metro102", true);
        // Each call adds a record, and saved reads only record 1, so seed once per boot.
        rs.addRecord(bytes.toByteArray(), 0, 10);
        rs.closeRecordStore();
    }

    /** The stored settings {city, routes shown, install time}, or null before the first save. */
    static long[] saved() {
        try {
            RecordStore rs = RecordStore.openRecordStore("metro102", true);
            // RecordStore record ids start at 1, so record 1 is the first one written.
            byte[] record = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            rs.closeRecordStore();
            if (record == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // readByte is signed, so a stored value above 127 comes back negative.
            return new long[] {in.readByte(), in.readByte(), in.readLong()};
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts App and waits until the splash is left; returns the screen it opened. */
    static int launch() throws Exception {
        app = MidpHarness.start(App.class);
        // State 0 is the splash, so any positive state means it has been left.
        assertTrue("the splash is left", MidpHarness.waitFor(() -> state() > 0, 10000));
        return state();
    }

    /** Presses each key as a user does and waits until the program has taken it. A soft key takes the
     *  command shown when it is pressed, so wait for a new screen before pressing one there. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            MidpHarness.pressKey(app, code);
            // queuedKey returns to 0 once the loop has taken the key; waiting for that keeps each
            // press separate.
            assertTrue("key taken", MidpHarness.waitFor(() -> intOf(MetroCanvas.class, "queuedKey") == 0, 5000));
        }
    }

    /** Taps the touch screen at canvas coordinates, then lets a frame be painted. */
    static void tap(int x, int y) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        da.pointerPressed(x, y);
        da.pointerReleased(x, y);
        ticks(2);
    }

    /** Waits for n ticks of the program's loop, and for the frames they asked for. */
    static void ticks(int n) throws Exception {
        // The target is fixed before waiting, so n counts from this moment.
        final int end = App.frameCount + n;
        assertTrue(MidpHarness.waitFor(() -> App.frameCount >= end, 5000));
        MidpHarness.settle(app);
    }

    static int state() {
        return intOf(MetroCanvas.class, "state");
    }

    static void await(final int screen) throws Exception {
        assertTrue("screen " + screen + ", shown " + state(), MidpHarness.waitFor(() -> state() == screen, 5000));
    }

    /** Waits until the planner has answered the current pair of stations. */
    static RoutePlanner planned() throws Exception {
        // isDirty turning true is what marks the pair as answered.
        assertTrue("routes planned", MidpHarness.waitFor(() -> RoutePlanner.getInstance().isDirty(), 5000));
        return RoutePlanner.getInstance();
    }

    /** Ends the program's loop as screen 20 does and waits until its thread is over. */
    static void quit() throws Exception {
        App.exiting = true;
        // Finds the thread running App.run by its stack and joins it for at most 5 s; a thread
        // still running after that is left alone.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(App.class.getName()) && e.getMethodName().equals("run")) {
                    t.join(5000);
                }
            }
        }
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Passes null as the receiver, so this works only for static fields.
     */
    private static int intOf(Class<?> c, String name) {
        try {
            return field(c, name).getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
