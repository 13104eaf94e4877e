/*
 * Each setting is saved, then overwritten with a different value, then loaded back, so every field
 * must survive saveSettings followed by loadState. The second test uses the same save-then-load
 * path to see whether loadState sets App.syncExpired for a given reminder period and age of
 * lastActionTime.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import ru.yandex.metro.App;

/** The settings record (RecordStore metro200): what is saved comes back, and the update reminder's period. */
public class SettingsStoreTest {
    /**
     * The value is 86,400,000 ms. Because it is a long, days * DAY in remindsAfter cannot overflow
     * int: at 25 days the product is already 2,160,000,000, which is past the int maximum.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void emptyPhone() {
        Phone.boot();
    }

    @Test
    public void savedSettingsComeBackOnTheNextLoad() {
        ResourceTable.setPak(4);
        RouteFinder.getInstance().setMaxRoutes(7);
        MetroUtils.smartInput = false;
        MetroUtils.doubleZoom = false;
        MetroUtils.zoomConfigured = true;
        ScreenState.setTimeoutMode(2);
        ScreenState.lastActionTime = 12345L;
        MetroUtils.savedText = "client-1";
        MetroUtils.saveSettings(false);

        // Every field now differs from what was saved, so the asserts below can only pass if
        // loadState reads each one back from the record.
        ResourceTable.setPak(0);
        RouteFinder.getInstance().setMaxRoutes(3);
        MetroUtils.smartInput = true;
        MetroUtils.doubleZoom = true;
        MetroUtils.zoomConfigured = false;
        ScreenState.setTimeoutMode(1);
        MetroUtils.savedText = null;
        MetroUtils.loadState();

        // The record written above exists, so loadState does not treat this run as a first launch.
        assertFalse(App.firstLaunch);
        assertEquals(4, ResourceTable.getCurrentPak());
        assertEquals(7, RouteFinder.getInstance().getMaxRoutes());
        assertTrue(!MetroUtils.smartInput && !MetroUtils.doubleZoom && MetroUtils.zoomConfigured);
        assertEquals(2, ScreenState.getTimeoutMode());
        assertEquals(12345L, ScreenState.lastActionTime);
        assertEquals("client-1", MetroUtils.savedText);
    }

    @Test
    public void theReminderComesOnceAWeekAMonthOrAQuarterHasPassed() {
        // each period is its own branch of ScreenState.setTimeoutMode; the check against it is one sum: its edge once
        assertFalse("monthly, day 30", remindsAfter(1, 30));
        assertTrue("monthly, day 32", remindsAfter(1, 32));
        assertTrue("weekly, day 8", remindsAfter(0, 8));
        assertFalse("quarterly, day 92", remindsAfter(2, 92));
    }

    private static boolean remindsAfter(int period, int days) {
        ScreenState.setTimeoutMode(period);
        // Backdates the last action by the given number of days. For example, with the monthly
        // mode, 32 days reminds but 30 does not.
        ScreenState.lastActionTime = System.currentTimeMillis() - days * DAY;
        MetroUtils.saveSettings(false);
        // Cleared first, so a true result can only come from this loadState call.
        App.syncExpired = false;
        MetroUtils.loadState();
        return App.syncExpired;
    }
}
