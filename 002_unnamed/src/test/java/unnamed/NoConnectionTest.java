package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoConnectionTest extends ServerJob {
    /** No server: the check says to look at the Internet settings and keeps the jar's city list; Cancel returns. */
    @Test
    public void updateCheckWithoutServer() throws Exception {
        // No server at all, so the update check cannot connect.
        server = null;
        checkForUpdates();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(29);
        assertContains("настройки доступа к Интернету", shownError());
        // The jar's five cities stay, as on the first-launch list.
        assertEquals(5, ResourceTable.flagsCount);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
    }
}
