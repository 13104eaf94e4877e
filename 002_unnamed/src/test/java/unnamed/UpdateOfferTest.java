package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpdateOfferTest extends ServerJob {
    /** The server offers 2.1: yes opens the update page for this version (31) and the app ends. */
    @Test
    public void newerVersionOpensTheUpdatePage() throws Exception {
        checkForUpdates();
        key(LEFT_SOFT);
        waitScreen(30);
        key(LEFT_SOFT);
        waitExit();
        assertEquals("http://m.metro.example/ymetro/?ver=2.00", MidpHarness.platformRequests.get(0));
    }
}
