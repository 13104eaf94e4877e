package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MapDownloadCancelTest extends ServerJob {
    /** Cancel while the map comes in: back to the city list, and the city is still to be downloaded. */
    @Test
    public void cancelStopsTheDownload() throws Exception {
        server.settings.setProperty("delay", "200");
        startApp();
        waitScreen(9);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScreen(27);
        key(LEFT_SOFT);
        waitScreen(26);
        key(RIGHT_SOFT);
        waitScreen(9);
        Thread.sleep(2000); // the whole map would be in by now
        assertFalse(ResourceTable.hasBitSet(2));
        assertEquals(-1, ResourceTable.getCurrentPak());
    }
}
