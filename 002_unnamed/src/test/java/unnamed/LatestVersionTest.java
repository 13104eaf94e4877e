package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LatestVersionTest extends ServerJob {
    /** The server's version is the app's own: 33, then its news (32), whose "Go" opens the news link (34). */
    @Test
    public void sameVersionThenTheNewsLink() throws Exception {
        server.settings.setProperty("version", "200");
        checkForUpdates();
        key(LEFT_SOFT);
        waitScreen(33);
        key(LEFT_SOFT);
        waitScreen(32);
        key(LEFT_SOFT);
        waitExit();
        assertEquals("http://m.metro.example/news/1", MidpHarness.platformRequests.get(0));
    }
}
