/*
 * Runs the update check twice against the stub server. First it serves half a city list, which
 * must keep the jar's five cities and leave the error screen (29) up. Then it serves the full
 * list, which adds a sixth city and a saved text before the version, news and new-city screens
 * lead back to settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import stubs.MapServer;

public class UpdateListTest extends ServerJob {
    /**
     * The stub's cityList reads this on every request, so flipping it between the two checks
     * changes what the next download gets.
     */
    private boolean cutList;

    /**
     * 28 -> 29, where a city list that comes cut short stays an error -> Cancel -> settings; the check again (no
     * question now) -> 29 -> 30 (newer version) -> No -> 32 (news) -> Back -> 46 (the list has a new city) -> OK -> settings.
     */
    @Test
    public void updateCheckInstallsTheServersCityList() throws Exception {
        server = new MapServer(new File("..")) {
            protected byte[] cityList() throws IOException {
                byte[] list = super.cityList();
                return cutList ? Arrays.copyOf(list, list.length / 2) : list;
            }
        };
        server.settings.setProperty("delay", "0");
        cutList = true;
        checkForUpdates();
        Phone.waitScreen(28);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(29);
        assertContains("список городов", shownError());
        // Five frames later screen 29 is still shown, so the error waits for a key press instead
        // of closing by itself.
        Phone.frames(5);
        assertEquals(29, MapCanvas.getScreenId());
        assertEquals(5, ResourceTable.flagsCount);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);

        cutList = false;
        Phone.press(Phone.FIRE);
        Phone.waitScreen(30);
        assertEquals(6, ResourceTable.flagsCount);
        assertEquals("Сосновск", ResourceTable.pakNames[5]);
        assertTrue(MetroUtils.savedText.length() > 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(32);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(46);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(2);
    }
}
