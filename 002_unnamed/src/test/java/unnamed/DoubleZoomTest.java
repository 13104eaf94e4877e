/*
 * Runs the app through the Phone helper on an emulated 480-wide device. It checks a map drag while
 * drawing is halved, then flips the setting twice from the settings list. After each step it reads
 * the state back from MapCanvas, MetroUtils and the fourth row's hint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Settings (2) on a 480x640 phone: double zoom (39) is on at first; No (41) draws at full size, Yes (40) doubles again.
 * While doubled, a touch moved 20 px with no drag events between scrolls the map by half of that.
 */
public class DoubleZoomTest {

    @Test
    public void doubleZoomTurnsOffAndOnAgain() throws Exception {
        Phone.boot();
        // The bigger device must be set in both MIDletSystemProperties and DeviceFactory after
        // boot and before start, so the app lays itself out for 480x640.
        DeviceImpl big = DeviceImpl.create(DeviceImpl.getEmulatorContext(), getClass().getClassLoader(), "skin/device480.xml",
                J2SEDevice.class);
        MIDletSystemProperties.setDevice(big);
        DeviceFactory.setDevice(big);
        Phone.start();
        Phone.waitScreen(9);
        assertTrue(MapCanvas.isBuffered());
        assertEquals("half of 480", 240, MapCanvas.screenWidth);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(4);
        Object map = Phone.screen();
        int x = (Integer) Phone.get(map, "targetX"), y = (Integer) Phone.get(map, "targetY");
        DisplayAccess da = MIDletBridge.getMIDletAccess(Phone.app).getDisplayAccess();
        // Press at x 240 and release at x 260 with only settling in between, so no drag event is
        // sent: the 20 display pixels are 10 logical pixels at half size, and targetX drops by 10.
        da.pointerPressed(240, 300);
        MidpHarness.settle(Phone.app);
        da.pointerReleased(260, 300);
        MidpHarness.settle(Phone.app);
        Phone.frames(3);
        assertEquals(x - 10, Phone.get(map, "targetX"));
        assertEquals(y, Phone.get(map, "targetY"));
        // The left soft key's popup command 65549 opens settings (2), where row 3 holds the double
        // zoom entry.
        Phone.choose(Phone.LEFT_SOFT, 65549);
        Phone.waitScreen(2);
        assertEquals("Вкл.", Phone.get(Phone.screen().content.items.elementAt(3), "hint"));

        // Three downs reach row 3 and fire opens its question (39).
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(39);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
        assertFalse(MapCanvas.isBuffered());
        assertEquals(480, MapCanvas.screenWidth);
        assertTrue(MetroUtils.zoomConfigured && !MetroUtils.doubleZoom);
        assertEquals("Выкл.", Phone.get(Phone.screen().content.items.elementAt(3), "hint"));

        // The selection is still on row 3, so fire reopens the question directly.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(39);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(2);
        assertTrue(MapCanvas.isBuffered() && MetroUtils.doubleZoom);
        assertEquals(240, MapCanvas.screenWidth);
    }
}
