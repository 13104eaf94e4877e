package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateOfferTest extends ServerJob {
    /** The server offers 2.1: yes opens the update page for this version (31) and the app ends. */
    @Test
    public void newerVersionOpensTheUpdatePage() throws Exception {
        checkForUpdates();
        // The left soft key answers yes to the update question (28).
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(30);
        Phone.press(Phone.LEFT_SOFT);
        waitExit();
        String url = MidpHarness.platformRequests.get(0);
        // The update page gets the running app's version, 2.00, not the offered 2.1.
        assertTrue(url, url.endsWith("?ver=2.00"));
    }
}
