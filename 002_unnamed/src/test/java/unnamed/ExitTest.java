package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ru.yandex.metro.App;

/** The exit dialog (19): No goes back, Yes ends the app with its settings saved; the next launch opens the saved city. */
public class ExitTest {

    @Test
    public void exitSavesTheCityAndTheNextLaunchOpensIt() throws Exception {
        Phone.openCity(4);
        // '0' on the map opens the exit dialog.
        Phone.press('0');
        Phone.waitScreen(19);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(4);
        Phone.press('0');
        Phone.waitScreen(19);
        Phone.press(Phone.LEFT_SOFT);
        // Waits up to 3000 ms for the exit flag and for the MIDlet context to be gone.
        assertTrue("the app ends", MidpHarness.waitFor(new MidpHarness.Condition() {
            public boolean ok() {
                return App.exiting && MIDletBridge.getMIDletContext(Phone.app) == null;
            }
        }, 3000));

        // Unsets the pack before the relaunch, so the city shown has to come from what was saved.
        ResourceTable.setPak(-1);
        Phone.start();
        Phone.waitScreen(4);
        assertFalse(App.firstLaunch);
        assertEquals("Каменск", ResourceTable.getPakName());
    }
}
