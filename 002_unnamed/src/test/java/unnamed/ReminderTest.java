package unnamed;

import org.junit.Test;

public class ReminderTest extends ServerJob {
    /** Settings from a start long ago: the splash leads to the reminder (18), whose yes runs the check (28, 29). */
    @Test
    public void reminderRunsTheUpdateCheck() throws Exception {
        Phone.boot();
        // A city already chosen, so the start skips the first-launch list.
        ResourceTable.setPak(0);
        ScreenState.lastActionTime = 1L; // last reminder answered: 1970
        // Saved before start(), so App reads these settings when it opens.
        MetroUtils.saveSettings(false);
        proxy();
        Phone.start();
        Phone.waitScreen(18);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(28);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(30);
    }
}
