package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import ru.yandex.metro.App;

/** Works part 002 in the in-process phone (MidpHarness) as a user does: keys, taps, screens. */
final class Phone {
    /**
     * Key codes as MicroEmulator sends them for the soft keys, FIRE and the arrows; STAR and POUND
     * are '*' and '#'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = 42, POUND = 35;
    /**
     * Set by start(); every key and frame wait goes to this MIDlet.
     */
    static MIDlet app;

    private Phone() {
    }

    /** A phone with empty RecordStores (the jar's MIDlet-Version is 2.00). */
    static void boot() {
        Properties p = new Properties();
        // FirstLaunchTest and MenusTest expect this 2.00 on the splash and on the about screen.
        p.setProperty("MIDlet-Version", "2.00");
        MidpHarness.boot(p);
    }

    /** Starts App as the phone does; it opens on the splash screen. */
    static void start() throws Exception {
        app = MidpHarness.start(App.class);
    }

    /** A fresh phone, App started, and the city at this row of the first-launch list opened on the map. */
    static void openCity(int row) throws Exception {
        boot();
        start();
        // 9 is the first-launch city list, shown because boot() leaves the stores empty.
        waitScreen(9);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitScreen(4);
    }

    /** Presses keys one at a time: App takes one key a frame, and a screen change it starts follows a frame later. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            MidpHarness.pressKey(app, key);
            // Three frames cover the frame that takes the key and the one after it, where a screen
            // change lands.
            frames(3);
        }
    }

    /** Waits for n frames of App (none come once it ends). */
    static void frames(int n) throws Exception {
        // Counted from now; a step that ends the app passes at once instead of failing on "frames
        // stopped".
        final int frame = App.frameCount + n;
        assertTrue("frames stopped", MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                return App.frameCount >= frame || App.exiting;
            }
        }, 3000));
    }

    /** Types a text as digit or letter keys. */
    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // Each char goes as its own key code: digits for the keypad, Cyrillic letters for a
            // QWERTY keyboard.
            press(keys.charAt(i));
        }
    }

    /** Taps the touch screen at canvas coordinates. */
    static void tap(int x, int y) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        da.pointerPressed(x, y);
        // Settling between press and release makes App see two separate pointer events.
        MidpHarness.settle(app);
        da.pointerReleased(x, y);
        MidpHarness.settle(app);
        frames(3);
    }

    /**
     * Polls for up to 6 s, then waits one more frame so the new screen has run once before the
     * test reads its fields.
     */
    static void waitScreen(final int id) throws Exception {
        assertTrue("screen " + id + " expected, now " + MapCanvas.getScreenId(), MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                return MapCanvas.getScreenId() == id;
            }
        }, 6000));
        frames(1);
    }

    /**
     * Returns false on timeout instead of failing; callers that need routes assert the result.
     */
    static boolean waitRoutes() throws Exception {
        return MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                return RouteFinder.getInstance().isReady();
            }
        }, 5000);
    }

    /** A field of an object (or of a class, for a static one) that the code keeps private. */
    static Object get(Object target, String name) throws Exception {
        // For a Class target the field is static and is read with a null object; superclasses are
        // walked because getDeclaredField sees only a class's own fields.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed for private fields.
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The screen MapCanvas shows now, taken from its static field.
     */
    static Screen screen() throws Exception {
        return (Screen) get(MapCanvas.class, "currentScreen");
    }

    /** The texts of a list's rows, as the rows show them. */
    static List<String> rows(ScrollList list) throws Exception {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.items.size(); i++) {
            Object row = list.items.elementAt(i);
            // A TextItem shows its text, a LineMarkerItem its label, and any other row its caption
            // field.
            String text = row instanceof TextItem ? ((TextItem) row).text
                    : row instanceof LineMarkerItem ? ((LineMarkerItem) row).label : (String) get(row, "caption");
            // A TextItem with empty text draws its runs instead; the row's text is their
            // concatenation.
            java.util.Vector runs = row instanceof TextItem && "".equals(text) ? (java.util.Vector) get(row, "runs") : null;
            for (int r = 0; runs != null && r < runs.size(); r++) {
                text += ((TextRun) runs.elementAt(r)).text;
            }
            out.add(text);
        }
        return out;
    }

    /** Opens the popup of a soft key and picks a command in it, moving down to it as a user does. */
    static void choose(int softKey, int command) throws Exception {
        press(softKey);
        // At most 8 DOWN presses; if the command is not reached, the assert below fails.
        for (int i = 0; i < 8 && selectedCommand() != command; i++) {
            press(DOWN);
        }
        org.junit.Assert.assertEquals(command, selectedCommand());
        press(FIRE);
    }

    /**
     * The command id of the popup's selected row.
     */
    private static int selectedCommand() throws Exception {
        ScrollList list = (ScrollList) get(get(MapCanvas.class, "popup"), "list");
        // A popup row keeps its command id in scrollRow.
        return ((TextItem) list.items.elementAt(list.selectedIndex)).scrollRow;
    }

    /** The commands of the popup a soft key opened, in order. */
    static List<Integer> popupCommands() throws Exception {
        ScrollList list = (ScrollList) get(get(MapCanvas.class, "popup"), "list");
        List<Integer> out = new ArrayList<Integer>();
        for (int i = 0; i < list.items.size(); i++) {
            out.add(((TextItem) list.items.elementAt(i)).scrollRow);
        }
        return out;
    }
}
