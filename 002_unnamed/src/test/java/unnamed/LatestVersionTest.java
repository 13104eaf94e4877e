package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LatestVersionTest extends ServerJob {
    /** The server's version is the app's own: 33, then its news (32), whose "Go" opens the news link (34). */
    @Test
    public void sameVersionThenTheNewsLink() throws Exception {
        server.settings.setProperty("version", "200");
        checkForUpdates();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(33);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(32);
        Phone.press(Phone.LEFT_SOFT);
        waitExit();
        assertEquals("http://m.metro.example/news/1", MidpHarness.platformRequests.get(0));
    }
}
