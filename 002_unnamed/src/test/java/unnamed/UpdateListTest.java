package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateListTest extends ServerJob {
    /** 28 -> 29 -> 30 (newer version) -> No -> 32 (news) -> Back -> 46 (the list has a new city) -> OK -> settings. */
    @Test
    public void updateCheckInstallsTheServersCityList() throws Exception {
        checkForUpdates();
        Phone.waitScreen(28);
        Phone.press(Phone.LEFT_SOFT);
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
