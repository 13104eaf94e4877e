package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class LatestVersionTest extends ServerJob {
    /**
     * The server's version is the app's own: 33, then its news (32), text with a picture between its lines, whose
     * "Go" opens the news link (34).
     */
    @Test
    public void sameVersionThenTheNewsLink() throws Exception {
        // The server's "200" stands for the jar's 2.00, so the check reports no newer version and
        // shows 33.
        server.settings.setProperty("version", "200");
        // The picture splits the text into rows; the first and the last row are the text on either
        // side of it.
        server.settings.setProperty("news.text", "Новая схема<img src=\"/14.png\"/>уже в списке городов");
        checkForUpdates();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(33);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(32);
        List<String> rows = Phone.rows(Phone.screen().content);
        assertEquals("Новая схема", rows.get(0));
        assertEquals("уже в списке городов", rows.get(rows.size() - 1));
        Phone.press(Phone.LEFT_SOFT);
        waitExit();
        // "Go" hands the news link to the platform, and the app then ends.
        assertEquals("http://m.metro.example/news/1", MidpHarness.platformRequests.get(0));
    }
}
