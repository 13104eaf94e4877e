package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MapDownloadCancelTest extends ServerJob {
    /** Cancel while the map comes in: back to the city list, and the city is still to be downloaded. */
    @Test
    public void cancelStopsTheDownload() throws Exception {
        // Slows the download so it is still running when Cancel is pressed.
        server.settings.setProperty("delay", "200");
        startApp();
        Phone.waitScreen(9);
        // The third row, Озёрск, whose map is not in the jar.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(27);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(26);
        // Taken before Cancel, while the download screen with its worker field is still current.
        Thread download = (Thread) Phone.get(Phone.screen(), "worker");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(9);
        download.join(5000); // uncancelled, it would end only after storing the whole map (about 1.4 s)
        assertFalse("the download has ended", download.isAlive());
        // Bit 2 (Озёрск) stays clear: no partial map counts as stored.
        assertFalse(ResourceTable.hasBitSet(2));
        assertEquals(-1, ResourceTable.getCurrentPak());
    }
}
